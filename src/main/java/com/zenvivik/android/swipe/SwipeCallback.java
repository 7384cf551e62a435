package com.zenvivik.android.swipe;

/**
 * Told when a swipe has opened a row, which deletes it. The row stays in view for delay ms first.
 */
public interface SwipeCallback {
    void onDelete(SwipeLayout layout, int delay);
}
