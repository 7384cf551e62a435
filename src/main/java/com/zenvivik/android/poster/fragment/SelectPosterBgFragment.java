/*
 * Shows poster backgrounds in a list with sticky section headers: section 0 holds the user's own
 * image library and section 1 holds New Year backgrounds from the server. When the stored stamp
 * newyearlastimglisttime equals poster.headline, the whole list is read back from preferences.
 * Otherwise section 0 comes from its own cache or a one-item placeholder, and section 1 is
 * fetched. saveCache writes the list back in onDestroy. When the fragment is shown again with a
 * newly picked image in poster.avatarUrl, onHiddenChanged appends it to section 0, records it as
 * the selection and closes.
 */
package com.zenvivik.android.poster.fragment;

import android.os.Bundle;
import android.view.View;

import com.zenvivik.android.R;
import com.zenvivik.android.adapter.SelectPosterBgAdapter;
import com.zenvivik.android.activity.Poster;
import com.zenvivik.android.appwidget.ApiClient;
import com.zenvivik.android.dialog.MessageDialog;
import com.zenvivik.android.fragment.BaseFragment;
import com.zenvivik.android.util.JsonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class SelectPosterBgFragment extends BaseFragment {

	private Poster poster;
	private StickyListHeadersListView listView;
	private SelectPosterBgAdapter bgAdapter;
	/**
	 * Passed to each adapter and dismissed through the activity in onDestroy.
	 */
	private MessageDialog listener;
	
	/**
	 * When 0, loadBgs builds section 0 before fetching the New Year images.
	 */
	private int loadStage = 0;
	/**
	 * When 1, a successful loadBgs starts another loadBgs after showing its result.
	 */
	private int reloadFlag = 0;

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_select_poster_bg;
	}

	@Override
	protected void initContent(View view, Bundle savedInstanceState) {
		poster = (Poster) getActivity();
		listView = view.findViewById(R.id.list_view);
		titleText.setText("选择海报背景");
		
		// The default "-1" makes a missing stamp differ from the headline, so the first visit
		// always fetches.
		if (!poster.prefs.getString("newyearlastimglisttime", "-1").equals(poster.headline)) {
			loadBgs();
		} else {
			loadCachedBgs();
		}
	}

	private void loadCachedBgs() {
		subscription = rx.Observable.fromCallable(new Callable() {
			@Override
			public Object call() throws JSONException {
				return fetchData();
			}

			public List<Map<String, Object>> fetchData() throws JSONException {
				// A missing cache string gives "", which the JSONArray constructor rejects; the
				// observer's empty onError then leaves the list without an adapter.
				JSONArray bgArray = new JSONArray(poster.prefs.getString("newyearcacheimglist", ""));
				return JsonUtils.jsonArrayToList(poster, bgArray);
			}
		}).subscribeOn(rx.schedulers.Schedulers.io()).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new rx.Observer<List<Map<String, Object>>>() {

			@Override
			public void onCompleted() {

			}

			@Override
			public void onError(Throwable e) {

			}

			@Override
			public void onNext(List<Map<String, Object>> bgList) {
				try {
					if (bgList != null) {
						bgAdapter = new SelectPosterBgAdapter(poster, bgList, listener);
						listView.setAdapter(bgAdapter);
						bgAdapter.notifyDataSetChanged();
					} else {
						poster.showDefaultNetworkError();
					}
				} catch (Exception e) {
					poster.showDefaultNetworkError();
					e.printStackTrace();
				}
			}
		});
	}

	private void loadBgs() {
		subscription = rx.Observable.fromCallable(new Callable() {
			@Override
			public Object call() throws JSONException {
				return fetchData();
			}

			public List<Map<String, Object>> fetchData() throws JSONException {
				List<Map<String, Object>> resList = new ArrayList<Map<String, Object>>();
				
				if (loadStage == 0) {
					String cacheBgInfo = poster.prefs.getString("newyearcachemyimglist", "");
					Map<String, Object> myMap = new HashMap<String, Object>();
					// With no cached library, section 0 gets a single placeholder entry whose
					// coverimg is "first". Its imglist is stored as a JSON string, while section 1
					// holds a JSONArray.
					if (cacheBgInfo.equals("")) {
						myMap.put("tagsid", "0");
						myMap.put("name", "我的图片库");
						JSONArray bgImgList = new JSONArray();
						JSONObject newAvatarImage = new JSONObject();
						newAvatarImage.put("imgid", "0");
						newAvatarImage.put("coverimg", "first");
						newAvatarImage.put("tagsid", "0");
						bgImgList.put(newAvatarImage);
						myMap.put("imglist", bgImgList.toString());
					} else {
						myMap = JsonUtils.jsonObjectToMap(poster, new JSONObject(cacheBgInfo));
					}
					resList.add(0, myMap);
				}
				
				JSONObject json = new ApiClient(poster).getNewYearImgList();
				
				// Section 1 is added only when the reply is non-null, has more than two top-level
				// keys and errno is 0. Otherwise only section 0 is returned and shown.
				if (json != null && json.length() > 2 && json.getInt("errno") == 0) {
					JSONArray bgNewYearList = json.getJSONArray("data");
					for (int i = 0; i < bgNewYearList.length(); i++) {
						// Each image is tagged "1" to match the tagsid of the section it goes
						// into.
						bgNewYearList.getJSONObject(i).put("tagsid", "1");
					}
					Map<String, Object> newYearMap = new HashMap<String, Object>();
					newYearMap.put("name", "春节背景");
					newYearMap.put("tagsid", "1");
					newYearMap.put("imglist", bgNewYearList);
					newYearMap.put("isshowmore", 1);
					resList.add(newYearMap);
				}
				return resList;
			}
		}).subscribeOn(rx.schedulers.Schedulers.io()).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new rx.Observer<List<Map<String, Object>>>() {

			@Override
			public void onCompleted() {

			}

			@Override
			public void onError(Throwable e) {
				poster.showDefaultNetworkError();
				e.printStackTrace();
			}

			@Override
			public void onNext(List<Map<String, Object>> bgList) {
				try {
					if (bgList != null) {
						bgAdapter = new SelectPosterBgAdapter(poster, bgList, listener);
						listView.setAdapter(bgAdapter);
						bgAdapter.notifyDataSetChanged();
						if (reloadFlag == 1)
							loadBgs();
					} else {
						poster.showDefaultNetworkError();
					}
				} catch (Exception e) {
					poster.showDefaultNetworkError();
					e.printStackTrace();
				}
			}
		});
	}
	
	@Override
	protected void goBack() {
		if (poster != null)
			poster.popFragment();
	}
	
	/**
	 * Writes section 0, then the whole list and the headline stamp in one edit once the New Year
	 * section is present, so the cached path finds matching data. This relies on the list having a
	 * first section.
	 */
	private void saveCache() {
		if (bgAdapter != null) {
			List<Map<String, Object>> bgList = bgAdapter.getItems();
			if (bgList != null) {
				poster.prefs
				.edit()
				.putString("newyearcachemyimglist",
						JsonUtils.mapToJsonObject(poster, bgList.get(0)) + "").apply();
				// With a single section, as after a failed New Year fetch, only section 0 is saved
				// and the stamp stays unchanged, so the next visit fetches again.
				if (bgList.size() > 1)
				poster.prefs
				.edit()
				.putString("newyearcacheimglist",
						JsonUtils.listToJsonArray(poster, bgList) + "")
				.putString("newyearlastimglisttime", poster.headline).apply();
			}
		}
	}

	@Override
	public void onDestroy() {
		// The cache is written before super.onDestroy() runs.
		saveCache();
		// The adapter's list must still be available here, since saveCache reads it.
		poster.dismissDialog(listener);
		super.onDestroy();
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);

		// Adds the newly picked image to the first section and makes it the selected background
		if (!hidden && !poster.avatarUrl.equals("")) {
			try {
				List<Map<String, Object>> bgList = bgAdapter.getItems();
				Map<String, Object> bgMap = bgList.get(0);
				// Calling toString() lets imglist be read whether it holds a JSON string, as in
				// the placeholder, or a JSONArray after an earlier add.
				JSONArray jsonArray = new JSONArray(bgMap.get("imglist").toString());
				JSONObject newAvatarImage = new JSONObject();
				// The URL serves as both id and cover; tagsid "0" places it in the user's own
				// section.
				newAvatarImage.put("imgid", poster.avatarUrl);
				newAvatarImage.put("coverimg", poster.avatarUrl);
				newAvatarImage.put("tagsid", "0");
				jsonArray.put(newAvatarImage);
				bgMap.put("imglist", jsonArray);
				bgList.set(0, bgMap);
				bgAdapter.setItems(bgList);
				// The selection is kept both on the activity and in preferences under the same tag
				// "0" and the image URL.
				poster.qrCodeUrl = poster.avatarUrl;
				poster.userPhone = "0";
				poster.shareUrl = poster.avatarUrl;
				poster.prefs.edit()
				.putString("newyearselectimgid", poster.qrCodeUrl)
				.putString("newyearselecttagsid", poster.userPhone)
				.apply();
				// Clearing avatarUrl stops the same image from being added again the next time
				// this fragment is shown.
				poster.avatarUrl = "";
				poster.popFragment();
			} catch (Exception e) {
				// Any failure, such as bgAdapter not yet set, is only logged, and the fragment
				// stays open.
				e.printStackTrace();
			}
		}
	}
}
