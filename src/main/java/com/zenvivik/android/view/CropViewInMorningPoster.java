package com.zenvivik.android.view;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;

/**
 * CropView for the morning poster's picture, set up as
 * setImageUri(uri).initCrop().setAspectRatio(x, y).setOutputSize(w, h).setPoster(poster).
 */
public class CropViewInMorningPoster extends CropView {

    public CropViewInMorningPoster(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CropViewInMorningPoster setImageUri(Uri uri) {
        of(uri);
        return this;
    }

    /**
     * Clears the aspect ratio and output size of an earlier crop.
     */
    public CropViewInMorningPoster initCrop() {
        aspectX = aspectY = outputX = outputY = 0;
        return this;
    }

    public CropViewInMorningPoster setAspectRatio(int x, int y) {
        aspectX = x;
        aspectY = y;
        return this;
    }

    public CropViewInMorningPoster setOutputSize(int width, int height) {
        withOutputSize(width, height);
        return this;
    }

    /**
     * Loads the image through the poster activity.
     */
    public void setPoster(Context poster) {
        initialize(poster);
    }
}
