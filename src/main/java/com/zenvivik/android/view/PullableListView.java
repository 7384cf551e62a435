/*
 * A ListView that adds a footer with a spinner or a no-more panel and asks an OnLoadListener for
 * more rows when the last row is reached. Its own scroll and touch listeners are installed, so
 * outside listeners are passed through setOnTheScrollListener and setOnTheTouchListener. With a
 * network, onScroll runs checkNeedLoad to show or hide the footer, and onScrollChanged and
 * ACTION_UP call tryLoadMore, which loads once until showLoading resets the state. Without a
 * network, reaching the bottom runs scrollDownTask, and onLoad is called from the second bottom
 * hit on.
 */
package com.zenvivik.android.view;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.zenvivik.android.R;
import com.zenvivik.android.materialloadingprogressbar.CircleProgressBar;

public class PullableListView extends ListView {
	public interface OnLoadListener {
		void onLoad();
	}

	/**
	 * LOAD_MORE marks a request in flight; tryLoadMore refuses to fire while it is set.
	 */
	private static final int LOADING = 0;
	private static final int LOAD_MORE = 1;
	private static final int LOAD_FAILED = 2;
	private static final int LOAD_FINISHED = 3;
	private int loadState = LOADING;
	private boolean touching = true;
	private boolean finished = false;
	private OnLoadListener loadListener;
	private boolean haveNetState = true;
	/**
	 * Counts offline bottom hits: the first only scrolls back, later ones also call onLoad.
	 */
	private int bottomHits = 0;
	private View footView;
	private View headerView;
	private CircleProgressBar progressBar;
	private LinearLayout loadingLayout;
	private LinearLayout noMoreLayout;
	private LinearLayout footBgLayout;
	private int visibleItems = 0;
	/**
	 * Minimum number of data rows before the footer may be shown; checkNeedLoad compares it with
	 * the adapter count minus header and footer.
	 */
	private int onePageItems = 4;
	/**
	 * Tracks the visibility set by this class; tryLoadMore loads nothing while it is false.
	 */
	private boolean footViewShown = true;
	protected OnScrollListener scrollListener;
	protected OnTouchListener touchListener;

	/**
	 * Scrolls by the negative of (list bottom − footer top) over 1000 ms; bottom 1200 and footer
	 * top 1100 give −100, moving back toward the top.
	 */
	Runnable scrollDownTask = new Runnable() {
		@Override
		public void run() {
			smoothScrollBy(
					-(getBottom() - footView.getTop()),
					1000
					);
		}
	};

