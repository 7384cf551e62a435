/*
 * Shows the signed-in user's recommended threads as a paged list, with pull-to-refresh, load-more
 * and a three-way filter popup (all, first-recommend, featured). loadData fetches a first page on
 * a worker thread and loads a cached copy when the list is still empty. onLoad fetches the
 * following pages the same way. Each worker posts a what=1 Message whose arg1 is 1 (replace), 2
 * (append), 101 (error) or 102 (empty). The main-thread handler applies it to the list. pageIndex,
 * maxPage, loadGeneration, isGood, recommendType and fid are shared by the filter listener, the
 * loaders and the handler.
 */
package com.zenvivik.android.activitys;

import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvivik.android.R;
import com.zenvivik.android.adapter.ThreadListAdapter;
import com.zenvivik.android.appwidget.ActivityNavigator;
import com.zenvivik.android.appwidget.ApiClient;
import com.zenvivik.android.dialog.LoadingDialog;
import com.zenvivik.android.bean.Mresult;
import com.zenvivik.android.jude95.PtrDefaultHeadlerLayout;
import com.zenvivik.android.util.JsonUtils;
import com.zenvivik.android.util.AppLog;
import com.zenvivik.android.view.PullableListView;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activity also acts as the list's load-more listener through onLoad, registered in initViews.
 */
public class MyDigestActivity extends BaseActivity implements PullableListView.OnLoadListener {

    private PullableListView listView;
    private PtrDefaultHeadlerLayout refreshLayout;
    private ImageView footUpIcon;
    /**
     * Rows converted from the threads_list JSON; a first-page message replaces this list, a
     * later-page message appends to it.
     */
    private List<Map<String, Object>> threadList;
    private ThreadListAdapter adapter;
    private Intent intent;
    /**
     * Shared between worker threads and the handler: workers call setError with the response's
     * errno and errstr, and the handler later reads getErrstr for its toast.
     */
    private Mresult result = new Mresult();
    private final String className = getClass().getSimpleName();
    /**
     * pageIndex is the last page asked for; both loaders pre-increment it, so setting it to 0
     * makes the next request page 1. maxPage is reset to 0 when a reload starts and holds max_page
     * after a successful response.
     */
    private int pageIndex = 0, maxPage = 0;
    private boolean hasMore = true;
    private Handler handler;// 更新界面UI
    /**
     * Filter state: isGood 1 means featured, recommendType 1 means first-recommend; the filter
     * listener always leaves at most one of them nonzero.
     */
    private int isGood = 0;
    private int fid = 0;
    private TextView forumNameView;
    private TextView titleRightView;
    private int recommendType = 0;
    private String forumName = "";
    private PopupWindow filterPopup;// 列表筛选
    private View filterTitleView;
    private int selectedIndex = -1, pendingIndex = -1;
    private FrameLayout emptyFailedView;
    private RelativeLayout unloginFootView;// 未登录底部
    /**
     * Cleared by onLoad before its worker starts and set back by the handler, so only one
     * load-more request runs at a time.
     */
    private boolean isNotLoading = true;
    /**
     * Each network reload in loadData increments this; a load-more worker carries the value it saw
     * in arg2, and the handler drops it if a reload has happened since. Reload messages leave arg2
     * at 0 and are always applied.
     */
    private int loadGeneration = 1;// 当前列表的加载批次

