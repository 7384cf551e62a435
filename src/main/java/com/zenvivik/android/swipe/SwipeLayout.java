package com.zenvivik.android.swipe;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Row whose last child (the surface) is dragged left to reveal the first child (the bottom, as
 * wide as it measures). Let go past half the bottom's width, the row opens, which the
 * SwipeCallback takes as a delete; otherwise it springs back.
 */
public class SwipeLayout extends FrameLayout {
    /** PullOut: the bottom slides in beside the surface. LayDown: the surface uncovers it in place. */
    public enum ShowMode {
        LayDown, PullOut
    }

    /** How long an opened row stays in view before the callback's delete. */
    private static final int DELETE_DELAY = 300;
    private final ViewDragHelper dragHelper;
    private ShowMode showMode = ShowMode.PullOut;
    private boolean swipeEnabled = true;
    private int offset;
    private SwipeCallback callback;
    SwipeDelegate delegate;

    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        dragHelper = ViewDragHelper.create(this, new ViewDragHelper.Callback() {
            @Override
            public boolean tryCaptureView(View child, int pointerId) {
                return swipeEnabled && child == getSurface();
            }

            @Override
            public int getViewHorizontalDragRange(View child) {
                return bottomWidth();
            }

            @Override
            public int clampViewPositionHorizontal(View child, int left, int dx) {
                return Math.max(-bottomWidth(), Math.min(0, left));
            }

            @Override
            public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
                offset = left;
                placeBottom();
                invalidate();
            }

            @Override
            public void onViewReleased(View releasedChild, float xvel, float yvel) {
                boolean open = offset < -bottomWidth() / 2;
                dragHelper.settleCapturedViewAt(open ? -bottomWidth() : 0, 0);
                invalidate();
                if (open) {
                    if (delegate != null)
                        delegate.onOpen(SwipeLayout.this);
                    if (callback != null)
                        callback.onDelete(SwipeLayout.this, DELETE_DELAY);
                }
            }

            @Override
            public void onViewDragStateChanged(int state) {
                if (state == ViewDragHelper.STATE_DRAGGING)
                    getParent().requestDisallowInterceptTouchEvent(true);
            }
        });
    }

    public void setSwipeEnabled(boolean swipeEnabled) {
        this.swipeEnabled = swipeEnabled;
    }

    public void setShowMode(ShowMode showMode) {
        this.showMode = showMode;
        requestLayout();
    }

    /** Rows are bound again on reuse, so a later callback replaces the earlier one. */
    public void addSwipeListener(SwipeCallback callback) {
        this.callback = callback;
    }

    void close() {
        dragHelper.abort();
        offset = 0;
        requestLayout();
    }

    private View getSurface() {
        return getChildAt(getChildCount() - 1);
    }

    private int bottomWidth() {
        return getChildAt(0).getWidth();
    }

    private void placeBottom() {
        View bottom = getChildAt(0);
        int left = showMode == ShowMode.PullOut ? getSurface().getRight() : getWidth() - bottom.getWidth();
        bottom.layout(left, bottom.getTop(), left + bottom.getWidth(), bottom.getBottom());
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        getSurface().offsetLeftAndRight(offset);
        placeBottom();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return swipeEnabled && dragHelper.shouldInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!swipeEnabled)
            return super.onTouchEvent(ev);
        dragHelper.processTouchEvent(ev);
        return true;
    }

    @Override
    public void computeScroll() {
        if (dragHelper.continueSettling(true))
            ViewCompat.postInvalidateOnAnimation(this);
    }
}
