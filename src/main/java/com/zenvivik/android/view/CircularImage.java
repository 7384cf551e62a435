package com.zenvivik.android.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Round avatar image: a RoundImageView whose corner radius is half its shorter side.
 */
public class CircularImage extends RoundImageView {

    public CircularImage(Context context) {
        super(context);
    }

    public CircularImage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        setRectAdius(Math.min(w, h) / 2f);
    }
}
