package com.zenvivik.android.view;

import android.content.Context;
import android.util.AttributeSet;

import com.zenvivik.android.materialloadingprogressbar.CircleProgressBar;

/**
 * Inline loading indicator: the app's circular spinner.
 */
public class LoadingView extends CircleProgressBar {

    public LoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
