package com.zenvivik.android.swipe;

public class SwipeMode {
    /** Single: opening a row closes the other open rows. Multiple: rows open independently. */
    public enum SwipeListener {
        Single, Multiple
    }
}
