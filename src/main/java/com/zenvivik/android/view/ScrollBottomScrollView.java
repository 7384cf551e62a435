/*
 * Scroll view that calls a listener whenever a scroll change leaves the viewport reaching the end
 * of its content.
 */
package com.zenvivik.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class ScrollBottomScrollView extends ScrollView {
    private OnScrollBottomListener bottomListener;

    public ScrollBottomScrollView(Context context) {
        super(context);
    }

    public ScrollBottomScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollBottomScrollView(Context context, AttributeSet attrs,
                                  int defStyle) {
        super(context, attrs, defStyle);
    }

    public interface OnScrollBottomListener {
        void onScrollBottom();
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // Viewport bottom in content coordinates; e.g. scroll 1500 plus height 800 gives 2300,
        // which meets a range of 2300 and fires. The listener runs on each scroll change while at
        // the bottom, so it can be called repeatedly.
        int scrollYHeight = t + getHeight();
        int totalHeight = computeVerticalScrollRange();
        if (scrollYHeight >= totalHeight && bottomListener != null) {
            bottomListener.onScrollBottom();
        }
    }

    public void setScrollBottomListener(OnScrollBottomListener listener) {
        bottomListener = listener;
    }

}
