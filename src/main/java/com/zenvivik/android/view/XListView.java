/*
 * A ListView with a pull-down refresh header and a pull-up load-more footer. onTouchEvent turns
 * vertical finger movement into header height or footer bottom margin. On release it may start a
 * refresh or a load through the XListViewListener, then resetHeaderHeight or resetFooterMargin
 * animate back with one shared Scroller, which computeScroll applies to the part scrollTarget
 * names. The refreshing and loading flags are cleared only by setPullRefreshEnable(true) and
 * setPullLoadEnable(true).
 */
package com.zenvivik.android.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Scroller;
import android.widget.TextView;

import com.zenvivik.android.R;

/**
 * 
 * @className: XListView
 * @classDescription: 封装的ListView，实现下拉刷新，上拉加载更多的功能
 */
public class XListView extends ListView implements AbsListView.OnScrollListener {

	/**
	 * -1 marks that no gesture is in progress. The next event then sets it, so the first move
	 * measures zero distance.
	 */
	private float lastY = -1; // 记录上次的触摸Y值
	/**
	 * Stays 0 until the first layout measures the header content; before that, any pulled height
	 * counts as past the threshold.
	 */
	private int headerHeight; // 头部的高度
	private Scroller scroller; // 用于回滚动画
	private OnScrollListener scrollListener; // 滚动监听器
	private XListViewListener listener; // 加载数据的事件监听器
	private boolean pullRefreshEnable = true; // 是否允许下拉刷新，默认为true
	private boolean pullLoadEnable; // 是否允许上拉加载更多
	private boolean pullRefreshing = false; // 刷新的标志位
	private boolean pullLoading;// 加载的标志位

	private int totalItemCount; // 列表元素的总数目
	private int scrollTarget; // 回滚的对象，0为头部，1为底部
	private HeaderView headerView; // 头部对象
	private RelativeLayout headerContent; // 头部的内容
	private TextView headerTime; // 头部的时间提示
	private FooterView footerView; // 底部对象
	private boolean footerAdded = false; // 底部是否已加入的标记
	private long lastUpdateTime; // 上次刷新时间
	private Context context; // 全局的上下文对象
	private int mid = -1; // 标识，用于区分不同界面的刷新时间
	private SharedPreferences preferences;

