package com.ui.widget.scroller;

/**
 * One contract over android.widget.Scroller and OverScroller, so a view can fling with either.
 */
public abstract class ScrollerBase {

    public abstract void fling(int startX, int startY, int velocityX, int velocityY, int minX, int maxX, int minY, int maxY, int overX, int overY);

    /**
     * Advances the animation; true while it is not finished.
     */
    public abstract boolean computeScroll();

    public abstract boolean isFinished();

    public abstract void forceFinished(boolean finished);

    public abstract int getCurrX();

    public abstract int getCurrY();
}
