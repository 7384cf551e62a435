/*
 * Shows the user's private messages as a paged list with pull-to-refresh and load-more, fetching
 * each page with LoadMessagesTask. The refresh handler, the load-more callback, onStart and the
 * retry click all share the currentPage, refreshing and canLoadMore fields with the task. A
 * refresh resets currentPage to 0 and sets refreshing, so the fetched page replaces the list;
 * otherwise the page is appended. Each fetch runs loadMessages on a worker thread and hands its
 * result to showMessages on the main thread, which shows a failure view, an empty view or the
 * list.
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
import com.zenvivik.android.adapter.PrivateMessageAdapter;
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

/**
 * 私信
 */
public class MessagePrivateActivity extends BaseActivity implements PullableListView.OnLoadListener {
    private static String TAG = MessagePrivateActivity.class.getSimpleName();
    private PullableListView listView;
    private PtrDefaultHeadlerLayout refreshLayout;
    private PrivateMessageAdapter adapter = null;
    private List<Map<String, Object>> messages;
    private FrameLayout failedView;
    private FrameLayout statusView;
    /**
     * Number of pages already fetched; 0 means none, and loadMessages pre-increments it, so the
     * next request asks for page currentPage + 1.
     */
    private int currentPage = 0;
    /**
     * Page count reported by the server, -1 until the first response; 0 makes the list footer show
     * its error state instead of the loading state.
     */
    private int maxPage = -1;
    private Mresult result = new Mresult();
    /**
     * Set by the worker when there is no network or the request throws, read and cleared in
     * showMessages.
     */
    private boolean netError = false;
    /**
     * While true, the next successful result replaces the list instead of being appended; it is
     * cleared only after a successful result.
     */
    private boolean refreshing = false;
    /**
     * Gate for load-more: false until a task finishes, and onLoad sets it false before starting a
     * task, so scroll callbacks cannot stack overlapping requests.
     */
    private boolean canLoadMore = false;
    private ImageView iconView;
    private TextView titleView;
    private TextView contentView;

