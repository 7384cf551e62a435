/*
 * Searches a team's per-user statistics for one day. It works either by a typed keyword with
 * paging or, when the activity's parameters carry a user id, for that one user.
 * SearchTeamBaseFragment provides the input, list and paging; it calls requestData for a page and
 * hands the result to onDataLoaded. The date tabs and calendar dialog set queryDate and reload
 * page 1. requestData posts its changes to dataList to the UI thread before the adapter is
 * notified.
 */
package com.zenvivik.android.team.fragment;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvivik.android.R;
import com.zenvivik.android.activity.TeamBase;
import com.zenvivik.android.adapter.DataStatisticsAdapter;
import com.zenvivik.android.appwidget.ApiClient;
import com.zenvivik.android.dialog.CalendarDialog;
import com.zenvivik.android.util.ImageLoader2;
import com.zenvivik.android.util.JsonUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONObject;

public class SearchDataFragment extends SearchTeamBaseFragment implements
		OnClickListener, SelectListener {

	private TeamBase activity;
	private TextView yesterdayView, beforeYesterdayView, selectDateView;
	private ImageView selectDateIcon;
	private LinearLayout selectDateLayout, selectLayout;
	private List<Map<String, Object>> dataList = new ArrayList<Map<String, Object>>();
	private int dateMode = 0;
	private DataStatisticsAdapter adapter;
	/**
	 * User id from the activity's data_search_uid parameter. When set, requestData asks for that
	 * user alone and no keyword is sent.
	 */
	private String searchUid;
	/**
	 * Day sent with each request, from getDayTimestamp or the calendar; initContent sets it to
	 * yesterday.
	 */
	private String queryDate = "";

	private CalendarDialog dateDialog;

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_search_data;
	}

	@Override
	protected void initContent(View view, Bundle savedInstanceState) {
		activity = (TeamBase) getActivity();
		searchInput.setHint("搜索用户名");

		yesterdayView = (TextView) view.findViewById(R.id.tv_yesterday);
		beforeYesterdayView = (TextView) view
				.findViewById(R.id.tv_before_yesterday);
		selectDateView = (TextView) view.findViewById(R.id.tv_select_date);
		selectDateIcon = (ImageView) view.findViewById(R.id.iv_select_date);
		selectDateLayout = (LinearLayout) view
				.findViewById(R.id.ll_select_date);
		selectLayout = (LinearLayout) view.findViewById(R.id.select);

		bindDateTabs(yesterdayView, beforeYesterdayView, selectDateLayout);

		// An empty data_search_uid counts as absent, which leaves the fragment in keyword mode.
		if (activity.requestParams.containsKey("data_search_uid")
				&& !activity.requestParams.get("data_search_uid").equals("")) {
			searchUid = activity.requestParams.get("data_search_uid");
		}

		queryDate = getDayTimestamp(-1);
	}

	@Override
	protected void goBack() {
		if (activity != null) {
			activity.popFragment();
		}
	}

	@Override
	protected JSONObject requestData() {
		JSONObject buffer = null;
		try {
			// The page 1 clear is posted before any rows are added, and the posts run in order, so
			// a new search does not keep rows from the last one.
			if (page == 1) {
				updateListOnUiThread(() -> dataList.clear());
			}
			if (searchUid != null) {
				buffer = new ApiClient(activity).getOneStatistics(
						activity.requestParams.get("teamid"), searchUid,
						queryDate);
				// A data value of "[]" adds no row, but the response is still returned so
				// onDataLoaded can act on it.
				if (buffer.getInt("errno") == 0
						&& !buffer.getString("data").equals("[]")) {
					// 获取数据成功
					Map<String, Object> one = JsonUtils.jsonObjectToMap(
							activity, buffer.getJSONObject("data"));
					updateListOnUiThread(() -> dataList.add(one));
				}
			} else {
				buffer = new ApiClient(activity).searchUserStatistics(keyword,
						activity.requestParams.get("teamid"), page, queryDate);
				if (buffer.getInt("errno") == 0
						&& !buffer.getJSONObject("data")
								.getString("statisticslist").equals("[]")) {
					List<Map<String, Object>> more = JsonUtils.jsonArrayToList(
							activity,
							buffer.getJSONObject("data").getJSONArray(
									"statisticslist"));
					updateListOnUiThread(() -> dataList.addAll(more));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Null only when the ApiClient call throws; a response that fails later parsing is still
		// returned as received.
		return buffer;
	}

	/**
	 * Applies change and refreshes the adapter together on the UI thread, so requestData's edits
	 * reach the adapter's list there.
	 */
	private void updateListOnUiThread(Runnable change) {
		activity.runOnUiThread(() -> {
			change.run();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		});
	}

	@Override
	protected void onRequestError() {
		activity.showDefaultNetworkError();
	}

	@Override
	protected void onDataLoaded(JSONObject jsonObject) {
		try {
			if (jsonObject != null && jsonObject.getInt("errno") == 0) {
				if (adapter == null) {
					adapter = new DataStatisticsAdapter(activity, dataList,
							"DataSearchFragment");
					listView.setAdapter(adapter);
				}
				adapter.setKeyword(keyword);
				adapter.notifyDataSetChanged();
				if (dataList.size() == 0) {
					// show empty view here
					this.showEmptyView();
					selectLayout.setVisibility(View.GONE);
				} else {
					if (emptyLayout.isShown()) {
						emptyLayout.setVisibility(View.GONE);
					}
					selectLayout.setVisibility(View.VISIBLE);
				}
				if (maxPage == 0) {
					listView.showLoadError();
				} else {
					listView.showLoading();
				}
			} else {
				activity.showLoadError("JoinTeamFragment");
				if (jsonObject != null) {
					activity.showToast(jsonObject.getString("errstr"));
				} else {
					activity.showDefaultNetworkError();
				}
			}
		} catch (Exception e) {
			// A network error is shown only when no rows are on screen, while the load-error state
			// is set either way.
			if (dataList == null || dataList.size() == 0) {
				activity.showDefaultNetworkError();
			}
			activity.showLoadError("JoinTeamFragment");
			e.printStackTrace();
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		cancelButton.setOnClickListener(this);
		// With a user id, the first page loads at once and the input shows that user's name from
		// the parameters; otherwise the keyboard opens for typing.
		if (searchUid != null) {
			loadPage(1);
			keyword = activity.requestParams.get("data_search_username");
			searchInput.setText(activity.requestParams
					.get("data_search_username"));
		} else {
			activity.toggleSoftInput(true, searchInput);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_cancel:
			// Cancel resets the search: keyword, input, rows, adapter keyword, empty view and date
			// selector.
			keyword = "";
			searchInput.setText("");
			dataList.clear();
			if (adapter != null) {
				adapter.setKeyword("");
				adapter.notifyDataSetChanged();
			}
			emptyLayout.setVisibility(View.GONE);
			selectLayout.setVisibility(View.GONE);
			break;
		default:
			break;
		}
	}

	private void bindDateTabs(TextView left, TextView right,
			LinearLayout middle) {
		OnClickListener l = new OnClickListener() {

			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.tv_yesterday:
					// 昨天
					if (dateMode != 0) {
						selectDateView.setText("选择日期");
						yesterdayView
								.setBackgroundResource(R.drawable.data_statistics_left_black_bg);
						yesterdayView.setTextColor(ContextCompat.getColor(activity,
								R.color.white));
						updateDateTabs();
						queryDate = getDayTimestamp(-1);
						loadPage(1);
						dateMode = 0;
					}
					break;
				case R.id.tv_before_yesterday:
					// 前天
					if (dateMode != 1) {
						selectDateView.setText("选择日期");
						beforeYesterdayView
								.setBackgroundResource(R.drawable.data_statistics_right_black_bg);
						beforeYesterdayView.setTextColor(ContextCompat.getColor(
								activity, R.color.white));
						updateDateTabs();
						queryDate = getDayTimestamp(-2);
						loadPage(1);
						dateMode = 1;
					}
					break;
				case R.id.ll_select_date:
					// 日历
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

	private void showDatePicker() {
		if (dateDialog == null) {
			dateDialog = new CalendarDialog(activity, this);
		}
		dateDialog.show();
	}

	/**
	 * Resets the tab named by dateMode to its unselected style; any mode other than 0 or 1 means
	 * the calendar tab.
	 */
	private void updateDateTabs() {
		if (dateMode == 0) {
			// 昨天
			yesterdayView
					.setBackgroundResource(R.drawable.data_statistics_left_white_bg);
			yesterdayView.setTextColor(ContextCompat.getColor(activity,
					R.color.new3black));
		} else if (dateMode == 1) {
			// 前天
			beforeYesterdayView
					.setBackgroundResource(R.drawable.data_statistics_right_white_bg);
			beforeYesterdayView.setTextColor(ContextCompat.getColor(activity,
					R.color.new3black));
		} else {
			// 选择日期
			selectDateLayout
					.setBackgroundResource(R.drawable.data_statistics_total_white_bg);
			selectDateView.setTextColor(ContextCompat.getColor(activity,
					R.color.new3black));
			ImageLoader2.loadImage(
					R.drawable.data_statistics_calend_b,
					selectDateIcon, activity);
		}
	}

	/**
	 * Start of today plus day days in GMT+8, as whole seconds since the epoch; day -2 gives the
	 * start of the day before yesterday there.
	 */
	private String getDayTimestamp(int day) {
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT+8"));
		cal.add(Calendar.DAY_OF_MONTH, day);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return String.valueOf(cal.getTimeInMillis() / 1000);
	}

	@Override
	public void onNameSelected(String name, int page) {
		// Calendar callback: name is the chosen date value, stored before loading so requestData
		// sends it.
		queryDate = name;
		loadPage(page);
	}

	@Override
	public void onDetailsSelected(int background, int textColor,
			int imageResource, String text) {
		selectDateLayout.setBackgroundResource(background);
		selectDateView.setTextColor(ContextCompat.getColor(activity, textColor));
		selectDateView.setText(text);
		ImageLoader2.loadImage(imageResource, selectDateIcon, activity);

		// Resets the old tab only when coming from 0 or 1; in mode 3 it would overwrite the
		// calendar tab's new style.
		if (dateMode != 3)
			updateDateTabs();
		dateMode = 3;
	}

	@Override
	public void onDestroy() {
		activity.hideLoadError();
		activity.toggleSoftInput(false, searchInput);
		// Removing the user id from the shared parameters lets the next search screen open in
		// keyword mode.
		if (activity.requestParams.containsKey("data_search_uid")) {
			activity.requestParams.remove("data_search_uid");
		}
		super.onDestroy();
	}

}
