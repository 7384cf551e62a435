/*
 * Adds infinite-scroll loading to a sticky-header list by attaching a footer that holds a spinner,
 * a "loading" pane and a "no more" pane, and calling OnLoadListener.loadMore when the user reaches
 * the last row. Reaching the bottom is checked from the internal scroll listener, scroll-state
 * changes, finger release and onScrollChanged, but loadState and loadFinished gate each trigger so
 * a request fires once until the caller calls showLoading (state back to 0) or showNoMore (stops
 * further loads). updateFootVisibility hides the footer when every row already fits on screen, and
 * a hidden footer also blocks checkLoadMore.
 */
package com.zenvivik.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;

import com.zenvivik.android.R;
import com.zenvivik.android.materialloadingprogressbar.CircleProgressBar;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class RichListView extends StickyListHeadersListView {
    /**
     * Footer mode applied by setLoadState: 0 ready or loading, 1 a loadMore request is pending, 2
     * no more data, 3 footer hidden; the field starts at 0 without setLoadState being called.
     */
    private int loadState = 0;
    private boolean touching = true;
    private LinearLayout footBgLayout;
    private LinearLayout loadingLayout;
    private LinearLayout noMoreLayout;
    private CircleProgressBar progressBar;
    private OnLoadListener loadListener;
    private View headerView;
    private View footView;
    private boolean loadFinished = false;
    /**
     * When false, scrolling to the end pulls the footer back out of view instead of the normal
     * footer handling, and checkLoadMore does nothing.
     */
    private boolean haveNetState = true;
    /**
     * Counts flush-bottom arrivals while haveNetState is false; loadMore is only called from the
     * second arrival on.
     */
    private int loadCount = 0;
    private int visibleRows = 0;// ListView可见行数
    private int onePageItems = 4;// listview一屏最少显示4行
    private boolean footVisible = true;

    /**
     * Caller's scroll listener, forwarded from the internal listener because setOnScrollListener
     * is taken by this view.
     */
    protected AbsListView.OnScrollListener scrollListener;
    protected View.OnTouchListener touchListener;

    public RichListView(Context context) {
        super(context);
        initView(context);
    }

    public RichListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public RichListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    private void initView(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        footView = inflater.inflate(R.layout.view_more1, null);
        progressBar = (CircleProgressBar) footView
                .findViewById(R.id.loadingImageView);
        progressBar.setColorSchemeResources(R.color.newblue, R.color.newred);
        footBgLayout = (LinearLayout) footView.findViewById(R.id.foot_bg);
        loadingLayout = (LinearLayout) footView.findViewById(R.id.loading);
        noMoreLayout = (LinearLayout) footView.findViewById(R.id.no_more);

        // Non-selectable footer, so taps on the loading row do not count as item clicks.
        addFooterView(footView, null, false);

        AbsListView.OnScrollListener mOnScrollListener = new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView,
                                             int scrollState) {
                if(scrollListener !=null){
                    scrollListener.onScrollStateChanged(absListView,scrollState);
                }
                // Runs after forwarding so a fling that stops at the bottom can still start a
                // load.
                checkLoadMore();
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                try {
                    if (!haveNetState) {
                        // With no network, only act when the last adapter row is in view and its
                        // bottom sits exactly on the list's bottom edge.
                        if (firstVisibleItem + visibleItemCount == totalItemCount) {
                            View lastItemView = getChildAt(getChildCount() - 1);
                            if (lastItemView != null
                                    && lastItemView.getBottom() == getHeight()) {
                                if (loadCount > 0) {
                                    RichListView.this.loadListener.loadMore();
                                }
                                // Posted rather than run inline so the scroll happens after the
                                // current scroll callback finishes.
                                absListView.postDelayed(scrollRunnable, 0);
                                loadCount++;
                            }
                        }
                    } else {
                        // Footer visibility is only recomputed once rows are laid out and the list
                        // is on screen, since it reads child heights.
                        if (visibleItemCount > 0 && RichListView.this.isShown()) {
                            updateFootVisibility();
                        }
                    }
                    // Independent of the network branch: the first time the end is in view while
                    // state is 0, a load is requested and state moves to 1 so later scroll events
                    // do not repeat it.
                    if (firstVisibleItem + visibleItemCount == totalItemCount
                            && loadState == 0
                            && RichListView.this.loadListener != null) {
                        RichListView.this.loadListener.loadMore();
                        setLoadState(1);
                    }
                    if(scrollListener !=null){
                        scrollListener.onScroll(absListView,firstVisibleItem,visibleItemCount,totalItemCount);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        this.setOnScrollListener(mOnScrollListener);

        setOverScrollMode(View.OVER_SCROLL_NEVER);
    }

    @Override
    public void addHeaderView(View v) {
        headerView = v;
        super.addHeaderView(v);
    }

    public void setOnePageItems(int onePageItems) {
        this.onePageItems = onePageItems;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // touching is cleared while a finger is down and set again on release.
                touching = false;
                break;
            case MotionEvent.ACTION_UP:
                touching = true;
                // Releasing the finger at the bottom can start a load even if no further scroll
                // event arrives.
                checkLoadMore();
                break;
        }
        return super.onTouchEvent(ev);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        checkLoadMore();
    }

    Runnable scrollRunnable = new Runnable() {
        public void run() {
            // Scrolls up over 1000 ms by the gap between this view's bottom and the footer's top,
            // hiding the footer again.
            smoothScrollBy(
                    -(getBottom() - footView.getTop()),
                    1000);
        }
    };

    /**
     * Decides whether the footer is needed by comparing data rows with how many rows fit. With a
     * header, the adapter count minus 2 drops header and footer and rows are sized from child 1 (a
     * zero height becomes 1); without one, minus 1 drops the footer. Example: height 1000, header
     * 200, row 100 gives 8 visible rows; 10 adapter items leave 8 rows, 8 <= 8, so the footer
     * hides; 12 items leave 10, which shows it. Fewer rows than onePageItems also hide it. Any
     * exception is printed and the footer keeps its current state.
     */
    public void updateFootVisibility() {
        int count = 0;
        try {
            if (headerView != null && getChildAt(1) != null) {
                count = getAdapter().getCount() - 2;
                visibleRows = (getHeight() - headerView.getHeight())
                        / (getChildAt(1).getHeight() != 0 ? getChildAt(1)
                        .getHeight() : 1);
            } else {
                count = getAdapter().getCount() - 1;
                visibleRows = getHeight() / getChildAt(0).getHeight();
            }
            if (count <= visibleRows || count < onePageItems) {
                hideFoot();
            } else {
                showFoot();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void hideFoot() {
        // footVisible keeps hide and show paired so each only acts when the state actually
        // changes; hiding also needs the footer to be on screen.
        if (footView.isShown() && footVisible) {
            footView.setVisibility(View.GONE);
            footVisible = false;
        }
    }

    public void showFoot() {
        // Only shows when the footer is not currently on screen and was last hidden by hideFoot.
        if (!footView.isShown() && !footVisible) {
            footView.setVisibility(View.VISIBLE);
            footVisible = true;
        }
    }

    private void checkLoadMore() {
        if (haveNetState) {
            // Requires no pending request, no "no more" state from showNoMore and a visible
            // footer, so repeated bottom checks give one loadMore per showLoading cycle.
            if (isAtBottom() && loadListener != null && loadState != 1
                    && !loadFinished && footVisible) {
                getLastVisiblePosition();
                loadListener.loadMore();
                setLoadState(1);
            }
        }
    }

    /**
     * State 1 keeps the loading pane's current visibility and only restarts the spinner; state 3
     * hides the whole footer, which showFoot can bring back only if footVisible is false.
     */
    private void setLoadState(int loadState) {
        this.loadState = loadState;
        switch (loadState) {
            case 0:
                progressBar.setVisibility(View.VISIBLE);
                progressBar.start();
                loadingLayout.setVisibility(View.VISIBLE);
                noMoreLayout.setVisibility(View.GONE);
                break;
            case 1:
                progressBar.setVisibility(View.VISIBLE);
                progressBar.start();
                noMoreLayout.setVisibility(View.GONE);
                break;
            case 2: {
                progressBar.setVisibility(View.GONE);
                progressBar.stop();
                loadingLayout.setVisibility(View.GONE);
                noMoreLayout.setVisibility(View.VISIBLE);
                break;
            }
            case 3:
                footView.setVisibility(View.GONE);
                noMoreLayout.setVisibility(View.GONE);
                loadingLayout.setVisibility(View.GONE);
                break;
        }
    }

    public void showLoading() {
        // Clearing loadFinished and returning to state 0 re-arms both load triggers for the next
        // page.
        loadFinished = false;
        setLoadState(0);
    }

    public void showNoMore() {
        // loadFinished blocks checkLoadMore, and state 2 is not 0, so the scroll-listener trigger
        // stops too.
        loadFinished = true;
        setLoadState(2);
    }

    public void setOnLoadListener(OnLoadListener Listener) {
        this.loadListener = Listener;
    }

    public interface OnLoadListener {
        void loadMore();
    }

    public boolean isAtBottom() {
        // True when the last visible position is the last item and that item's view exists with
        // its top above the measured height, i.e. at least part of it is on screen.
        return getLastVisiblePosition() == getCount() - 1
                && getChildAt(getLastVisiblePosition() - getFirstVisiblePosition()) != null
                && getChildAt(
                getLastVisiblePosition() - getFirstVisiblePosition())
                .getTop() < getMeasuredHeight();
    }

    public void setHaveNetState(boolean haveNetState) {
        if (this.haveNetState != haveNetState) {
            this.haveNetState = haveNetState;
        }
    }

    public View getFootView() {
        return footView;
    }

    /**
     * Use this for extra scroll callbacks; calling setOnScrollListener directly would replace the
     * internal listener and stop load-more detection.
     */
    public void setOnTheScrollListener(AbsListView.OnScrollListener scrollListener) {
        this.scrollListener = scrollListener;
    }

    public void setOnTheTouchListener(View.OnTouchListener touchListener) {
        this.touchListener = touchListener;
    }
}
