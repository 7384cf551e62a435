package com.zenvivik.android.scrollablelayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ScrollableLayout over a page in a WebView. It keeps still until setCanScroll(true), e.g. once
 * the page has loaded.
 */
public class ScrollableWebLayout extends ScrollableLayout {
    private boolean canScroll;

    public ScrollableWebLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCanScroll(boolean canScroll) {
        this.canScroll = canScroll;
    }

    /** Shows the header again. */
    public void scrollToTop() {
        scrollTo(0, 0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return canScroll && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return canScroll && super.onTouchEvent(ev);
    }
}
