/*
 * Shows a paged list of replies to the user, loading each page on an AsyncTask that first reads a
 * cached page 1, then calls the replies API and hands the list to showResult on the UI thread.
 * Pull-to-refresh, the failed-view retry and the list's load-more callback all start the same
 * task. Refresh and retry reset page to 0 first, and the task pre-increments page before each
 * request. The refreshing, canLoadMore and netError flags are shared between the UI thread and the
 * task: canLoadMore blocks a second load-more until showResult sets it back, and netError is
 * cleared once a failure has been shown. The first onPause marks the adapter's items as read.
 */
package com.zenvivik.android.activitys;

import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvivik.android.R;
import com.zenvivik.android.adapter.MessageAdapter;
import com.zenvivik.android.appwidget.ApiClient;
import com.zenvivik.android.bean.Mresult;
import com.zenvivik.android.util.ImageLoader2;
import com.zenvivik.android.util.JsonUtils;
import com.zenvivik.android.jude95.PtrDefaultHeadlerLayout;
import com.zenvivik.android.view.PullableListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessageCommentActivity extends BaseActivity implements PullableListView.OnLoadListener {

	private static String TAG = MessageCommentActivity.class.getSimpleName();
	/**
	 * Set from each successful response's max_page; showResult shows the no-more footer only when
	 * it is 0.
	 */
	private int maxPage = -1;
	private Mresult result = new Mresult();
	private PullableListView listView;
	private MessageAdapter adapter;
	private boolean refreshing = false;
	/**
	 * True until the first onPause, which uses it to mark all replies read once.
	 */
	private boolean needsRefresh = true;
	private boolean netError = false;
	private boolean canLoadMore = true;
	/**
	 * Holds the page-1 list, from cache or network, which is also the list the adapter receives
	 * when it is first built.
	 */
	private List<Map<String, Object>> comments;
	/**
	 * Number of the last page requested; 0 means nothing is loaded yet, so the next request asks
	 * for page 1.
	 */
	private int page = 0;

	private PtrDefaultHeadlerLayout refreshLayout;
	// 失败view
	private FrameLayout failedView;
	// 状态
	private FrameLayout statusView;
	private ImageView statusIcon;
	private TextView statusTitle, statusContent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message_comment);
		this.listView = (PullableListView) findViewById(R.id.message_comment_listview);
		setEmptyView(this, listView, "", "");
		listView.setOnLoadListener(this);
		failedView = (FrameLayout) findViewById(R.id.empty_view_failed_to_load);
		statusView = (FrameLayout) findViewById(R.id.empty_view_status_tips);
		refreshLayout = (PtrDefaultHeadlerLayout) findViewById(R.id.store_house_ptr_frame);
		refreshLayout.disableWhenHorizontalMove(true);
		refreshLayout.updateHeader("MessageCommentActivity", null, R.color.white);
		refreshLayout.setPtrHandler(new PtrHandler() {

			@Override
			public boolean checkCanDoRefresh(PtrFrameLayout ptrFrame, View content, View header) {
				// Refresh is allowed only at the very top of the list: the first visible row is 0,
				// and there are either no rows or the first row is not scrolled above the top
				// edge.
				return (MessageCommentActivity.this.listView.getFirstVisiblePosition() == 0)
						&& (MessageCommentActivity.this.listView.getChildCount() == 0
								|| MessageCommentActivity.this.listView.getChildAt(0).getTop() >= 0);
			}

			@Override
			public void onRefreshBegin(PtrFrameLayout ptrFrame) {
				// page 0 makes the task ask for page 1; refreshing makes it skip the cache and
				// return null instead of cached rows when there is no network.
				MessageCommentActivity.this.page = 0;
				MessageCommentActivity.this.refreshing = true;
				if (MessageCommentActivity.this.result
						.checkNetStateShowToast(MessageCommentActivity.this.getApplicationContext()))
					new LoadCommentsTask().execute(new Void[0]);
				else {
					// Without network the header closes at once and the list footer switches to
					// its no-network state.
					MessageCommentActivity.this.refreshLayout.refreshComplete();
					MessageCommentActivity.this.listView.setHaveNetState(false);
				}
			}
		});
		// The first load runs with page 0 and refreshing false, so the task fills the list from
		// the cache before calling the API.
		showDefaultLoadingDialog();
		new LoadCommentsTask().execute(new Void[0]);
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			handled = true;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	@Override
	public void onLoad() {
		// Load-more callback from the list; without network it only sets the footer state and
		// closes the dialog.
		if (!this.result.checkNetStateShowToast(this)) {
			this.listView.setHaveNetState(false);
			dismissLoadingDialog();
			return;
		}
		if (canLoadMore) {
			// Cleared before starting so repeated scroll callbacks don't start parallel tasks;
			// both branches of showResult set it back to true.
			canLoadMore = false;
			new LoadCommentsTask().execute(new Void[0]);
		}
	}

	protected void onStart() {
		super.onStart();

		if (!this.needsRefresh)
			needsRefresh = false;
	}

	protected void onPause() {
		super.onPause();

		// needsRefresh is not set back to true anywhere here, so items are marked read only on the
		// first pause.
		if (this.needsRefresh) {
			needsRefresh = false;
			if (this.adapter != null) {
				this.adapter.markAllRead();
				this.adapter.notifyDataSetChanged();
			}
		}
	}

	private void showFailedView() {
		// The failed layout is inflated and its retry listener attached once; later calls only
		// make it visible.
		if (failedView.getChildCount() == 0) {
			failedView.addView(LayoutInflater.from(this).inflate(R.layout.empty_view_failed_to_load, null));
			failedView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Retry resets page so the task's increment requests page 1 again.
					MessageCommentActivity.this.page = 0;
					failedView.setVisibility(View.GONE);
					showDefaultLoadingDialog();
					new LoadCommentsTask().execute(new Void[0]);
				}
			});
		}
		failedView.setVisibility(View.VISIBLE);
	}

	/**
	 * 显示空view
	 */
	private void showEmptyView() {
		// statusIcon doubles as the marker that the empty layout was already inflated and added.
		if (statusIcon == null) {
			View activitesView = LayoutInflater.from(this).inflate(R.layout.empty_view_status_tips, null);
			statusIcon = (ImageView) activitesView.findViewById(R.id.icon);
			statusTitle = (TextView) activitesView.findViewById(R.id.title);
			statusContent = (TextView) activitesView.findViewById(R.id.content);
			statusTitle.setText("还没有人回应你");
			statusContent.setVisibility(View.INVISIBLE);
			ImageLoader2.loadImage(R.drawable.my_psersonal_information_e_mail, statusIcon, this);
			statusView.addView(activitesView);
		}
		statusView.setVisibility(View.VISIBLE);
	}

	class LoadCommentsTask extends AsyncTask<Void, Void, List<Map<String, Object>>> {
		LoadCommentsTask() {
		}

		protected List<Map<String, Object>> doInBackground(Void[] params) {
			// Starts as an empty list, which is what the task returns when no branch replaces it.
			List comments = new ArrayList();
			// Saved so the catch below can undo the increment made at the request.
			int startPage = MessageCommentActivity.this.page;
			// The cache is read only for the initial load (page 0, not refreshing), and its rows
			// also become the comments field.
			if ((MessageCommentActivity.this.page == 0) && (!MessageCommentActivity.this.refreshing)) {
				JSONObject respone = MessageCommentActivity.this.appState.getJson("getCommentMessage");
				if (respone != null)
					try {
						if (respone.getInt("errno") == 0) {
							JSONArray commentArray = respone.getJSONObject("data").getJSONArray("replylist");
							comments = JsonUtils.jsonArrayToList(MessageCommentActivity.this, commentArray);
							MessageCommentActivity.this.comments = comments;
						}
					} catch (Exception e) {
						MessageCommentActivity.this.result.printError("JSONException" + e.getMessage());
					}
			}
			// Without network the initial load returns the cached rows (null if none), while a
			// refresh or a later page returns null; netError makes showResult toast the error.
			if (!MessageCommentActivity.this.result.checkNetState(MessageCommentActivity.this.getApplicationContext())) {
				MessageCommentActivity.this.netError = true;
				if ((MessageCommentActivity.this.page != 0) || (MessageCommentActivity.this.refreshing))
					comments = null;
				else
					comments = MessageCommentActivity.this.comments;
			} else
				try {
					JSONArray commentArray;
					ApiClient service = new ApiClient(MessageCommentActivity.this);
					// page is incremented before the call, e.g. 0 to 1 on the first load and 1 to
					// 2 on the first load-more.
					JSONObject respone = service.getReplies(++MessageCommentActivity.this.page);
					// errno and errstr are kept on result so showResult can check the code and
					// toast the message.
					MessageCommentActivity.this.result.setError(respone.getInt("errno"), respone.getString("errstr"));
					MessageCommentActivity.this.maxPage = respone.getJSONObject("data").getInt("max_page");
					if (respone.getInt("errno") == 0) {
						commentArray = respone.getJSONObject("data").getJSONArray("replylist");
						// An empty replylist returns null; showResult turns that into the empty
						// view when page <= 1 and errno is 0, or a toast on later pages.
						if (commentArray.toString().equals("[]")) {
							comments = null;
						} else {
							comments = JsonUtils.jsonArrayToList(MessageCommentActivity.this, commentArray);

							// Only page 1 replaces the comments field and is written to the cache
							// under the key the initial load reads.
							if (MessageCommentActivity.this.page == 1) {
								MessageCommentActivity.this.comments = comments;
								MessageCommentActivity.this.appState.put("getCommentMessage", respone, 2592000);
							}
						}
					} else {
						// A non-zero errno rolls page back, so the next load asks for the same
						// page again.
						--MessageCommentActivity.this.page;
					}
					
				} catch (Exception e) {
					e.printStackTrace();
					MessageCommentActivity.this.netError = true;
					// Any exception, from the request or a missing JSON key, restores the page
					// from before the call and flags a network error.
					MessageCommentActivity.this.page = startPage;
					if (comments.size() <= 0)
						comments = null;
				}
			return comments;
		}

		protected void onPostExecute(List<Map<String, Object>> result) {
			showResult(result);
		}

		protected void showResult(List<Map<String, Object>> result) {
			// The refresh header and loading dialog are closed first in every outcome.
			MessageCommentActivity.this.refreshLayout.refreshComplete();
			MessageCommentActivity.this.dismissLoadingDialog();
			if (result == null) {
				if (MessageCommentActivity.this.netError) {
					MessageCommentActivity.this.showToast(MessageCommentActivity.this.result.getErrstr());
					// The failed view appears only when no list has been shown yet; otherwise the
					// existing rows stay.
					if (MessageCommentActivity.this.adapter == null)
						MessageCommentActivity.this.showFailedView();
					MessageCommentActivity.this.listView.setHaveNetState(false);
					MessageCommentActivity.this.netError = false;
				} else if (MessageCommentActivity.this.page <= 1)
					if (MessageCommentActivity.this.result.getErrno() == 0)
						MessageCommentActivity.this.showEmptyView();
					else {
						// Reached with page <= 1 and a non-zero errno: the server message is shown
						// together with the failed view.
						MessageCommentActivity.this.showToast(MessageCommentActivity.this.result.getErrstr());
						MessageCommentActivity.this.showFailedView();
					}
				else {
					// A null result beyond page 1 without a network error, e.g. an empty page 2,
					// switches the footer and toasts errstr.
					MessageCommentActivity.this.listView.setHaveNetState(false);
					MessageCommentActivity.this.listView.showLoading();
					MessageCommentActivity.this.showToast(MessageCommentActivity.this.result.getErrstr());
				}
				// Set back so the next load-more can try again.
				MessageCommentActivity.this.canLoadMore = true;
			} else {
				// Success hides the failed and empty views in case an earlier attempt showed them.
				if (MessageCommentActivity.this.failedView.isShown())
					MessageCommentActivity.this.failedView.setVisibility(View.GONE);
				if (MessageCommentActivity.this.statusView.isShown())
					MessageCommentActivity.this.statusView.setVisibility(View.GONE);
				if (!MessageCommentActivity.this.listView.isShown())
					MessageCommentActivity.this.listView.setVisibility(View.VISIBLE);
				MessageCommentActivity.this.listView.setHaveNetState(true);
				if (MessageCommentActivity.this.maxPage == 0)
					MessageCommentActivity.this.listView.showNoMore();
				else
					MessageCommentActivity.this.listView.showLoading();
				// The first success builds the adapter on this list, which on page 1 or from the
				// cache is also the comments field. A later page 1 replaces the items, and other
				// pages are appended to that field.
				if (MessageCommentActivity.this.adapter == null) {
					MessageCommentActivity.this.adapter = new MessageAdapter(MessageCommentActivity.this,
							MessageCommentActivity.this);
					MessageCommentActivity.this.adapter.setItems(result);
					MessageCommentActivity.this.listView.setAdapter(MessageCommentActivity.this.adapter);
				} else if (MessageCommentActivity.this.page == 1) {
					MessageCommentActivity.this.adapter.setItems(result);
				} else {
					MessageCommentActivity.this.comments.addAll(result);
				}
				MessageCommentActivity.this.adapter.notifyDataSetChanged();
				// Cleared only on success, so after a failed refresh the next task still skips the
				// cache.
				MessageCommentActivity.this.refreshing = false;
				MessageCommentActivity.this.canLoadMore = true;
			}
		}
	}
}
