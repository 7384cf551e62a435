package com.zenvivik.android.swipe;

import android.view.View;

import java.util.HashSet;
import java.util.Set;

/**
 * Keeps track of the open rows of one list. A row bound again starts closed.
 */
public class SwipeDelegate {
    private final SwipeItemHost host;
    private final Set<SwipeLayout> shown = new HashSet<SwipeLayout>();
    private SwipeMode.SwipeListener mode = SwipeMode.SwipeListener.Single;

    public SwipeDelegate(SwipeItemHost host) {
        this.host = host;
    }

    public void setSwipeListener(SwipeMode.SwipeListener mode) {
        this.mode = mode;
    }

    public void bindView(View view, int position) {
        SwipeLayout layout = (SwipeLayout) view.findViewById(host.getSwipeLayoutId(position));
        layout.delegate = this;
        shown.remove(layout);
        layout.close();
    }

    void onOpen(SwipeLayout layout) {
        if (mode == SwipeMode.SwipeListener.Single)
            closeAllItems();
        shown.add(layout);
    }

    public void removeShownLayout(SwipeLayout layout) {
        shown.remove(layout);
    }

    public void closeAllItems() {
        for (SwipeLayout layout : shown)
            layout.close();
        shown.clear();
    }
}
