/*
 * Shows a team's per-user statistics for one day in a paged pull-to-load list, with the day picked
 * from yesterday, the day before, or a calendar dialog. The date tabs exist twice: once in a list
 * header that scrolls with the rows, and once in a fixed title bar that the scroll listener shows
 * when the header scrolls away. Every tab change therefore restyles both copies. A tab click or
 * calendar choice calls loadData for page 1, and onLoad then asks for later pages of the stored
 * date. pageNo, maxPage and dateMode carry state between these calls.
 */
package com.zenvivik.android.team.fragment;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvivik.android.R;
import com.zenvivik.android.activity.TeamBase;
import com.zenvivik.android.adapter.DataStatisticsAdapter;
import com.zenvivik.android.appwidget.ActivityNavigator;
import com.zenvivik.android.appwidget.ApiClient;
import com.zenvivik.android.dialog.CalendarDialog;
import com.zenvivik.android.fragment.BaseFragment;
import com.zenvivik.android.util.ImageLoader2;
import com.zenvivik.android.util.JsonUtils;
import com.zenvivik.android.view.PullableListView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

import rx.android.schedulers.AndroidSchedulers;

public class DataStatisticsFragment extends BaseFragment implements SelectListener,PullableListView.OnLoadListener{
	
	private TeamBase activity;
	
	private TextView yesterdayView,beforeYesterdayView,selectDateView;
	private ImageView selectDateIcon;
	private LinearLayout selectDateLayout, emptyLayout, titleLayout;
	private PullableListView listView;
	
	private View headerView;
	private TextView headerYesterdayView,headerBeforeYesterdayView,headerSelectDateView;
	private ImageView headerSelectDateIcon;
	private LinearLayout headerSelectDateLayout, searchLayout;
	
	/**
	 * Date of the last loadData call, reused by onLoad so later pages ask for the same day.
	 */
	private String dateArg;

	private DataStatisticsAdapter adapter;
	private CalendarDialog dateDialog;
	
	/**
	 * Active date tab: 0 is yesterday, 1 the day before and 3 a calendar date. updateDateTabs
	 * reads it before it changes, to restyle the tab being left.
	 */
	private int dateMode = 0;
	/**
	 * Page most recently requested; set to 1 on a fresh load and advanced by onLoad.
	 */
	private int pageNo = 0;
	/**
	 * Paging flag set from the response's max_page. 0 means the last page is loaded, and 1 lets
	 * onLoad fetch the next one. onLoad zeroes it before requesting, so no second page load starts
	 * until a response or a rollback sets it again.
	 */
	private int maxPage = 0;
	/**
	 * Backing list shared with the adapter; it is changed only in onNext on the main thread.
	 */
	private List<Map<String, Object>> dataList = new ArrayList<Map<String, Object>>();
	
	/**
	 * Whether the fixed title bar with the second set of date tabs is showing; toggled by the
	 * scroll listener and read by showDatePicker.
	 */
	private boolean titleShown = false;
	
	@Override
	protected int getLayoutId() {
		return R.layout.fragment_data_statistics;
	}