	public void setFootBackground(Context context,int color){
		loadingLayout.setBackgroundColor(ContextCompat.getColor(context, color));
		noMoreLayout.setBackgroundColor(ContextCompat.getColor(context, color));
		footBgLayout.setBackgroundColor(ContextCompat.getColor(context, color));
	}
	private void initView(Context context) {
		footView = LayoutInflater.from(context).inflate(R.layout.view_more,null);
		progressBar = (CircleProgressBar) footView.findViewById(R.id.loadingImageView);
		progressBar.setColorSchemeResources(R.color.newblue, R.color.newred);
		footBgLayout = (LinearLayout) footView.findViewById(R.id.foot_bg);
		loadingLayout = (LinearLayout) footView.findViewById(R.id.loading);
		noMoreLayout = (LinearLayout) footView.findViewById(R.id.no_more);
		// The footer is added as not selectable, so taps on it select no item.
		addFooterView(footView, null, false);

		setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if(scrollListener != null){
					scrollListener.onScrollStateChanged(view, scrollState);
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				try {
					if(!haveNetState){
						if(firstVisibleItem + visibleItemCount == totalItemCount){
							int lastItemIndex = getChildCount() - 1;
							View lastChild = PullableListView.this.getChildAt(lastItemIndex);
							// The last child's bottom equal to the list height means the list sits
							// flush at its end.
							if(lastChild != null && lastChild.getBottom() == getHeight()){
								// The first hit only scrolls back; onLoad waits for a second one.
								if(bottomHits > 0 ){
									loadListener.onLoad();
								}
								// Posted, so the scroll starts after the current scroll callback
								// returns.
								view.postDelayed(scrollDownTask, 0);
								bottomHits ++ ;
							}
						}
					}else{
						if (visibleItemCount > 0 && isShown()) {
							checkNeedLoad();
						}
					}

					if(scrollListener != null){
						scrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
					}
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		});

		setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				if(motionEvent.getAction() == MotionEvent.ACTION_CANCEL || motionEvent.getAction() == MotionEvent.ACTION_UP){
					// On release while offline at the last position, the list is scrolled back as
					// in onScroll.
					if(!haveNetState && getLastVisiblePosition() >= getCount() - 1){
						view.postDelayed(scrollDownTask,0);
					}
				}
				if(touchListener != null){
					touchListener.onTouch(view, motionEvent);
				}
				// Returning false lets ListView still handle the touch itself.
				return false;
			}
		});

		setOverScrollMode(View.OVER_SCROLL_NEVER);
	}

	public PullableListView(Context context) {
		super(context);
		initView(context);
	}

	public PullableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public PullableListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	public void scrollToFoot(){
		smoothScrollBy(
				-(getBottom() - footView.getTop()),
				1000
				);
	}

	@Override
	public void addHeaderView(View v) {
		this.headerView = v;
		super.addHeaderView(v);
	}

	public void setOnePageItems(int count){
		this.onePageItems = count;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			touching = false;
			break;

		// Lifting the finger is one of the two points where a load can start.
		case MotionEvent.ACTION_UP:
			touching = true;
			tryLoadMore();
		}
		return super.onTouchEvent(ev);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		tryLoadMore();
	}

	public void checkNeedLoad(){
		try{
			// With a header, child 1 is taken as a row; e.g. height 1000, header 200, row 100 give
			// 8 visible, and 12 items minus header and footer leave 10, which is more than 8 and
			// at least 4, so the footer shows.
			if(headerView!=null&&getChildAt(1)!=null){
				visibleItems = (getHeight() - headerView.getHeight())/
						(getChildAt(1).getHeight()==0?1:getChildAt(1).getHeight());
				int count = getAdapter().getCount();
				if((count-2)>visibleItems&&(count-2)>=onePageItems){
					showFootView();
				}else{
					hideFootView();
				}
			}else{
				// Without a header only the footer is subtracted; a zero row height throws and
				// lands in the catch.
				visibleItems = getHeight()/getChildAt(0).getHeight();
				int count = getAdapter().getCount();
				if((count-1)>visibleItems&&(count-1)>= onePageItems){
					showFootView();
				}else{
					hideFootView();
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	public void hideFootView(){
		// Both flags must agree, so repeated calls do nothing.
		if(footView.isShown() && footViewShown){
			footView.setVisibility(GONE);
			footViewShown = false;
		}
	}

	public void showFootView(){
		if(!footView.isShown() && !footViewShown){
			footView.setVisibility(VISIBLE);
			footViewShown = true;
		}
	}

	private void tryLoadMore() {
		if(!haveNetState)return;
		if (!isLastItemVisible() || loadListener == null
				|| loadState == LOAD_MORE ||finished  || !footViewShown) {
			return;
		}
		getLastVisiblePosition();
		loadListener.onLoad();
		// Set after onLoad so later scrolls do not call it again until showLoading runs.
		setLoadState(LOAD_MORE);
	}

	private void setLoadState(int state) {
		loadState = state;
		switch (loadState) {
		case LOADING:
		case LOAD_MORE:
			progressBar.setVisibility(View.VISIBLE);
			progressBar.start();
			// LOADING shows the loading panel; LOAD_MORE only hides the no-more panel.
			if(loadState == LOADING){
				loadingLayout.setVisibility(View.VISIBLE);
				noMoreLayout.setVisibility(View.GONE);
			}else{
				noMoreLayout.setVisibility(View.GONE);
			}
			break;
		case LOAD_FAILED:
			progressBar.setVisibility(View.GONE);
			progressBar.stop();
			loadingLayout.setVisibility(View.GONE);
			noMoreLayout.setVisibility(View.VISIBLE);
			break;
		case LOAD_FINISHED:
			// Clearing footViewShown here lets showFootView make the footer visible again later.
			footView.setVisibility(View.GONE);
			footViewShown = false;
			noMoreLayout.setVisibility(View.GONE);
			loadingLayout.setVisibility(View.GONE);
			break;
		}
	}

	public void showLoading() {
		finished = false;
		setLoadState(LOADING);
	}

	public void showLoadError() {
		// Blocks further loads and shows the no-more panel until showLoading is called.
		finished = true;
		setLoadState(LOAD_FAILED);
	}

	public void showNoMore() {
		finished = true;
		setLoadState(LOAD_FINISHED);
	}

	public void setOnLoadListener(OnLoadListener listener) {
		this.loadListener = listener;
	}

	public boolean isLastItemVisible() {
		// The last position counts the footer, and that row must start above the list's measured
		// bottom.
		return getLastVisiblePosition() == getCount() - 1
				&& getChildAt(getLastVisiblePosition() - getFirstVisiblePosition()) != null
				&& getChildAt(getLastVisiblePosition() - getFirstVisiblePosition()).getTop() < getMeasuredHeight();
	}

	/**
	 * 是否有网络
	 * @param haveState
	 */
	public void setHaveNetState(boolean haveState) {
		if(this.haveNetState != haveState){
			this.haveNetState = haveState;
		}
	}

	public View getFootView(){
		return footView;
	}

	public void setOnTheScrollListener(OnScrollListener scrollListener) {
		this.scrollListener = scrollListener;
	}

	public void setOnTheTouchListener(OnTouchListener touchListener) {
		this.touchListener = touchListener;
	}
}
