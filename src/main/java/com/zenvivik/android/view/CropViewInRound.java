package com.zenvivik.android.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * CropView with a round frame, for avatars.
 */
public class CropViewInRound extends CropView {

    public CropViewInRound(Context context, AttributeSet attrs) {
        super(context, attrs);
        round = true;
    }
}
