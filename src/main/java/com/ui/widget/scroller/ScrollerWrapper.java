/*
 * Adapts android.widget.Scroller to the ScrollerBase interface, so callers can swap it for the
 * OverScroller-based wrappers. Every method forwards directly to the Scroller, and computeScroll
 * needs no pending-fling handling.
 */
package com.ui.widget.scroller;

import android.content.Context;
import android.widget.Scroller;

public class ScrollerWrapper extends ScrollerBase {

    private final Scroller scroller;

    public ScrollerWrapper(Context context) {
        scroller = new Scroller(context);
    }

    @Override
    public void fling(int startX, int startY, int velocityX, int velocityY, int minX, int maxX, int minY, int maxY, int overX, int overY) {
        // Scroller.fling has no overscroll bounds, so overX and overY are ignored and the fling
        // stops at the min/max limits.
        scroller.fling(startX, startY, velocityX, velocityY, minX, maxX, minY, maxY);
    }

    @Override
    public boolean computeScroll() {
        return scroller.computeScrollOffset();
    }

    @Override
    public boolean isFinished() {
        return scroller.isFinished();
    }

    @Override
    public void forceFinished(boolean finished) {
        scroller.forceFinished(finished);
    }

    @Override
    public int getCurrX() {
        return scroller.getCurrX();
    }

    @Override
    public int getCurrY() {
        return scroller.getCurrY();
    }
}
