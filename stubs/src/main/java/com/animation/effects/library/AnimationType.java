package com.animation.effects.library;

import com.daimajia.androidanimations.library.Techniques;

/** Stand-in for the com.animation.effects animation library, which no registry serves: the effects, played by AndroidViewAnimations. */
public enum AnimationType {
    ZoomIn(Techniques.ZoomIn), ZoomOut(Techniques.ZoomOut), FadeIn(Techniques.FadeIn), FadeOut(Techniques.FadeOut);

    final Techniques technique;

    AnimationType(Techniques technique) {
        this.technique = technique;
    }
}