    /**
     * Calls loadData without resetting pageIndex, so it asks for the page after the last one
     * requested.
     */
    View.OnClickListener reloadClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            loadData();
        }
    };
    protected LoadingDialog loadingController = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_thread);
        initTitleBar();
        intent = getIntent();
        // initViews must run before applyIntent, which writes into forumNameView and
        // titleRightView that initViews looks up; initViews also starts the first loadData.
        initViews();
        applyIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 1001 is the result of the forum picker opened from unloginFootView; resetting pageIndex
        // makes loadData request page 1 for the newly chosen forum.
        if (resultCode == 1001) {
            // 检测网络
            if (result.checkNetState(getApplicationContext())) {
                applyIntent(data);
                pageIndex = 0;
                loadData();
            }
        }
    }

    /**
     * Copies fid and forumName from the intent. isGood is only taken while it is still 0, so an
     * active featured filter is never cleared by a later result. A fid of 0 means no forum is
     * selected and shows the prompt label instead.
     */
    private void applyIntent(Intent data) {
        fid = data.getIntExtra("fid", 0);
        if (isGood == 0) {
            isGood = data.getIntExtra("isGood", 0);
        }
        forumName = data.getStringExtra("forumName");
        if (fid == 0) {
            forumNameView.setText("按精选社查看");
        } else {
            forumNameView.setText(forumName);
        }
        if (isGood == 1) {
            titleRightView.setText("精选");
        }
    }

    private void initViews() {
        listView = (PullableListView) findViewById(R.id.xlv_my_thread_list);
        emptyFailedView = (FrameLayout) findViewById(R.id.empty_view_failed_to_load);
        initEmptyView();
        footUpIcon = (ImageView) findViewById(R.id.iv_my_thread_foot_up);
        forumNameView = (TextView) findViewById(R.id.tv_my_thread_foot_forum);
        titleRightView = (TextView) findViewById(R.id.tv_my_thread_title_right);

        titleRightView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Drops the filter popup under the title view, shifted up by 36 dp converted to
                // pixels so it overlaps the title.
                filterPopup.showAsDropDown(titleRightView, 0, -ActivityNavigator.dpToPx(MyDigestActivity.this, 36.0F));
            }
        });
        // 初始化弹出框
        if (null == filterTitleView) {
            initFilterView();
        }
        if (null == filterPopup) {
            filterPopup = new PopupWindow(filterTitleView, ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, true);

            filterPopup.setFocusable(true);
            filterPopup.setOutsideTouchable(true);
            // 设置背景后，点击弹出框以外的地方可关闭
            filterPopup.setBackgroundDrawable(new BitmapDrawable(getResources(), (Bitmap) null));
        }
        // 未登录底部
        unloginFootView = (RelativeLayout) findViewById(R.id.rl_mythread_unlogin_foot_view);
        unloginFootView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Opens the forum picker with the current forum; the picker's result code 1001 is
                // handled in onActivityResult.
                Intent intent = new Intent(MyDigestActivity.this, MyForumActivity.class);
                intent.putExtra("fid", fid);
                intent.putExtra("forumName", forumName);
                intent.putExtra("type", "digest");
                startActivityForResult(intent, 1001);
                overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
            }
        });
        // Read here so the first loadData call below already uses the launching forum; the label
        // is only replaced when a forum was given.
        fid = intent.getIntExtra("fid", 0);
        forumName = intent.getStringExtra("forumName");
        if (fid != 0) {
            forumNameView.setText(forumName);
        }
        setMenuTitle("推荐");
        refreshLayout = (PtrDefaultHeadlerLayout) findViewById(R.id.srl_my_thread_page_refresh);
        refreshLayout.updateHeader("MyDigestActivity", null, R.color.forumdetailbg);
        refreshLayout.setPtrHandler(new PtrHandler() {

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // Pull-to-refresh may start only when the list is at its top: first position
                // visible and either no rows or the first row not scrolled above the edge.
                return listView.getFirstVisiblePosition() == 0
                        && (listView.getChildCount() == 0 || listView.getChildAt(0).getTop() >= 0);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                if (result.checkNetStateShowToast(getApplicationContext())) {
                    // Reset so loadData's pre-increment asks for page 1.
                    pageIndex = 0;
                    loadData();
                } else {
                    // 未联网
                    listView.setHaveNetState(false);
                }
            }
        });

        // 对listview开放监听事件
        listView.setOnLoadListener(this);
        // 更新界面的条件
        handler = new Handler() {
            // Built on the main thread in onCreate, so this handler runs on the main looper and
            // every list and view change happens there.
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == 1) {
                    // A load-more result begun before the latest reload is dropped.
                    if (msg.arg2 != 0 && msg.arg2 != loadGeneration) {
                        return;
                    }
                    dismissLoadingDialog();
                    refreshLayout.refreshComplete();
                    // maxPage is still 0 when no successful response has arrived since the reload
                    // began, so the footer shows an error instead of the loading state.
                    if (maxPage == 0) {
                        listView.showLoadError();
                    } else {
                        listView.showLoading();
                    }
                    // 1.异常数据
                    if (msg.arg1 == 101) {
                        // On an error the page increment is undone (pageIndex--) so the next
                        // attempt asks for the same page. The full-screen failure view appears
                        // only when nothing has been listed yet.
                        listView.setHaveNetState(false);
                        if (pageIndex <= 1 && null == adapter) {
                            showLoadFailed();
                        }
                        showToast(result.getErrstr());
                        pageIndex--;
                    }
                    // 无数据
                    else if (msg.arg1 == 102) {
                        // The empty case returns early, so isNotLoading is not reset on this path;
                        // the hint text depends on which filter is active.
                        listView.setVisibility(View.GONE);

                        // 查看全部
                        if (isGood == 0 && recommendType == 0) {
                            showEmptyView("你还没有推荐过文章 ", "推荐文章是对喜欢的精选社最大的支持!", R.drawable.empty_huituijian);
                            // 未登录底部
                            if (fid == 0) {
                                unloginFootView.setVisibility(View.GONE);
                            }
                        }
                        // 精选查看
                        else if (isGood == 1 && recommendType == 0) {
                            showEmptyView("你的推荐还没有被选入精选", "发现好文章→推荐→选入精选\n让你的眼光更有价值", R.drawable.empty_huituijian);
                        }
                        // 首推查看
                        else if (isGood == 0 && recommendType == 1) {
                            showEmptyView("你还没有首推的文章", "推荐新文章成为首推!", R.drawable.empty_huituijian);
                        }
                        emptyView.setVisibility(View.VISIBLE);
                        return;
                    }
                    // 2.有数据
                    else {
                        if (!listView.isShown()) {
                            listView.setVisibility(View.VISIBLE);
                        }
                        listView.setHaveNetState(true);
                        if (emptyFailedView.isShown()) {
                            emptyFailedView.setVisibility(View.GONE);
                        }
                    }
                    // 第一页内容重新填充列表
                    if (msg.arg1 == 1) {
                        // Used both for cached and for fresh first pages, so a cached list is
                        // fully replaced by a new adapter once the network answer arrives.
                        JSONArray threadsJSONArry = (JSONArray) msg.obj;
                        // 显示出未登录底部
                        unloginFootView.setVisibility(View.VISIBLE);
                        threadList = JsonUtils.jsonArrayToList(MyDigestActivity.this, threadsJSONArry);
                        adapter = new ThreadListAdapter(MyDigestActivity.this, threadList);
                        listView.setAdapter(adapter);
                        // Edit mode is on only when a forum name is set; a null or empty forumName
                        // turns it off.
                        if (null == forumName || forumName.equals("")) {
                            adapter.setEditMode(false);
                        } else {
                            adapter.setEditMode(true);
                        }
                        adapter.notifyDataSetChanged();
                    }
                    // 之后翻到的页数采用更新ListView显示
                    if (msg.arg1 == 2) {
                        // Later pages are appended to the existing rows and pushed back into the
                        // same adapter instead of rebuilding it.
                        JSONArray threadsJSONArry = (JSONArray) msg.obj;
                        List<Map<String, Object>> newDatas = JsonUtils.jsonArrayToList(MyDigestActivity.this,
                                threadsJSONArry);
                        threadList.addAll(newDatas);
                        adapter.setData(threadList);
                        adapter.notifyDataSetChanged();
                    }
                    // Reached for error, first-page and append messages, letting onLoad start the
                    // next request.
                    isNotLoading = true;
                }
            }
        };
        // 初始化获取网络数据
        loadData();
        // 监听
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // fid and tid come from hidden text views in the clicked row; non-numeric text
                // would make parseInt throw NumberFormatException.
                TextView fidTextView = (TextView) view.findViewById(R.id.tv_fid);
                TextView tidTextView = (TextView) view.findViewById(R.id.tv_tid);
                Intent intent = new Intent(MyDigestActivity.this, PostDetailActivity.class);
                intent.putExtra("fid", Integer.parseInt(fidTextView.getText().toString()));
                intent.putExtra("tid", Integer.parseInt(tidTextView.getText().toString()));
                intent.putExtra("isShowForumInfo", true);
                startActivity(intent);
                overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
            }

        });
    }

    private void initFilterView() {
        filterTitleView = LayoutInflater.from(this).inflate(R.layout.dialog_feed_list_title, null);
        View view3 = filterTitleView.findViewById(R.id.v_feed_list_title_line3);
        final TextView item1 = (TextView) filterTitleView.findViewById(R.id.tv_feed_list_title_item1);
        final TextView item2 = (TextView) filterTitleView.findViewById(R.id.tv_feed_list_title_item2);
        final TextView item3 = (TextView) filterTitleView.findViewById(R.id.tv_feed_list_title_item3);
        LinearLayout itemContainer = (LinearLayout) filterTitleView.findViewById(R.id.ll_feed_list_title_item);

        // The shared title layout is adapted here to three items: third item and its divider made
        // visible, padding 10 dp and height 150 dp.
        itemContainer.setBackgroundResource(R.drawable.feed_list_title_paixu);
        itemContainer.setPadding(ActivityNavigator.dpToPx(this, 10.0F), ActivityNavigator.dpToPx(this, 10.0F), 0,
                ActivityNavigator.dpToPx(this, 10.0F));
        itemContainer.getLayoutParams().height = ActivityNavigator.dpToPx(this, 150.0F);
        view3.setVisibility(View.VISIBLE);
        item3.setVisibility(View.VISIBLE);

        item1.setText("全部");
        item2.setText("首推");
        item3.setText("精选");
        Intent intent = getIntent();
        // Initial highlight follows the launching intent: featured in blue, the all item greyed.
        if (intent.getIntExtra("isGood", 0) == 1) {
            item3.setTextColor(getResources().getColor(R.color.newblue));
            item1.setTextColor(0xFF888888);
        }

        View.OnClickListener listener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 对于之前选定的项复位颜色
                if (recommendType == 0 && isGood == 0) {
                    item1.setTextColor(0xFF888888);
                } else if (recommendType == 1) {
                    item2.setTextColor(0xFF888888);
                } else if (isGood == 1) {
                    item3.setTextColor(0xFF888888);
                }
                // item1分类，全部
                if (v.getId() == R.id.tv_feed_list_title_item1) {
                    item1.setTextColor(0xFF6C9ED6);
                    titleRightView.setText("全部");
                    filterPopup.dismiss();
                    // 处理逻辑
                    recommendType = 0;
                    isGood = 0;
                }
                // item2分类，首推
                else if (v.getId() == R.id.tv_feed_list_title_item2) {
                    item2.setTextColor(0xFF6C9ED6);
                    titleRightView.setText("首推");
                    filterPopup.dismiss();
                    // 处理逻辑
                    recommendType = 1;
                    isGood = 0;
                }
                // item3分类，精选
                else if (v.getId() == R.id.tv_feed_list_title_item3) {
                    item3.setTextColor(0xFF6C9ED6);
                    titleRightView.setText("精选");
                    filterPopup.dismiss();
                    // 处理逻辑
                    recommendType = 0;
                    isGood = 1;
                }
                // Every choice, including re-picking the current one, reloads from page 1 with the
                // new filter.
                pageIndex = 0;
                loadData();
            }
        };
        item1.setOnClickListener(listener);
        item2.setOnClickListener(listener);
        item3.setOnClickListener(listener);
    }

    /**
     * 获取网络数据
     */
    private void loadData() {
        // 每次加载数据前显示Loading状态
        showDefaultLoadingDialog();

        // 缓存文件名
        final String cacheKey = "myDigest" + fid + isGood + (recommendType == 0 ? "" : "r" + recommendType);
        // The cache key depends on fid, isGood and recommendType; for example, fid 12 with isGood 1
        // gives "myDigest121".
        JSONObject cacheJSONObject = appState.getJson(cacheKey);
        // 如果当前列表为空才显示缓存
        if (null != cacheJSONObject && null == adapter) {
            // The cache is shown only while no adapter exists. The message is handled after
            // loadData returns, so it cannot race with the UI updates below. With fid 0, isGood 0
            // and recommendType 1, the key is "myDigest00r1".
            try {
                // 先用缓存数据填充列表
                Message msg = handler.obtainMessage();
                msg.arg1 = 1;
                msg.obj = cacheJSONObject.getJSONObject("data").getJSONArray("threads_list");
                msg.what = 1;
                msg.sendToTarget();
                // 有数据时，看为没错，从而引导到列表界面
                result.setErrno(0);
            } catch (Exception e) {
                // A cached object without data.threads_list only logs here; the network request
                // below still runs.
                AppLog.log(className, e.getMessage());
                e.printStackTrace();
            }
        }
        // 检查是否联网
        if (!result.checkNetState(this)) {
            // 网络是否连接状态
            listView.setHaveNetState(false);
            // Offline: the dialog is closed at once, and the failure view is shown only when
            // neither a list nor a cached copy exists.
            dismissLoadingDialog();
            // 显示网络出错提示
            if (null == adapter && null == cacheJSONObject) {
                showLoadFailed();
                showNetworkError(getApplicationContext());
            }
        } else {
            // 初始化数据
            emptyView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            // Starting a reload clears maxPage and bumps loadGeneration, invalidating any
            // load-more still in flight. page holds the incremented index for the worker.
            maxPage = 0;
            loadGeneration++;
            final int page = ++pageIndex;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Message msg = handler.obtainMessage();
                    try {
                        ApiClient client = new ApiClient(MyDigestActivity.this);
                        // Runs on the worker thread; the result must go back through the handler
                        // before any view is touched.
                        JSONObject jsonObject = client.getDigests(page, isGood, recommendType, fid);
                        result.setError(jsonObject.getInt("errno"), jsonObject.getString("errstr"));
                        // errno 102, or a threads_list that prints as "[]", becomes the empty
                        // state even when errno reports success.
                        if ((jsonObject.getInt("errno") == 102)
                                || jsonObject.getJSONObject("data").get("threads_list").toString().equals("[]")) {
                            msg.arg1 = 102;
                        } else {
                            if (!result.isRight()) {
                                msg.arg1 = 101;
                            } else {
                                // 判断是否还有更多数据
                                String maxPages = jsonObject.getJSONObject("data").getString("max_page");
                                // A max_page of "0" marks that no further pages exist.
                                if ("0".equals(maxPages)) {
                                    hasMore = false;
                                } else {
                                    hasMore = true;
                                }
                                msg.obj = jsonObject.getJSONObject("data").getJSONArray("threads_list");
                                // maxPage is written from this worker thread and read on the main
                                // thread by the handler and onLoad.
                                maxPage = jsonObject.getJSONObject("data").getInt("max_page");
                                msg.arg1 = 1;
                                // Only successful non-empty responses are cached, stored whole
                                // under cacheKey with lifetime 30*24*3600 = 2592000 in
                                // appState.put's units.
                                appState.put(cacheKey, jsonObject, 30 * 24 * 3600);
                            }
                        }
                    } catch (Exception e) {
                        // 出现异常，按异常数据处理
                        msg.arg1 = 101;
                    } finally {
                        // Sending in finally guarantees the handler runs, and so closes the
                        // loading dialog, even when parsing throws.
                        msg.what = 1;
                        msg.sendToTarget();
                    }
                }
            }).start();
        }
    }

    private void showLoadFailed() {
        // The failure layout is inflated only once; its click restarts from page 1.
        if (emptyFailedView.getChildCount() == 0) {
            emptyFailedView.addView(LayoutInflater.from(this).inflate(R.layout.empty_view_failed_to_load, null));
            emptyFailedView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    pageIndex = 0;
                    loadData();
                }
            });
        }
        emptyFailedView.setVisibility(View.VISIBLE);
        listView.setVisibility(View.GONE);
    }

    private void initEmptyView() {
        emptyView = (RelativeLayout) findViewById(R.id.empty_view);
        emptyIcon = (ImageView) findViewById(R.id.icon);
        emptyTitle = (TextView) findViewById(R.id.title);
        emptyContent = (TextView) findViewById(R.id.content);
        emptyIcon.setBackgroundResource(R.drawable.empty_huituijian);
    }

    @Override
    public void showEmptyView(String mainTip, String subTip, int iconRes) {
        if (!mainTip.equals("")) {
            emptyTitle.setText(mainTip);
        }
        if (!subTip.equals("")) {
            emptyContent.setText(subTip);
        }
    }

    /***
     * 加载更多
     */
    @Override
    public void onLoad() {
        // 没有网络，显示无网络，不做加载
        if (maxPage == 1 && !result.checkNetStateShowToast(this)) {
            // 显示没有网络格局
            listView.setHaveNetState(false);
        } else {
            // 如果正在请求下一页，不重复请求
            if (isNotLoading) {
                // The flag is cleared before the thread starts, so repeated scroll-end callbacks
                // do nothing until the handler sets it back.
                isNotLoading = false;
                // The generation is captured now, so a reload started while this request runs
                // makes its result stale.
                final int generation = loadGeneration;
                final int page = ++pageIndex;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Message msg = handler.obtainMessage();
                        try {
                            ApiClient client = new ApiClient(MyDigestActivity.this);
                            JSONObject jsonObject = client.getDigests(page, isGood, recommendType, fid);
                            result.setError(jsonObject.getInt("errno"), jsonObject.getString("errstr"));
                            // errno 102 is treated as a normal page; an empty threads_list then
                            // appends nothing.
                            if (result.isRight() || result.getErrno() == 102) {
                                msg.obj = jsonObject.getJSONObject("data").getJSONArray("threads_list");
                                maxPage = jsonObject.getJSONObject("data").getInt("max_page");
                                msg.arg1 = 2;
                            } else {
                                msg.arg1 = 101;
                            }
                        } catch (Exception e) {
                            msg.arg1 = 101;
                            e.printStackTrace();
                        } finally {
                            // arg2 is set in finally, so error results are also checked for
                            // staleness.
                            msg.arg2 = generation;
                            msg.what = 1;
                            msg.sendToTarget();
                        }
                    }
                }).start();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The saved scroll position is reset to -1 with commit, which writes synchronously before
        // the activity goes away.
        appPrefs.edit().putInt("scrolledX", -1).putInt("scrolledY", -1).commit();
        dismissLoadingDialog();
    }
}
