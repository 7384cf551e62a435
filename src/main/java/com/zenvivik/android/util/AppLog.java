package com.zenvivik.android.util;

import android.util.Log;

/**
 * The app's debug log.
 */
public class AppLog {

    private static final String TAG = "zenvivik";

    public static void log(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void log(String msg) {
        log(TAG, msg);
    }
}
