package com.zenvivik.android.materialloadingprogressbar;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.zenvivik.android.jude95.ProgressDrawable;

/**
 * Material circular loading spinner. It spins only while visible: it starts by itself when
 * attached to a window while visible, and stops when hidden or detached.
 */
public class CircleProgressBar extends ImageView {
    private final ProgressDrawable progressDrawable;

    public CircleProgressBar(Context context) {
        this(context, null);
    }

    public CircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        progressDrawable = new ProgressDrawable(context);
        setImageDrawable(progressDrawable);
    }

    public void setColorSchemeResources(int... colorResIds) {
        int[] colors = new int[colorResIds.length];
        for (int i = 0; i < colors.length; i++) {
            colors[i] = ContextCompat.getColor(getContext(), colorResIds[i]);
        }
        progressDrawable.setColorSchemeColors(colors);
    }

    public ProgressDrawable getProgressDrawable() {
        return progressDrawable;
    }

    public void start() {
        if (getVisibility() == VISIBLE) {
            progressDrawable.start();
        }
    }

    public void stop() {
        progressDrawable.stop();
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (visibility != VISIBLE) {
            stop();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        start();
    }

    @Override
    protected void onDetachedFromWindow() {
        stop();
        super.onDetachedFromWindow();
    }
}