    @SuppressWarnings("all")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_private);
        listView = (PullableListView) findViewById(R.id.message_privatemeage_listview);
        refreshLayout = (PtrDefaultHeadlerLayout) findViewById(R.id.srl_message_privatemeage_refresh);
        listView.setOnLoadListener(this);
        messages = new ArrayList<Map<String, Object>>();
        // 内容加载失败视图
        failedView = (FrameLayout) findViewById(R.id.empty_view_failed_to_load);
        // 加载时内容未空视图
        statusView = (FrameLayout) findViewById(R.id.empty_view_status_tips);
        refreshLayout.disableWhenHorizontalMove(true);
        refreshLayout.updateHeader("MessagePrivateActivity", null, R.color.white);
        // 下拉刷新
        refreshLayout.setPtrHandler(new PtrHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // Pull-to-refresh is allowed only when the list is at its very top: the first item
                // is visible and its top edge is not scrolled above the list.
                return listView.getFirstVisiblePosition() == 0 &&
                        (listView.getChildCount() == 0 || listView.getChildAt(0).getTop() >= 0);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                currentPage = 0;
                refreshing = true;
                // Without network the header is closed at once, so the refresh spinner does not
                // stay open, and the footer is put in its no-network state.
                if (result.checkNetStateShowToast(getApplicationContext())) {
                    new LoadMessagesTask().execute();
                } else {
                    refreshLayout.refreshComplete();
                    listView.setHaveNetState(false);
                }
            }
        });
        // The first load runs with refreshing false, but because the adapter is still null the
        // fetched page becomes the whole list.
        showDefaultLoadingDialog();
        new LoadMessagesTask().execute();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back always finishes this screen directly and consumes the key; other keys go to the
        // default handling.
        boolean handled;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            handled = true;
            finish();
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    /**
     * 加载更多的回调方法
     */
    @Override
    public void onLoad() {
        // When offline only the footer state changes; no request is made and canLoadMore is left
        // as it was.
        if (!result.checkNetStateShowToast(this)) {
            listView.setHaveNetState(false);
        } else {
            if (canLoadMore) {
                canLoadMore = false;
                new LoadMessagesTask().execute();
            }
        }
    }

    @Override
    protected void onStart() {
        // A stored position other than -1 indexes into messages, and that entry's "message" text
        // is replaced with the stored text; both keys are then reset so the update is applied
        // once.
        if (messages != null && messages.size() > 0 && appPrefs.getInt("private_letter_position", -1) != -1) {
            messages.get(appPrefs.getInt(
                    "private_letter_position", -1)).put("message",
                    appPrefs.getString("private_letter_message", ""));

            if (adapter != null)
                adapter.notifyDataSetChanged();

            appPrefs.edit().putInt("private_letter_position", -1)
                    .putString("private_letter_message", "").apply();
        }

        // This flag triggers a full reload from page 1 as a refresh, and it is cleared first so
        // the reload happens once.
        if (appPrefs.getBoolean("private_letter_from_contact", false)) {
            appPrefs.edit().putBoolean("private_letter_from_contact", false).apply();
            // 更新列表
            currentPage = 0;
            refreshing = true;
            new LoadMessagesTask().execute();
        }
        super.onStart();
    }

    /**
     * 显示某条内容未能加载的视图
     */
    @SuppressWarnings("all")
    private void showFailedView() {
        // The failure layout is inflated and its retry click handler attached only on the first
        // call; later calls just make it visible again.
        if (failedView.getChildCount() == 0) {
            View view = LayoutInflater.from(this).inflate(
                    R.layout.empty_view_failed_to_load, null);
            failedView.addView(view);

            failedView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Retry restarts at page 1; showFailedView is only reached while the adapter
                    // is null, so the result becomes the whole list even though refreshing is not
                    // set.
                    currentPage = 0;
                    failedView.setVisibility(View.GONE);
                    showDefaultLoadingDialog();
                    new LoadMessagesTask().execute();
                }
            });
        }
        failedView.setVisibility(View.VISIBLE);
    }

    /**
     * 显示加载时内容为空示图
     */
    @SuppressWarnings("all")
    private void showEmptyView() {
        // iconView doubles as the marker that the empty layout has already been inflated into
        // statusView.
        if (null == iconView) {
            View view = LayoutInflater.from(this).inflate(R.layout.empty_view_status_tips, null);
            iconView = (ImageView) view.findViewById(R.id.icon);
            titleView = (TextView) view.findViewById(R.id.title);
            contentView = (TextView) view.findViewById(R.id.content);
            titleView.setText("你还没有私信哦");
            contentView.setVisibility(View.INVISIBLE);
            ImageLoader2.loadImage(R.drawable.my_psersonal_information_e_mail, iconView, this);
            statusView.addView(view);
        }
        statusView.setVisibility(View.VISIBLE);
    }

    /**
     * 加载私信列表的异步任务
     */
    class LoadMessagesTask extends AsyncTask<Void, Void, List<Map<String, Object>>> {
        @Override
        protected List<Map<String, Object>> doInBackground(Void... params) {
            return loadMessages(params);
        }

        @Override
        protected void onPostExecute(List<Map<String, Object>> messages) {
            showMessages(messages);
        }

        protected List<Map<String, Object>> loadMessages(Void... params) {
            List<Map<String, Object>> messages = new ArrayList<Map<String, Object>>();

            // Returning null with netError set routes showMessages to its network-error branch.
            if (!result.checkNetState(MessagePrivateActivity.this)) {
                netError = true;
                messages = null;
            } else {
                // Saved so a failed request rolls the counter back and the same page is asked for
                // again.
                int previousPage = currentPage;
                try {
                    ApiClient api = new ApiClient(MessagePrivateActivity.this);
                    // Pre-increment: with currentPage 0 this requests page 1 and leaves
                    // currentPage at 1.
                    JSONObject jo = api.getPrivateMessages(++currentPage);

                    // max_page is read before errno is checked, so a response without data throws
                    // and takes the rollback path.
                    maxPage = jo.getJSONObject("data").getInt("max_page");

                    // When errno is not 0, messages stays an empty list that is still stored and
                    // returned, so showMessages treats it as a success with no rows.
                    if (jo.getInt("errno") == 0) {
                        JSONArray ja = jo.getJSONObject("data")
                                .getJSONArray("mypminbox_list");
                        // An empty array returns null without touching the stored list, but
                        // currentPage stays advanced; with currentPage 1 showMessages then shows
                        // the empty view.
                        if (ja.toString().equals("[]")) {
                            // 空列表时不覆盖已有数据
                            return null;
                        } else {
                            messages = JsonUtils.jsonArrayToList(MessagePrivateActivity.this, ja);
                        }
                    }

                    // On the first load or a refresh the page becomes the whole list; otherwise a
                    // new list is built from the old one plus this page and replaces the field.
                    if (adapter == null || refreshing) {
                        MessagePrivateActivity.this.messages = messages;
                    } else {
                        List<Map<String, Object>> all = new ArrayList<Map<String, Object>>(MessagePrivateActivity.this.messages);
                        all.addAll(messages);
                        MessagePrivateActivity.this.messages = all;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    netError = true;
                    currentPage = previousPage;

                    // If nothing was parsed, null is returned so showMessages reports the network
                    // error instead of showing an empty success.
                    if (messages.size() <= 0)
                        messages = null;
                }
            }
            return messages;
        }

        protected void showMessages(List<Map<String, Object>> messages) {
            try {
                // The refresh header and the loading dialog are closed on every outcome, before
                // the result is inspected.
                refreshLayout.refreshComplete();
                dismissLoadingDialog();

                if (messages == null) {
                    if (netError) {
                        showNetworkError(getApplicationContext());

                        // The full-screen failure view appears only when no list has been shown
                        // yet; with an existing list, only the footer shows the no-network state.
                        if (adapter == null) {
                            showFailedView();
                        }
                        listView.setHaveNetState(false);
                        netError = false;
                    } else {
                        // currentPage is at most 1 only when the very first page came back empty.
                        if (currentPage <= 1) {
                            // 第一页没有结果
                            showEmptyView();
                        } else {
                            listView.setHaveNetState(false);
                        }
                    }
                    // Re-enabled in the failure branch too, so scrolling to the end can retry.
                    canLoadMore = true;
                } else {
                    if (failedView.isShown()) {
                        failedView.setVisibility(View.GONE);
                    }
                    if (statusView.isShown()) {
                        statusView.setVisibility(View.GONE);
                    }
                    // 设置私信列表
                    if (!listView.isShown()) {
                        listView.setVisibility(View.VISIBLE);
                    }
                    listView.setHaveNetState(true);
                    if (maxPage == 0)
                        listView.showLoadError();
                    else
                        listView.showLoading();

                    // The adapter receives only this page: it is set on creation or refresh and
                    // appended otherwise, mirroring how loadMessages updated the activity's list.
                    if (adapter == null) {
                        adapter = new PrivateMessageAdapter(MessagePrivateActivity.this);
                        adapter.setMessages(messages);
                        listView.setAdapter(adapter);
                    } else if (refreshing) {
                        adapter.setMessages(messages);
                    } else {
                        adapter.addMessages(messages);
                    }
                    // 通知数据更新
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    // Clearing refreshing here and not on failure means a failed refresh still
                    // replaces the list on the next successful load.
                    refreshing = false;
                    canLoadMore = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
