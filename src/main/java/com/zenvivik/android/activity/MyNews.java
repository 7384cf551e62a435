package com.zenvivik.android.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.style.DynamicDrawableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.zenvivik.android.R;
import com.zenvivik.android.adapter.MyNewsAdapter;
import com.zenvivik.android.activitys.BaseActivity;
import com.zenvivik.android.activitys.ContactListActivity;
import com.zenvivik.android.appwidget.ActivityNavigator;
import com.zenvivik.android.appwidget.ApiClient;
import com.zenvivik.android.appwidget.ApiException;
import com.zenvivik.android.bean.Mresult;
import com.zenvivik.android.emoji.EmojiParser;
import com.zenvivik.android.util.ImageLoader2;
import com.zenvivik.android.util.JsonUtils;
import com.zenvivik.android.view.PullableListView;

import rx.Observer;
import rx.Observable;
import rx.Scheduler;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.schedulers.Schedulers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我收到的消息
 */
public class MyNews extends BaseActivity {
    private RelativeLayout topLayout;
    private TextView rightTextView;
    private PullableListView listView;
    private TextView allCountView;
    private FrameLayout failedView;
    private View headerView;
    private LinearLayout allButton, headListContainer;
    private TextView headTitleView;
    private ImageView headIconView;
    private FrameLayout repliesContainer;
    private Mresult result = new Mresult();
    public int newReplyCount = 0, newMessageCount = 0;
    private MyNewsAdapter adapter;
    private int pageIndex = 0, maxPage = 0;
    private List<Map<String, Object>> messages = new ArrayList<Map<String, Object>>();
    /**
     * pendingOpenCid: -1 means nothing is pending. -1000 is set by the "all replies" header button
     * and makes the receiver clear every reply item. Any other value is the cid of a reply item
     * opened from the header, which the receiver then removes.
     */
    private int resumeCount = 0, pendingOpenCid = -1;
    private JSONArray replyArray = new JSONArray();
    private UpdateReceiver updateReceiver;
    private View pendingItemView;
    private Subscription pollSubscription;
    private Subscription loadSubscription;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_news);

        initTitleBar();
        menuButton.setVisibility(View.GONE);
        topLayout = (RelativeLayout) findViewById(R.id.rl_top_layout);
        rightTextView = (TextView) findViewById(R.id.tv_top_right_text);
        listView = (PullableListView) findViewById(R.id.lv_news_list);
        allCountView = (TextView) findViewById(R.id.tv_news_all_count);
        repliesContainer = (FrameLayout) findViewById(R.id.fl_received_replies);
        //无法加载重试项
        failedView = (FrameLayout) findViewById(R.id.empty_view_failed_to_load);

        headerView = LayoutInflater.from(MyNews.this).inflate(R.layout.activity_my_news_head, null);
        allButton = (LinearLayout) headerView.findViewById(R.id.ll_news_head_all);
        headListContainer = (LinearLayout) headerView.findViewById(R.id.ll_news_head_list);
        headTitleView = (TextView) headerView.findViewById(R.id.tv_news_head_title);
        headIconView = (ImageView) headerView.findViewById(R.id.iv_news_head_title);

        // Seeded with "0" because updateNewCounts parses this text as an int.
        allCountView.setText("0");
        loadCachedMessages();
        listView.showNoMore();
        View footView = LayoutInflater.from(MyNews.this).inflate(R.layout.activity_my_news_foot, null);
        listView.addFooterView(footView);

        rightTextView.setOnClickListener(itemClickListener);


        /*************************** 注册监听消息更新 ******************************/
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("myteam.action.update.mynews");
        updateReceiver = new UpdateReceiver();
        // The receiver stays registered for the activity's whole life and is unregistered in
        // onDestroy.
        registerReceiver(updateReceiver, intentFilter);
    }

    private class UpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            //开启或停止轮询
            if (intent.getIntExtra("polling", -1) != -1) {
                if (intent.getIntExtra("polling", -1) == 0) {
                    if (pollSubscription != null) {
                        pollSubscription.unsubscribe();
                        // Nulled so a later startPolling can build a new chain; it only starts one
                        // while this field is null.
                        pollSubscription = null;
                    }
                } else {
                    startPolling(0);
                }
            }

            //更新“查看X条新的回复”项
            if (pendingOpenCid != -1 && headListContainer.getChildCount() > 0) {
                if (pendingOpenCid == -1000) {
                    newReplyCount = 0;
                    headListContainer.removeAllViews();
                } else {
                    newReplyCount--;
                    // addReplyItems adds one header child per replyArray entry, in the same order.
                    // So the index i of the matching cid is also that item's child index.
                    for (int i = 0; i < replyArray.length(); i++) {
                        try {
                            if (replyArray.getJSONObject(i).getInt("cid") == pendingOpenCid) {
                                headListContainer.removeViewAt(i);
                                break;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                headListContainer.requestLayout();
                updateNewCounts(newReplyCount, newMessageCount);
                sendUpdateBroadcast();
                // Reset so the next broadcast does not remove the same item again.
                pendingOpenCid = -1;

                if (newReplyCount > 0) {
                    headTitleView.setText(getString(R.string.received_new_replies, String.valueOf(newReplyCount)));
                } else {
                    headTitleView.setText(getString(R.string.received_replies));
                }
            }

            //显示新的私信列表
            if (appPrefs.getBoolean("private_letter_from_contact", false)) {
                try {
                    mergePrivateLetters(new JSONArray(appPrefs.getString("private_letter_array", "")));
                    appPrefs.edit().putBoolean("private_letter_from_contact", false).remove("private_letter_array").apply();
                } catch (Exception e) {
                    appPrefs.edit().putBoolean("private_letter_from_contact", false).remove("private_letter_array").apply();
                    e.printStackTrace();
                }
            }

            //删除查看过的新回复项
            if (pendingItemView != null && headListContainer != null && headListContainer.getChildCount() > 0) {
                headListContainer.removeView(pendingItemView);
                pendingItemView = null;
                //更新“查看X条新的回复”
                headTitleView.setText(getString(R.string.received_new_replies, String.valueOf(newReplyCount)));
                // With no new replies left, showReplyHeader(null) switches the header back to
                // title and icon only.
                if (newReplyCount < 1) {
                    showReplyHeader(null);
                }
            }
        }
    }

    /**
     * 加载缓存的站内信(主线程调用)
     */
    private void loadCachedMessages() {
        // A non-empty cache is shown at once and polling starts. An empty cache falls back to the
        // server's first page.
        loadSubscription = Observable.fromCallable(new Callable<List<Map<String, Object>>>() {
            List<Map<String, Object>> loadCached() {
                long timestamp = System.currentTimeMillis();
                // This local list shadows the messages field. It goes straight to the adapter and
                // is never stored in the field.
                List<Map<String, Object>> messages = JsonUtils.jsonArrayToList(getApplicationContext(), appState.getJsonArray("MyNewsMessage"));
                //更新时间戳
                for (Map<String, Object> map : messages) {
                    // "dateline" is display text rebuilt from the stored "dateline_org" seconds
                    // against one shared now, so cached entries show ages relative to this load.
                    // Long.parseLong throws on a missing or non-numeric value.
                    map.put("dateline", formatRelativeTime(Long.parseLong(map.get("dateline_org").toString()), timestamp));
                }
                return messages;
            }

            @Override
            public List<Map<String, Object>> call() {
                return loadCached();
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<List<Map<String, Object>>>() {
                    @Override
                    public void onNext(List<Map<String, Object>> messages) {
                        try {
                            if (messages != null && messages.size() > 0) {
                                //显示“查看新消息更新”
                                showReplyHeader(new JSONArray());
                                adapter = new MyNewsAdapter(MyNews.this, messages);
                                listView.setAdapter(adapter);
                                adapter.notifyDataSetChanged();
                                //开始获取新消息
                                startPolling(0);
                            } else {
                                loadMessagesFromServer();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        //清除缓存，重新加载
                        appState.remove("MyNewsMessage");
                        loadMessagesFromServer();
                        throwable.printStackTrace();
                    }

                    @Override
                    public void onCompleted() {
                    }
                });
    }

    /**
     * 更新缓存的站内信
     */
    private void loadMoreMessages() {
        loadSubscription = Observable.fromCallable(new Callable<List<Map<String, Object>>>() {
            List<Map<String, Object>> fetchMessages() throws ApiException, JSONException {
                // Fetches another page only while maxPage is exactly 1. The server's max_page then
                // replaces it, and the recursive call starts a new load that checks the updated
                // value. This call returns null, so its own subscriber leaves the adapter alone.
                if (maxPage == 1) {
                    ApiClient apiClient = new ApiClient(getApplicationContext());
                    // Pre-increment: pageIndex advances before the request, so each call asks for
                    // the page after the last one loaded.
                    JSONObject data = apiClient.getMessageList(++pageIndex);

                    maxPage = data.getJSONObject("data").getInt("max_page");
                    // Pages are appended to the messages field, not to the adapter's list.
                    messages.addAll(JsonUtils.jsonArrayToList(getApplicationContext(), data.getJSONObject("data").getJSONArray("pmlist")));

                    loadMoreMessages();
                    return null;
                }
                // The lifetime argument is 60*60*24*365 = 31,536,000, which is 365 days when
                // counted in seconds.
                appState.put("MyNewsMessage", JsonUtils.listToJsonArray(getApplicationContext(), messages), 60 * 60 * 24 * 365);
                return messages;
            }

            @Override
            public List<Map<String, Object>> call() throws ApiException, JSONException {
                return fetchMessages();
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<List<Map<String, Object>>>() {
                    @Override
                    public void onNext(List<Map<String, Object>> messages) {
                        if (messages != null && messages.size() > 0) {
                            adapter.setData(messages);
                            adapter.notifyDataSetChanged();
                        }
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        throwable.printStackTrace();
                    }

                    @Override
                    public void onCompleted() {
                    }
                });
    }

    /**
     * 开始轮询，每60秒获取一次新消息
     *
     * @param seconds 开始时间延时
     */
    private void startPolling(int seconds) {
        // Only one polling chain exists at a time. Whoever stops it must also null
        // pollSubscription, or this call does nothing.
        if (pollSubscription == null) {
            // Both the delay argument and the 60 are read in TimeUnit.SECONDS.
            pollSubscription = Observable.interval(seconds, 60, TimeUnit.SECONDS)
                    .subscribe(new Observer<Long>() {
                        @Override
                        public void onNext(Long aLong) {
                            // Each tick replaces loadSubscription, so onPause and onDestroy only
                            // reach the most recent request.
                            loadSubscription = Observable.fromCallable(new Callable<JSONObject>() {

                                JSONObject fetchStatus() throws ApiException, JSONException {
                                    ApiClient apiClient = new ApiClient(getApplicationContext());
                                    JSONObject json = apiClient.getNewMessageList();
                                    // The error is recorded before data is returned, so the
                                    // main-thread handler can check isRight() for this same
                                    // response.
                                    result.setError(json.getInt("errno"), json.getString("errstr"));
                                    return json.getJSONObject("data");
                                }

                                @Override
                                public JSONObject call() throws ApiException, JSONException {
                                    return fetchStatus();
                                }
                            }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                                    .subscribe(new Observer<JSONObject>() {
                                        @Override
                                        public void onNext(JSONObject data) {
                                            try {
                                                if (data != null && result.isRight()) {
                                                    //更新新信息数量
                                                    if (data.getInt("new_reply") != newReplyCount
                                                            || data.getInt("new_pm") != newMessageCount) {
                                                        // Counts and the broadcast go out only when either
                                                        // number changed. The header and private letters are
                                                        // refreshed on every tick regardless.
                                                        updateNewCounts(data.getInt("new_reply"), data.getInt("new_pm"));
                                                        //发送广播
                                                        sendUpdateBroadcast();
                                                    }

                                                    //显示新的HeadView
                                                    showReplyHeader(data.getJSONArray("replylist"));
                                                    //合并新的私信列表
                                                    mergePrivateLetters(data.getJSONArray("pmlist"));
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }

                                        @Override
                                        public void onError(Throwable throwable) {
                                            throwable.printStackTrace();
                                        }

                                        @Override
                                        public void onCompleted() {
                                        }
                                    });
                        }

                        @Override
                        public void onError(Throwable throwable) {
                        }

                        @Override
                        public void onCompleted() {
                        }
                    });
        }
    }

    /**
     * 合并私信列表
     *
     * @param newMessages 新的私信JSONArray
     */
    private void mergePrivateLetters(JSONArray newMessages) {
        try {
            // An adapter must already exist. Before one is set, this call fails and the outer
            // catch drops the whole batch.
            List<Map<String, Object>> messages = adapter.getData();

            if (newMessages != null && newMessages.length() > 0) {
                if (messages.size() > 0) {
                    long timestamp = System.currentTimeMillis();

                    // New entries are walked from last to first. Each one goes in before the first
                    // existing entry with a smaller dateline_org. Example: the list holds 300,
                    // 200, 100 and a new entry has 250, so it is inserted at index 1, ahead of
                    // 200.
                    for (int i = newMessages.length() - 1; i >= 0; i--) {
                        String newUid = newMessages.getJSONObject(i).getString("uid");
                        String newDateline = newMessages.getJSONObject(i).getString("dateline_org");
                        // At most one existing entry per uid is removed. The break ends the
                        // iteration right after the removal.
                        for (Map<String, Object> map : messages) {
                            String listUid = map.get("uid").toString();
                            if (newUid.equals(listUid)) {
                                //删除同uid项
                                messages.remove(map);
                                adapter.notifyDataSetChanged();
                                break;
                            }
                        }

                        //将新消息插入列表中
                        int newDatelineInt = Integer.parseInt(newDateline);

                        if (messages.size() > 0) {
                            for (int j = 0; j < messages.size(); j++) {
                                int oldDateline = Integer.parseInt(messages.get(j).get("dateline_org").toString());
                                if (oldDateline < newDatelineInt) {
                                    //插入到第一条较早的消息之前
                                    messages.add(j, JsonUtils.jsonObjectToMap(getApplicationContext(), newMessages.getJSONObject(i)));
                                    adapter.notifyDataSetChanged();
                                    break;
                                }
                            }
                        } else {
                            //直接添加
                            messages.add(JsonUtils.jsonObjectToMap(getApplicationContext(), newMessages.getJSONObject(i)));
                            adapter.notifyDataSetChanged();
                        }
                    }
                    //更新时间戳
                    for (Map<String, Object> map : messages) {
                        map.put("dateline", formatRelativeTime(Long.parseLong(map.get("dateline_org").toString()), timestamp));
                    }
                } else {
                    //如果列表为空，则直接添加
                    for (int i = 0; i < newMessages.length(); i++) {
                        messages.add(JsonUtils.jsonObjectToMap(getApplicationContext(), newMessages.getJSONObject(i)));
                    }
                }
                adapter.setData(messages);
                adapter.notifyDataSetChanged();

                //更新缓存
                final Scheduler.Worker worker = Schedulers.io().createWorker();
                worker.schedule(new Action0() {
                    @Override
                    public void call() {
                        appState.put("MyNewsMessage", JsonUtils.listToJsonArray(getApplicationContext(), adapter.getData()), 60 * 60 * 24 * 365);
                        worker.unsubscribe();
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 输出距离现在时间
     *
     * @param time      原始值（秒）
     * @param timestamp 当前值（毫秒）
     * @return 返回惯用时间
     */
    private String formatRelativeTime(long time, long timestamp) {
        // time is epoch seconds and timestamp is epoch milliseconds. If both fall in the same
        // calendar year (default time zone), the result is relative text. Otherwise it is
        // yyyy.MM.dd.
        String result = null;

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy");

        //同一年
        if (sdf.format(new Date(time * 1000)).equals(sdf.format(new Date(timestamp)))) {
            // Example: timestamp 1,000,000,000 ms is 1,000,000 s. With time 992,800, seconds is
            // 7,200, which gives "2小时前".
            long seconds = timestamp / 1000 - time;
            //n秒前
            if (seconds < 60) {
                result = seconds + "秒前";
            } else if (seconds >= 60 && seconds < 3600) { //n分钟前
                result = (seconds / 60) + "分钟前";
            } else if (seconds >= 3600 && seconds < 86400) { //n小时前
                result = (seconds / 3600) + "小时前";
            } else if (seconds >= 86400 && seconds < 2592000) { //n天前
                // A month is a fixed 30 days (2,592,000 s). 365 days (31,536,000 s) or more falls
                // back to the full date.
                result = (seconds / 86400) + "天前";
            } else if (seconds >= 2592000 && seconds < 31536000) { //n月前
                result = (seconds / 2592000) + "月前";
            } else {
                sdf = new SimpleDateFormat("yyyy.MM.dd");
                result = sdf.format(new Date(time * 1000));
            }
        } else {
            sdf = new SimpleDateFormat("yyyy.MM.dd");
            result = sdf.format(new Date(time * 1000));
        }

        return result;
    }

    /**
     * 加载从服务器获取的我的站内信（主线程调用）
     */
    private void loadMessagesFromServer() {
        // pageIndex starts at 0 and is pre-incremented, so the first call requests page 1.
        loadSubscription = Observable.fromCallable(new Callable<JSONObject>() {
            private JSONObject fetchMessageList() throws ApiException, JSONException {
                ApiClient apiClient = new ApiClient(getApplicationContext());
                JSONObject json = apiClient.getMessageList(++pageIndex);
                result.setError(json.getInt("errno"), json.getString("errstr"));

                return json.getJSONObject("data");
            }

            @Override
            public JSONObject call() throws ApiException, JSONException {
                return fetchMessageList();
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<JSONObject>() {
                    @Override
                    public void onNext(JSONObject data) {
                        try {
                            if (data != null && result.isRight()) {
                                maxPage = data.getInt("max_page");

                                // Only the first page resets the counts, the header and the
                                // adapter. Later pages are appended to the existing adapter.
                                if (pageIndex <= 1) {
                                    //更新新信息数量
                                    updateNewCounts(data.getInt("new_reply"), data.getInt("new_pm"));
                                    //显示新的HeadView
                                    showReplyHeader(data.getJSONArray("replylist"));
                                    //显示消息列表
                                    messages = JsonUtils.jsonArrayToList(getApplicationContext(), data.getJSONArray("pmlist"));

                                    //消息总数有0条，此时需要新建
                                    if (messages.size() > 0) {
                                        // A copy: loadMoreMessages appends to the field on a worker thread.
                                        adapter = new MyNewsAdapter(MyNews.this, new ArrayList<Map<String, Object>>(messages));
                                    } else {
                                        // An empty adapter is still set so that later merges find
                                        // one.
                                        adapter = new MyNewsAdapter(MyNews.this, new ArrayList<Map<String, Object>>());
                                    }

                                    listView.setAdapter(adapter);
                                } else {
                                    adapter.appendItems(JsonUtils.jsonArrayToList(getApplicationContext(), data.getJSONArray("pmlist")));
                                }
                                adapter.notifyDataSetChanged();
                                // Runs after every successful page. It fetches more only while
                                // max_page is 1; otherwise it writes the list to the cache.
                                loadMoreMessages();
                            } else {
                                // A response that isRight() rejects shows the failure view and the
                                // server's errstr.
                                showLoadError();
                                showToast(result.getErrstr());
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        showLoadError();
                        showToast(result.getErrstr());
                    }

                    @Override
                    public void onCompleted() {
                    }
                });
    }

    /**
     * 设置新的回复信息和站内信总数
     */
    public void updateNewCounts(int count1, int count2) {
        // The background and width swap compares the number still shown with the new total, so
        // setText must stay after these checks. Example: shown "12" and new total 3 gives the
        // circle at 12 dp. Shown "5" and new total 10 gives the 19 dp background.
        newReplyCount = count1;
        newMessageCount = count2;
        if (newMessageCount + newReplyCount > 0) {
            // The shown text is parsed as an int. onCreate seeds it with "0" so this never sees
            // empty text.
            if (Integer.parseInt(allCountView.getText().toString()) > 9 && (newMessageCount + newReplyCount) < 10) {
                //小于10
                allCountView.setBackgroundResource(R.drawable.guide_circle_bg_r);
                allCountView.getLayoutParams().width = ActivityNavigator.dpToPx(getApplicationContext(), 12);
                allCountView.requestLayout();
            } else if (Integer.parseInt(allCountView.getText().toString()) < 10 && (newMessageCount + newReplyCount) > 9) {
                //大于9
                allCountView.setBackgroundResource(R.drawable.my_home_page_xcd);
                allCountView.getLayoutParams().width = ActivityNavigator.dpToPx(getApplicationContext(), 19);
                allCountView.requestLayout();
            } else if (Integer.parseInt(allCountView.getText().toString()) == 0) {
                //默认为小圆圈
                allCountView.setBackgroundResource(R.drawable.guide_circle_bg_r);
            }
            allCountView.setVisibility(View.VISIBLE);
            allCountView.setText(String.valueOf(newMessageCount + newReplyCount));
        } else {
            // The hidden badge keeps its last text, and the next comparison still reads it.
            allCountView.setVisibility(View.GONE);
        }
    }

    /**
     * 发送updata消息到底部按钮和列表页
     */
    public void sendUpdateBroadcast() {
        Intent intent = new Intent();    //发送广播到底部和列表页
        intent.putExtra("type", 2);
        intent.putExtra("newReplyCount", newReplyCount);
        intent.putExtra("newMessageCount", newMessageCount);
        intent.setAction("myteam.action.update.foot.new");
        sendBroadcast(intent);
    }

    /**
     * 显示HeadView
     *
     * @param replyList JSONArray
     */
    private void showReplyHeader(JSONArray replyList) {
        // null, "[]" and zero length all mean there are no new replies.
        if (replyList == null || replyList.toString().equals("[]") || replyList.length() <= 0) {
            //只显示头条消息
            headListContainer.setVisibility(View.GONE);
            headIconView.setVisibility(View.VISIBLE);
            headListContainer.setVisibility(View.GONE);
            if (newReplyCount > 0) {
                headTitleView.setText(getString(R.string.received_new_replies, String.valueOf(newReplyCount)));
            } else {
                headTitleView.setText(getString(R.string.received_replies));
            }
            ImageLoader2.loadImage(R.drawable.my_news_head_xiaoxi, headIconView, getApplicationContext());
        } else {
            //显示新回复列表
            addReplyItems(replyList);
            headTitleView.setText(getString(R.string.received_new_replies, String.valueOf(newReplyCount)));
            headIconView.setVisibility(View.GONE);
            headListContainer.setVisibility(View.VISIBLE);
        }

        // The header is attached only once. Later calls from each poll only change its contents.
        if (listView.getHeaderViewsCount() == 0) {
            allButton.setOnClickListener(itemClickListener);
            listView.addHeaderView(headerView);
        }
    }

    /**
     * 添加所有新回复消息项到HeadView
     *
     * @param replyArray JSONArray
     */
    private void addReplyItems(JSONArray replyArray) {
        try {
            this.replyArray = replyArray;
            // Rebuilt from scratch on each call so repeated polls don't duplicate items. The
            // replyArray field is kept in step for the receiver's index lookup.
            headListContainer.removeAllViews();
            for (int i = 0; i < replyArray.length(); i++) {
                JSONObject data = replyArray.getJSONObject(i);

                //新回复
                if (data.getString("type").equals("teamtopic")) {
                    addTeamTopicItem(replyArray, i, data);
                } else if (data.getString("type").equals("teammessage")
                        || data.getString("type").equals("teamrecord")
                        || data.getString("type").equals("teamtranspond")
                        || data.getString("type").equals("cardrank")) {
                    addTeamItem(replyArray, i, data);
                } else {
                    addNewsItem(replyArray, i, data);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * count is the item's index in replyArray. The first item gets 5 dp top padding, and the last
     * one hides its divider.
     */
    private void addTeamTopicItem(JSONArray replyArray, final int count, final JSONObject recent) throws JSONException {
        View view = LayoutInflater.from(MyNews.this).inflate(R.layout.activity_my_news_head_item_team_topic, null);
        ImageView dot = (ImageView) view.findViewById(R.id.dot);
        ImageView avatar = (ImageView) view.findViewById(R.id.avatar);
        TextView message = (TextView) view.findViewById(R.id.message);
        TextView username = (TextView) view.findViewById(R.id.username);
        TextView dateline = (TextView) view.findViewById(R.id.dateline);
        TextView courseDown = (TextView) view.findViewById(R.id.course_down);
        TextView courseTop = (TextView) view.findViewById(R.id.course_top);
        LinearLayout coverImgLayout = (LinearLayout) view.findViewById(R.id.coverimg);
        ImageView coverImg1 = (ImageView) view.findViewById(R.id.coverimg1);
        ImageView coverImg2 = (ImageView) view.findViewById(R.id.coverimg2);
        ImageView coverImg3 = (ImageView) view.findViewById(R.id.coverimg3);
        TextView teamName = (TextView) view.findViewById(R.id.teamname);

        // teamtopic 组局
        RelativeLayout root = (RelativeLayout) view.findViewById(R.id.root);
        View line = view.findViewById(R.id.line);

        ImageLoader2.loadImage(recent.get("avatar").toString(), avatar, MyNews.this, R.drawable.ic_launcher_user_icon_y);
        username.setText(recent.get("username").toString());
        dateline.setText(recent.get("dateline").toString());
        teamName.setText(recent.get("teamname").toString() + " - " + recent.get("typestr") + "：" + recent.get("subject"));
        if (recent.get("message").toString().equals("")) {
            message.setVisibility(View.GONE);
        } else {
            message.setVisibility(View.VISIBLE);
            message.setText(EmojiParser.getInstance().parse(MyNews.this, recent.get("message").toString(), 14, DynamicDrawableSpan.ALIGN_BOTTOM));
        }

        final String parentId = recent.getString("parentid");
        final String name = recent.get("username").toString();
        final String uid = recent.get("uid").toString();
        final String replyId = recent.get("replyid").toString();
        final int cid = recent.getInt("cid");

        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putInt("open_type", 9);
                bundle.putString("parentid", parentId);
                bundle.putString("username", name);
                bundle.putString("uid", uid);
                bundle.putString("replyid", replyId);
                bundle.putString("fromNews", "");
                ActivityNavigator.openTeamBaseWithBundle(MyNews.this, bundle);
                // Set so the next update broadcast removes this item by its cid.
                pendingOpenCid = cid;
                final Scheduler.Worker worker = Schedulers.io().createWorker();
                worker.schedule(new Action0() {
                    @Override
                    public void call() {
                        try {
                            ApiClient apiClient = new ApiClient(MyNews.this);
                            apiClient.updateSingleNewReply(cid);
                        } finally {
                            worker.unsubscribe();
                        }
                    }
                });
            }
        });

        if (count == 0) {
            //第一项顶部留出5dp
            root.setPadding(0, ActivityNavigator.dpToPx(getApplicationContext(), 5), 0, 0);
        }
        //隐藏最后一项下分割线
        if (count == replyArray.length() - 1) {
            // INVISIBLE keeps the divider's space, unlike GONE in addNewsItem.
            line.setVisibility(View.INVISIBLE);
        }
        headListContainer.addView(view);
        headListContainer.requestLayout();
    }

    private void addTeamItem(JSONArray replyArray, final int count, final JSONObject recent) throws JSONException {
        View view = LayoutInflater.from(MyNews.this).inflate(R.layout.activity_my_news_head_item_team_message, null);
        ImageView dot = (ImageView) view.findViewById(R.id.dot);
        ImageView avatar = (ImageView) view.findViewById(R.id.avatar);
        TextView message = (TextView) view.findViewById(R.id.message);
        TextView username = (TextView) view.findViewById(R.id.username);
        TextView dateline = (TextView) view.findViewById(R.id.dateline);
        TextView teamName = (TextView) view.findViewById(R.id.teamname);

        // teammessage 卡片私信
        RelativeLayout root = (RelativeLayout) view.findViewById(R.id.root);
        View line = view.findViewById(R.id.line);

        ImageLoader2.loadImage(recent.get("avatar").toString(), avatar, MyNews.this, R.drawable.ic_launcher_user_icon_y);
        username.setText(recent.get("username").toString());
        dateline.setText(recent.get("dateline").toString());
        // teammessage and teamrecord show the subject; teamtranspond and cardrank do not.
        if (recent.getString("type").equals("teammessage") || recent.getString("type").equals("teamrecord")) {
            teamName.setText(recent.get("teamname").toString() + " - " + recent.get("typestr") + "：" + recent.get("subject"));
        } else {
            teamName.setText(recent.get("teamname").toString() + " - " + recent.get("typestr"));
        }
        message.setText(EmojiParser.getInstance().parse(MyNews.this, recent.get("message").toString(), 14, DynamicDrawableSpan.ALIGN_BOTTOM));

        final Map<String, String> info = new HashMap<String, String>();
        info.put("replyid", recent.get("replyid").toString());
        info.put("uid", recent.get("uid").toString());
        info.put("username", recent.get("username").toString());

        info.put("cid", recent.get("cid").toString());
        info.put("type", recent.get("type").toString());
        info.put("teamid", recent.get("teamid").toString());
        // teammessage items carry messageid. The other team types carry objecttype and objectid,
        // matching what the click puts in the bundle.
        if (info.get("type").equals("teammessage")) {
            info.put("messageid", recent.get("messageid").toString());
        } else {
            info.put("objecttype", recent.get("objecttype").toString());
            info.put("objectid", recent.get("objectid").toString());
        }
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putInt("open_type", 8);
                if (info.get("type").equals("teammessage")) {
                    bundle.putString("messageid", info.get("messageid"));
                } else {
                    bundle.putString("objectid", info.get("objectid"));
                    bundle.putString("objecttype", info.get("objecttype"));
                }
                bundle.putString("teamid", info.get("teamid"));
                bundle.putString("type", info.get("type"));
                bundle.putString("username", info.get("username"));
                bundle.putString("uid", info.get("uid"));
                bundle.putString("replyid", info.get("replyid"));
                bundle.putString("fromNews", "");
                ActivityNavigator.openTeamBaseWithBundle(MyNews.this, bundle);
                pendingOpenCid = Integer.parseInt(info.get("cid"));

                final Scheduler.Worker worker = Schedulers.io().createWorker();
                worker.schedule(new Action0() {
                    @Override
                    public void call() {
                        try {
                            ApiClient apiClient = new ApiClient(MyNews.this);
                            apiClient.updateSingleNewReply(pendingOpenCid);
                        } finally {
                            worker.unsubscribe();
                        }
                    }
                });
            }
        });

        if (count == 0) {
            //第一项顶部留出5dp
            root.setPadding(0, ActivityNavigator.dpToPx(getApplicationContext(), 5), 0, 0);
        }
        //隐藏最后一项下分割线
        if (count == replyArray.length() - 1) {
            line.setVisibility(View.INVISIBLE);
        }
        headListContainer.addView(view);
    }

    private void addNewsItem(JSONArray replyArray, final int count, final JSONObject recent) throws JSONException {
        final View view = LayoutInflater.from(MyNews.this).inflate(R.layout.activity_my_news_head_item, null);
        RelativeLayout root = (RelativeLayout) view.findViewById(R.id.rl_news_root);
        ImageView avatar = (ImageView) view.findViewById(R.id.iv_news_avatar);
        ImageView level = (ImageView) view.findViewById(R.id.iv_news_level);
        TextView username = (TextView) view.findViewById(R.id.tv_news_username);
        TextView dateline = (TextView) view.findViewById(R.id.tv_news_dateline);
        TextView message = (TextView) view.findViewById(R.id.tv_news_message);
        TextView from = (TextView) view.findViewById(R.id.tv_news_from);
        View line = view.findViewById(R.id.v_news_line);

        //新回复显示
        ImageLoader2.loadImage(recent.getString("avatar"), avatar, getApplicationContext(), R.drawable.ic_launcher_user_icon_y);
        username.setText(recent.getString("username"));
        dateline.setText(recent.getString("dateline"));
        message.setText(EmojiParser.getInstance().parse(getApplicationContext(), recent.getString("message"), 11, DynamicDrawableSpan.ALIGN_BOTTOM));

        setUserBadge(recent.getString("ismanage"), recent.getString("iseditor"), recent.getString("ustars"), level);

        from.setText(getString(R.string.forum_name_subject, recent.getString("forum_name"), recent.getString("typestr"), recent.getString("subject")));

        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    switch (v.getId()) {
                        //回复这条消息
                        case R.id.tv_news_message:
                            // Types starting with "stopi" open the reply form with stopicid. All
                            // other types use tid and show forum info.
                            if (recent.getString("type").startsWith("stopi")) {
                                //发表回复
                                Intent intent = new Intent(MyNews.this, ReplyToComment.class);

                                intent.putExtra("fid", recent.getInt("fid"));
                                intent.putExtra("stopicid", recent.getInt("objectid"));
                                intent.putExtra("replyid", recent.getInt("parentid"));
                                intent.putExtra("username", recent.get("username").toString());
                                intent.putExtra("forumName", recent.get("forum_name").toString());
                                intent.putExtra("isJoin", true);
                                intent.putExtra("type", "showTop");
                                intent.putExtra("ustars", recent.get("ustars").toString());
                                intent.putExtra("replyidViewId", recent.getInt("replyid"));
                                intent.putExtra("popup", true);
                                startActivity(intent);
                                overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                            } else {
                                //发表回复
                                Intent intent = new Intent(MyNews.this, ReplyToComment.class);
                                intent.putExtra("fid", recent.getInt("fid"));
                                intent.putExtra("tid", recent.getInt("objectid"));
                                intent.putExtra("replyid", recent.getInt("parentid"));
                                intent.putExtra("ustars", recent.get("ustars").toString());
                                intent.putExtra("username", recent.get("username").toString());
                                intent.putExtra("type", "showTop");
                                intent.putExtra("replyidViewId", recent.getInt("replyid"));
                                intent.putExtra("isJoin", false);
                                intent.putExtra("isShowForumInfo", true);
                                startActivity(intent);
                                overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                            }

                            final Scheduler.Worker worker = Schedulers.io().createWorker();
                            worker.schedule(new Action0() {
                                @Override
                                public void call() {
                                    try {
                                        ApiClient apiClient = new ApiClient(MyNews.this);
                                        apiClient.updateSingleNewReply(recent.getInt("cid"));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    } finally {
                                        worker.unsubscribe();
                                    }
                                }
                            });

                            //通知数量减一
                            updateNewCounts(--newReplyCount, newMessageCount);
                            sendUpdateBroadcast();

                            pendingItemView = view;
                            break;
                        //查看帖子
                        case R.id.tv_news_from:
                            if (recent.getString("type").startsWith("stopi")) {
                                ActivityNavigator.openStopicList(MyNews.this, recent.getInt("objectid"), recent.getInt("fid"), true);
                            } else {
                                ActivityNavigator.openPostDetail(MyNews.this, recent.getInt("fid"), recent.getInt("objectid"), false);
                            }
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        message.setOnClickListener(onClickListener);
        from.setOnClickListener(onClickListener);

        if (count == 0) {
            //第一项顶部留出5dp
            root.setPadding(0, ActivityNavigator.dpToPx(getApplicationContext(), 5), 0, 0);
        }
        //隐藏最后一项下分割线
        if (count == replyArray.length() - 1) {
            line.setVisibility(View.GONE);
        }
        headListContainer.addView(view);
    }

    /**
     * 设置用户头像等级标志
     */
    public void setUserBadge(String isManager, String isEditor, String ustars, ImageView imageView) {
        //设置用户等级
        if (isManager.equals("1")) { //版主
            // A manager badge wins over an editor badge. Editors get a level image for ustars "1"
            // to "5". Users who are neither have the badge hidden.
            imageView.setVisibility(View.VISIBLE);
            Glide.with(getApplicationContext()).load(R.drawable.lv_shezhang1).into(imageView);
        } else if (isEditor.equals("1")) { //圈编
            imageView.setVisibility(View.VISIBLE);

            if (ustars.equals("1")) {
                Glide.with(getApplicationContext()).load(R.drawable.lv1).into(imageView);
            } else if (ustars.equals("2")) {
                Glide.with(getApplicationContext()).load(R.drawable.lv2).into(imageView);
            } else if (ustars.equals("3")) {
                Glide.with(getApplicationContext()).load(R.drawable.lv3).into(imageView);
            } else if (ustars.equals("4")) {
                Glide.with(getApplicationContext()).load(R.drawable.lv4).into(imageView);
            } else if (ustars.equals("5")) {
                Glide.with(getApplicationContext()).load(R.drawable.lv5).into(imageView);
            }
        } else {
            imageView.setVisibility(View.GONE);
        }
    }

    /**
     * 显示加载失败视图
     */
    private void showLoadError() {
        // The overlay is inflated only once. The empty listener makes the overlay take clicks so
        // they don't reach the list underneath.
        if (failedView.getChildCount() == 0) {
            View view = LayoutInflater.from(this).inflate(R.layout.empty_view_failed_to_load, null);
            failedView.addView(view);
            failedView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
        }
        failedView.setVisibility(View.VISIBLE);
    }


    /**
     * 点击事件
     */
    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                //全部消息
                case R.id.tv_top_right_text:
                    Intent intent = new Intent(MyNews.this, ContactListActivity.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                    break;
                //查看消息
                case R.id.ll_news_head_all:
                    Bundle bundle = new Bundle();
                    bundle.putInt("open_type", 6);
                    bundle.putInt("newReplyCount", newReplyCount);
                    ActivityNavigator.openTeamBaseWithBundle(MyNews.this, bundle);
                    // -1000 makes the receiver clear all header reply items on the next broadcast.
                    pendingOpenCid = -1000;
                    break;
            }
        }
    };

    @Override
    protected void onDestroy() {
        if (loadSubscription != null) loadSubscription.unsubscribe();
        if (pollSubscription != null) {
            pollSubscription.unsubscribe();
            pollSubscription = null;
        }
        try {
            // unregisterReceiver throws for a receiver that is not registered. It is caught so
            // super.onDestroy still runs.
            if (updateReceiver != null) {
                unregisterReceiver(updateReceiver);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        resumeCount++;
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Nulled so startPolling can build a new chain after the pause.
        if (pollSubscription != null) {
            pollSubscription.unsubscribe();
            pollSubscription = null;
        }
        if (loadSubscription != null) loadSubscription.unsubscribe();
    }
}
