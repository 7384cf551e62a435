package com.zenvivik.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * Horizontally paged screens, each as large as this view. A swipe or moveToScreen slides to a
 * screen; the callback hears every screen change, and swipes also as a selection.
 */
public class ScrollTab extends ViewGroup {
    private final Scroller scroller;
    private final int touchSlop;
    private ScreenChangeCallback callback;
    private int curScreen;
    private float downX, downY, lastX;
    private boolean dragging;
    private final Runnable slide = new Runnable() {
        @Override
        public void run() {
            if (scroller.computeScrollOffset()) {
                scrollTo(scroller.getCurrX(), 0);
                postOnAnimation(this);
            }
        }
    };

    public interface ScreenChangeCallback {
        void onScreenChanged(int mCurScreem);

        void onScreenSelected(int mCurScreem);
    }

    public ScrollTab(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void addScreen(View screen) {
        addView(screen);
    }

    public void addScreen(View screen, int index) {
        addView(screen, index);
    }

    /**
     * Shows the screen at once, without sliding or callback.
     */
    public void setmCurScreen(int screen) {
        curScreen = screen;
        scrollTo(curScreen * getWidth(), 0);
    }

    public void moveToScreen(int screen) {
        curScreen = Math.max(0, Math.min(screen, getChildCount() - 1));
        scroller.startScroll(getScrollX(), 0, curScreen * getWidth() - getScrollX(), 0, 300);
        removeCallbacks(slide);
        postOnAnimation(slide);
        if (callback != null) {
            callback.onScreenChanged(curScreen);
        }
    }

    public void setOnScreenChangeCallBack(ScreenChangeCallback callback) {
        this.callback = callback;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
        int height = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(width, height);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).layout(i * width, 0, (i + 1) * width, b - t);
        }
        if (scroller.isFinished()) {
            scrollTo(curScreen * width, 0);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = event.getX();
                downY = event.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = Math.abs(event.getX() - downX);
                dragging = dx > touchSlop && dx > Math.abs(event.getY() - downY);
                if (dragging) {
                    scroller.forceFinished(true);
                }
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = event.getX();
                scroller.forceFinished(true);
                break;
            case MotionEvent.ACTION_MOVE:
                int max = Math.max(0, (getChildCount() - 1) * getWidth());
                scrollTo((int) Math.max(0, Math.min(max, getScrollX() + lastX - event.getX())), 0);
                lastX = event.getX();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A swipe over a quarter of the width turns to the neighbouring screen; a shorter
                // one slides back. A tap is no swipe.
                float moved = event.getX() - downX;
                if (Math.abs(moved) > touchSlop) {
                    moveToScreen(moved < -getWidth() / 4f ? curScreen + 1 : moved > getWidth() / 4f ? curScreen - 1 : curScreen);
                    if (callback != null) {
                        callback.onScreenSelected(curScreen);
                    }
                }
                break;
        }
        return true;
    }
}
