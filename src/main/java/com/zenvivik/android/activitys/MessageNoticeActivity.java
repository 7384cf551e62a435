/*
 * Shows the user's system notices in a list. loadData posts any cached first page to a main-thread
 * Handler, then loadPage runs each page request on a new thread and reports back through a message
 * with what set to 1. The message's arg1 tells the handler what to do: 1 replaces the rows with
 * page 1, 2 appends rows (cached or a later page), and 3 marks a failure and rolls page back.
 * page, maxPage, noMore and result are written on the worker thread and read in the handler. The
 * failed view's retry restarts from page 1.
 */
package com.zenvivik.android.activitys;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvivik.android.R;
import com.zenvivik.android.adapter.NoticeAdapter;
import com.zenvivik.android.dialog.LoadingDialog;
import com.zenvivik.android.appwidget.ApiClient;
import com.zenvivik.android.bean.Mresult;
import com.zenvivik.android.util.ImageLoader2;
import com.zenvivik.android.util.JsonUtils;
import com.zenvivik.android.view.PullableListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

// 消息--系统通知:
public class MessageNoticeActivity extends BaseActivity implements PullableListView.OnLoadListener {

	private static String TAG = MessageNoticeActivity.class.getSimpleName();

	/**
	 * The single list the adapter shows; the handler clears it or appends to it and passes it back
	 * with setData.
	 */
	private List<Map<String, Object>> notices = null;
	private NoticeAdapter adapter = null;
	private Mresult result = new Mresult();
	private PullableListView listView;
	private Handler handler = null;
	// 失败view
	private FrameLayout failedView;
	// 状态
	private FrameLayout statusView;
	private ImageView statusIcon;
	private TextView statusTitle, statusContent;
	/**
	 * Last page requested; loadPage pre-increments it and a tag-3 message decrements it.
	 */
	private int page = 0;
	/**
	 * Set from each successful response; 0 shows the no-more footer, and 1 lets onLoad request
	 * page 2.
	 */
	private int maxPage = 0;
	/**
	 * Set when a page came back empty; with page <= 1 the handler shows the empty view instead of
	 * rows.
	 */
	private boolean noMore = false;
	// 对话弹层
	protected LoadingDialog dialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message_notice);

		initViews();
		loadData();
	}

	/**
	 * 获取id，设置监听事件
	 */
	@SuppressLint("HandlerLeak")
	private void initViews() {
		listView = (PullableListView) findViewById(R.id.message_notice_listview);
		listView.setOnLoadListener(this);
		failedView = (FrameLayout) findViewById(R.id.empty_view_failed_to_load);
		statusView = (FrameLayout) findViewById(R.id.empty_view_status_tips);
		notices = new ArrayList<Map<String, Object>>();
		adapter = new NoticeAdapter(this);
		adapter.setData(notices);
		listView.setAdapter(adapter);

		handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 1) {
					dismissLoadingDialog();
					listView.setHaveNetState(true);
					if (maxPage == 0) {
						listView.showNoMore();
					} else {
						listView.showLoading();
					}
					if (msg.arg1 == 1) {
						if (result.isRight()) {
							// An empty page 1 shows the empty view; any cached rows already
							// appended stay in notices.
							if (noMore && page <= 1) {
								showEmptyView();
							} else {
								List<Map<String, Object>> tempNotices = (List<Map<String, Object>>) msg.obj;
								// Page 1 from the network replaces the cached rows.
								notices.clear();
								notices.addAll(tempNotices);
								adapter.setData(notices);
								adapter.notifyDataSetChanged();
							}
						} else {
							showFailedView();
							return;
						}
					} else if (msg.arg1 == 2) {
						List<Map<String, Object>> tempNotices = (List<Map<String, Object>>) msg.obj;
						notices.addAll(tempNotices);
						adapter.setData(notices);
						adapter.notifyDataSetChanged();
					} else if (msg.arg1 == 3) {
						listView.setHaveNetState(false);
						// A failure on page 1 shows the failed view and the error toast, while
						// later pages only change the footer; either way page is decremented to
						// undo loadPage's increment.
						if (page <= 1) {
							showFailedView();
							showToast(result.getErrstr());
						}
						page--;
					}
					// result is reset after every handled message, except when a tag-1 message
					// fails the result check and returns early.
					result.setError();
				}
			}
		};
	}

	private void loadData() {
		showDefaultLoadingDialog();
		// 先读取缓存的第一页数据
		List<Map<String, Object>> cached = new ArrayList<Map<String, Object>>();
		JSONObject res;
		try {
			res = appState.getJson("getPrivateNotice");
			if (res != null) {
				// Cached rows are used whenever the stored errno is anything but 1.
				if (res.getInt("errno") != 1) {
					cached = JsonUtils.jsonArrayToList(this, res.getJSONObject("data").getJSONArray("mynotices_list"));
					Message msg = handler.obtainMessage();
					// 发送消息
					msg.what = 1;
					// Tag 2 appends the cached rows without the result check.
					msg.arg1 = 2;
					msg.obj = cached;
					handler.sendMessage(msg);
				}
			} else {
				// 检查网络连接状态
				if (!result.checkNetStateShowToast(this)) {
					dismissLoadingDialog();
					showFailedView();
					return;
				}
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		// Page 1 is requested even after cached rows were posted; its tag-1 message then replaces
		// them.
		loadPage(1);
	}

	/**
	 * 返回键关闭页面
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.finish();
			handled = true;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	@Override
	public void onLoad() {
		// 检查网络
		if (!result.checkNetStateShowToast(this)) {
			listView.setHaveNetState(false);
			return;
		}
		// Page 2 is requested only when maxPage is 1; its rows arrive with tag 2 and are appended.
		if (maxPage == 1) {
			loadPage(2);
		}
	}

	public void loadPage(final int _page) {

		new Thread(new Runnable() {
			@Override
			public void run() {
				// 获取消息
				Message msg = handler.obtainMessage();
				try {

					ApiClient client = new ApiClient(MessageNoticeActivity.this);
					// page advances on the worker thread and is rolled back by the handler when
					// the request fails.
					JSONObject response = client.getNotices(++page);
					result.setError(response.getInt("errno"), response.getString("errstr"));
					if (result.isRight()) {
						JSONArray data = response.getJSONObject("data").getJSONArray("mynotices_list");
						maxPage = response.getJSONObject("data").getInt("max_page");
						// The early return still sends a message from finally, with an empty list as obj.
						if (data.toString().equals("[]")) {
							noMore = true;
							msg.obj = new ArrayList<Map<String, Object>>();
							msg.arg1 = _page;
							return;
						}
						// 获取数据
						List<Map<String, Object>> tempNotices = new ArrayList<Map<String, Object>>();
						JSONObject notice = null;
						int len = data.length();
						// Each notice object is copied key by key into a HashMap holding the
						// values JSONObject.get returns, so nested objects stay JSON objects.
						for (int i = 0; i < len; i++) {
							notice = data.getJSONObject(i);

							// 遍历json
							Map<String, Object> temp = new HashMap();
							Iterator<String> it = notice.keys();
							while (it.hasNext()) {
								String key = it.next();
								temp.put(key, notice.get(key));
							}
							tempNotices.add(temp);
						}
						msg.obj = tempNotices;
						// Only a page-1 response is cached, under the key loadData reads.
						if (_page == 1) {
							// 缓存
							appState.put("getPrivateNotice", response, 2592000);
						}
						msg.arg1 = _page;
					} else {
						// A non-zero errno becomes tag 3, so the handler rolls page back and shows
						// the failure.
						msg.arg1 = 3;
					}
				} catch (Exception e) {
					msg.arg1 = 3;
					e.printStackTrace();
				} finally {
					// 发送消息
					msg.what = 1;
					// Sent from finally, so the handler gets the message in every outcome,
					// including the empty-list return and exceptions.
					msg.sendToTarget();
				}
			}
		}).start();
	}

	protected void onDestroy() {
		super.onDestroy();
		dismissDialog();
	}

	public void dismissDialog() {
		// The null check and reset make repeated calls harmless, including from onDestroy.
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}

	private void showFailedView() {
		// The failed layout and its retry listener are added once; later calls only make it
		// visible.
		if (failedView.getChildCount() == 0) {
			failedView.addView(LayoutInflater.from(this).inflate(R.layout.empty_view_failed_to_load, null));
			failedView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Reset so loadPage's pre-increment requests page 1.
					page = 0;
					failedView.setVisibility(View.GONE);
					showDefaultLoadingDialog();
					loadPage(1);
				}
			});
		}
		failedView.setVisibility(View.VISIBLE);
	}

	private void showEmptyView() {
		// statusIcon marks that the empty layout was already inflated and added.
		if (statusIcon == null) {
			View activitesView = LayoutInflater.from(this).inflate(R.layout.empty_view_status_tips, null);
			statusIcon = (ImageView) activitesView.findViewById(R.id.icon);
			statusTitle = (TextView) activitesView.findViewById(R.id.title);
			statusContent = (TextView) activitesView.findViewById(R.id.content);
			statusTitle.setText("系统君还没有骚扰你");
			statusContent.setVisibility(View.INVISIBLE);
			ImageLoader2.loadImage(R.drawable.my_psersonal_information_e_mail, statusIcon, this);
			statusView.addView(activitesView);
		}
		statusView.setVisibility(View.VISIBLE);

	}

}
