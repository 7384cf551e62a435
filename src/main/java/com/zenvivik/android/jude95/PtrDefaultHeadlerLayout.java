/*
 * Pull-to-refresh frame that installs one RefreshHeaderView as both its header view and a UI
 * handler, so the header receives the frame's position and refresh callbacks. It also exposes the
 * header for title and color updates, and watches raw touch gestures to keep a canRefresh flag
 * that other code reads through getIsCanRefresh.
 */
package com.zenvivik.android.jude95;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.zenvivik.android.activitys.ForumDetailActivity;

import in.srain.cube.views.ptr.PtrFrameLayout;

public class PtrDefaultHeadlerLayout extends PtrFrameLayout {

    private RefreshHeaderView header;
    /**
     * Starts true, so the flag reports true until the first move event is seen.
     */
    private boolean canRefresh = true;
    private float startY;
    private float startX;

    public PtrDefaultHeadlerLayout(Context context) {
        super(context);
        init();
    }

    public PtrDefaultHeadlerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PtrDefaultHeadlerLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // Every constructor runs this, so each instance creates its own header.
        header = new RefreshHeaderView(this.getContext());
        setHeaderView(header);
        addPtrUIHandler(header);
    }

    public RefreshHeaderView getHeader() {
        return header;
    }

    public void updateHeader(String title, ForumDetailActivity activity, int colorId) {
        if (header != null) {
            header.setHeaderInfo(title, activity, colorId);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        boolean handled = false;
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            startY = event.getY();
            startX = event.getX();
        }
        // Refreshing is allowed after a downward drag of more than 100px that is more vertical than horizontal
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            float x = event.getX();
            float y = event.getY(), dy = y - startY;
            if (dy > 100) {
                // Example: a down at (0,0) and a move to (50,150) give dy 150 > 50, so the flag
                // becomes true. A move to (200,150) leaves it unchanged because the horizontal
                // drift is larger. A move to (0,90) sets it false.
                if (dy > (x > startX ? (x - startX) : (startX - x))) {
                    canRefresh = true;
                }
            } else {
                canRefresh = false;
            }
        }
        // Exceptions thrown during the superclass dispatch are printed and the event is reported
        // as not handled (false), and they do not propagate.
        try {
            handled = super.dispatchTouchEvent(event);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return handled;
    }

    public boolean getIsCanRefresh() {
        return this.canRefresh;
    }

}
