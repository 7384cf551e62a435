/*
 * Shows the user's received replies, first from a local cache and then from the server page by
 * page, with pull-to-load for later pages. onCreateView starts loadCachedReplies, which reads the
 * cached array on an IO thread, shows it on the main thread if it is not empty, and then calls
 * loadReplies; a read error also leads to loadReplies. loadReplies raises page, records errno and
 * errstr in result, and either creates the adapter or passes new rows to it, caching page 1.
 * maxPage also works as a gate: onLoad proceeds only when it equals 1 and sets it to 0 first, so a
 * second onLoad before the response does nothing.
 */
package com.zenvivik.android.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvivik.android.R;
import com.zenvivik.android.activity.TeamBase;
import com.zenvivik.android.adapter.NewsListAdapter;
import com.zenvivik.android.appwidget.ApiClient;
import com.zenvivik.android.appwidget.ApiException;
import com.zenvivik.android.appwidget.DataCache;
import com.zenvivik.android.bean.Mresult;
import com.zenvivik.android.util.JsonUtils;
import com.zenvivik.android.view.PullableListView;

import rx.Subscription;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The host must be a TeamBase whose requestParams hold "newReplyCount" as an integer string.
 */
public class ReceivedRepliesFragment extends Fragment implements PullableListView.OnLoadListener {

    private ImageView backButton;
    private TextView titleText;
    private PullableListView replyList;
    private LinearLayout emptyView;
    private NewsListAdapter replyAdapter;
    private Subscription replySubscription;
    private DataCache replyCache;
    private FrameLayout failedLoadView;
    /**
     * Set once cached rows are on screen; while it is true a first-page failure keeps those rows
     * instead of showing the failure view.
     */
    private boolean hasLoadedReplies;
    private TeamBase activity;

    /**
     * Number of the last page requested. It is raised inside requestReplies on the IO thread and
     * read and lowered by the callbacks on the main thread.
     */
    private int page = 0;
    private int maxPage = 0;

    public int replyCount = 0;

