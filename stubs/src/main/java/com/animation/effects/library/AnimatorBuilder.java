package com.animation.effects.library;

import android.view.View;

import com.animator.core.Animator;
import com.daimajia.androidanimations.library.YoYo;
import com.nineoldandroids.animation.AnimatorListenerAdapter;

/**
 * Stand-in for the com.animation.effects animation library, which no registry serves: plays an
 * effect on a view through AndroidViewAnimations' YoYo and passes its start, end and cancel on
 * to the listener.
 */
public class AnimatorBuilder {

    private final YoYo.AnimationComposer composer;

    private AnimatorBuilder(AnimationType type) {
        composer = YoYo.with(type.technique);
    }

    public static AnimatorBuilder create(AnimationType type) {
        return new AnimatorBuilder(type);
    }

    public AnimatorBuilder duration(long duration) {
        composer.duration(duration);
        return this;
    }

    public AnimatorBuilder listener(final Animator.AnimatorListener listener) {
        final Animator animator = new Animator();
        composer.withListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(com.nineoldandroids.animation.Animator animation) {
                listener.onAnimationStart(animator);
            }

            @Override
            public void onAnimationEnd(com.nineoldandroids.animation.Animator animation) {
                listener.onAnimationEnd(animator);
            }

            @Override
            public void onAnimationCancel(com.nineoldandroids.animation.Animator animation) {
                listener.onAnimationCancel(animator);
            }
        });
        return this;
    }

    public void playOn(View view) {
        composer.playOn(view);
    }
}
