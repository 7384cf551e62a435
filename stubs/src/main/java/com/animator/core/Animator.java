package com.animator.core;

/**
 * Stand-in for the com.animator.core animation library, which no registry serves: a running
 * effect of AnimatorBuilder, as its listener hears of it.
 */
public class Animator {

    public interface AnimatorListener {
        void onAnimationStart(Animator animator);

        void onAnimationEnd(Animator animator);

        void onAnimationCancel(Animator animator);
    }
}
