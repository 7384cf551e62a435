/*
 * Shows four tabs of course classes in a ViewPager and loads each tab's rows page by page from
 * ApiClient. The user picks exactly one class for the host activity. setupPages builds five
 * parallel per-tab lists indexed 0 to 3, and it must run before onRetry, which writes into those
 * lists by tab index. A pick is stored as classid, classname and classurl in team.requestParams,
 * and the confirm button pops the fragment only once such a pick exists. Tab 0 loads in
 * initContent, and each other tab loads the first time it is shown.
 */
package com.zenvivik.android.team.fragment;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvivik.android.R;
import com.zenvivik.android.activity.TeamBase;
import com.zenvivik.android.adapter.TeamClassAdapter;
import com.zenvivik.android.adapter.ViewListPagerAdapter;
import com.zenvivik.android.appwidget.ApiClient;
import com.zenvivik.android.fragment.BaseFragment;
import com.zenvivik.android.util.GsonUtils;
import com.zenvivik.android.view.PullableListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

public class ClassSelectFragment extends BaseFragment implements View.OnClickListener, PullableListView.OnLoadListener {

	private TextView tabText1, tabText2, tabText3, tabText4;
	private View tabLine1, tabLine2, tabLine3, tabLine4;
	private RelativeLayout yesLayout;
	private ImageView yesIcon, loadingIcon;
	private ViewPager mViewPager;
	private ViewListPagerAdapter adapter;
	/**
	 * Host activity, cast in initContent; it supplies requestParams, toasts, error display and the
	 * fragment back stack.
	 */
	private TeamBase team;

	private ArrayList<View> listViews = new ArrayList<>();
	/**
	 * Index of the tab shown in the pager; onRetry, onLoad and row clicks all act on this tab.
	 */
	private int currentPage = 0;
	// comma-separated indexes of the tabs that have already been loaded
	private String updatedTab = "0,";
	/**
	 * Mirrors whether team.requestParams holds a classid; it blocks picking a second class and
	 * gates the confirm button.
	 */
	private boolean selected = false;
	
