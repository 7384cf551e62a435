/*
 * Shows the user's drafts as a paged pull-to-load list. loadDrafts first posts the cached first
 * page, if there is one, to DraftsHandler and then starts LoadDraftsRunnable on a worker thread.
 * The runnable fetches page pageIndex + 1, advances pageIndex and maxPage, and posts the rows; the
 * handler then replaces or extends draftList and its adapter on the UI thread. Pull-to-load,
 * deleting a draft and returning to the page all run the runnable again. onStart closes the page
 * once shouldFinish has been set by opening a draft.
 */
package com.zenvivik.android.activitys;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvivik.android.R;
import com.zenvivik.android.activity.NewThread;
import com.zenvivik.android.adapter.DraftsAdapter;
import com.zenvivik.android.appwidget.ApiClient;
import com.zenvivik.android.net.NetworkHelper;
import com.zenvivik.android.dialog.LoadingDialog;
import com.zenvivik.android.common.RequestTask;
import com.zenvivik.android.util.AppLog;
import com.zenvivik.android.util.JsonUtils;
import com.zenvivik.android.view.LoadingView;
import com.zenvivik.android.view.BigToast;
import com.zenvivik.android.view.CustomDialogToast;
import com.zenvivik.android.view.PullableListView;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 草稿箱列表
 */
public class DraftsActivity extends BaseActivity implements PullableListView.OnLoadListener{
	/**
	 * Pull-to-load list; its load callback is onLoad below.
	 */
	PullableListView listView;
	NetworkHelper netHelper = new NetworkHelper();