    /**
     * Shared by the background request, which stores each response's errno and errstr, and the
     * callbacks, which check isRight and show getErrstr.
     */
    private Mresult result = new Mresult();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_news_received_replies,
                container, false);
        activity = (TeamBase) getActivity();
        failedLoadView = (FrameLayout) view
                .findViewById(R.id.empty_view_failed_to_load);
        backButton = (ImageView) view.findViewById(R.id.back);
        titleText = (TextView) view.findViewById(R.id.tv_top_text);
        replyList = (PullableListView) view.findViewById(R.id.lv_replys_list);
        emptyView = (LinearLayout) view.findViewById(R.id.empty_view);
        failedLoadView = (FrameLayout) view
                .findViewById(R.id.empty_view_failed_to_load);
        replyCache = DataCache.getInstance(activity);
        replyList.setOnLoadListener(this);
        loadCachedReplies();
        // parseInt throws if the key is missing or not numeric, which would stop onCreateView.
        replyCount = Integer.parseInt(activity.requestParams
                .get("newReplyCount"));
        showReplyCount(replyCount);

        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                activity.popFragment();
            }
        });
        return view;
    }

    /**
     * A positive count uses the formatted "new replies" title; 0 or a negative count uses the
     * plain title.
     */
    public void showReplyCount(int replyCount2) {
        if (replyCount2 > 0) {
            titleText.setText(activity.getString(R.string.received_new_replies,
                    String.valueOf(replyCount2)));
        } else {
            titleText.setText(activity.getString(R.string.received_replies));
        }

    }

    private void loadCachedReplies() {
        // loadReplies later overwrites replySubscription, so onDestroy cancels only the most
        // recent of the two requests.
        replySubscription = rx.Observable.fromCallable(new Callable<List<Map<String, Object>>>() {

            @Override
            public List<Map<String, Object>> call() {

                return readCachedReplies();
            }

            public List<Map<String, Object>> readCachedReplies() {
                List<Map<String, Object>> cachedReplies = JsonUtils
                        .jsonArrayToList(activity, replyCache.getJsonArray("ReceivedReplies"));
                return cachedReplies;

            }
        }).subscribeOn(rx.schedulers.Schedulers.io())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new rx.Observer<List<Map<String, Object>>>() {

                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        loadReplies();
                    }

                    @Override
                    public void onNext(List<Map<String, Object>> cachedFava) {
                        try {
                            // A null or empty cache leaves replyAdapter null, so the first network
                            // page creates it.
                            if (cachedFava != null && cachedFava.size() > 0) {

                                replyAdapter = new NewsListAdapter(activity,
                                        cachedFava, ReceivedRepliesFragment.this);
                                replyAdapter.setHideNewMark(true);
                                replyList.setAdapter(replyAdapter);
                                replyAdapter.notifyDataSetChanged();
                                hasLoadedReplies = true;
                            }
                            // The network load runs whether or not the cache had rows.
                            loadReplies();

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                });

    }

    private void loadReplies() {
        replySubscription = rx.Observable
                .fromCallable(new Callable<JSONObject>() {

                    @Override
                    public JSONObject call() throws ApiException,
                            JSONException {
                        return requestReplies();
                    }

                    public JSONObject requestReplies() throws ApiException,
                            JSONException {

                        ApiClient client = new ApiClient(activity);
                        JSONObject jsonObject;
                        // The pre-increment means the first call, with page at 0, requests page 1.
                        jsonObject = client.getPmReplies(++page);
                        // errno and errstr are stored before data is read, so if "data" is missing
                        // the exception reaches onError with result already holding the response's
                        // error text.
                        result.setError(jsonObject.getInt("errno"),
                                jsonObject.getString("errstr"));
                        return jsonObject.getJSONObject("data");

                    }

                }).subscribeOn(rx.schedulers.Schedulers.io())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new rx.Observer<JSONObject>() {

                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        // The failure view appears only when nothing has been shown yet and the
                        // first page failed.
                        if (!hasLoadedReplies&&page<=1) {
                            showLoadFailed();
                        } else {
                            if (!result.checkNetState(activity)) {
                                replyList.setHaveNetState(false);
                            }
                        }
                        // For a later page, page is stepped back and maxPage set to 1, so the next
                        // onLoad requests the same page again.
                        if (page > 1) {
                            page--;
                            maxPage = 1;
                            replyList.showLoading();
                        }
                        activity.showToast(result.getErrstr());
                    }

                    @Override
                    public void onNext(final JSONObject jsonObject) {
                        try {
                            // Success needs a response, an errno that result accepts and a
                            // replylist whose text is not "[]".
                            if (jsonObject != null
                                    && result.isRight()
                                    && !jsonObject.getJSONArray("replylist")
                                    .toString().equals("[]")) {
                                maxPage = jsonObject.getInt("max_page");
                                // A max_page of 0 shows the list's load-error state, and any other
                                // value shows its loading state.
                                if (maxPage == 0) {
                                    replyList.showLoadError();
                                } else {
                                    replyList.showLoading();
                                }
                                // When the cache already built the adapter, the network rows and
                                // the page number are passed to loadItems instead of creating a
                                // new adapter.
                                if (replyAdapter == null) {
                                    replyAdapter = new NewsListAdapter(
                                            activity, JsonUtils.jsonArrayToList(
                                            activity, jsonObject
                                                    .getJSONArray("replylist")
                                    ), ReceivedRepliesFragment.this);
                                    replyList.setAdapter(replyAdapter);
                                } else {
                                    replyAdapter.loadItems(page, JsonUtils
                                            .jsonArrayToList(activity,
                                                    jsonObject.getJSONArray("replylist")
                                            ));
                                }
                                replyAdapter.notifyDataSetChanged();
                                // Only page 1 is cached. The write runs on its own IO worker, and
                                // the finally block unsubscribes it once the write ends; 30 * 24 *
                                // 3600 is 2,592,000 seconds.
                                if (page <= 1) {

                                    // Keep the first page cached for 30 days
                                    final rx.Scheduler.Worker cacheWorker = rx.schedulers.Schedulers.io().createWorker();
                                    cacheWorker
                                            .schedule(new rx.functions.Action0() {

                                                @Override
                                                public void call() {
                                                    try {
                                                        replyCache
                                                                .put("ReceivedReplies",
                                                                        jsonObject
                                                                                .getJSONArray("replylist"),
                                                                        30 * 24 * 3600);
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    } finally {
                                                        cacheWorker.unsubscribe();
                                                    }

                                                }

                                            });
                                }
                            }

                            else {
                                // An empty replylist on the first page shows the empty view and no
                                // toast.
                                if (jsonObject != null
                                        && jsonObject.optJSONArray("replylist") != null
                                        && jsonObject.getJSONArray("replylist")
                                        .toString().equals("[]")&&page<=1) {
                                    emptyView.setVisibility(View.VISIBLE);
                                } else {
                                    // For later pages the page is stepped back only when result
                                    // reports an error; the server's error text is shown in every
                                    // case of this branch.
                                    if (!hasLoadedReplies&&page<=1) {
                                        showLoadFailed();
                                    } else if (page > 1 && !result.isRight()) {
                                        page--;
                                        maxPage = 1;
                                        replyList.showLoading();
                                    }
                                    activity.showToast(result.getErrstr());
                                }
                            }
                        } catch (Exception e) {
                            // Any JSON or view error is only logged, so page and maxPage keep the
                            // values they had.
                            e.printStackTrace();
                        }

                    }

                });

    }

    private void showLoadFailed() {
        if (failedLoadView.getChildCount() == 0) {
            failedLoadView.addView(LayoutInflater.from(activity).inflate(
                    R.layout.empty_view_failed_to_load, null));
            failedLoadView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    // Resetting to 0 makes the retry request page 1.
                    page = 0;
                    failedLoadView.setVisibility(View.GONE);
                    loadReplies();

                }
            });
        }
        failedLoadView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onDestroy() {
        // Cancels the latest request before the fragment is torn down, so its callbacks don't
        // reach destroyed views.
        if (replySubscription != null) {
            replySubscription.unsubscribe();
        }
        super.onDestroy();
    }

    @Override
    public void onLoad() {
        // Proceeds only when maxPage is 1 and the network check passes. Setting maxPage to 0 first
        // blocks further loads until a response or an error sets it again.
        if (maxPage == 1 && result.checkNetStateShowToast(activity)) {
            replyList.setHaveNetState(true);
            maxPage = 0;
            loadReplies();
        }
    }

}
