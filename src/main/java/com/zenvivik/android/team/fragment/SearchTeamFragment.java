/*
 * Team search built on the search base fragment: it fetches a page of matching teams via
 * ApiClient.searchTeam and lists them in a JoinTeamAdapter that is also given the keyword.
 * requestData runs off the main thread and only parks the parsed list and a clear flag in volatile
 * fields; onDataLoaded, on the main thread, applies them to teams, so the adapter's list changes
 * only there. Tapping a row stores its teamid in the activity's requestParams and pushes
 * TeamHomeFragment. Cancel clears the keyword, text and results; leaving the view hides the
 * keyboard and restores the soft input mode.
 */
package com.zenvivik.android.team.fragment;

import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;

import com.zenvivik.android.R;
import com.zenvivik.android.activity.TeamBase;
import com.zenvivik.android.adapter.JoinTeamAdapter;
import com.zenvivik.android.appwidget.ApiClient;
import com.zenvivik.android.util.JsonUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 搜索团队
 */
public class SearchTeamFragment extends SearchTeamBaseFragment {

	/**
	 * Same list instance the adapter shows; changed only on the main thread.
	 */
	private List<Map<String, Object>> teams = new ArrayList<Map<String, Object>>();
	// Results of the last request, applied to teams on the main thread in onDataLoaded.
	private volatile List<Map<String, Object>> loadedTeams;
	/**
	 * Set for page-1 responses so new results replace the old ones instead of being appended.
	 */
	private volatile boolean clearTeams;
	private JoinTeamAdapter adapter;

	private TeamBase team;

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_search_team;
	}

	@Override
	protected void initContent(View rootView, Bundle savedInstanceState) {
		// The host activity must be a TeamBase or this cast throws.
		team = (TeamBase) getActivity();

		searchInput.setHint("搜索团队");
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				team.requestParams.put("teamid",
						teams.get(position).get("teamid")
								.toString());
				team.addFragment(new TeamHomeFragment());
			}
		});

		// Pan mode holds only while this view exists; onDestroyView sets it back to unspecified.
		team.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
	}

	@Override
	protected void goBack() {
		if (team != null) {
			team.popFragment();
		}
	}

	@Override
	protected JSONObject requestData() {
		JSONObject json = null;
		// Cleared before the call so a failing request leaves nothing to apply.
		loadedTeams = null;
		clearTeams = false;
		try {
			json = new ApiClient(team).searchTeam(keyword, page);

			// Set only after searchTeam returns, so if the call throws the shown results are kept.
			clearTeams = page == 1;
			// An empty "teamlist" is detected by its string form "[]"; loadedTeams then stays null
			// and only the page-1 clear takes effect.
			if (json.getInt("errno") == 0 && (!json.getJSONObject("data").getString("teamlist").equals("[]"))) {
				List<Map<String, Object>> jsonList = JsonUtils.jsonArrayToList(
						team, json.getJSONObject("data").getJSONArray("teamlist"));
				
				loadedTeams = jsonList;
			}

			// A missing data or max_page field throws into the catch, leaving maxPage at its
			// previous value.
			maxPage = json.getJSONObject("data").getInt("max_page");
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Null when the API call itself threw; onDataLoaded then shows the network error.
		return json;
	}

	@Override
	protected void onRequestError() {
		team.showDefaultNetworkError();
	}

	@Override
	protected void onDataLoaded(JSONObject json) {
		if (clearTeams) {
			teams.clear();
		}
		if (loadedTeams != null) {
			teams.addAll(loadedTeams);
		}
		// Reset so a later call cannot apply the same results twice.
		loadedTeams = null;
		clearTeams = false;
		try {
			if (json != null) {
				if (json.getInt("errno") == 0) {
					if (adapter == null) {
						adapter = new JoinTeamAdapter(team, teams);
						listView.setAdapter(adapter);
					}
					adapter.setKeyword(keyword);
					adapter.notifyDataSetChanged();
					// Example: page 1 returning "[]" clears teams, leaves them empty and shows the
					// empty view quoting the keyword.
					if (teams.size() == 0) {
						showEmptyView();
					} else {
						emptyLayout.setVisibility(View.GONE);
					}
					if (maxPage == 0) {
						listView.showLoadError();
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
			// The error is shown only when nothing is listed, so a failure with results already on
			// screen is only logged.
			if (teams == null || teams.size() == 0) {
				team.showDefaultNetworkError();
			}
			e.printStackTrace();
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The keyboard is requested 200 ms later through the input's message queue, not at once.
		searchInput.postDelayed(new Runnable() {
			@Override
			public void run() {
				showKeyboard(team);
			}
		}, 200);

		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				keyword = "";
				searchInput.setText("");
				teams.clear();
				// 尚未搜索过时列表适配器还未创建
				if (adapter != null) {
					adapter.setKeyword("");
					adapter.notifyDataSetChanged();
				}
				if (emptyLayout.isShown()) {
					emptyLayout.setVisibility(View.GONE);
				}
			}
		});
	}

	@Override
	public void onDestroyView() {
		team.toggleSoftInput(false, searchInput);
		team.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_UNSPECIFIED);
		super.onDestroyView();
	}
}
