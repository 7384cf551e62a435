/*
 * Shows a team's memorabilia records as a paged list. The time type from the activity's
 * requestParams picks one of three ApiClient queries: by year ("2", using gettime2), by month
 * ("1", using gettime1) or all. onRetry runs that query on an io thread, then on the main thread
 * replaces (page 1) or extends the records list, builds the MemorabiliaAdapter once, and keeps the
 * share info and max_page. onLoad requires a network check and a maxPage of 1 before asking for
 * the next page. showDeleteDialog confirms a delete and, on success, removes the record by its
 * list position.
 */
package com.zenvivik.android.team.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zenvivik.android.R;
import com.zenvivik.android.adapter.MemorabiliaAdapter;
import com.zenvivik.android.activity.TeamBase;
import com.zenvivik.android.appwidget.ApiClient;
import com.zenvivik.android.dialog.MessageDialog;
import com.zenvivik.android.fragment.BaseFragment;
import com.zenvivik.android.util.JsonUtils;
import com.zenvivik.android.view.PullableListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 团队大事记
 */
public class TeamMemorabiliaFragment extends BaseFragment implements
		PullableListView.OnLoadListener {
	private PullableListView listView;
	/**
	 * Shared with the adapter and changed only in main-thread callbacks.
	 */
	private List<Map<String, Object>> records = new ArrayList<Map<String, Object>>();
	private MemorabiliaAdapter adapter;

	private TeamBase team;
	/**
	 * "0" is the default and selects the unfiltered query.
	 */
	private String timeType = "0";
	private TextView shareButton;
	/**
	 * Share data from the last successful response; null until one arrives and passed as it is to
	 * showShareDialog.
	 */
	private JSONObject shareInfo;

	/**
	 * Built once and reused, so its listener reads deleteRecordId and deletePosition from the
	 * fields rather than the first call's parameters.
	 */
	private MessageDialog confirmDialog;
	private String deleteRecordId;
	private int deletePosition;

	/**
	 * Starts at 0 and becomes 1 with the first onRetry(1).
	 */
	private int page = 0;
	private int maxPage = 0;

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_team_memorabilia;
	}

	@Override
	protected void initContent(View rootView, Bundle savedInstanceState) {
		team = (TeamBase) getActivity();

		listView = (PullableListView) rootView.findViewById(R.id.lv_team_list);
		shareButton = (TextView) rootView.findViewById(R.id.share);
		listView.setOnLoadListener(this);

		if (team.requestParams.containsKey("gettimetype")) {
			timeType = team.requestParams.get("gettimetype");
		}

		// The first page loads as soon as the content is set up.
		onRetry(1);

		titleText.setText("团队大事记");
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		shareButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				team.showShareDialog(shareInfo);
			}
		});
	}

	@Override
	public void onDestroyView() {
		if (team != null) {
			// Only one key goes: gettime2 for type "2", else gettime1 for type "1", else
			// gettimetype. Example: type "2" with gettime2 present removes gettime2 and leaves
			// gettimetype.
			if (timeType.equals("2")
					&& team.requestParams.containsKey("gettime2")) {
				team.requestParams.remove("gettime2");
			} else if (timeType.equals("1")
					&& team.requestParams.containsKey("gettime1")) {
				team.requestParams.remove("gettime1");
			} else if (team.requestParams.containsKey("gettimetype")) {
				team.requestParams.remove("gettimetype");
			}

			team.dismissDialog(confirmDialog);
		}
		super.onDestroyView();
	}

	public void showDeleteDialog(final String recordId, final int position) {
		deleteRecordId = recordId;
		deletePosition = position;
		if (confirmDialog == null) {
			confirmDialog = new MessageDialog(team, new MessageDialog.ButtonListener() {
				@Override
				public void onButtonClick(View v) {
					if (v.getId() == R.id.right) {
						// Copied at click time so a later showDeleteDialog for another row cannot
						// change this request.
						final String id = deleteRecordId;
						final int pos = deletePosition;
						subscription = rx.Observable
								.fromCallable(
										new Callable<JSONObject>() {
											@Override
											public JSONObject call() {
												return delete();
											}

											public JSONObject delete() {
												return new ApiClient(team)
														.deleteRecord(team.requestParams.get("teamid"), id);
											}
										})
								.subscribeOn(rx.schedulers.Schedulers.io())
								.observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
								.subscribe(new rx.Observer<JSONObject>() {
									@Override
									public void onCompleted() {
									}

									@Override
									public void onError(Throwable e) {
										team.hideLoading();
										team.showDefaultNetworkError();
									}

									@Override
									public void onNext(JSONObject json) {
										team.hideLoading();

										try {
											if (json.getInt("errno") == 0) {
												team.showShortToast(json
														.getString("errstr"));

												// pos is the position captured when the dialog
												// opened, so the list must hold the same order
												// between opening the dialog and the response.
												records.remove(pos);
												adapter.notifyDataSetChanged();
											} else {
												team.showToast(json
														.getString("errstr"));
											}
										} catch (Exception e) {
											team.showDefaultNetworkError();
											e.printStackTrace();
										}
									}
								});
					}
					// Runs for either button; only the button with id right starts the delete.
					confirmDialog.dismiss();
				}
			}, "删除团队大事记", "", "取消", "确定");
		}

		confirmDialog.show();
	}

	@Override
	protected void onRetry(final int pageNo) {
		// Only page 1 is stored; onLoad increments page before calling with a later page.
		if (pageNo == 1) {
			page = pageNo;
		}
		subscription = rx.Observable.fromCallable(new Callable<JSONObject>() {
			@Override
			public JSONObject call() throws JSONException {
				return load();
			}

			public JSONObject load() throws JSONException {
				JSONObject json;
				if (timeType.equals("2")) {
					json = new ApiClient(team).getRecordListByYear(
							team.requestParams.get("teamid"),
							team.requestParams.get("gettime2"), pageNo);
				} else if (timeType.equals("1")) {
					json = new ApiClient(team).getRecordListByMonth(
							team.requestParams.get("teamid"),
							team.requestParams.get("gettime1"), pageNo);
				} else {
					json = new ApiClient(team).getRecordListAll(
							team.requestParams.get("teamid"), pageNo);
				}
				return json;
			}
		}).subscribeOn(rx.schedulers.Schedulers.io())
				.observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
				.subscribe(new rx.Observer<JSONObject>() {
					@Override
					public void onCompleted() {
					}

					@Override
					public void onError(Throwable e) {
						// Example: onLoad moved page from 2 to 3 and zeroed maxPage; a failure
						// sets page back to 2 and maxPage to 1, so the next pull asks for page 3
						// again. A failed first page only shows the error footer.
						team.showDefaultNetworkError();
						if (pageNo > 1) {
							page = pageNo - 1;
							maxPage = 1;
							listView.showLoading();
						} else {
							listView.showLoadError();
						}
					}

					@Override
					public void onNext(JSONObject json) {
						try {
							if (json != null) {
								if (json.getInt("errno") == 0) {
									// The list changes here, on the main thread, where the adapter
									// is told at once. Clearing makes a first-page load replace the
									// list, while later pages append to it; an empty "recordlist" is
									// detected by its string form "[]" and skipped.
									if (pageNo == 1) {
										records.clear();
									}
									if (!json.getJSONObject("data").getString("recordlist").equals("[]")) {
										List<Map<String, Object>> jsonList = JsonUtils
												.jsonArrayToList(team,
														json.getJSONObject("data").getJSONArray(
																"recordlist"));
										records.addAll(jsonList);
									}
									if (adapter == null) {
										adapter = new MemorabiliaAdapter(team,
												records, TeamMemorabiliaFragment.this);
										listView.setAdapter(adapter);
									}
									shareInfo = json.getJSONObject("data")
											.getJSONObject("shareinfo");
									maxPage = json.getJSONObject("data").getInt(
											"max_page");
									// The adapter is given max_page to set its mode before it is
									// notified.
									adapter.setMode(maxPage);
									adapter.notifyDataSetChanged();
									// Example: pageNo 1 with max_page 0 shows the error footer and
									// then the no-more state; a later page with max_page 0 shows
									// only the error footer.
									if (maxPage == 0) {
										listView.showLoadError();
										if (pageNo < 2) {
											listView.showNoMore();
										}
									} else {
										listView.showLoading();
									}
								} else {
									team.showToast(json.getString("errstr"));
								}
							} else {
								team.showDefaultNetworkError();
							}
						} catch (Exception e) {
							team.showDefaultNetworkError();
							e.printStackTrace();
						}
					}
				});
	}

	@Override
	protected void goBack() {
		if (team != null) {
			team.popFragment();
		}
	}

	@Override
	public void onLoad() {
		// When the network check fails, no page is requested.
		if (result.checkNetStateShowToast(team)) {
			// maxPage is zeroed before the request so repeated pull events start only one load.
			if (maxPage == 1) {
				maxPage = 0;
				onRetry(++page);
			}
		}
	}
}
