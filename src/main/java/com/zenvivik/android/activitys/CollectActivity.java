/*
 * Shows the user's collected articles in a pull-to-refresh, paged list, with a title popup that
 * switches between the full list (filterType 0) and the "精选" subset (filterType 1). loadData
 * drives two sources on io threads: on a first, non-refresh load it reads a cached reply under
 * "myCollect", and every call also requests the next page from the server. Both deliver to
 * showCollectList or showError on the main thread, and a network reply cancels the cache read. The
 * fields page, maxPage, refreshing, idle, hasCache and filterType are shared by these callbacks,
 * the pull handler, onLoad and the filter popup. onStart drops the row whose tid is stored under
 * "collectTid" when the "isChanageCollect" preference is set.
 */
package com.zenvivik.android.activitys;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zenvivik.android.R;
import com.zenvivik.android.adapter.CollectAdapter;
import com.zenvivik.android.appwidget.ActivityNavigator;
import com.zenvivik.android.appwidget.ApiClient;
import com.zenvivik.android.bean.Mresult;
import com.zenvivik.android.jude95.PtrDefaultHeadlerLayout;
import com.zenvivik.android.util.JsonUtils;
import com.zenvivik.android.view.PullableListView;

import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import rx.Observable;
import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CollectActivity extends BaseActivity implements
        PullableListView.OnLoadListener {
    private PullableListView listView;
    private PopupWindow mPopupWindow;
    private View titleView;
    private PtrDefaultHeadlerLayout srlRefresh;
    private Mresult result = new Mresult();
    private CollectAdapter adapter;
    /**
     * Last page requested; loadData pre-increments it, so 0 means nothing is loaded yet and the
     * next request asks for page 1.
     */
    private int page = 0;
    /**
     * max_page from the last successful reply; showCollectList puts the list footer into its
     * load-error state when this is 0.
     */
    private int maxPage = 1;
    /**
     * Set by refreshData so the cache read is skipped and the next delivered list replaces the
     * adapter's rows instead of being appended.
     */
    private boolean refreshing = false;
    private boolean showLoading = true;
    /**
     * Guards onLoad so a second load-more request is not started before showCollectList or
     * showError sets this back to true.
     */
    private boolean idle = true;
    /**
     * True once a cached reply has been read; showError then skips the toast for a first-page
     * failure and never shows the failed view.
     */
    private boolean hasCache = false;
    private TextView tvCollectTitleRight;
    private List<Map<String, Object>> collectList;
    private FrameLayout emptyView;
    private FrameLayout failedView;
    private ImageView detailEmptyImage;
    private TextView detailEmptyText;
    private TextView detailEmptyBtn;
    /**
     * 0 for the full list, 1 for "精选"; sent with every request, and only filter 0 replies are
     * written to the cache.
     */
    private int filterType = 0;
    private Subscription cacheSubscription;
    /**
     * Both subscriptions are kept so the network reply can cancel the cache read and onDestroy can
     * cancel whichever is still running.
     */
    private Subscription networkSubscription;
    private LinearLayout LLCollectAll;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_collect);
        initTitleBar();
        setMenuTitle(getString(R.string.collect_title));
        initViews();
        // 设置清除
        appPrefs.edit().putBoolean("isChanageCollect", false).apply();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Checked each time the screen becomes visible again, so a change flagged while this
        // activity was in the background is applied on return.
        boolean isChanageCollect = appPrefs.getBoolean("isChanageCollect", false);
        if (isChanageCollect){
            if(adapter!=null){
                List<Map<String,Object>> list =  adapter.getItems();
                int tid = appPrefs.getInt("collectTid", 0);
                Map<String,Object> map;
                for(int i=0;i<list.size();i++){
                    map = list.get(i);
                    // The row tid is compared as an integer after trimming, for example " 42 "
                    // matches 42; a non-numeric tid throws NumberFormatException, and break
                    // removes only the first match.
                    if(Integer.parseInt(map.get("tid").toString().trim())==tid){
                        list.remove(i);
                        break;
                    }
                }
                adapter.addItems(list);
                adapter.notifyDataSetChanged();
            }
            // Resetting the flag makes the removal run once per flagged change.
            appPrefs.edit().putBoolean("isChanageCollect", false).apply();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the screen with the slide-right animation; the method returns false for
        // every key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
        }
        return false;
    }

    @SuppressLint("HandlerLeak")
    private void initViews() {
        listView = (PullableListView) findViewById(R.id.lv_collect_list);

        failedView = (FrameLayout) findViewById(R.id.empty_view_failed_to_load);
        emptyView = (FrameLayout) findViewById(R.id.empty_view_status_tips);
        LLCollectAll = (LinearLayout) findViewById(R.id.ll_collect_all);

        tvCollectTitleRight = (TextView) findViewById(R.id.tv_collect_title_right);
        tvCollectTitleRight.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The popup is normally built at the end of initViews; this rebuilds it only if it
                // is missing.
                if (mPopupWindow == null) {
                    initTitlePopup(tvCollectTitleRight);
                }
                // The negative offsets of 10dp and 35dp shift the drop-down left and up relative
                // to the anchor.
                mPopupWindow.showAsDropDown(v, -ActivityNavigator.dpToPx(CollectActivity.this, 10.0F),
                        -ActivityNavigator.dpToPx(CollectActivity.this, 35.0F));
            }
        });

        initTitlePopup(tvCollectTitleRight);


        srlRefresh = (PtrDefaultHeadlerLayout) findViewById(R.id.srl_refresh);
        srlRefresh.updateHeader("CollectActivity", null, R.color.forumdetailbg);
        srlRefresh.setPtrHandler(new PtrHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // 列表位于顶部时才允许下拉刷新
                return listView.getFirstVisiblePosition() == 0
                        && listView.getChildCount() > 0
                        && listView.getChildAt(0).getTop() >= 0;
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                showLoading = false;
                // A pull always restarts from page 1 via refreshData and replaces the list when
                // the reply arrives.
                refreshData();
            }
        });

        listView.setOnLoadListener(CollectActivity.this);
        // The blocking dialog is dismissed by showCollectList or showError, whichever the first
        // load reaches.
        showDefaultLoadingDialog();
        loadData();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // fid and tid are read back from TextViews in the row, so the row layout must hold
                // plain integer text in these ids or parseInt throws.
                TextView fid = (TextView) view.findViewById(R.id.fid);
                TextView tid = (TextView) view.findViewById(R.id.tid);
                ActivityNavigator.openPostDetail(CollectActivity.this, Integer.parseInt(fid
                                .getText().toString()),
                        Integer.parseInt(tid.getText().toString()), true);

            }
        });
    }

    /**
     * Starts the optional cache read and the network request for page + 1; the two run
     * independently, and either can deliver first.
     */
    private void loadData() {
        // 首次加载时先读取缓存
        if (!refreshing && page == 0) {
            cacheSubscription = Observable.fromCallable(new Callable<JSONArray>() {

                @Override
                public JSONArray call() throws JSONException {
                    return fetchMyCollect();
                }

                // A cache miss returns null, which is not passed on to showCollectList.
                public JSONArray fetchMyCollect() throws JSONException {
                    JSONArray jsonArray = null;
                    JSONObject jsonObject = appState
                            .getJson("myCollect");
                    if (jsonObject != null) {
                        // Marks the result as successful so a later showError toast does not reuse
                        // an older error string.
                        result.setErrno(0);
                        hasCache = true;
                        // The cached object has the same shape as a server reply, so the same
                        // data.my_store_list path is read.
                        jsonArray = jsonObject.getJSONObject("data")
                                .getJSONArray("my_store_list");
                    }
                    return jsonArray;
                }
            }).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<JSONArray>() {
                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable e) {
                            // A JSON parse failure on the cached object reaches showError like a
                            // network failure.
                            showError(e);
                        }

                        @Override
                        public void onNext(JSONArray jsonArray) {
                            if (jsonArray != null) {
                                showCollectList(jsonArray);
                            }
                        }
                    });
        }

        // The network request is made on every call, including when a cache hit has already been
        // shown.
        networkSubscription = Observable.fromCallable(new Callable<JSONArray>() {
            @Override
            public JSONArray call() throws Exception {
                return fetchNetworkCollect();
            }

            public JSONArray fetchNetworkCollect() throws Exception {
                JSONArray jsonArray = null;
                // page is advanced on the io thread before the reply; a failed request steps it
                // back in onError.
                JSONObject jsonObject = new ApiClient(CollectActivity.this).getStores(
                        ++page, filterType);

                result.setError(jsonObject.getInt("errno"),
                        jsonObject.getString("errstr"));
                // A successful first page whose list prints as "[]" yields null, which
                // showCollectList turns into the empty view; an empty later page is returned as an
                // empty array.
                if (jsonObject.getJSONObject("data").get("my_store_list")
                        .toString().equals("[]") && page == 1 && result.isRight()) {
                    jsonArray = null;
                } else if (result.isRight()) {

                    maxPage = jsonObject.getJSONObject("data").getInt(
                            "max_page");
                    if (page == 1 && filterType == 0
                            && jsonObject.getJSONObject("data")
                            .getJSONArray("my_store_list").length() > 1) {
                        // Only page 1 of the full list with more than one entry is cached, so a single-item first
                        // page is never stored. The lifetime is 86400 * 30 = 2,592,000, in
                        // seconds.
                        appState.put("myCollect", jsonObject,
                                86400 * 30);
                    }
                    jsonArray = jsonObject.getJSONObject("data")
                            .getJSONArray("my_store_list");
                } else {
                    // A non-zero errno ends in onError; the toast there shows the errstr already
                    // stored by setError above.
                    throw new Exception();
                }
                return jsonArray;
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<JSONArray>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        showError(e);
                        // Stepping page back lets the next load retry the same page: a failed
                        // request for page 3 leaves page at 2, and the next loadData asks for 3
                        // again.
                        if (page > 0) {
                            page--;
                        }
                    }

                    @Override
                    public void onNext(JSONArray jsonArray) {
                        // Cancelling the cache read stops a cached list that finishes after this
                        // reply from being shown over it.
                        if (cacheSubscription != null) {
                            cacheSubscription.unsubscribe();
                        }
                        showCollectList(jsonArray);
                    }
                });

    }

    /**
     * Runs on the main thread for cached and network lists alike: ends the pull indicator, hides
     * the failed view, sets the footer, then shows either the empty view or the rows.
     */
    public void showCollectList(JSONArray jsonArray) {

        srlRefresh.refreshComplete();

        listView.setHaveNetState(true);

        if (failedView.isShown()) {
            failedView.setVisibility(View.GONE);
        }

        // With maxPage 0 the footer shows its load-error state; otherwise it shows loading, ready
        // for the next onLoad.
        if (maxPage == 0) {

            listView.showLoadError();

        } else {

            listView.showLoading();

        }

        // null means a successful first page with no items, so the empty view is shown with text
        // chosen by filterType.
        if (jsonArray == null) {

            showEmptyView();

            if (filterType == 0) {

                showEmptyView("你还没有收藏过文章  ", "", R.drawable.collect_e_coll);

            } else if (filterType == 1) {

                showEmptyView("暂时还没有精选", "你收藏的文章还未成为精选，还有机会推荐哦！", R.drawable.collect_e_coll);

            }

        } else {
            if (emptyView.isShown()) {
                emptyView.setVisibility(View.GONE);
            }
            // The refresh flag is consumed here once, so only the first list after a refresh
            // clears the old rows.
            if (refreshing) {
                if (adapter != null)
                    adapter.clear();
                refreshing = false;
            }

            listView.setVisibility(View.VISIBLE);

            // The first list creates the adapter; after that, page <= 1 replaces the rows and a
            // later page appends, for example page 3 adds its items after those of pages 1 and 2.
            // The <= 1 case also covers a cached list that arrives while page is still 0.
            if (adapter == null) {
                collectList = JsonUtils.jsonArrayToList(this,
                        jsonArray);
                adapter = new CollectAdapter(this, collectList,
                        getScreenWidth());
                listView.setAdapter(adapter);

            } else {
                List<Map<String, Object>> temp_list = JsonUtils.jsonArrayToList(
                        this, jsonArray);
                if (page <= 1) {
                    adapter.clear();
                }
                adapter.addItems(temp_list);
            }
            adapter.notifyDataSetChanged();

        }
        dismissLoadingDialog();

        // Re-enables onLoad for the next page.
        idle = true;

    }

    /**
     * Runs on the main thread for cache and network failures, and leaves the already-shown rows in
     * place.
     */
    public void showError(Throwable e) {

        listView.setHaveNetState(false);
        if (refreshing) {

            srlRefresh.refreshComplete();
            refreshing = false;

        }
        // With cached rows on screen, a first-page failure is silent; any later failure shows a
        // toast with the server's error string.
        if (hasCache && page <= 1) {

        } else {
            showToast(result.getErrstr());
        }

        dismissLoadingDialog();

        // The full-screen failed view is used only when nothing, neither cache nor network data,
        // has been shown.
        if (adapter == null && !hasCache) {

            showFailedView();

        }

        if (emptyView.isShown()) {
            emptyView.setVisibility(View.GONE);
        }

        idle = true;

        e.printStackTrace();

    }

    /**
     * The empty layout is inflated and added once; its views are kept in the detailEmpty fields,
     * which the three-argument showEmptyView needs before it can run.
     */
    private void showEmptyView() {

        if (detailEmptyImage == null) {
            View empty = LayoutInflater.from(this).inflate(
                    R.layout.empty_view_status_tips, null);
            detailEmptyImage = (ImageView) empty.findViewById(R.id.icon);
            detailEmptyText = (TextView) empty.findViewById(R.id.title);
            detailEmptyBtn = (TextView) empty.findViewById(R.id.content);
            emptyView.addView(empty);
        }

        emptyView.setVisibility(View.VISIBLE);
        listView.setVisibility(View.GONE);

    }

    /**
     * Inflated and wired once; tapping it resets page and loads the first page again, including
     * the cache read.
     */
    private void showFailedView() {

        if (failedView.getChildCount() == 0) {

            failedView.addView(LayoutInflater.from(this).inflate(
                    R.layout.empty_view_failed_to_load, null));

            failedView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    page = 0;
                    loadData();
                }
            });
        }

        failedView.setVisibility(View.VISIBLE);

        listView.setVisibility(View.GONE);

    }

    @Override
    public void showEmptyView(String title, String content, int resourceId) {

        detailEmptyText.setText(title);

        detailEmptyBtn.setText(content);

        // A resourceId of 0 keeps the current image.
        if (resourceId != 0) {

            detailEmptyImage.setBackgroundResource(resourceId);

        }

    }

    /**
     * Shared by the pull handler and the filter popup; the footer is reset before the reload
     * starts.
     */
    public void refreshData() {

        listView.showLoading();
        refreshing = true;
        page = 0;
        loadData();

    }

    /**
     * Load-more callback from the list. Offline, a page-0 screen shows the failed view while a
     * later page only resets the footer; online, idle is cleared and the next page is loaded.
     */
    @Override
    public void onLoad() {
        if (idle) {

            if (!result.checkNetStateShowToast(this)) {

                listView.setHaveNetState(false);

                if (page == 0) {
                    dismissLoadingDialog();
                    showFailedView();
                } else {
                    listView.showLoading();
                }

                idle = true;

            } else {

                listView.setHaveNetState(true);

                idle = false;

                loadData();
            }
        }
    }

    /**
     * Builds the filter popup once: the current filter's item gets the highlight color and the
     * title text, and a tap on either item sets filterType, moves the highlight, dismisses the
     * popup and reloads from page 1.
     */
    private void initTitlePopup(View v) {
        if (titleView == null) {
            titleView = LayoutInflater.from(this).inflate(
                    R.layout.dialog_feed_list_title, null);
            final TextView title1 = (TextView) titleView
                    .findViewById(R.id.tv_feed_list_title_item1);
            final TextView title2 = (TextView) titleView
                    .findViewById(R.id.tv_feed_list_title_item2);
            LinearLayout ll_feed_list_combined = (LinearLayout) titleView
                    .findViewById(R.id.ll_feed_list_title_item);

            ll_feed_list_combined
                    .setBackgroundResource(R.drawable.feed_list_title_paixu);
            ll_feed_list_combined
                    .setPadding(ActivityNavigator.dpToPx(this, 10.0F), ActivityNavigator.dpToPx(this, 10.0F),
                            0, ActivityNavigator.dpToPx(this, 10.0F));

            // The layout params come from the inflated layout and are changed in place to a fixed
            // 100dp height.
            ll_feed_list_combined.getLayoutParams().height = ActivityNavigator.dpToPx(this, 100.0F);

            title1.setText("全部");
            title2.setText("精选");

            if (filterType == 0) {
                title2.setTextColor(Color.GRAY);
                title1.setTextColor(0xff6c9ed6);
                tvCollectTitleRight.setText("全部");
            } else if (filterType == 1) {
                title2.setTextColor(0xff6c9ed6);
                title1.setTextColor(Color.GRAY);
                tvCollectTitleRight.setText("精选");
            }



            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v.getId() == R.id.tv_feed_list_title_item1) {

                        filterType = 0;
                        title1.setTextColor(0xff6c9ed6);
                        title2.setTextColor(Color.GRAY);
                        tvCollectTitleRight.setText("全部");
                        mPopupWindow.dismiss();

                    } else if (v.getId() == R.id.tv_feed_list_title_item2) {

                        filterType = 1;
                        title2.setTextColor(0xff6c9ed6);
                        title1.setTextColor(Color.GRAY);
                        tvCollectTitleRight.setText("精选");
                        mPopupWindow.dismiss();

                    }

                    // Reached from either item, so choosing the filter that is already active also
                    // reloads.
                    refreshData();

                }
            };

            title1.setOnClickListener(listener);
            title2.setOnClickListener(listener);

        }

        // Created only once and reused by every title click; focusable and outside-touchable let a
        // tap elsewhere dismiss it.
        if (mPopupWindow == null) {
            mPopupWindow = new PopupWindow(titleView,
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            mPopupWindow.setFocusable(true);
            mPopupWindow.setOutsideTouchable(true);

            mPopupWindow.setBackgroundDrawable(new BitmapDrawable(
                    getResources(), (Bitmap) null));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (cacheSubscription != null && !cacheSubscription.isUnsubscribed()) {
            cacheSubscription.unsubscribe();
        }
        if (networkSubscription != null && !networkSubscription.isUnsubscribed()) {
            networkSubscription.unsubscribe();
        }

    }
}
