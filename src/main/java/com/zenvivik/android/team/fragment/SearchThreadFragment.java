/*
 * Searches threads by keyword page by page and lets the user collect up to three of them in
 * team.pendingImages, a list held by the host activity, then share them to a team. requestData
 * fetches a page into loadedThreads and loadedFirstPage, and onDataLoaded merges those into
 * threads, marking rows that are already pending. Taps on search rows and on the selection panel
 * both edit pendingImages, matching entries by fid and tid. Both end in updateSelectionStyle, so
 * the count, panel button and confirm icon follow the list. The confirm button opens a ShareDialog
 * that posts the picks for the teamid in team.requestParams.
 */
package com.zenvivik.android.team.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvivik.android.R;
import com.zenvivik.android.activity.TeamBase;
import com.zenvivik.android.adapter.TeamShareAdapter;
import com.zenvivik.android.appwidget.ApiClient;
import com.zenvivik.android.dialog.ShareDialog;
import com.zenvivik.android.util.JsonUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchThreadFragment extends SearchTeamBaseFragment {

	private RelativeLayout yesLayout, selectView;
	private TextView yesText, selectText;
	private ImageView yesIcon, selectClose;
	private ListView selectList;
	private View selectBg;
	
	private List<Map<String, Object>> threads = new ArrayList<>();
	private TeamShareAdapter threadAdapter, searchAdapter;
	private TeamBase team;
	private ShareDialog shareDialog;
	/**
	 * True while pendingImages is non-empty, as last applied by updateSelectionStyle; it lets that
	 * method restyle only on a change.
	 */
	private boolean selected = false;
	/**
	 * Handoff from requestData to onDataLoaded: the parsed page and whether it was page 1;
	 * onDataLoaded sets loadedThreads back to null after merging.
	 */
	private List<Map<String, Object>> loadedThreads;
	private boolean loadedFirstPage;

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_search_good_thread;
	}

	@Override
	protected void initContent(View v, Bundle savedInstanceState) {
		team = (TeamBase) getActivity();
		
		yesLayout = (RelativeLayout) v.findViewById(R.id.rl_yes);
		yesText = (TextView) v.findViewById(R.id.tv_yes);
		yesIcon = (ImageView) v.findViewById(R.id.iv_yes);
		
		selectBg = v.findViewById(R.id.select_bg);
		selectView = (RelativeLayout) v.findViewById(R.id.select_view);
		selectClose = (ImageView) v.findViewById(R.id.select_close);
		selectList = (ListView) v.findViewById(R.id.select_list);
		selectText = (TextView) v.findViewById(R.id.select_text);

		searchInput.setHint("搜索精选文章");
		yesText.setText("分享到团队");

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					final int position, long id) {
				// position indexes threads, the list behind searchAdapter.
				Map<String, Object> map = threads.get(position);
				// Deselecting removes the pending entry with the same fid and tid; if that entry
				// carries "lastShowPage", it is first moved back to team.imageItems.
				if (map.containsKey("isselected")) {
					map.remove("isselected");
					for(int i = 0; i < team.pendingImages.size(); i++){
						if (map.get("fid").toString().equals(team.pendingImages.get(i).get("fid").toString())
								&& map.get("tid").toString().equals(team.pendingImages.get(i).get("tid").toString())){
							if(team.pendingImages.get(i).containsKey("lastShowPage")){
								team.imageItems.add(team.pendingImages.get(i));
							}
							team.pendingImages.remove(i);
							break;
						}
					}
				} else {
					// At most three picks: with three pending, a tap on an unpicked row only shows
					// a toast.
					if(team.pendingImages.size() == 3){
						team.showToast("只能选择3篇文章");
					}else{
						map.put("isselected", "1");
						// Row index in threads at the time of selection.
						map.put("position", position);
						team.pendingImages.add(map);
						if(threadAdapter == null){
							threadAdapter = new TeamShareAdapter(team, team.pendingImages);
							selectList.setAdapter(threadAdapter);
						}
						threadAdapter.notifyDataSetChanged();
					}
				}	
				selectText.setText("已选 (" + team.pendingImages.size() + ")");
				threads.remove(position);
				threads.add(position, map);
				updateSelectionStyle();
				searchAdapter.notifyDataSetChanged();
			}
		});

		// Binds the panel to team.pendingImages at start, so picks already in that list show in
		// the count and the panel.
		if(threadAdapter == null){
			threadAdapter = new TeamShareAdapter(team, team.pendingImages);
			selectList.setAdapter(threadAdapter);
		}
		selectText.setText("已选 (" + team.pendingImages.size() + ")");
		updateSelectionStyle();
	}

	/**
	 * True when some pending entry has the same fid and tid, compared as strings; both maps must
	 * hold both keys, since toString is called on each.
	 */
	private boolean isPending(Map<String, Object> map){
		for (Map<String, Object> item : team.pendingImages) {
			if (map.get("fid").toString().equals(item.get("fid").toString())
					&& map.get("tid").toString().equals(item.get("tid").toString())) {
				return true;
			}
		}
		return false;
	}

	private void updateSelectionStyle(){
		// Restyles only on a change of state: going from one pick to zero turns the label and
		// confirm icon gray, and going from zero to one turns them blue.
		if (team.pendingImages.size() == 0 && selected) {
			selected = false;
			selectText.setBackgroundResource(R.drawable.gray_aaaaaa_radius_10px_rectangle_line);
			selectText.setTextColor(android.support.v4.content.ContextCompat.getColor(team,R.color.changgray));
			yesIcon.setImageResource(R.drawable.gray_cacaca_radius_10px_rectangle);
		} else if (team.pendingImages.size() > 0 && !selected) {
			selected = true;
			yesIcon.setImageResource(R.drawable.blue_6c9ed6_radius_10px_rectangle);
			selectText.setBackgroundResource(R.drawable.blue_6c9ed6_radius_10px_rectangle_line);
			selectText.setTextColor(android.support.v4.content.ContextCompat.getColor(team,R.color.newblue));
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		yesLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Needs at least one pick; otherwise only a toast appears.
				if(team.pendingImages.size() == 0){
					team.showToast("请选择文章");
				}else{
					shareDialog = new ShareDialog(team, new ShareDialog.ButtonListener() {
						@Override
						public void onButtonClick(View v) {
							if(v.getId() == R.id.right_click){
								// Only valid dialog input is sent, and the dialog's icon spins
								// until the response or error arrives.
								if(shareDialog.validateInput()){
									team.showRotatingView(shareDialog.getIconView());
									request = rx.Observable.fromCallable(new Callable<JSONObject>() {
										@Override
										public JSONObject call() throws JSONException {
											// Sends only the fid and tid of each pick as a JSON
											// array string, e.g. two picks give an array of two
											// objects with those two keys.
											JSONArray array = new JSONArray();
											for (Map<String, Object> item : team.pendingImages) {
												JSONObject obj = new JSONObject();
												obj.put("fid", item.get("fid"));
												obj.put("tid", item.get("tid"));
												array.put(obj);
											}
											return new ApiClient(team).shareThreadToTeam(team.requestParams.get("teamid"), shareDialog.getText(), array.toString());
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
													team.hideRotatingView(shareDialog.getIconView());
													team.showDefaultNetworkError();
												}

												@Override
												public void onNext(JSONObject object) {
													try {
														team.hideRotatingView(shareDialog.getIconView());
														if (object.getInt("errno") == 0) {
															shareDialog.dismiss();
															team.showShortToast(object.getString("errstr"));
															// Sets need_update to "1" in team.requestParams
															// before leaving two screens back.
															team.requestParams.put("need_update", "1");
															team.popTwoFragments();
														} else {
															team.showToast(object.getString("errstr"));
														}
													} catch (Exception e) {
														team.showDefaultNetworkError();
														e.printStackTrace();
													}
												}

											});
								}
							}else{
								shareDialog.dismiss();
							}
						}
					}, team.requestParams.get("teamname"));
					shareDialog.show();
				}
			}
		});
		
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clears the search only; team.pendingImages and the panel keep their picks.
				keyword = "";
				searchInput.setText("");
				threads.clear();
				if(searchAdapter != null){
					searchAdapter.setKeyword("");
					searchAdapter.notifyDataSetChanged();
				}
				emptyLayout.setVisibility(View.GONE);
			}
		});
		
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.select_bg:
					selectView.setVisibility(View.GONE);
					selectBg.setVisibility(View.GONE);
					break;
				case R.id.select_close:
					selectView.setVisibility(View.GONE);
					selectBg.setVisibility(View.GONE);
					break;
				case R.id.select_text:
					// The count label toggles the panel, which opens only when there is at least
					// one pick.
					if (selectView.isShown()) {
						selectView.setVisibility(View.GONE);
						selectBg.setVisibility(View.GONE);
					} else {
						if(team.pendingImages.size() > 0){
							selectView.setVisibility(View.VISIBLE);
							selectBg.setVisibility(View.VISIBLE);
							threadAdapter.notifyDataSetChanged();
						}
					}
					break;
				}
			}
		};
		selectText.setOnClickListener(listener);
		selectClose.setOnClickListener(listener);
		selectBg.setOnClickListener(listener);
		
		selectList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Removing from the panel: entries with "lastShowPage" go back to team.imageItems.
				// Others have their flag cleared on the search rows with the same fid and tid.
				if(team.pendingImages.get(position).containsKey("lastShowPage")){
					team.imageItems.add(team.pendingImages.get(position));
				}else{
					Map<String, Object> item = team.pendingImages.get(position);
					item.remove("isselected");
					for (Map<String, Object> map : threads) {
						if (map.get("fid").toString().equals(item.get("fid").toString())
								&& map.get("tid").toString().equals(item.get("tid").toString())) {
							map.remove("isselected");
						}
					}
					if(searchAdapter != null){
						searchAdapter.notifyDataSetChanged();
					}
				}
				// Removal comes after the branch because both branches read the entry by position.
				team.pendingImages.remove(position);
				threadAdapter.notifyDataSetChanged();
				selectText.setText("已选 (" + team.pendingImages.size() + ")");
				// The panel closes itself when the last pick is removed.
				if(team.pendingImages.size() == 0){
					selectView.setVisibility(View.GONE);
					selectBg.setVisibility(View.GONE);
				}
				updateSelectionStyle();
			}
		});
	}

	@Override
	public void onDestroy() {
		// Hides the soft keyboard before super.onDestroy() runs and dismisses any open share dialog after
		// it.
		team.toggleSoftInput(false, searchInput);
		super.onDestroy();
		team.dismissDialog(shareDialog);
	}

	@Override
	protected void goBack() {
		if (team != null) {
			team.popFragment();
		}
	}

	@Override
	protected JSONObject requestData() {
		JSONObject res = null;
		try {
			// Exceptions are printed and swallowed: res stays null if this call throws, and a
			// later parse failure leaves maxPage unchanged.
			res = new ApiClient(team).searchThreadsByStar(keyword, page);
			// Page 1 replaces the accumulated results; later pages append to them. The results
			// are applied to threads in onDataLoaded on the main thread.
			List<Map<String, Object>> loaded = new ArrayList<>();
			loadedFirstPage = page == 1;
			loadedThreads = loaded;
			// An errno other than 0 or an empty "[]" thread list leaves the published page empty.
			if(res.getInt("errno") == 0 && !res.getJSONObject("data").getString("thread").equals("[]")){
				List<Map<String, Object>> list = JsonUtils.jsonArrayToList(team, res.getJSONObject("data").getJSONArray("thread"));
				loaded.addAll(list);
			}
			// maxPage is read even when errno is non-zero; a response without data throws here and
			// is caught below.
			maxPage = res.getJSONObject("data").getInt("max_page");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}

	@Override
	protected void onRequestError() {
		team.showDefaultNetworkError();
	}

	@Override
	protected void onDataLoaded(JSONObject response) {
		try {
			if(response.getInt("errno") == 0){
				// loadedThreads is null when no page is waiting, so a repeated call never adds the
				// same rows twice.
				if(loadedThreads != null){
					// A new search at page 1 replaces the list, while page 2 of the same search
					// appends.
					if(loadedFirstPage){
						threads.clear();
					}
					// Threads already picked show as selected, so a tap removes them.
					for (Map<String, Object> map : loadedThreads) {
						if (isPending(map)) {
							map.put("isselected", "1");
						}
					}
					threads.addAll(loadedThreads);
					loadedThreads = null;
				}
				// The search adapter is created on the first successful response and bound to
				// threads, so later changes to threads show after notifyDataSetChanged.
				if(searchAdapter == null){
					searchAdapter = new TeamShareAdapter(team, threads);
					searchAdapter.setTab("search");
					listView.setAdapter(searchAdapter);
				}
				searchAdapter.setKeyword(keyword);
				searchAdapter.notifyDataSetChanged();
				// The empty view appears only for a non-empty keyword with no results; an empty
				// keyword hides it.
				if(threads.size() == 0 && !keyword.equals("")){
					showEmptyView();
				}else{
					emptyLayout.setVisibility(View.GONE);
				}
			}else{
				team.showToast(response.getString("errstr"));
			}
		} catch (Exception e) {
			team.showDefaultNetworkError();
			e.printStackTrace();
		}
	}

}