	// 该构造函数保留，用于使用代码生成XListView
	public XListView(Context context) {
		super(context);
		init(context);
	}

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// In the layout editor init is skipped, so the header and footer are never built there.
		// updateHeaderTime and computeScroll check isInEditMode for the same reason.
		if (!isInEditMode()) {
			init(context);
		}
	}

	public XListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	/**
	 * 初始化的方法
	 * 
	 * @param context
	 *            全局的上下文对象
	 */
	private void init(Context context) {
		this.context = context;
		scroller = new Scroller(context, new DecelerateInterpolator());
		// Calling super registers this view as the list's real scroll listener. The overridden
		// setOnScrollListener below only stores the caller's listener, so this registration is
		// never replaced.
		super.setOnScrollListener(this);
		headerView = new HeaderView(context);
		headerContent = (RelativeLayout) headerView
				.findViewById(R.id.xlistview_header_content);
		headerTime = (TextView) headerView
				.findViewById(R.id.xlistview_header_time);
		addHeaderView(headerView);

		// This runs before setMid can be called, so it reads the key for mid -1.
		updateHeaderTime();
		footerView = new FooterView(context);

		// 布局完成后获取头部内容的高度
		headerView.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						// The height is measured once; the listener removes itself so later
						// layouts do not change the threshold.
						headerHeight = headerContent.getHeight();
						getViewTreeObserver().removeGlobalOnLayoutListener(
								this);
					}
				});
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// The flag ensures the footer is added only once, before the first adapter is attached,
		// however often setAdapter is called.
		if (!footerAdded) {
			footerAdded = true;
			addFooterView(footerView);
		}
		super.setAdapter(adapter);
	}

	/**
	 * 设置是否允许下拉刷新
	 * 
	 * @param enable
	 *            true允许，否则false
	 */
	public void setPullRefreshEnable(boolean enable) {
		pullRefreshEnable = enable;
		if (!pullRefreshEnable) {
			headerContent.setVisibility(View.INVISIBLE);
		} else {
			headerContent.setVisibility(View.VISIBLE);
			// Clears any pending refresh and hides the header, so the next pull can start one.
			pullRefreshing = false;
			// Clearing the flag first lets resetHeaderHeight animate the header fully closed
			// instead of holding it open.
			resetHeaderHeight();
		}

	}

	/**
	 * 设置是否允许上拉加载更多
	 * 
	 * @param enable
	 *            true允许，否则false
	 */
	public void setPullLoadEnable(boolean enable) {
		pullLoadEnable = enable;
		if (!pullLoadEnable) {
			// Disabling hides the footer and removes its click handler. The release check in
			// onTouchEvent also tests pullLoadEnable, so a pull cannot start a load either.
			footerView.reset();
			footerView.setOnClickListener(null);
			footerView.setVisibility(View.GONE);
		} else {
			// This is the only place the loading flag is reset; after it, a tap on the footer or a
			// pull can start another load.
			pullLoading = false;
			footerView.show();
			footerView.setState(0); // 普通状态
			footerView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					startLoadMore();
				}
			});
		}
	}

	/**
	 * 设置头部的提示信息
	 * 
	 * @param time
	 *            更新的时间
	 */
	public void setRefreshTime(String time) {
		headerTime.setText(time);
	}

	/**
	 * 获取更新的时间
	 * 
	 * @return 时间
	 */
	public Long getLastUpdateTime() {
		if (preferences == null) {
			preferences = PreferenceManager.getDefaultSharedPreferences(context);
		}
		// The key is "updated_at" followed by mid, e.g. "updated_at3" for mid 3. It returns -1
		// when nothing is stored; this class only reads the key.
		return preferences.getLong("updated_at" + mid, -1);
	}

	/**
	 * 更新头部的时间
	 */
	public void updateHeaderTime() {
		if (preferences == null) {
			preferences = PreferenceManager.getDefaultSharedPreferences(context);
		}
		if (!isInEditMode()) {
			lastUpdateTime = preferences.getLong("updated_at" + mid,
					-1);
			long time = System.currentTimeMillis() - lastUpdateTime;
			String updateTime = null;
			System.out.println("lastUpdateTime ================ "
					+ lastUpdateTime);
			// Thresholds in order: -1 means never updated, a negative elapsed time shows the error
			// text, under a minute shows just now, then whole minutes, hours, days, 30-day months
			// and 360-day years, each truncated. For example, 5,400,000 ms is under a day, and
			// 5,400,000 / 3,600,000 = 1, so the header shows 1 hour.
			if (lastUpdateTime == -1) {
				updateTime = getResources().getString(R.string.not_updated_yet);
			} else if (time < 0) {
				updateTime = getResources().getString(R.string.time_error);
			} else if (time < 60 * 1000) {
				updateTime = getResources().getString(R.string.updated_just_now);
			} else if (time < 60 * 60 * 1000) {
				time = time / (60 * 1000);
				String val = time + "分钟";
				updateTime = String.format(getResources().getString(
						R.string.updated_at), val);
			} else if (time < 24 * 60 * 60 * 1000) {
				time = time / (60 * 60 * 1000);
				String val = time + "小时";
				updateTime = String.format(getResources().getString(
						R.string.updated_at), val);
			} else if (time < 30L * 24 * 60 * 60 * 1000) {
				time = time / (24 * 60 * 60 * 1000);
				String val = time + "天";
				updateTime = String.format(getResources().getString(
						R.string.updated_at), val);
			} else if (time < 12L * 30 * 24 * 60 * 60 * 1000) {
				time = time / (30L * 24 * 60 * 60 * 1000);
				String val = time + "个月";
				updateTime = String.format(getResources().getString(
						R.string.updated_at), val);
			} else {
				time = time / (12L * 30 * 24 * 60 * 60 * 1000);
				String val = time + "年";
				updateTime = String.format(getResources().getString(
						R.string.updated_at), val);
			}

			headerTime.setText(updateTime);
		}

	}

	/**
	 * 设置标示符，用于区分不同界面的刷新头部的时间提示
	 * 
	 * @param mid
	 *            标识号
	 */
	public void setMid(int mid) {
		this.mid = mid;
	}

	/**
	 * 通知滚动监听器
	 */
	private void notifyScrollListener() {
		// Only a listener that also implements ScrollCallback receives this call; a plain
		// OnScrollListener is skipped.
		if (scrollListener instanceof ScrollCallback) {
			((ScrollCallback) scrollListener).onListViewReady(this);
		}
	}

	/**
	 * 更新头部高度
	 * 
	 * @param delta
	 *            更新的值
	 */
	private void updateHeaderHeight(float delta) {
		headerView.setVisiableHeight((int) delta
				+ headerView.getVisiableHeight());
		// During a refresh the header keeps its refreshing state. Otherwise it switches to
		// release-to-refresh once the visible height passes headerHeight.
		if (pullRefreshEnable && !pullRefreshing) {
			if (headerView.getVisiableHeight() > headerHeight) {
				headerView.setState(1); // 松开即可刷新
			} else {
				headerView.setState(0); // 普通状态
			}
		}
		// Keeps the list pinned to its first row while the header grows.
		setSelection(0);
	}

	/**
	 * 重置头部高度
	 */
	private void resetHeaderHeight() {
		int height = headerView.getVisiableHeight();
		if (height == 0) {
			return;
		}
		// During a refresh, a header that is not pulled past its full height stays where it is.
		if (pullRefreshing && height <= headerHeight) {
			return;
		}
		// Example with headerHeight 100: while refreshing at height 150 it scrolls by -50 to 100;
		// when not refreshing it scrolls by -150 to 0.
		int finalHeight = 0; // 默认回滚到完全隐藏
		if (pullRefreshing && height > headerHeight) {
			finalHeight = headerHeight;
		}
		// The Scroller's Y value is used as header height, not as a list offset; computeScroll
		// applies it.
		scrollTarget = 0;
		scroller.startScroll(0, height, 0, finalHeight - height, 400);
		invalidate();
	}

	/**
	 * 更新底部边界
	 * 
	 * @param delta
	 *            更新的值
	 */
	private void updateFooterMargin(float delta) {
		int height = footerView.getBottomMargin() + (int) delta;
		if (pullLoadEnable && !pullLoading) {
			// 50 px of pulled margin is the load threshold, the same value the release branch in
			// onTouchEvent checks.
			if (height > 50) { // 设置一个上拉距离
				footerView.setState(1); // 松开即可加载
			} else {
				footerView.setState(0); // 普通状态
			}
		}
		footerView.setBottomMargin(height);
	}

	/**
	 * 重置底部边界
	 */
	public void resetFooterMargin() {
		int margin = footerView.getBottomMargin();
		if (margin > 0) {
			scrollTarget = 1;
			scroller.startScroll(0, margin, 0, -margin, 400);
			invalidate();
		}
	}

	/**
	 * 开始加载更多
	 */
	private void startLoadMore() {
		// The flag stays set, keeping the footer in its loading state during later pulls, until
		// setPullLoadEnable(true) clears it.
		pullLoading = true;
		footerView.setState(2); // 加载中
		if (listener != null) {
			listener.onLoadMore();
		}
	}

	/**
	 * 处理LisView的触摸事件
	 * 
	 * @param ev
	 *            触摸事件对象，包含事件的一些属性
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (lastY == -1) {
			lastY = ev.getRawY();
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			final float distance = ev.getRawY() - lastY;
			lastY = ev.getRawY();
			// The header grows when the first row is visible and the header is already open or the
			// finger moves down. Dividing by 1.8 damps the pull, so 90 px of finger travel opens
			// 50 px.
			if (getFirstVisiblePosition() == 0
					&& (headerView.getVisiableHeight() > 0 || distance > 0)) {
				updateHeaderHeight(distance / 1.8f);
				notifyScrollListener();
			} else if (getLastVisiblePosition() == totalItemCount - 1
					&& (footerView.getBottomMargin() > 0 || distance < 0)) {
				// At the last row, an upward move (negative distance) grows the footer margin by
				// the same damped amount, and moving back down shrinks it.
				updateFooterMargin(-distance / 1.8f);
			}
			break;
		default:
			// Any other action, such as up or cancel, ends the gesture.
			lastY = -1L;
			// At the top, a header pulled past headerHeight starts a refresh before settling. At
			// the bottom, a margin above 50 starts a load, and the margin then animates back.
			if (getFirstVisiblePosition() == 0) {
				if (pullRefreshEnable
						&& headerView.getVisiableHeight() > headerHeight) {
					pullRefreshing = true;
					headerView.setState(2); // 刷新中
					if (listener != null) {
						listener.onRefresh();
					}
				}
				resetHeaderHeight();
			} else if (getLastVisiblePosition() == totalItemCount - 1) {
				if (pullLoadEnable && footerView.getBottomMargin() > 50) {
					startLoadMore();
				}
				resetFooterMargin();
			}
			break;
		}
		// The event is always passed on, so normal list scrolling still happens alongside the
		// pull.
		return super.onTouchEvent(ev);
	}

	@Override
	public void computeScroll() {
		if (!isInEditMode()) {
			if (scroller.computeScrollOffset()) {
				// scrollTarget was set by whichever reset method started the animation and decides
				// which part receives the Y value.
				if (scrollTarget == 0) {
					headerView.setVisiableHeight(scroller.getCurrY());
				} else {
					footerView.setBottomMargin(scroller.getCurrY());
				}
				// Requesting another frame makes computeScroll run again until the Scroller
				// finishes.
				postInvalidate();
				notifyScrollListener();
			}
			super.computeScroll();
		}
	}

	@Override
	public void setOnScrollListener(OnScrollListener l) {
		// Stores the caller's listener for forwarding instead of replacing this view as the list's
		// real listener.
		scrollListener = l;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollListener != null) {
			scrollListener.onScrollStateChanged(view, scrollState);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// This count includes header and footer rows, so totalItemCount - 1 in onTouchEvent is the
		// footer's position.
		this.totalItemCount = totalItemCount;
		if (scrollListener != null) {
			scrollListener.onScroll(view, firstVisibleItem, visibleItemCount,
					totalItemCount);
		}
	}

	public void setXListViewListener(XListViewListener l) {
		listener = l;
	}

	/**
	 * 
	 * @className: ScrollCallback
	 * @classDescription: 监听列表的滚动状态
	 */
	public interface ScrollCallback extends OnScrollListener {
		/**
		 * Called on each touch move that changes the header and on each frame of the roll-back
		 * animation.
		 */
		public void onListViewReady(View view);
	}

	public interface XListViewListener {
		/**
		 * onRefresh fires on release past the header threshold; onLoadMore fires on a footer tap
		 * or a release with more than 50 px pulled.
		 */
		public void onRefresh();

		public void onLoadMore();
	}
}