	@Override
	protected void initContent(View view, Bundle savedInstanceState) {
		activity = (TeamBase) getActivity();
		yesterdayView = (TextView) view.findViewById(R.id.tv_yesterday);
		beforeYesterdayView = (TextView) view.findViewById(R.id.tv_before_yesterday);
		selectDateView = (TextView) view.findViewById(R.id.tv_select_date);
		selectDateIcon = (ImageView) view.findViewById(R.id.iv_select_date);
		selectDateLayout = (LinearLayout) view.findViewById(R.id.ll_select_date);
		emptyLayout = (LinearLayout) view.findViewById(R.id.ll_empty);
		titleLayout = (LinearLayout) view.findViewById(R.id.ll_title_view);
		listView = (PullableListView) view.findViewById(R.id.lv_list_view);
		
		listView.setOnLoadListener(this);
		
		bindDateTabs(yesterdayView, beforeYesterdayView, selectDateLayout);
		
		// Must run after listView is found, since it adds the header view to that list.
		initHeader();
		
		titleText.setText("团队数据统计");
		
		// First load is yesterday's page 1, matching the initial dateMode of 0.
		loadData(getDayTimestamp(-1), 1);
		
		listView.setOnScrollListener(new OnScrollListener() {
			
			// Threshold in pixels: the header's top must pass 35dp above the list's top before the
			// title bar appears. At a density of 2, dMax is -70, so a header top of -80 shows the
			// bar and a top of -60 hides it again.
			int dMax = -ActivityNavigator.dpToPx(activity, 35.0F);
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// The titleShown checks make each branch run once per crossing, not on every
				// scroll event. The dialog's search entry is shown only while the title bar is
				// hidden.
				if (titleShown && dMax < headerView.getTop()) {
					titleShown = false;
					titleLayout.setVisibility(View.GONE);
					if (dateDialog != null) {
						dateDialog.setSearchVisible(true);
					}
				} else if (!titleShown && dMax > headerView.getTop()) {
					titleShown = true;
					titleLayout.setVisibility(View.VISIBLE);
					if (dateDialog != null) {
						dateDialog.setSearchVisible(false);
					}
				}
			}
		});
	}

	@Override
	protected void goBack() {
		if (activity != null) {
			activity.popFragment();
		}	
	}

	private void initHeader() {
		// Inflated without a parent so it can be added as a list header below.
		headerView = LayoutInflater.from(activity).inflate(R.layout.fragment_data_statistics_head, null);
		headerYesterdayView = (TextView) headerView.findViewById(R.id.tv_yesterday);
		headerBeforeYesterdayView = (TextView) headerView.findViewById(R.id.tv_before_yesterday);
		headerSelectDateView = (TextView) headerView.findViewById(R.id.tv_select_date);
		headerSelectDateIcon = (ImageView) headerView.findViewById(R.id.iv_select_date);
		headerSelectDateLayout = (LinearLayout) headerView.findViewById(R.id.ll_select_date);
		searchLayout = (LinearLayout) headerView.findViewById(R.id.ll_search);
		
		bindDateTabs(headerYesterdayView, headerBeforeYesterdayView, headerSelectDateLayout);
		
		searchLayout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				activity.addFragment(new SearchDataFragment());
			}
		});
		listView.addHeaderView(headerView);
	}
	
	private void bindDateTabs(TextView left, TextView right, LinearLayout middle) {
		// One handler serves both copies of the tabs, because it switches on view IDs that are the
		// same in the title bar and the header layout.
		OnClickListener l = new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.tv_yesterday:
					//昨天
					if (dateMode != 0) {
						selectDateView.setText("选择日期");
						headerSelectDateView.setText("选择日期");
						yesterdayView.setBackgroundResource(R.drawable.data_statistics_left_black_bg);
						headerYesterdayView.setBackgroundResource(R.drawable.data_statistics_left_black_bg);
						yesterdayView.setTextColor(ContextCompat.getColor(activity, R.color.white));
						headerYesterdayView.setTextColor(ContextCompat.getColor(activity, R.color.white));
						updateDateTabs();
						loadData(getDayTimestamp(-1),1);
						dateMode = 0;
					}
					break;
				case R.id.tv_before_yesterday:
					//前天
					if (dateMode != 1) {
						selectDateView.setText("选择日期");
						headerSelectDateView.setText("选择日期");
						beforeYesterdayView.setBackgroundResource(R.drawable.data_statistics_right_black_bg);
						headerBeforeYesterdayView.setBackgroundResource(R.drawable.data_statistics_right_black_bg);
						beforeYesterdayView.setTextColor(ContextCompat.getColor(activity, R.color.white));
						headerBeforeYesterdayView.setTextColor(ContextCompat.getColor(activity, R.color.white));
						updateDateTabs();
						loadData(getDayTimestamp(-2),1);
						dateMode = 1;
					}
					break;
				case R.id.ll_select_date:
					//日历
					if (dateMode < 2) {
						if (dateDialog != null) {
							dateDialog.dismiss();
							dateDialog = null;
						}
					}
					showDatePicker();
					break;
				default:
					break;
				}
			}
		};
		left.setOnClickListener(l);
		right.setOnClickListener(l);
		middle.setOnClickListener(l);
	}
	
	/**
	 * Resets the tab named by dateMode to its unselected style in both copies; any mode other than
	 * 0 or 1 counts as the calendar tab.
	 */
	private void updateDateTabs() {
		if (dateMode == 0) {
			//昨天
			yesterdayView.setBackgroundResource(R.drawable.data_statistics_left_white_bg);
			headerYesterdayView.setBackgroundResource(R.drawable.data_statistics_left_white_bg);
			yesterdayView.setTextColor(ContextCompat.getColor(activity, R.color.new3black));
			headerYesterdayView.setTextColor(ContextCompat.getColor(activity, R.color.new3black));
		} else if (dateMode == 1) {
			//前天
			beforeYesterdayView.setBackgroundResource(R.drawable.data_statistics_right_white_bg);
			headerBeforeYesterdayView.setBackgroundResource(R.drawable.data_statistics_right_white_bg);
			beforeYesterdayView.setTextColor(ContextCompat.getColor(activity, R.color.new3black));
			headerBeforeYesterdayView.setTextColor(ContextCompat.getColor(activity, R.color.new3black));
		} else {
			//选择日期
			selectDateLayout.setBackgroundResource(R.drawable.data_statistics_total_white_bg);
			headerSelectDateLayout.setBackgroundResource(R.drawable.data_statistics_total_white_bg);
			selectDateView.setTextColor(ContextCompat.getColor(activity, R.color.new3black));
			headerSelectDateView.setTextColor(ContextCompat.getColor(activity, R.color.new3black));
			ImageLoader2.loadImage(R.drawable.data_statistics_calend_b, selectDateIcon, activity);
			ImageLoader2.loadImage(R.drawable.data_statistics_calend_b, headerSelectDateIcon, activity);
		}
	}
	/**
	 * Requests one page of statistics for date. Page 1 resets pageNo and shows the loading
	 * indicator; other pages come from onLoad with pageNo already advanced.
	 */
	public void loadData(String date, final int page) {
		if (page == 1) {
			pageNo = page;
			activity.showLoading("正在加载");
		}
		
		dateArg = date;
		
		// Cancels any request still running, so an older response cannot be merged into dataList
		// after a newer one starts.
		if (subscription != null && !subscription.isUnsubscribed()) {
			subscription.unsubscribe();
		}
		subscription = rx.Observable.fromCallable((new Callable<List<Map<String, Object>>>() {
			public List<Map<String, Object>> call() throws JSONException {
				// Runs on the io scheduler, and maxPage is written here before the rows reach
				// onNext. A failed result returns null, which onNext reports with the stored error
				// text.
				JSONObject jsonObject = new ApiClient(activity).getUserStatistics(activity.requestParams.get("teamid"), page, date);
				result.setError(jsonObject);
				if (result.isRight()) {
					JSONObject jsonObject2 = jsonObject.getJSONObject("data");
					maxPage = jsonObject2.getInt("max_page");
					return JsonUtils.jsonArrayToList(activity, jsonObject2.getJSONArray("statisticslist"));
				}
				return null;
			}
		})).subscribeOn(rx.schedulers.Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new rx.Observer<List<Map<String, Object>>>() {

			@Override
			public void onCompleted() {
			}

			@Override
			public void onError(Throwable e) {
				// Rolls paging back so the failed page can be asked for again: pageNo returns to
				// the last loaded page, and maxPage becomes 1 so onLoad passes its check.
				if (page > 1) {
					pageNo = page - 1;
					maxPage = 1;
				}
				activity.hideLoading();
				activity.showDefaultNetworkError();
				activity.showLoadError("DataStatisticsFragment");
				e.printStackTrace();
			}

			@Override
			public void onNext(List<Map<String, Object>> rows) {
				try {
					if (rows != null) {
						// Here on the main thread, where the list view reads the rows. They are
						// cleared only after a successful first-page response. The previous list
						// stays on screen until its replacement arrives, and stays put if the
						// request fails.
						if (pageNo == 1) {
							dataList.clear();
						}
						dataList.addAll(rows);
						if (adapter == null) {
							adapter = new DataStatisticsAdapter(activity, dataList, "DataStatisticsFragment");
							listView.setAdapter(adapter);
						}
						adapter.notifyDataSetChanged();
						// A maxPage of 0 marks the last page. The footer then gets showLoadError,
						// followed by showNoMore when fewer than 13 rows are held in total.
						if (maxPage == 0) {
							//是最后一页
							listView.showLoadError();
							if (dataList.size() < 13) {
								listView.showNoMore();
							}
						} else {
							//不是最后一页
							listView.showLoading();
						}
						// The empty view appears only for an empty first page and is hidden once
						// any rows are present.
						if (page == 1 && dataList.size() == 0) {
							//空数据
							emptyLayout.setVisibility(View.VISIBLE);
						} else if (dataList.size() > 0 && emptyLayout.isShown()){
							//设置提示不可见
							emptyLayout.setVisibility(View.GONE);
						}
					} else {
						// Same rollback as onError, so the page can be retried after the error
						// toast.
						if (page > 1) {
							pageNo = page - 1;
							maxPage = 1;
						}
						activity.showToast(DataStatisticsFragment.this.result.getErrstr());
					}

				} catch (Exception e) {
					activity.showDefaultNetworkError();
					activity.showLoadError("DataStatisticsFragment");
					e.printStackTrace();
				}
				// Reached after both the success and failure paths inside onNext, so the indicator
				// shown for page 1 is cleared either way.
				activity.hideLoading();
			}
		});
	}

	@Override
	public void onLoad() {
		// Loads the next page only when the network check passes and maxPage is 1. Zeroing it
		// first blocks further calls until the response or a rollback sets it again.
		if (result.checkNetStateShowToast(activity)) {
			if (maxPage == 1) {
				//可以加载
				maxPage = 0;
				loadData(dateArg, ++pageNo);
			}
		}
	}

	@Override
	public void onNameSelected(String name, int page) {
		loadData(name, page);
	}

	@Override
	public void onDetailsSelected(int bg, int color, int res, String text) {
		selectDateLayout.setBackgroundResource(bg);
		headerSelectDateLayout.setBackgroundResource(bg);
		selectDateView.setTextColor(ContextCompat.getColor(activity, color));
		headerSelectDateView.setTextColor(ContextCompat.getColor(activity, color));
		selectDateView.setText(text);
		headerSelectDateView.setText(text);
		ImageLoader2.loadImage(res, selectDateIcon, activity);
		ImageLoader2.loadImage(res, headerSelectDateIcon, activity);
		
		if (dateMode != 3) updateDateTabs();
		dateMode = 3;
	}
	
	/**
	 * Returns the start of today plus day days in GMT+8, as whole seconds since the epoch in a
	 * decimal string. day -1 gives the start of yesterday in that zone, whatever the device's own
	 * zone.
	 */
	public String getDayTimestamp(int day) {
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT+8"));
		cal.add(Calendar.DAY_OF_MONTH, day);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.MILLISECOND, 0);
		String.valueOf(cal.getTimeInMillis());
		return String.valueOf(cal.getTimeInMillis() / 1000);
	}
	
	public void showDatePicker() {
		// The dialog is kept between opens and reused unless a tab click has discarded it.
		if (dateDialog == null) {
			dateDialog = new CalendarDialog(activity, this);
		}
		dateDialog.show();
		// As in the scroll listener, the dialog's search entry is shown only while the title bar
		// is hidden.
		if (!titleShown) {
			dateDialog.setSearchVisible(true);
		}
	}

	@Override
	public void onDestroy() {
		// Clears the load-error state this fragment may have set on the shared activity.
		activity.hideLoadError();
		super.onDestroy();
	}

}
