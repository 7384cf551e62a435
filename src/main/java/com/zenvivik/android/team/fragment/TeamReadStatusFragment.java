/*
 * Shows team members split over two ViewPager pages: page 0 lists those who have not read a
 * message or not forwarded an item, and page 1 lists those who have. A tid key in the activity's
 * requestParams selects forward mode, which changes titles, empty-state texts and the API call;
 * otherwise the read list for messageid is used. Per-page state sits in parallel lists indexed by
 * page: page number, max_page, empty view, list view, adapter and rows, all filled in initPages.
 * loadData fetches a page on the io scheduler and merges it on the main thread; selecting page 1
 * and the list's load callback both go through it.
 */
package com.zenvivik.android.team.fragment;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvivik.android.R;
import com.zenvivik.android.adapter.TeamMemberAdapter2;
import com.zenvivik.android.adapter.ViewListPagerAdapter;
import com.zenvivik.android.activity.TeamBase;
import com.zenvivik.android.appwidget.ActivityNavigator;
import com.zenvivik.android.appwidget.ApiClient;
import com.zenvivik.android.fragment.BaseFragment;
import com.zenvivik.android.util.ImageLoader2;
import com.zenvivik.android.util.JsonUtils;
import com.zenvivik.android.view.PullableListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

public class TeamReadStatusFragment  extends BaseFragment implements PullableListView.OnLoadListener{

	private TeamBase activity;
	
	private LinearLayout leftView,rightView;

	private TextView leftText,rightText;

	private View leftLine,rightLine;
	
	/**
	 * Index of the selected page, 0 or 1; set in onPageSelected and read by onLoad.
	 */
	private int currentPage = 0;
	
	private ViewPager viewPager;
	
	private ArrayList<View> pageViews = new ArrayList<View>();
	private ViewListPagerAdapter pagerAdapter;

	/**
	 * Last requested page number per tab, starting at 1.
	 */
	private List<Integer> pageNumbers = new ArrayList<>();

	/**
	 * max_page from the latest successful reply per tab, 0 until one arrives.
	 */
	private List<Integer> maxPages = new ArrayList<>();

	private List<LinearLayout> emptyViews = new ArrayList<>();
	private List<PullableListView> listViews = new ArrayList<>();
	private List<TeamMemberAdapter2> listAdapters = new ArrayList<>();

	/**
	 * Each row list is the one its tab's adapter was built with, so changes here appear after
	 * notifyDataSetChanged.
	 */
	private List<List<Map<String, Object>>> dataLists = new ArrayList<>();
	
	@Override
	protected int getLayoutId() {
		return R.layout.fragment_done_and_not_done;
	}

