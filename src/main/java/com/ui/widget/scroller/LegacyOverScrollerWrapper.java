/*
 * Subclass of OverScrollerWrapper whose computeScroll runs computeScrollOffset exactly once per
 * call, with no extra call after a fling.
 */
package com.ui.widget.scroller;

import android.content.Context;

public class LegacyOverScrollerWrapper extends OverScrollerWrapper {
    public LegacyOverScrollerWrapper(Context context) {
        super(context);
    }

    @Override
    public boolean computeScroll() {
        return scroller.computeScrollOffset();
    }
}