	/**
	 * These five lists are parallel, with one entry per tab in pager order, all appended together
	 * in setupPages, so a tab index must be below 4 to read them.
	 */
	private List<Integer> curPages = new ArrayList<>();
	/**
	 * Holds data.max_page from the tab's last response, 0 until one arrives.
	 */
	private List<Integer> maxPages = new ArrayList<>();
	private List<PullableListView> pullableListViews = new ArrayList<>();
	private List<TeamClassAdapter> teamClassAdapters = new ArrayList<>();
	private List<List<Map<String, Object>>> listsData = new ArrayList<>();

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_select_class;
	}

	@Override
	protected void initContent(View v, Bundle savedInstanceState) {

		team = (TeamBase) getActivity();

		tabText1 = (TextView) v.findViewById(R.id.text1);
		tabLine1 = (View) v.findViewById(R.id.line1);
		tabText2 = (TextView) v.findViewById(R.id.text2);
		tabLine2 = (View) v.findViewById(R.id.line2);
		tabText3 = (TextView) v.findViewById(R.id.text3);
		tabLine3 = (View) v.findViewById(R.id.line3);
		tabText4 = (TextView) v.findViewById(R.id.text4);
		tabLine4 = (View) v.findViewById(R.id.line4);
		mViewPager = (ViewPager) v.findViewById(R.id.vp_view_pager);
		yesLayout = (RelativeLayout) v.findViewById(R.id.rl_yes);
		yesIcon = (ImageView) v.findViewById(R.id.iv_yes);
		loadingIcon = (ImageView) v.findViewById(R.id.iv_loading);

		titleText.setText("选择引用的课程");
		// setupPages must come first, because onRetry calls curPages.set(currentPage, ...), which
		// needs tab 0's entry to exist.
		setupPages();
		// Loads page 1 of tab 0, which updatedTab already lists, so the page listener never
		// requests it again.
		onRetry(1);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		yesLayout.setOnClickListener(this);
		tabText1.setOnClickListener(this);
		tabText2.setOnClickListener(this);
		tabText3.setOnClickListener(this);
		tabText4.setOnClickListener(this);
	}

	@Override
	protected void onRetry(final int page) {
		// Records the requested page so onLoad can compute the next one from it.
		curPages.set(currentPage, page);
		// The rows go to the list of the tab that asked, in onNext, on the main thread, where the
		// list view reads it.
		final int tab = currentPage;
		final List<Map<String, Object>> rows = new ArrayList<>();
		subscription = rx.Observable.fromCallable(new Callable<JSONObject>() {
					@Override
					public JSONObject call() throws JSONException {
						JSONObject res = null;
						// The class type sent is the tab index plus one, so tab 0 asks for type 1
						// and tab 3 for type 4.
						res = new ApiClient(team).getCourseClassListByType(tab + 1, page);
						// If the response lacks data.classlist or data.max_page, this throws
						// inside call(), so the failure reaches onError and the default network
						// error rather than the errno check in onNext.
						rows.addAll(GsonUtils.fromJsonToListOfMaps(res.getJSONObject("data").getString("classlist")));
						maxPages.set(tab, res.getJSONObject("data").getInt("max_page"));
						return res;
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
						team.showDefaultNetworkError();
					}

					@Override
					public void onNext(JSONObject object) {
						try {
							if (object.getInt("errno") == 0) {
								// Rows are appended, not replaced, so page 2 lands below page 1.
								listsData.get(tab).addAll(rows);
								teamClassAdapters.get(tab).notifyDataSetChanged();
								// A max_page of 0 makes the list show its load-error footer; any
								// other value shows the loading footer.
								if(maxPages.get(tab) == 0){
									pullableListViews.get(tab).showLoadError();
								}else{
									pullableListViews.get(tab).showLoading();
								}
								adapter.notifyDataSetChanged();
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

	private void setupPages() {

		listViews = new ArrayList<>();
		for (int i = 0; i < 4; i++) {
			View v = LayoutInflater.from(team)
					.inflate(R.layout.team_share_list_view, null);
			PullableListView listView = (PullableListView) v.findViewById(R.id.listview);
			// Every tab's list reports to this fragment's onLoad, which acts on currentPage rather
			// than on the list that fired.
			listView.setOnLoadListener(this);
			final List<Map<String, Object>> listData = new ArrayList<>();
			final TeamClassAdapter adapter = new TeamClassAdapter(team, listData);
			listView.setAdapter(adapter);

			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {

					// position indexes the row list of the tab on screen.
					Map<String, Object> map = listsData.get(currentPage).get(position);
					// Only the presence of the "isselect" key marks the picked row, not its value;
					// deselecting drops the mark and all three class keys from requestParams.
					if (map.containsKey("isselect")) {
						map.remove("isselect");
						if(team.requestParams.containsKey("classid")){
							team.requestParams.remove("classid");
						}
						if(team.requestParams.containsKey("classname")){
							team.requestParams.remove("classname");
						}
						if(team.requestParams.containsKey("classurl")){
							team.requestParams.remove("classurl");
						}
					} else {
						// One class across all tabs: while selected is true, a tap on an unmarked
						// row only shows a toast and changes nothing.
						if(selected){
							team.showToast("只能选择1个");
						}else{
							map.put("isselect", "");
							// The row must hold classid, title and url, since toString is called
							// on each.
							team.requestParams.put("classid", map.get("classid").toString());
							team.requestParams.put("classname", map.get("title").toString());
							team.requestParams.put("classurl", map.get("url").toString());
						}
					}
					listsData.get(currentPage).remove(position);
					listsData.get(currentPage).add(position, map);
					teamClassAdapters.get(currentPage).notifyDataSetChanged();
					ClassSelectFragment.this.adapter.notifyDataSetChanged();
					
					// Resyncs selected and the confirm icon with requestParams: picking a row adds
					// classid while selected is false, so selected becomes true and the icon turns
					// blue; deselecting reverses both.
					if(selected && !team.requestParams.containsKey("classid")){
						selected = false;
						yesIcon.setImageResource(R.drawable.gray_cacaca_radius_10px_rectangle);
					}else if(!selected && team.requestParams.containsKey("classid")){
						selected = true;
						yesIcon.setImageResource(R.drawable.blue_6c9ed6_radius_10px_rectangle);
					}
				}

			});
			
			teamClassAdapters.add(adapter);
			pullableListViews.add(listView);
			listsData.add(listData);
			listViews.add(v);
			// A new tab starts at page 1 with max page 0 until its first response.
			curPages.add(1);
			maxPages.add(0);
		}

		adapter = new ViewListPagerAdapter(listViews);
		mViewPager.setAdapter(adapter);
		adapter.notifyDataSetChanged();
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int arg0) {
				if(arg0 == 0){
					showTab(tabText1, tabLine1);
				}else if(arg0 == 1){
					showTab(tabText2, tabLine2);
				}else if(arg0 == 2){
					showTab(tabText3, tabLine3);
				}else if(arg0 == 3){
					showTab(tabText4, tabLine4);
				}
				// currentPage still holds the previous tab here, so this dims it; it must be read
				// before the assignment below.
				if(currentPage == 0){
					hideTab(tabText1, tabLine1);
				}else if(currentPage == 1){
					hideTab(tabText2, tabLine2);
				}else if(currentPage == 2){
					hideTab(tabText3, tabLine3);
				}else if(currentPage == 3){
					hideTab(tabText4, tabLine4);
				}
				currentPage = arg0;
				// Lazy first load: a tab with no rows whose index is not yet in updatedTab is
				// recorded and asked for page 1, e.g. opening tab 2 turns "0," into "0,2,", and
				// later visits skip the request.
				if(listsData.get(currentPage).size() == 0 && !updatedTab.contains(String.valueOf(currentPage))){
					updatedTab = new StringBuffer(updatedTab).append(currentPage).append(",").toString();
					ClassSelectFragment.this.onRetry(1);
				}
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}
		});
	}

	private void showTab(TextView text, View line) {
		text.setTextColor(android.support.v4.content.ContextCompat.getColor(team, R.color.newblue));
		line.setVisibility(View.VISIBLE);
	}

	private void hideTab(TextView text, View line) {
		text.setTextColor(android.support.v4.content.ContextCompat.getColor(team, R.color.replygary));
		line.setVisibility(View.GONE);
	}

	@Override
	protected void goBack() {
		if (team != null) {
			team.popFragment();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_yes:
			// Confirm leaves only after a pick, and the class keys stay in team.requestParams.
			if(selected){
				goBack();
			}else{
				team.showToast("请选择课程");
			}
			break;
		case R.id.text1:
			// Changing the pager item fires onPageSelected, which restyles the tabs and triggers
			// lazy loading.
			mViewPager.setCurrentItem(0);
			break;
		case R.id.text2:
			mViewPager.setCurrentItem(1);
			break;
		case R.id.text3:
			mViewPager.setCurrentItem(2);
			break;
		case R.id.text4:
			mViewPager.setCurrentItem(3);
			break;
		}
	}

	@Override
	public void onLoad() {
		// The next page is requested only when the tab's stored max_page equals 1, e.g. curPages
		// goes from 1 to 2 and onRetry(2) appends its rows; any other value leaves the list as it
		// is.
		if(maxPages.get(currentPage) == 1){
			curPages.set(currentPage, curPages.get(currentPage) + 1);
			onRetry(curPages.get(currentPage));
		}
	}

}
