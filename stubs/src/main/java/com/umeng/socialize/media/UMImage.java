package com.umeng.socialize.media;

import android.content.Context;

/** Stand-in for the Umeng share SDK, which no registry serves: an image to share, by URL or resource. */
public class UMImage {

    private String url;
    private int resId;

    public UMImage(Context context, String url) {
        this.url = url;
    }

    public UMImage(Context context, int resId) {
        this.resId = resId;
    }
}
