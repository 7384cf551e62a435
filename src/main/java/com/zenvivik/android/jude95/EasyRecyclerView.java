package com.zenvivik.android.jude95;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.zenvivik.android.R;

/**
 * A RecyclerView with a centred refresh spinner over it. It also knows the adapter's load-more
 * view (view_more): without network that view shows its no_more part instead of its loading part.
 */
public class EasyRecyclerView extends FrameLayout {
    private final RecyclerView recyclerView;
    private final ProgressBar progressBar;
    private View loadingView;

    public EasyRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        recyclerView = new RecyclerView(context);
        addView(recyclerView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        progressBar = new ProgressBar(context);
        progressBar.setVisibility(GONE);
        addView(progressBar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    public void setAdapter(RecyclerView.Adapter adapter) {
        recyclerView.setAdapter(adapter);
    }

    public void setLayoutManager(RecyclerView.LayoutManager layoutManager) {
        recyclerView.setLayoutManager(layoutManager);
    }

    public void setItemAnimator(RecyclerView.ItemAnimator animator) {
        recyclerView.setItemAnimator(animator);
    }

    public void setOnScrollListener(RecyclerView.OnScrollListener listener) {
        recyclerView.setOnScrollListener(listener);
    }

    /** The list itself gets the touches, so it gets the listener. */
    @Override
    public void setOnTouchListener(OnTouchListener listener) {
        recyclerView.setOnTouchListener(listener);
    }

    public void scrollToPosition(int position) {
        recyclerView.scrollToPosition(position);
    }

    public void stopScroll() {
        recyclerView.stopScroll();
    }

    public void setLoadingView(View loadingView) {
        this.loadingView = loadingView;
    }

    /** Without network a page asked for will not come, so the next showing of the footer asks again. */
    public void setHaveNetState(boolean haveNet) {
        if (loadingView != null) {
            loadingView.findViewById(R.id.loading).setVisibility(haveNet ? VISIBLE : GONE);
            loadingView.findViewById(R.id.no_more).setVisibility(haveNet ? GONE : VISIBLE);
        }
        if (!haveNet && recyclerView.getAdapter() instanceof EasyAdapter)
            ((EasyAdapter) recyclerView.getAdapter()).loading = false;
    }

    /** Shows or hides the refresh spinner; onRefresh, if any, runs when it is shown. */
    public void setRefreshing(boolean refreshing, Runnable onRefresh) {
        progressBar.setVisibility(refreshing ? VISIBLE : GONE);
        if (refreshing && onRefresh != null)
            onRefresh.run();
    }

    /** Shows the list without the spinner. */
    public void showRecycler() {
        progressBar.setVisibility(GONE);
        recyclerView.setVisibility(VISIBLE);
    }
}
