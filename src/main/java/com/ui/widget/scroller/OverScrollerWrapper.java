/*
 * Adapts android.widget.OverScroller to the ScrollerBase interface, passing fling, finish and
 * position calls straight through. fling records that a fling has just started, and the next
 * computeScroll uses that flag to run computeScrollOffset one extra time before the call whose
 * result it returns. Callers are expected to call fling, then call computeScroll each frame until
 * it returns false, reading getCurrX/getCurrY after each call.
 */
package com.ui.widget.scroller;

import android.content.Context;
import android.widget.OverScroller;

public class OverScrollerWrapper extends ScrollerBase {

    /**
     * Protected so subclasses such as LegacyOverScrollerWrapper can drive the same OverScroller
     * with their own computeScroll.
     */
    protected final OverScroller scroller;

    public OverScrollerWrapper(Context context) {
        scroller = new OverScroller(context);
    }

    /**
     * Set by fling and cleared by the first computeScroll after it, so the extra
     * computeScrollOffset call happens once per fling.
     */
    private boolean flingPending = false;

    @Override
    public void fling(int startX, int startY, int velocityX, int velocityY, int minX, int maxX, int minY, int maxY, int overX, int overY) {
        scroller.fling(startX, startY, velocityX, velocityY, minX, maxX, minY, maxY, overX, overY);
        flingPending = true;
    }

    /**
     * Call this when you want to know the new location.  If it returns true,
     * the animation is not yet finished.
     */
    @Override
    public boolean computeScroll() {
        /*座標を計算する前に、１度だけgetCurrX/Y()を読み飛ばす*/
        if (flingPending) {
            // The result of this first call is discarded, so only the second computeScrollOffset
            // result is returned and left in getCurrX/getCurrY.
            scroller.computeScrollOffset();
            flingPending = false;
        }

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
