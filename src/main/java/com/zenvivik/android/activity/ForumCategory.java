/*
 * Runs a two-pane forum browser: a left list of categories, which starts with fixed 推荐 and 最新 rows
 * and switches to sub-categories once a category is picked, and a right pull-to-load list of
 * forums. Loads run on new background threads that read a cached JSON array or call ApiClient,
 * then post a Message with what 1 and an arg1 code (1, 100, 400, 10, 3 or 4) to one Handler, which
 * updates the views on the main thread. The threads and the handler share the page counters, mode,
 * selected ids, cache flags and the Mresult error holder. Callers reset page to 0, and loadPage to
 * 1, before starting a fresh list. applyRightData then replaces the right list when loadPage is 1
 * or appends to it when loadPage is 2.
 */
package com.zenvivik.android.activity;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daimajia.androidanimations.library.YoYo;
import com.zenvivik.android.R;
import com.zenvivik.android.adapter.ForumCategoryLeftAdapter;
import com.zenvivik.android.adapter.ForumCategoryRightAdapter;
import com.zenvivik.android.activitys.BaseActivity;
import com.zenvivik.android.appwidget.ActivityNavigator;
import com.zenvivik.android.appwidget.ApiClient;
import com.zenvivik.android.appwidget.ApiException;
import com.zenvivik.android.dialog.LoadingDialog;
import com.zenvivik.android.bean.Mresult;
import com.zenvivik.android.util.JsonUtils;
import com.zenvivik.android.util.AppLog;
import com.zenvivik.android.view.PullableListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 精选社分类页面.
 */
public class ForumCategory extends BaseActivity implements PullableListView.OnLoadListener{
	
	private ListView leftList;
	private PullableListView rightList;
	/**
	 * Adapter for the sub-category view built in setupLeftList; the top-level list uses
	 * CategoryAdapter instead, so this is only set after a category has been opened.
	 */
	private ForumCategoryLeftAdapter CategoryListAdapter;
	private ForumCategoryRightAdapter rightAdapter;
	private TextView leftBackView;
	private TextView selectedTwoNameView;
	private RelativeLayout selectedTwoNameLayout;
	private LinearLayout createForumLayout,emptyLayout;
	private RelativeLayout createForumExitLayout;
	private YoYo.YoYoString animator;
	private FrameLayout failedAllView;
	private FrameLayout failedRightView;
	private TextView hintView;
	private Handler handler;
	// 当前的“二级页”的最大页数和当前页
	// 根据请求网络返回的Json中的"max_page"信息设置
	private int maxPage = 0;
	private int page = 0;
	/**
	 * Error holder shared by the background threads and the handler: threads store errno/errstr,
	 * or the separate "height" pair for categories, and the handler's arg1 3 and 4 branches read
	 * and clear them for toasts.
	 */
	public Mresult result = new Mresult();
	/**
	 * Set by loadForumsByCategory when a category has no data; the handler's 400 branch then
	 * installs an empty adapter and clears it.
	 */
	private boolean rightReset = false;
	/**
	 * Set when leaving the sub-category view; the handler's arg1 1 branch hides the back button
	 * and header, animates the category list back in, then clears it.
	 */
	private boolean backToLeft = false;
	// 是否加载了分类缓存
	private boolean cacheLoaded = false;
	// 是否加载了精选社缓存
	private boolean forumsLoaded = false;
	// 调试
	private final String tag = getClass().getSimpleName();
	// 精选社列表数据
	private List<Map<String,Object>> rightData = null;
	// 当前选择的分类
	private int selectedCategoryId = -1;
	// app首页的模式
	// 	0:“推荐”模式(-1)
	// 	1:“最新”模式
	// 	2:类别“二级页”模式
	private int mode = 0;
	/**
	 * 从哪页开始加载分类data
	 * 1:加载第一页的数据, 清空原来的data数据
	 * 2:上拉加载更多, 追加到原来数据的后面
	 */
	private int loadPage = 1; //默认加载page=1的精选社
	/**
	 * Parent category whose sub-categories are shown; set when a top-level category row is
	 * clicked, and the target of the back button and the header reload.
	 */
	private int categoryId; //当前进入的分类
	private String categoryName; //当前分类名称
	
