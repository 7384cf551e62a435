package com.zenvivik.android.swipe;

/**
 * A list adapter whose rows hold a SwipeLayout.
 */
public interface SwipeItemHost {
    /** Id of the SwipeLayout inside the row at position. */
    int getSwipeLayoutId(int position);
}