	@Override
	protected void initContent(View view,Bundle savedInstanceState) {
		activity = (TeamBase) getActivity();

		leftView = view.findViewById(R.id.left_view);
		leftText = view.findViewById(R.id.left_text);
		leftLine = view.findViewById(R.id.left_line);

		rightView = view.findViewById(R.id.right_view);
		rightText = view.findViewById(R.id.right_text);
		rightLine = view.findViewById(R.id.right_line);
		
		viewPager = view.findViewById(R.id.vp_view_pager);
		
		int width = 0;
		if (activity.requestParams.containsKey("tid")) {
			titleText.setText("转发人列表");
			leftText.setText("未转发");
			rightText.setText("已转发");
			width = ActivityNavigator.dpToPx(activity, 85.0F);
		} else {
			titleText.setText("查看留言列表");
			leftText.setText("未读");
			rightText.setText("已读");
			width = ActivityNavigator.dpToPx(activity, 75.0F);
		}
		// Both underline views get the same width, 85dp in forward mode and 75dp in read mode.
		leftLine.getLayoutParams().width = width;
		leftLine.requestLayout();
		rightLine.getLayoutParams().width = width;
		
		pageNumbers.add(1);
		pageNumbers.add(1);
		
		maxPages.add(0);
		maxPages.add(0);
		
		initPages();
		// currentPage is still 0 here, so this first load fills page 0 only.
		loadData(1,currentPage);
		
		// Every branch moves to page 1; they differ only in which key is removed. initPages has
		// already attached the page listener, so this selection runs onPageSelected(1), which
		// styles the tabs and loads page 1 because its rows are still empty.
		if(activity.requestParams.containsKey("noreadnum") && activity.requestParams.get("noreadnum").equals("0")){
			viewPager.setCurrentItem(1);
			activity.requestParams.remove("noreadnum");
		}else if(activity.requestParams.containsKey("usernum1") && activity.requestParams.get("usernum1").equals("0")){
			viewPager.setCurrentItem(1);
			activity.requestParams.remove("usernum1");
		}else{
			viewPager.setCurrentItem(1);
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		rightView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				viewPager.setCurrentItem(1);
			}
		});

		leftView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				viewPager.setCurrentItem(0);
			}
		});
	}

	/**
	 * requestParams outlives this fragment, so the mode keys are removed before super.onDestroy() and a
	 * later read of requestParams does not find them.
	 */
	@Override
	public void onDestroy() {
		if(activity!=null && activity.requestParams.containsKey("tid")){
			activity.requestParams.remove("tid");
		}
		if(activity!=null && activity.requestParams.containsKey("obid")){
			activity.requestParams.remove("obid");
		}
		super.onDestroy();
	}

	/**
	 * 初始化页面包括初始化viewpager对象和listview对象
	 */
	private void initPages() {
		// 实例化视图列表 
		pageViews = new ArrayList<View>();
		
		// Each pass appends to every per-tab list in the same order, so index i in all of them
		// belongs to page i.
		for (int i = 0; i < 2; i++) {
			View view = LayoutInflater.from(activity).inflate(R.layout.team_share_list_view, null);

			LinearLayout emptyView = view.findViewById(R.id.empty_view);
			ImageView emptyImg = view.findViewById(R.id.empty_img);
			TextView emptyText1 = view.findViewById(R.id.empty_text1);
			TextView emptyText2 = view.findViewById(R.id.empty_text2);

			if (activity.requestParams.containsKey("tid")) {
				if (i == 0) {
					emptyText1.setText("暂无未转发成员");
					emptyText2.setText("未转发过这篇文章的成员都会出现在这里");
					ImageLoader2.loadImage(R.drawable.team_share_list_not_shared, emptyImg, activity);
				} else {
					emptyText1.setText("暂无已转发成员");
					emptyText2.setText("已转发过这篇文章的成员都会出现在这里");
					ImageLoader2.loadImage(R.drawable.team_share_list_share, emptyImg, activity);
				}
			} else {
				if (i == 0) {
					emptyText1.setText("暂无未读成员");
					emptyText2.setText("未读过这条留言的成员都会出现在这里");
					ImageLoader2.loadImage(R.drawable.team_share_list_not_read, emptyImg, activity);
				} else {
					emptyText1.setText("暂无已读成员");
					emptyText2.setText("已读过这条留言的成员都会出现在这里");
					ImageLoader2.loadImage(R.drawable.team_share_list_read, emptyImg, activity);
				}
			}

			PullableListView listView = view.findViewById(R.id.listview);
			// Both list views share this fragment as load listener; onLoad uses currentPage to
			// tell which page asked.
			listView.setOnLoadListener(this);

			List<Map<String, Object>> dataList = new ArrayList<>();
			TeamMemberAdapter2 adapter = new TeamMemberAdapter2(activity, dataList);
			listView.setAdapter(adapter);

			listAdapters.add(adapter);
			listViews.add(listView);
			dataLists.add(dataList);
			emptyViews.add(emptyView);
			
			pageViews.add(view);
		}

		
		pagerAdapter = new ViewListPagerAdapter(pageViews);
		viewPager.setAdapter(pagerAdapter);
		pagerAdapter.notifyDataSetChanged();
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int arg0) {}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {}
			
			@Override
			public void onPageSelected(int index) {
				if(index == 0){
					selectTab(leftText,leftLine);
					deselectTab(rightText,rightLine);
				}else if(index == 1){
					selectTab(rightText,rightLine);
					deselectTab(leftText,leftLine);
				}

				// Set before the check below, which indexes dataLists with it; page 0 is never
				// reloaded on selection because initContent already loaded it.
				currentPage = index;
				
				// 当前位置处于已读人数位置，如果没加载过数据，则请求数据
				if (index == 1 && dataLists.get(currentPage).size() == 0) {
					loadData(1, currentPage);
				}
			}
		});
	}

	private void loadData(final int pn, final int tag) {
		// Records pn before the request so onLoad can step from it. onError steps a failed later
		// page back by one, for example 3 to 2, while a failed page 1 stays at 1.
		pageNumbers.set(tag, pn);

		subscription = rx.Observable.fromCallable(new Callable<JSONObject>() {
			@Override
			public JSONObject call() throws JSONException {
				JSONObject object;
				if (activity.requestParams.containsKey("tid")) {
					// The server-side tab is tag + 1, so page 0 sends 1 and page 1 sends 2, with
					// pn as the page number.
					object = new ApiClient(activity).getForwardList(activity.requestParams.get("teamid"),
							activity.requestParams.get("tid"), activity.requestParams.get("obid"),
							tag + 1, pn);
				} else {
					object = new ApiClient(activity).getReadList(activity.requestParams.get("messageid"), tag + 1, pn);
				}

				return object;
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
				activity.showDefaultNetworkError();
				if (pn > 1) {
					pageNumbers.set(tag, pn - 1);
					listViews.get(tag).showLoading();
				}
			}

			@Override
			public void onNext(JSONObject result) {
				try {
					if(result.getInt("errno") == 0){
						JSONObject jsonData = result.getJSONObject("data");
						// The stored max_page decides below whether the list shows its load error
						// (0) or its loading state, and onLoad only asks for more when it is 1.
						maxPages.set(tag, jsonData.getInt("max_page"));
						List<Map<String, Object>> data = JsonUtils.jsonArrayToList(activity, jsonData.getJSONArray("userlist"));

						// Here on the main thread, where the list view reads the rows. A first page
						// replaces the tab's rows, so a reload does not duplicate them. Later pages
						// append.
						if (pn == 1) {
							dataLists.get(tag).clear();
						}

						dataLists.get(tag).addAll(data);

						// Every reply refreshes the counts on both tab titles, whichever tab was
						// loaded.
						if (activity.requestParams.containsKey("tid")) {
							leftText.setText("未转发(" + jsonData.getString("noforwardnum") + ")");
							rightText.setText("已转发(" + jsonData.getString("hasforwardnum") + ")");
						} else {
							leftText.setText("未读(" + jsonData.getString("noreadnum") + ")");
							rightText.setText("已读(" + jsonData.getString("hasreadnum") + ")");
						}

						// The empty view appears only for an empty first page; a later reply with
						// rows hides it if it is showing.
						if (pageNumbers.get(tag) == 1 && dataLists.get(tag).size() == 0) {
							emptyViews.get(tag).setVisibility(View.VISIBLE);
						} else if (emptyViews.get(tag).isShown()) {
							emptyViews.get(tag).setVisibility(View.GONE);
						}

						// The rows were added above to the same list the adapter was built with in
						// initPages.
						listAdapters.get(tag).notifyDataSetChanged();

						if (maxPages.get(tag) == 0) {
							listViews.get(tag).showLoadError();
						} else {
							listViews.get(tag).showLoading();
						}
					}else{
						activity.showToast(result.getString("errstr"));
					}
				} catch (Exception e) {
					activity.showDefaultNetworkError();
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * The parameter hides the titleText field, so only the tab label is recoloured, not the page
	 * title.
	 */
	private void selectTab(TextView titleText,View tabLine) {
		titleText.setTextColor(ContextCompat.getColor(activity, R.color.newblue));
		tabLine.setVisibility(View.VISIBLE);
	}
	
	private void deselectTab(TextView titleText,View tabLine) {
		titleText.setTextColor(ContextCompat.getColor(activity,R.color.replygary));
		tabLine.setVisibility(View.GONE);
	}

	@Override
	protected void goBack() {
		if(activity == null){
			return;
		}
		activity.popFragment();
	}

	@Override
	public void onLoad() {
		// Requests the next page only while the current tab's max_page is exactly 1. For example,
		// page number 2 becomes 3 and loadData(3, currentPage) runs; any other max_page leaves the
		// list unchanged.
		if (maxPages.get(currentPage) == 1) {
			pageNumbers.set(currentPage, pageNumbers.get(currentPage) + 1);
			loadData(pageNumbers.get(currentPage), currentPage);
		}
	}

}