	/**
	 * 加载对话框.
	 */
	protected LoadingDialog loader = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forum_category);
		initTitleBar();
		//初始化布局 
		initViews();
		//初始化数据 
		initData();
	}
	
	/**
	 * 初始化布局
	 */
	private void initViews() {
		leftList = (ListView) findViewById(R.id.lv_forum_category_left_list);
		hintView = (TextView) findViewById(R.id.hint);
		leftBackView = (TextView) findViewById(R.id.tv_forum_category_left_back);
		selectedTwoNameLayout = (RelativeLayout) findViewById(R.id.rl_forum_category_left_selected_two_name);
		selectedTwoNameView = (TextView) findViewById(R.id.tv_forum_category_left_selected_two_name);
		rightList = (PullableListView) findViewById(R.id.lv_forum_category_right_list);
		emptyLayout = (LinearLayout) findViewById(R.id.empty);
        leftList.setOverScrollMode(View.OVER_SCROLL_NEVER);
        rightList.setOnLoadListener(this); //开启上拉加载更多
        createForumLayout = (LinearLayout) findViewById(R.id.ll_create_forum);
        createForumExitLayout = (RelativeLayout) findViewById(R.id.rl_create_forum_exit);
        failedAllView = (FrameLayout) findViewById(R.id.empty_view_failed_to_load_all);
        failedRightView = (FrameLayout) findViewById(R.id.empty_view_failed_to_load_right);
        // Needs createForumLayout and createForumExitLayout already found, since addHeaderHint
        // attaches listeners to them.
        addHeaderHint();
        hintView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ActivityNavigator.openSearch(ForumCategory.this, " ");
			}
		});
	}

	/**
	 * 添加头部提示
	 */
	private void addHeaderHint() {
		// Builds the "如何创建精选社" row as a right-list header so it scrolls with the forums; it is
		// added here, before initData sets any adapter on rightList.
		RelativeLayout mainView = new RelativeLayout(this);
		TextView hintView = new TextView(this);
		hintView.setText(" 如何创建精选社");
		Drawable d = getResources().getDrawable(R.drawable.forum_category_wenhao);
		// setCompoundDrawables uses the drawable's own bounds, so they are set explicitly to a
		// 12dp square.
		d.setBounds(0, 0, ActivityNavigator.dpToPx(this, 12), ActivityNavigator.dpToPx(this, 12));
		hintView.setCompoundDrawables(d, null, null, null);
        hintView.setPadding(ActivityNavigator.dpToPx(this, 15), ActivityNavigator.dpToPx(this, 15), 0, 0);
		hintView.setLayoutParams(new AbsListView.LayoutParams(
		      AbsListView.LayoutParams.WRAP_CONTENT, AbsListView.LayoutParams.WRAP_CONTENT));
		hintView.setGravity(Gravity.CENTER);
		hintView.setTextColor(0xFFAAAAAA);
		hintView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		hintView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The panel is made visible before the slide-in animation starts on it.
				createForumLayout.setVisibility(LinearLayout.VISIBLE);
				animator = YoYo.with(com.daimajia.androidanimations.library.Techniques.SlideInRight).duration(300L).playOn(createForumLayout);
			}
		});
		createForumExitLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				animator = YoYo.with(com.daimajia.androidanimations.library.Techniques.SlideOutRight).duration(300L).playOn(createForumLayout);
			}
		});
		mainView.addView(hintView);
		rightList.addHeaderView(mainView);
	}
	
	/**
	 * 初始化数据
	 */
	private void initData() {
		// Resets the stored selected name so CategoryAdapter.getView highlights the 推荐 row and the
		// sub-category header starts from it.
		appPrefs.edit().putString("ForumCategorySelectedName", "推荐").commit();
		initHandler();
		// The dialog stays up until a forum reply with arg1 100, 400 or 4 reaches the handler.
		showDefaultLoadingDialog();
		// Categories and recommended forums load in parallel, each posting its own message, so the
		// order in which they arrive is not fixed.
		loadCategories();
		loadForums();
	}
	
	/**
	 * 初始化handler事件处理机制 
	 */
	private void initHandler(){
		// Created on the main thread in onCreate, so all view changes requested by background
		// loads happen in handleMessage.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Any exception while updating views is printed and dropped rather than thrown.
				try {
					// Every sender sets what to 1 and arg1 picks the branch; a message with arg1
					// left at 0 only marks the list as online.
					if (msg.what == 1) {
						(rightList).setHaveNetState(true);
						{
							if (msg.arg1 == 1) {
								// 加载分类
								JSONArray items = (JSONArray) msg.obj;
								JsonUtils.jsonArrayToList(ForumCategory.this, items);
								// Rebuilding the top-level adapter resets its lastSelectedName to
								// "-1", so the next row click always reloads.
								CategoryAdapter adapter =
										new CategoryAdapter(items);
								leftList.setAdapter(adapter);
								adapter.notifyDataSetChanged();								
								// 回到分类
								if (backToLeft) {
									leftBackView.setVisibility(View.GONE);
									selectedTwoNameLayout.setVisibility(View.GONE);
									animator = YoYo.with(com.daimajia.androidanimations.library.Techniques.BounceInDown).duration(500L).playOn(leftList);
									backToLeft = false;
								}
							// 加载精选社（以及第二页）
							} else if (msg.arg1 == 100) {
								if (msg.obj != null) {
									// The list may have been hidden by showRightError; a
									// successful load shows it again.
									if (!rightList.isShown()) {
										rightList.setVisibility(View.VISIBLE);
									}
									// maxPage comes from the response's max_page, or is 1 after a
									// cache hit; 0 selects the error footer.
									if (maxPage == 0) {
										rightList.showLoadError();
									} else {
										rightList.showLoading();
									}
									dismissLoadingDialog();
									JSONArray items = (JSONArray) msg.obj;
									// Uses loadPage, not page: 1 replaces the list and 2 appends
									// the next page.
									applyRightData(loadPage, items, true);
								}
							// 加载分类下的社列表
							} else if (msg.arg1 == 400) {
								rightList.showLoading();
								if (!rightList.isShown()) {
									rightList.setVisibility(View.VISIBLE);
								}
								dismissLoadingDialog();
								// Empty-category reply: an empty adapter is swapped in so the old
								// forums disappear, then the flag is cleared.
								if (rightReset) {
									List<Map<String, Object>> data =
											new ArrayList<Map<String, Object>>();
									rightAdapter = new ForumCategoryRightAdapter(ForumCategory.this ,loggedIn);
									rightAdapter.setItems(data);
									rightList.setAdapter(rightAdapter);
									rightAdapter.notifyDataSetChanged();
									rightReset = false;
								} else if (msg.obj != null) {
									if (maxPage == 0) {
										rightList.showLoadError();
									} else {
										rightList.showLoading();
									}
									JSONArray items = (JSONArray) msg.obj;
									// Both paths pass loadPage, so whether the list is replaced or
									// appended depends only on it.
									if (page == -1) {
										applyRightData(loadPage, items, true);
									} else {
										applyRightData(loadPage, items, false);
									}
								}
							// 供左侧分类初始化使用
							} else if (msg.arg1 == 10) {
								if (msg.obj != null) {
									JSONArray jsonObjs = (JSONArray) msg.obj;
									// A category without sub-categories gets its forums requested
									// again from page 1, and the left pane is still switched to an
									// empty sub-category list below.
									if(jsonObjs.length() == 0){
										// 没有子分类时直接加载该分类的社
										page = 0;
										loadForumsByCategory(categoryId);
									}
									List<Map<String, Object>> items =
											new ArrayList<Map<String, Object>>();
									items = JsonUtils.jsonArrayToList(ForumCategory.this, jsonObjs);
									// Switches the left pane to the sub-category view for the
									// category chosen in CategoryAdapter.
									setupLeftList(items, categoryId, categoryName);
								}
							// 联网错误
							} else if (msg.arg1 == 3) {
								// Category failure: a server errno above 0 shows its errstr and
								// clears it, otherwise a generic network error is shown; either
								// way the full-page failure overlay appears.
								if (result.getHeightErrno() > 0) {
									showToast(result.getHeightErrstr());
									result.setHeightError();
								} else {
									showNetworkError(ForumCategory.this);
								}
								showLeftError();
							// 加载错误
							} else if (msg.arg1 == 4) {
								dismissLoadingDialog();
								// page was pre-incremented, so 1 means the first page failed; a
								// failed later page leaves the loaded list in place.
								if(page <= 1) {
									if (result.getErrno() > 0) {
										showToast(result.getErrstr());
										result.setError();
									} else {
										showNetworkError(ForumCategory.this);
									}
									showRightError();
									(rightList).setHaveNetState(false);
								}
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
	}
	
	/**
	 * 显示错误页面
	 */
	private void showRightError() {
		// The error view and its retry listener are added only on the first call; later calls just
		// show the existing view.
		if (failedRightView.getChildCount() == 0) {
			View errorView = LayoutInflater.from(this).inflate(R.layout.empty_view_failed_to_load, null);
            failedRightView.addView(errorView);
            failedRightView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(result.checkNetStateShowToast(ForumCategory.this)){
						// Retry starts again from page 1 in the active mode: 0 is 推荐, 1 is 最新,
						// anything else is the selected category.
						page = 0;
						if(mode == 0){ //首页模式，加载推荐
							loadForums();
						}else if(mode == 1){ //首页模式，加载最新
							loadLatest();
						}else{ //加载二级类别下社列表
							loadForumsByCategory(selectedCategoryId);
						}
					}						
				}
			});
		}
		failedRightView.setVisibility(FrameLayout.VISIBLE);
		// Hiding the list lets the failure frame show in its place.
		rightList.setVisibility(ListView.GONE);
	}

	/**
	 * 显示错误页面
	 */
	public void showLeftError() {
		if (failedAllView.getChildCount() == 0) {
			View errorView = LayoutInflater.from(this).inflate(R.layout.empty_view_failed_to_load, null);
			failedAllView.addView(errorView);
			failedAllView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(result.checkNetStateShowToast(ForumCategory.this)){
						page = 0;
						// Retry repeats the startup sequence: the dialog, the categories, and the
						// recommended forums from page 1.
						showDefaultLoadingDialog();
						loadCategories();
						loadForums();
					}					
				}
			});
		}
		failedAllView.setVisibility(FrameLayout.VISIBLE);
	}
	
	/**
	 * 加载分类具体的cate项到界面上
	 * 
	 * @param category
	 * - 点击哪一个分类的cateid,
	 * @param param
	 * - 列表中的分类名字
	 */
	protected void setupLeftList(final List<Map<String, Object>> data, int category,String param) {
		final String sp = param;
		// Header text comes from the stored selected name, which the clicked top-level row wrote
		// into prefs just before.
		selectedTwoNameView.setText(appPrefs.getString("ForumCategorySelectedName", "推荐"));
		// Tapping the header shows the whole parent category again: it clears the sub-category
		// highlight and reloads categoryId from page 1.
		selectedTwoNameLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				page = 0;
				loadPage = 1;
				selectedCategoryId = categoryId;
				CategoryListAdapter.setSelectedIndex(-1);
				CategoryListAdapter.notifyDataSetChanged();
				loadForumsByCategory(categoryId);
			}
		});
		leftBackView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Going back reloads the parent's forums only when a sub-category is selected;
				// loadCategories then rebuilds the top-level list, and backToLeft lets the handler
				// restore the header state.
				if (selectedCategoryId != categoryId) {
					page = 0;
					loadForumsByCategory(categoryId);
				}
				loadCategories();
				backToLeft = true;
			}
		});
		CategoryListAdapter = new ForumCategoryLeftAdapter(this, data,category, sp);
		leftList.setAdapter(CategoryListAdapter);
		leftList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try {
					// The cateid is read from a field in the row view; a non-numeric value is
					// printed and no load starts, but the highlight still updates below.
					TextView idview = (TextView) view.findViewById(R.id.tv_forum_category_left_item_cateid);
					CategoryListAdapter.setSelectedPosition(position);
					selectedCategoryId = Integer.parseInt(idview.getText().toString());
					page = 0;
					loadPage = 1;
					loadForumsByCategory(selectedCategoryId);
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
				CategoryListAdapter.notifyDataSetChanged();
			}
		});
		// Back button, header and list bounce in together, and each playOn overwrites animator
		// with the latest handle.
		leftBackView.setVisibility(View.VISIBLE);
		selectedTwoNameLayout.setVisibility(View.VISIBLE);
		animator = YoYo.with(com.daimajia.androidanimations.library.Techniques.BounceInUp).duration(500L).playOn(leftBackView);
		animator = YoYo.with(com.daimajia.androidanimations.library.Techniques.BounceInUp).duration(500L).playOn(selectedTwoNameLayout);
		animator = YoYo.with(com.daimajia.androidanimations.library.Techniques.BounceInUp).duration(500L).playOn(leftList);
	}

	/**
	 * 加载Categories列表
	 */
	private void loadCategories() {
		// 加载缓存
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The cache and network requests run on separate threads; the cached array shows
				// first if present, and the network result then replaces it.
				Message msg = handler.obtainMessage();
				JSONArray cachedItems = appState.getJsonArray("getForumTypes");
				if(cachedItems != null) {
					// The error holder is reset first, so cached data goes out with arg1 1 just
					// like a network result.
					result.setError(0, "");
					if (result.isRight()) {
						cacheLoaded = true;
						msg.obj = cachedItems;
						msg.arg1 = 1;
						msg.what = 1;
						msg.sendToTarget();
					}
				}
			}
		}).start();
		// 获取列表
		new Thread(new Runnable() {
			public void run() {
				Message msg = Message.obtain(handler);
				try {
					ApiClient apiClient = new ApiClient();
					JSONObject result = apiClient.getCategories();
					
					// Category errors go to the separate "height" errno/errstr pair that the
					// handler's arg1 3 branch reads.
					ForumCategory.this.result.setHeightError(result.getInt("errno"), result.getString("errstr"));
					if(ForumCategory.this.result.isHeightRight()) {
						msg.obj = result.getJSONArray("data");
						msg.arg1 = 1;
						// Stores the fresh list under the key the cache thread reads, with the
						// lifetime argument 60*60*24*30 = 2,592,000.
						appState.put("getForumTypes", result.getJSONArray("data"), 60 * 60 * 24 * 30);
						
					} else {
						// With cached categories already shown, a server error keeps them on
						// screen: arg1 stays 0, so the handler only updates the net state.
						if(!cacheLoaded) {
							msg.arg1 = 3;
						}
						msg.arg2 = 0;
					}
					msg.what = 1;
					msg.sendToTarget();
				} catch (Exception e) {
					// An exception posts arg1 3 only when no cache was shown; otherwise nothing is
					// sent.
					if (!cacheLoaded) {
						msg.arg1 = 3; //无网络
						msg.what = 1; //发送
						msg.sendToTarget();
					}
					e.printStackTrace();
				}
			}
		}).start();
	}
	
	/**
	 * 加载精选社列表
	 */
	public void loadForums(){
		// 加载缓存
		if (page < 1) {
			// The cache is read only for a first load (page 0), so paging never shows the cached
			// first page.
			new Thread(new Runnable() {
				@Override
				public void run() {
					Message msg = handler.obtainMessage();
					JSONArray cachedItems = appState.getJsonArray("getForumsByType-1");
					if(cachedItems != null) {
						result.setError(0, "");
						if (result.isRight()) {
							// maxPage 1 makes the handler show the loading footer rather than the
							// error footer for cached data.
							maxPage = 1; // 走缓存
							forumsLoaded = true;
							msg.obj = cachedItems;
							msg.arg1 = 100;
							msg.what = 1;
							msg.sendToTarget();
						}
					}
				}
			}).start();
		}
		// 加载列表
		new Thread(new Runnable() {
			@Override
			public void run(){
				final Message msg = Message.obtain(handler);
				msg.what = 1;
				try{
					ApiClient apiClient = new ApiClient(ForumCategory.this);
					// The pre-increment turns page 0 into 1 for the first request, and each
					// pull-up asks for the next page; category -1 matches the 推荐 mode.
					JSONObject result = apiClient.getIndexThreads(-1, ++page,loggedIn);
					ForumCategory.this.result.setError(result.getInt("errno"), result.getString("errstr"));
					if(ForumCategory.this.result.isRight()) {
						maxPage = result.getJSONObject("data").getInt("max_page");
						msg.obj = result.getJSONObject("data").getJSONArray("flist");
						msg.arg1 = 100;
						msg.sendToTarget();
						// Only the first page is cached, under the key the cache thread reads.
						if (page == 1) { //缓存第一次调用列表
							appState.put("getForumsByType-1", result.getJSONObject("data").getJSONArray("flist"), 60 * 60 * 24 * 30);
						}
					}else{
						AppLog.log(tag, "数据错误");
						// Once a cached list is shown, server errors and exceptions are not
						// reported and the cached list stays.
						if(!forumsLoaded) { //不走缓存，认为错误
							msg.arg1 = 4; //数据错误
							msg.sendToTarget();
						}
					}
				}catch(Exception e){
					if(!forumsLoaded) { //不走缓存，认为错误
						msg.arg1 = 4;// 数据错误
						msg.sendToTarget();
					}
					e.printStackTrace();
				}
			}
		}).start();
	}
	
	/**
	 * 加载最新动态
	 */
	public void loadLatest(){
		// 加载列表
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Message msg = Message.obtain(handler);
				// arg1 starts at 100 and becomes 4 on any error; finally always posts, so the
				// handler hears back in every case.
				msg.arg1 = 100;
				try {
					ApiClient apiClient = new ApiClient(ForumCategory.this);
					// Shares the page counter with the other loaders; the row click resets page to
					// 0 before switching to 最新.
					JSONObject result =	apiClient.getLatestThreads(++page,loggedIn);
					ForumCategory.this.result.setError(result.getInt("errno"), result.getString("errstr"));
					if(ForumCategory.this.result.isRight()) {
						maxPage = result.getJSONObject("data").getInt("max_page");
						msg.obj = result.getJSONObject("data").getJSONArray("flist");
					}else{
						AppLog.log(tag, "数据错误");
						msg.arg1 = 4; //刷新错误
					}
				} catch (Exception e) {
					msg.arg1 = 4;
					e.printStackTrace();
				}finally{
					// 发送一个事件通知界面
					msg.what = 1;
					msg.sendToTarget();
				}
			}
		}).start();
	}
	
	/**
	 * 加载某一个分类下的"二级页"Forum
	 * 
	 * @param category
	 * -在哪一个分类cateid
	 */
	public void loadForumsByCategory(final int category){
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Without a network a load error is sent, so the handler still closes the loading dialog.
				if (result.checkNetState(ForumCategory.this)) {
					final Message msg = Message.obtain(handler);
					try {
						ApiClient apiClient = new ApiClient(ForumCategory.this);
						// The pre-increment, as in loadForums, turns page 0 into 1 for the first
						// request.
						JSONObject result = apiClient.getIndexThreads(category, ++page,loggedIn);
						ForumCategory.this.result.setError(result.getInt("errno"), result.getString("errstr"));
						// A "暂时没有数据" errstr or an empty data object counts as an empty category,
						// not an error; a missing data object throws instead and takes the arg1 4
						// path.
						if(result.getString("errstr").equals("暂时没有数据")||result.getJSONObject("data").length()==0) {
							rightReset = true;
							msg.arg1 = 400;
						} else if(result.getInt("errno") == 0) {
							JSONArray flist = result.getJSONObject("data").getJSONArray("flist");
							maxPage = result.getJSONObject("data").getInt("max_page");
							msg.obj = flist;
							msg.arg1 = 400;
							msg.arg2 = category;
						} else {
							msg.arg1 = 4;
						}
					} catch (Exception e) {
						// 获取过来的结果转换后出错
						msg.arg1 = 4;
						e.printStackTrace();
					} finally {
						//发送一个事件通知界面
						msg.what = 1;
						msg.sendToTarget();
					}
				} else {
					Message msg = Message.obtain(handler);
					msg.arg1 = 4;
					msg.what = 1;
					msg.sendToTarget();
				}
			}
		}).start();
	}
	
	/**
	 * 加载所选分类下的子分类列表
	 */
	private void loadCategoryForums() {
		if (!result.checkNetState(ForumCategory.this)) {
			rightAdapter = new ForumCategoryRightAdapter(ForumCategory.this ,loggedIn);
			rightAdapter.setItems(new ArrayList<Map<String,Object>>());
			rightAdapter.notifyDataSetChanged();
		}else{
			new Thread(new Runnable() {
				@Override
				public void run() {
					// Network is checked again on the worker thread; if it dropped meanwhile,
					// nothing is posted.
					if (!result.checkNetState(ForumCategory.this)) {
						return;
					}
					final Message msg = Message.obtain(handler);
					try {
						ApiClient client = new ApiClient();
						JSONObject result =	client.getCategoryForums(selectedCategoryId);
						msg.obj = result.getJSONArray("data");
						// arg1 10 makes the handler switch the left pane to these sub-categories.
						msg.arg1 = 10;
					} catch (ApiException e) {
						ForumCategory.this.result.printError("APIException" + e.getMessage());
					} catch (JSONException e) {
						ForumCategory.this.result.printError("APIException" + e.getMessage());
					} finally {
						msg.what = 1;
						msg.sendToTarget();
					}
				}
			}).start();
		}
	}
	
	/**
	 * 加载精选社第一页和第二页内容
	 */
	@SuppressWarnings("deprecation")
	public void applyRightData(final int page, JSONArray jsonArray,boolean loaded) {
		// Only page values 1 and 2 act. Page 1 builds a new list and adapter; page 2 appends to
		// rightData in place and needs an earlier page-1 load, for example 20 rows plus 20 more
		// gives 40.
		if (page == 1) {// 加载page1
			Log.i(tag, "加载page==1精选社数据");
			// The empty layout appears when the new first page has no items.
			rightList.setEmptyView(emptyLayout);
			rightData = JsonUtils.jsonArrayToList(this, jsonArray);
			rightAdapter = new ForumCategoryRightAdapter(ForumCategory.this ,loggedIn);
			rightAdapter.setItems(rightData);
			rightList.setAdapter(rightAdapter);
		    rightAdapter.notifyDataSetChanged();
		} else if (page == 2) {// 加载pag2
			List<Map<String,Object>> data = JsonUtils.jsonArrayToList(this, jsonArray);
			rightData.addAll(data);
			rightAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onLoad() {
		// With maxPage 0 the footer shows the load error and no request starts; without network
		// the list is marked offline.
		if(maxPage == 0){
			rightList.showLoadError();
		}else if(!result.checkNetStateShowToast(ForumCategory.this)){
			rightList.setHaveNetState(false);
		}else{
			// loadPage 2 makes applyRightData append; page keeps its last value, so the loader
			// asks for page + 1.
			loadPage = 2;
			if (mode == 0) {
				loadForums();
			} else if (mode == 1) {
				loadLatest();
			} else {
				loadForumsByCategory(selectedCategoryId);
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Restores 推荐 as the stored name so the next visit starts on it.
		appPrefs.edit().putString("ForumCategorySelectedName", "推荐").commit();
		dismissDialog();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back never reaches super.onKeyDown, and the method returns false for it either way;
		// other keys go to the superclass.
		boolean ret = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back button and header both visible means the sub-category view is open, so back
			// returns to the categories instead of closing.
			if (leftBackView.isShown()
					&& selectedTwoNameLayout.isShown()) {
				if (selectedCategoryId != categoryId) {
					page = 0;
					loadForumsByCategory(categoryId);
				}
				loadCategories();
				backToLeft = true;
			} else {
				finish();
			}
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

	
	/**
	 * 左侧分类列表的适配器
	 * 
	 */
	class CategoryAdapter extends BaseAdapter {
		
		private JSONArray categories; //分类列表
		private LayoutInflater inflater; //装入器
		/**
		 * Name of the last 推荐 or 最新 row loaded; a click on the same name skips the reload, while
		 * category clicks reset this to "-1" so they always reload.
		 */
		private String lastSelectedName = "-1"; //上次点击的名字
		
		public CategoryAdapter(JSONArray objects) {
			categories = objects;
			inflater = LayoutInflater.from(ForumCategory.this);
		}
		
		/**
		 * 返回列表的长度+2
		 * 因为默认有推荐、最新
		 */
		@Override
		public int getCount() {
			// The two fixed rows come first: with 5 categories there are 7 rows, and row 4 shows
			// categories[2].
			return categories.length() + 2;
		}

		@Override
		public Object getItem(int position) {
			Object rv;
			try {
				// Indexes categories by position without the two-row offset; when that index
				// fails, the Integer position + 2 is returned instead of a JSONObject.
				rv = categories.getJSONObject(position);
			} catch (JSONException ex) {
				ex.printStackTrace();
				rv = position + 2;
			}
			return rv;
		}

		@Override
		public long getItemId(int position) {
			return position + 2;
		}

		/**
		 * 重写了getView
		 */
		@SuppressLint("ViewHolder") 
		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// A fresh row is inflated on every call and convertView is not used, so each row gets
			// its own click listener bound to its position.
			final ViewHolder holder = new ViewHolder();
			View view = inflater.inflate(R.layout.activity_forum_category_left_item, null);
			
			holder.nameView = (TextView) view.findViewById(R.id.tv_forum_category_left_item_name);
			holder.selectedNameView = (TextView) view.findViewById(R.id.tv_forum_category_left_item_selected_name);
			holder.selectedLayout = (RelativeLayout) view.findViewById(R.id.rl_forum_category_left_item_selected_name);
			holder.nameView.setVisibility(View.VISIBLE);
			try {
				if (position == 0) {
					holder.nameView.setText("推荐");
				} else if (position == 1) {
					holder.nameView.setText("最新");
				} else {
					holder.nameView.setText(categories.getJSONObject(position - 2).getString("name"));
				}
				// The row whose text matches the stored selected name is drawn in its selected
				// style: the plain name is hidden and the selected layout is shown.
				if (appPrefs.getString("ForumCategorySelectedName", "推荐").equals(holder.nameView.getText().toString().trim())) {
					holder.nameView.setVisibility(View.GONE);
					holder.selectedNameView.setText(holder.nameView.getText().toString().trim());
					holder.selectedLayout.setVisibility(View.VISIBLE);
				}
				holder.nameView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String sn = holder.nameView.getText().toString().trim();
						// Stored before loading, so the redraw from notifyDataSetChanged
						// highlights this row.
						appPrefs.edit().putString("ForumCategorySelectedName",sn).commit(); //更新“prefs名称”
						page = 0; //当前的页
						maxPage = 0; //最多分页数
						loadPage = 1; //从哪一页开始加载
						// 同一分类不加载
						if(!lastSelectedName.equals(sn)){
							showLoadingDialog(ActivityNavigator.dpToPx(getApplicationContext(), 84), 0);
							if (sn.equals("推荐")) {
								loadForums();
								mode = 0; // -1模式
								notifyDataSetChanged();
								lastSelectedName = sn;
							} else if (sn.equals("最新")) {
								loadLatest();
								mode = 1; // 最新模式
								notifyDataSetChanged();
								lastSelectedName = sn;
							} else {
								try {
									// Category rows map back to categories[position - 2]. Both the
									// forums and the sub-category list are requested, and the arg1
									// 10 reply replaces this adapter with the sub-category one.
									selectedCategoryId = categories.getJSONObject(position - 2).getInt("cateid");
									categoryName = categories.getJSONObject(position - 2).getString("name");
									loadForumsByCategory(selectedCategoryId);
									mode = 2; // 加载某一分类
									// categoryId keeps the parent so that back and the header can
									// return to it after a sub-category is chosen.
									categoryId = selectedCategoryId;
									loadCategoryForums();
									lastSelectedName = "-1";
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}						
					}
				});
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return view;
		}

		class ViewHolder {
			TextView nameView;
			TextView selectedNameView;
			RelativeLayout selectedLayout;
		}

	}
	
	/**
	 * 用于取消加载过程用的对话框
	 */
	public void dismissDialog() {
		// Clearing loader makes later calls, such as the one from onDestroy, do nothing.
		if (loader != null) {
			loader.dismiss();
			loader = null;
		}
	}
	
}