	/**
	 * Recreated for each first-page result and kept when later pages are appended.
	 */
	DraftsAdapter draftsAdapter;
	/**日志标识**/
	private final String tag = getClass().getSimpleName();
	RequestTask requestTask = null;
	LoadingView loadingView = null;
	RelativeLayout emptyView;
	/**
	 * Stays true until DraftsHandler handles its first result; while it is true, onStart does not
	 * reload, so the load already started by initViews is not repeated.
	 */
	boolean firstStart = true;
	/**标记打开发帖页面再回来是否需要关闭此页面**/
	boolean shouldFinish = false;
	//标记前一页面是否是版块详情
	boolean isFromForum = false;
	private Intent intent;
	String forumId;
	/**从话题组进入的标记*/
	private int topicId = 0;
	Handler handler;
	FrameLayout failedView;
	TextView nextView;
	/**
	 * Rows shown by the adapter; null until a first result arrives, which is how the handler tells
	 * a failed first load (show the failure view) from a failed later page (keep the rows).
	 */
	List<Map<String, Object>> draftList;
	protected LoadingDialog progressDialog = null;
	/**
	 * Number of the last page loaded, 0 before any; the runnable asks for pageIndex + 1, and
	 * onStart and deletion reset it to 0 for a fresh first page.
	 */
	int pageIndex;
	/**
	 * Page count from the last response or from the cache; the handler stops offering more once
	 * pageIndex reaches it.
	 */
	int maxPage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_drafts);
		nextView =(TextView) findViewById(R.id.test_next);
		
		
		initTitleBar();
		
		setMenuTitle("草稿箱");
		
		intent = getIntent();
		forumId = intent.getStringExtra("fid");
		isFromForum = intent.getBooleanExtra("isFromForum", false);
		topicId = intent.getIntExtra("topicid",0);
		
		initViews();
		
	}
	private void initViews() {
		listView = (PullableListView) findViewById(R.id.xlv_drafts_list);
		failedView = (FrameLayout) findViewById(R.id.empty_view_failed_to_load);
		emptyView = (RelativeLayout) findViewById(R.id.empty_view);

		listView.setOnLoadListener(this);
		// Created before loadDrafts, because both the cached page and the worker post to it.
		handler = new DraftsHandler(this);
		
		
		nextView.setOnClickListener(new DraftsNextClickListener(this));
		
		listView.setOnItemClickListener(new DraftsItemClickListener(this));
		
		loadDrafts();
		
		
		// listView监听长按事件
    	listView.setOnItemLongClickListener(new DraftsItemLongClickListener(this));
		
	}
	
	
	final void loadDrafts() {
    	showDefaultLoadingDialog();
    	JSONObject jsonData = null;
    	if(pageIndex == 0) {
    		// 首页先使用缓存的数据
    		jsonData = appState.getJson("Drafts");
    		if(jsonData != null ) {
    			try {
    				// The cached page is posted as a first-page result (arg1 1), so it appears at
    				// once and is replaced when the network reply arrives.
    				Message message = handler.obtainMessage();
    				message.arg1 = 1;
    				message.obj = jsonData.getJSONObject("data").getJSONArray("draft_list");
    				maxPage = jsonData.getJSONObject("data").getInt("max_page");
    				message.what = 1;
    				message.sendToTarget();
    				netHelper.setState(0);
    			} catch(Exception e) {
    				AppLog.log(tag,e.getMessage());
    				e.printStackTrace();
    			}
    		}
    	}
    	// Gives up only when there is neither a cache nor a network; with a cache but no network
    	// the worker still runs, and its failure keeps the cached rows and adds a toast because
    	// draftList is then set.
    	if(jsonData == null && !netHelper.isNetworkAvailable(this)) {
    		dismissLoadingDialog();
    		showEmptyView();
    	} else {
    		// Runs even after a cached page was posted, to refresh it from the server.
    		new Thread(new LoadDraftsRunnable(this)).start();
    	}
    }
	@Override
	public void onLoad() {
		//判断是否有网络
		if( !netHelper.isNetworkAvailable(this)) {
			// Without a network no request starts; the list is only told there is none.
			listView.setHaveNetState(false);
		}
		else {
			new Thread(new LoadDraftsRunnable(this)).start();
		}
	}
	@Override
    protected void onStart() {
    	super.onStart();
    	// When the thread_success preference is set, this either closes the page (a draft was
    	// opened from here) or shows thread_success_message and clears the flag.
    	if(appPrefs.getBoolean("thread_success", false)) {
    		if(shouldFinish){
    			finish();
    		} else {
    			BigToast.makeBigToast(this, "发布成功!", 
    	    			appPrefs.getString("thread_success_message", "已提交到审核区"), Toast.LENGTH_LONG).show();
    	    	
    			appPrefs.edit().putBoolean("thread_success", false).commit();
    		}
    	}
    	
    	// Reached on return from a draft opened on this page; the return skips the reload below.
    	if( shouldFinish) {
    		//添加返回版块的标记
	    	appPrefs.edit().putBoolean("isBackToForum", true).commit();
	    	finish();
	    	return;
	    }
    	
    	// Skipped on the first start because initViews already loaded; later returns reload from
    	// page 1.
    	if(!firstStart ){
    		//重置页码
    		pageIndex=0 ;
    		//判断网络是否可用
    		if( !this.netHelper.isNetworkAvailable(this) )
	    	{
	    		//检查网络，网络不给力...
	    		AppLog.log(tag,"检查网络 网路不给力...11111111111");
	    		// Only a toast; the rows already shown stay.
	    		CustomDialogToast.makeCustomToast(this, "网络不给力",  1, Toast.LENGTH_SHORT).show();;
	    	}
    		else 
    		{
    			showDefaultLoadingDialog();
    	    	new Thread( new LoadDraftsRunnable(this) ).start();
    		}
    	}
    }
    @Override
    protected void onDestroy () {
    	super.onDestroy();
    	// Removing queued messages keeps the handler from touching views after the page is
    	// destroyed.
    	cancelRequest(requestTask);
    	dismissProgress();
    }
    public void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();  
            progressDialog = null;  
        }  
    }
    /**页面没数据的时候显示重新加载的图片*/
    final void showEmptyView() {
    	// The failure layout is inflated only on the first call; later calls only reveal it.
    	if (failedView.getChildCount() == 0) {
    		failedView.addView(LayoutInflater.from(this).inflate(R.layout.empty_view_failed_to_load, null));
    		failedView.setOnClickListener(new DraftsReloadClickListener(this));
    	}
    	//显示重新加载的图片
    	failedView.setVisibility(View.VISIBLE);
    	listView.setVisibility(View.GONE);
    	emptyView.setVisibility(View.GONE);
    }

    /** Drops results still queued for the handler; a running request thread ends by itself. */
    void cancelRequest(RequestTask task) {
    	// Removes every pending message of this handler, including a cached page not yet shown.
    	handler.removeCallbacksAndMessages(null);
    }

	/** what 1: arg1 1 = first page, 2 = one more page (obj draft_list); arg1 0 = failure (obj message). */
	static class DraftsHandler extends Handler {
		DraftsActivity activity;

		DraftsHandler(DraftsActivity activity) {
			this.activity = activity;
		}

		@Override
		public void handleMessage(Message msg) {
			// Every result, success or failure, ends the loading dialog.
			activity.dismissLoadingDialog();
			activity.firstStart = false;
			// On failure, with nothing shown yet, the failure view replaces the list; if rows are
			// already shown they stay and the footer goes back to loading.
			if (msg.arg1 == 0) {
				if (activity.draftList == null) activity.showEmptyView();
				else activity.listView.showLoading();
				CustomDialogToast.makeCustomToast(activity, (String) msg.obj, 0, Toast.LENGTH_SHORT).show();
				return;
			}
			List<Map<String, Object>> page = JsonUtils.jsonArrayToList(activity, (JSONArray) msg.obj);
			// A first-page result replaces the rows, and so does any page that arrives when no
			// list exists yet.
			if (msg.arg1 == 1 || activity.draftList == null) {
				activity.draftList = page;
				activity.draftsAdapter = new DraftsAdapter(activity, page);
				activity.listView.setAdapter(activity.draftsAdapter);
			} else {
				activity.draftList.addAll(page);
				activity.draftsAdapter.notifyDataSetChanged();
			}
			activity.failedView.setVisibility(View.GONE);
			// An empty result hides the list and shows the empty layout instead.
			activity.listView.setVisibility(activity.draftList.isEmpty() ? View.GONE : View.VISIBLE);
			activity.emptyView.setVisibility(activity.draftList.isEmpty() ? View.VISIBLE : View.GONE);
			// Example: with maxPage 3, pageIndex 3 after the third page shows no-more, while
			// pageIndex 2 keeps the loading footer. A cached first page leaves pageIndex 0, so it
			// shows no-more only when maxPage is 0.
			if (activity.pageIndex >= activity.maxPage) activity.listView.showNoMore();
			else activity.listView.showLoading();
		}
	}

	/** Loads page pageIndex + 1; page 1 also refreshes the "Drafts" cache. */
	static class LoadDraftsRunnable implements Runnable {
		DraftsActivity activity;

		LoadDraftsRunnable(DraftsActivity activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			// obtainMessage(1) leaves arg1 at 0, so any path that does not set it reports a
			// failure.
			Message msg = activity.handler.obtainMessage(1);
			try {
				// Example: with pageIndex 2 this requests page 3.
				int page = activity.pageIndex + 1;
				JSONObject json = new ApiClient(activity).getDraftList(page);
				if (json.getInt("errno") == 0) {
					// Only page 1 is cached, and that cache is what loadDrafts reads back.
					if (page == 1) activity.appState.put("Drafts", json);
					activity.maxPage = json.getJSONObject("data").getInt("max_page");
					// pageIndex advances only on success, so a failed page is asked for again on
					// the next pull.
					activity.pageIndex = page;
					msg.arg1 = page == 1 ? 1 : 2;
					msg.obj = json.getJSONObject("data").getJSONArray("draft_list");
				} else {
					// The server's message becomes the toast text.
					msg.obj = json.getString("errstr");
				}
			} catch (Exception e) {
				msg.obj = "网络不给力";
			}
			msg.sendToTarget();
		}
	}

	/** Opens the forum chooser for a new post. */
	static class DraftsNextClickListener implements View.OnClickListener {
		DraftsActivity activity;

		DraftsNextClickListener(DraftsActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			// Passes on the fid extra this page received, possibly null, as the forum to
			// preselect.
			activity.startActivity(new Intent(activity, EditDraftsActivity3.class).putExtra("fid", activity.forumId));
		}
	}

	/** Opens the draft in NewThread; this page closes when that one returns. */
	static class DraftsItemClickListener implements AdapterView.OnItemClickListener {
		DraftsActivity activity;

		DraftsItemClickListener(DraftsActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Object item = parent.getItemAtPosition(position);
			// Positions whose item is not a draft map are ignored.
			if (!(item instanceof Map)) return;
			Map<?, ?> draft = (Map<?, ?>) item;
			activity.shouldFinish = true;
			// tid and fid must be numeric strings, or parseInt throws and nothing opens.
			activity.startActivity(new Intent(activity, NewThread.class)
					.putExtra("id", Integer.parseInt(draft.get("tid").toString()))
					.putExtra("fid", Integer.parseInt(draft.get("fid").toString()))
					.putExtra("isFromForum", activity.isFromForum));
		}
	}

	/** Long press asks to delete the draft, then reloads the first page. */
	static class DraftsItemLongClickListener implements AdapterView.OnItemLongClickListener {
		DraftsActivity activity;

		DraftsItemLongClickListener(DraftsActivity activity) {
			this.activity = activity;
		}

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			Object item = parent.getItemAtPosition(position);
			// Returning false for rows that are not drafts leaves the press to the list.
			if (!(item instanceof Map)) return false;
			final String tid = ((Map<?, ?>) item).get("tid").toString();
			new AlertDialog.Builder(activity).setMessage("删除这篇草稿?").setNegativeButton("取消", null)
					.setPositiveButton("删除", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							activity.showDefaultLoadingDialog();
							// The delete and the reload run on one worker thread, so the list
							// reloads only after the delete succeeds.
							new Thread() {
								@Override
								public void run() {
									try {
										JSONObject json = new ApiClient(activity).deleteDraft(tid);
										if (json.getInt("errno") != 0) {
											// A server error is posted as an arg1 0 message, which
											// also ends the loading dialog.
											activity.handler.obtainMessage(1, 0, 0, json.getString("errstr")).sendToTarget();
											return;
										}
									} catch (Exception e) {
										activity.handler.obtainMessage(1, 0, 0, "网络不给力").sendToTarget();
										return;
									}
									activity.pageIndex = 0;
									// run() is called directly on this worker; with pageIndex 0 it
									// fetches page 1, and the handler replaces the list.
									new LoadDraftsRunnable(activity).run();
								}
							}.start();
						}
					}).show();
			// Consumes the long press so an item click does not follow it.
			return true;
		}
	}

	/**
	 * A tap on the failure view retries loadDrafts with the current pageIndex, so the cache is
	 * used again when no page has loaded yet.
	 */
	static class DraftsReloadClickListener implements View.OnClickListener {
		DraftsActivity activity;

		DraftsReloadClickListener(DraftsActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			activity.failedView.setVisibility(View.GONE);
			activity.listView.setVisibility(View.VISIBLE);
			activity.loadDrafts();
		}
	}
}
