/*
 * Shows a paged list of forums to pick from. A tapped row, the footer entry and the back key all
 * end in finishWithResult, which returns fid and forumName under result code 1001 and saves the
 * scroll position. loadData first posts any cached list from appState on a worker thread, then
 * fetches page one on another thread when a network is present; onLoad fetches later pages. Every
 * worker reports through the one Handler with what 1: arg1 gives the kind (1 first page, 2 more, 3
 * failure) and arg2 1 marks cached data. Worker threads write the page counter, maxPage and the
 * shared Mresult, and the main thread reads them.
 */
package com.zenvivik.android.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvivik.android.R;
import com.zenvivik.android.adapter.MyForumAdapter;
import com.zenvivik.android.appwidget.ApiClient;
import com.zenvivik.android.appwidget.ApiException;
import com.zenvivik.android.dialog.LoadingDialog;
import com.zenvivik.android.bean.Mresult;
import com.zenvivik.android.util.JsonUtils;
import com.zenvivik.android.util.AppLog;
import com.zenvivik.android.view.PullableListView;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的精选社列表页面，选中后把 fid 和社名返回给上一页
 */
public class MyForumActivity extends BaseActivity implements
		PullableListView.OnLoadListener {

	private PullableListView listView;

	/**
	 * When uid is non-null, every page request goes to getUserForums instead of getMyForums.
	 */
	private String uid;
	private MyForumAdapter adapter; // 适配器
	/**
	 * Backs the adapter; it is replaced on each first-page message and appended to on each
	 * load-more message.
	 */
	private List<Map<String, Object>> forumList; // 精选社list

	private Handler handler;
	/**
	 * Shared across threads: workers store errno and errstr in it, and the handler reads isRight()
	 * to decide whether to render a message.
	 */
	private Mresult result = new Mresult();
	private final String tag = getClass().getSimpleName();
	/**
	 * Pre-incremented before each request, so the first request asks for page 1; only the retry
	 * tap in showEmptyView resets it to 0.
	 */
	private int page = 0;
	/**
	 * Starts from the "fid" extra, is passed to the adapter, and is overwritten by the chosen row,
	 * or set to 0 by the footer, before returning.
	 */
	private int fid;
	private Intent intent;
	private String type;
	/**
	 * Set only by onLoad responses, so it stays 0 until the first load-more succeeds, which the
	 * footer check in the handler relies on.
	 */
	private int maxPage = 0;
	private RelativeLayout titleView;
	private LinearLayout unloginFootView;
	private String forumName = "";
	/**
	 * Both positions persist in appPrefs between openings, with -1 meaning none stored; scrolledX
	 * is only loaded and saved back, while scrolledY tracks the list.
	 */
	private int scrolledX = -1;
	private int scrolledY = -1;
    private FrameLayout failedView;

	protected LoadingDialog pageLoader = null; // 加载对话框

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		 
		super.onCreate(savedInstanceState);
		 
        
		setContentView(R.layout.activity_my_forum);
        
		initTitleBar();
        intent=this.getIntent();
        // Defaults to 0 when the caller passes no fid.
        fid=intent.getIntExtra("fid", 0);
        forumName=intent.getStringExtra("forumName");
        type=intent.getStringExtra("type");
        menuButton.setVisibility(View.GONE);
		initViews();
	}
	/**
	 * Writes the result into the Intent that started this activity, so the caller gets the
	 * original extras plus the updated fid and forumName.
	 */
	private void finishWithResult(){
		intent.putExtra("fid",fid);
		intent.putExtra("forumName",forumName);
		appPrefs.edit().putInt("scrolledX", scrolledX).putInt("scrolledY", scrolledY).apply();
		this.setResult(1001, intent); // 设置intent
		this.finish(); // 结束本activity
		this.overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
	}
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every key, back included, returns false, so no key is reported as consumed here.
        if(keyCode==KeyEvent.KEYCODE_BACK){
        	finishWithResult();
        }
        return false;
    }

	private void initViews() {
		listView = (PullableListView) findViewById(R.id.xlv_my_forum_list);
        failedView = (FrameLayout) findViewById(R.id.empty_view_failed_to_load);
		titleView = (RelativeLayout) findViewById(R.id.rl_myforum_title_view);
		unloginFootView=(LinearLayout)findViewById(R.id.rl_mythread_unlogin_foot_view);
		unloginFootView.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				// The footer returns fid 0 with the fixed title text as the name, instead of a
				// row's values.
				fid=0;
				MyForumActivity.this.forumName="按精选社查看";
				finishWithResult();
			}
			
		});
		
		uid = intent.getStringExtra("uid");
		// Both branches set the same title; uid only changes which API request is sent.
		if (uid != null) {
 			setMenuTitle("按精选社查看");
		} else {
 			setMenuTitle("按精选社查看");
		}

		listView.setOnLoadListener(this);
		scrolledX = appPrefs.getInt("scrolledX", -1);
		scrolledY = appPrefs.getInt("scrolledY", -1);
		listView.setOnScrollListener(new AbsListView.OnScrollListener(){

			@Override
			public void onScrollStateChanged(AbsListView arg0, int scrollState) {
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					// Only the idle state is recorded, so the value is the top row where scrolling
					// stopped; finishWithResult saves it and the next first-page load restores it
					// with setSelection.
					scrolledY = listView.getFirstVisiblePosition();
				}
			}

			@Override
			public void onScroll(AbsListView arg0, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				
			}
			
		} );
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if (msg.what == 1) {
					// A cached list that arrives after the network list is dropped.
					if (msg.arg2 == 1 && adapter != null)
						return;
					// 取消加载对话框
					dismissLoadingDialog();
					// Failures pass so the error UI can show, and cached pages pass even though
					// result has not been set by a request yet.
					if (result.isRight() || msg.arg1 == 3 || msg.arg2 == 1) {
						// The && binds first: arg1 3, or arg1 2 while maxPage is still 0, calls
						// showLoadError; every other case resets the footer to showLoading.
						if (msg.arg1 == 3 || msg.arg1 == 2 && maxPage == 0)
							listView.showLoadError();
						else
							listView.showLoading();
						if (msg.arg1 == 1) // 加载首页
						{
							
							JSONArray data = (JSONArray) msg.obj;
							forumList = JsonUtils.jsonArrayToList(MyForumActivity.this,
									data);
							// A new adapter is built for each first page, so a network page
							// arriving after a cached one replaces it rather than merging with it.
							adapter = new MyForumAdapter(MyForumActivity.this, forumList,
									fid);
							listView.setAdapter(adapter);
							adapter.notifyDataSetChanged();
							if (scrolledY != -1) {
								listView.setSelection(scrolledY);
							}
                            if (failedView.isShown()) {
                                failedView.setVisibility(View.GONE);
                            }
                            listView.setHaveNetState(true);

							//如果加载到的精选社不足7个，就表示无更多
							if(forumList.size()<7){
								listView.showNoMore();
							}
							// Runs 300 ms later, after the new adapter is set, and is skipped once
							// the activity is finishing.
							listView.postDelayed(new Runnable(){

	                            @Override
	                            public void run(){
	                                try{
	                                	if (!isFinishing()) {
		                                    listView.checkNeedLoad();
	                                	}
	                                }
	                                catch (Exception e){
		                                e.printStackTrace();
	                                }
	                            }
	                        }, 300);
						}
						if (msg.arg1 == 2) { // 加载更多
								JSONArray data = (JSONArray) msg.obj;
								List<Map<String,Object>> tempForumList = JsonUtils.jsonArrayToList(MyForumActivity.this,data);
								// Appends to forumList, so a first-page message must have created
								// it before any load-more arrives.
								forumList.addAll(tempForumList);
								adapter.setItems(forumList);
								adapter.notifyDataSetChanged(); // 刷新数据
								listView.setHaveNetState(true);
						}
						if (msg.arg1 == 0) {
							titleView.setVisibility(View.VISIBLE);
						}
						if (msg.arg1 == 3) {
							// page was already incremented, so page <= 1 means the first page
							// failed; a failed later page keeps the list and only clears the
							// network state.
							if(page <= 1){
								showEmptyView();
								showToast(result.getErrstr());
							}
							listView.setHaveNetState(false);
						}
					}
				}
			}
		};
		loadData();

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
				TextView tv=(TextView)v.findViewById(R.id.tv_fid);
				TextView tv1=(TextView)v.findViewById(R.id.tv_my_forum_forumname);
				forumName=tv1.getText().toString().trim();
				// parseInt throws if the row's tv_fid text is not an integer.
				fid=Integer.parseInt(tv.getText().toString().trim());
				finishWithResult();
			}
		});
	}

	/******************************************
	 * 先显示缓存，再启动子线程从网络加载精选社数据 *
	 ****************************************/
	private void loadData() {
		// Read on the main thread before the worker starts, so both the worker and the offline
		// check below see the same value.
		final JSONObject cached = appState.getJson("myForum");
		// 启动一个线程去加载数据
		new Thread(new Runnable() {
			@Override
			public void run() {
					// Depending on thread timing, this message can arrive before or after the
					// network one; the handler drops it once an adapter exists.
					if(cached != null){
						try {
							Message msg = handler.obtainMessage();
							msg.arg1 = 1;
							msg.what = 1;
							msg.arg2 = 1;
							msg.obj = cached.getJSONObject("data").getJSONArray("forum_list");
							msg.sendToTarget();
						} catch (JSONException e) {
							AppLog.log(tag, e.getMessage());
							e.printStackTrace();
						}
					}
			}
		}).start();

		// The request is skipped only when offline and nothing is shown yet. Without a cache, the
		// retry view appears; with one, the cached rows stay marked offline. When offline with an
		// adapter, the request is still sent.
		if (!result.checkNetState(getApplicationContext()) && adapter == null) {
			if(cached == null){
				showEmptyView();
				showNetworkError(getApplicationContext());
			}else{
				listView.setHaveNetState(false);
			}
		} 
		else {
			// 加载等待框
			showDefaultLoadingDialog();
			new Thread(new Runnable() {
				@Override
				public void run() {
					Message msg = handler.obtainMessage();
					try {
						JSONObject json;
						if(uid!=null){
						 	json = new ApiClient(MyForumActivity.this)
						.getUserForums(++page,uid,BaseActivity.loggedIn);
						}else{
 							json=new ApiClient(MyForumActivity.this).getMyForums(++page, 
									type);
						}
						// 验证
						result.setError(json.getInt("errno"),
								json.getString("errstr"));
						if (!result.isRight()) { // 数据加载失败
							msg.arg1 = 3;
							result.printError("我的精选社  数据错误");
						} else {
								msg.obj =  json.getJSONObject("data").getJSONArray("forum_list");
							msg.arg1 = 1;
							// Only a successful response overwrites the cache, so a failure leaves
							// the last good list for the next opening.
							appState.put("myForum",json, 2592000);
						}

					} catch (Exception e) {
						 
						// Any exception becomes a failure message, and the handler shows the empty
						// view if this was the first page.
						msg.arg1 = 3;
						e.printStackTrace();
					} finally {
						// Sending in finally gives the handler exactly one message per request, so
						// the loading dialog is always dismissed.
						msg.what = 1;
						msg.sendToTarget();
					}
				}
			}).start();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	 

	@Override
	public void onLoad() {
		// Fetches the page after the last one requested and posts it as arg1 2, or as arg1 3 on an
		// API or JSON error.
		new Thread(new Runnable() {
			@Override
			public void run() {
				Message msg = handler.obtainMessage(); // 创建Message对象
				try {

					// 读取数据
					JSONObject json = uid != null
							? new ApiClient(MyForumActivity.this).getUserForums(++page, uid, BaseActivity.loggedIn)
							: new ApiClient(MyForumActivity.this).getMyForums(++page,type);
					try {
						result.setError(json.getInt("errno"),
								json.getString("errstr"));
						if (!result.isRight()) { // 数据加载失败
							msg.arg1 = 3;
							result.printError("我的精选社  数据错误");
						} else {
							if(uid!=null){
								// For user forums max_page sits inside data; for the user's own
								// forums it is read from the top level.
								maxPage = json.getJSONObject("data").getInt("max_page");
							}else{
								maxPage=json.getInt("max_page");
							}
							msg.obj = json.getJSONObject("data").getJSONArray("forum_list");
							msg.arg1 = 2; // 显示加载更多
						}

					} 
					catch (JSONException e) {
						msg.arg1 = 3;
						result.printError("APIException:"+ e.getMessage());
					}

				} catch (ApiException e) {
					msg.arg1 = 3;
					result.printError("APIException:" + e.getMessage());
				}
				  finally {
						msg.what = 1;
						msg.sendToTarget();
					}

			}
		}).start();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}


    private void showEmptyView() {
        // The failed view is inflated and wired only once. A tap resets page to 0 and reruns
        // loadData, which posts the cache again and then requests page 1.
        if (failedView.getChildCount() == 0) {
            failedView.addView(LayoutInflater.from(this).inflate(R.layout.empty_view_failed_to_load, null));
            failedView.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(final View view) {
		            page = 0;
		            failedView.setVisibility(View.GONE);
		            loadData();
	            }
            });
        }
        failedView.setVisibility(View.VISIBLE);
    }
}
