/*
 * Shows one question-and-answer topic with its paged replies, inside a host activity of type
 * TeamBase. loadTopicDetail fetches the topic on an IO thread and fills the header views on the
 * main thread. If the topic has replies, it starts loadReplies at page 1, and each scroll to the
 * bottom asks for one more page. State is shared with other screens through the activity's
 * requestParams map and through the "topic_reply_one" preference. onHiddenChanged reads both when
 * the fragment becomes visible again, to add a newly posted reply, apply an edit, or drop a
 * deleted row.
 */
package com.zenvivik.android.team.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvivik.android.R;
import com.zenvivik.android.activitys.BaseActivity;
import com.zenvivik.android.adapter.TopicDetailAdapter;
import com.zenvivik.android.activity.TeamBase;
import com.zenvivik.android.appwidget.ApiClient;
import com.zenvivik.android.appwidget.ApiException;
import com.zenvivik.android.appwidget.ActivityNavigator;
import com.zenvivik.android.materialloadingprogressbar.CircleProgressBar;
import com.zenvivik.android.util.JsonUtils;
import com.zenvivik.android.view.ScrollBottomScrollView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Relies on inherited members (contentType, titleText, backButton, subscription,
 * checkMemberPermission, showPopupMenu) and on the host activity being a TeamBase.
 */
public class TopicDetailFragment extends TeamBaseFragment {

   private TeamBase activity;
    private TextView datelineView;
    private View middleDivider;
    private ImageView coverImageView;
    private LinearLayout replyEmptyView;
    private ListView replyListView;
    private TextView usernameView;
    private TextView titleView;
    private TextView messageView;
    private TextView replyButton;
    private LinearLayout loadingLayout;
    private CircleProgressBar loadingProgress;
    private ScrollBottomScrollView detailScrollView;
    private TopicDetailAdapter replyAdapter;

    /**
     * The same list instance backs replyAdapter, so every change must be followed by
     * notifyDataSetChanged. Server rows come first, and the last replyAddedCount entries are
     * replies added locally.
     */
    private List<Map<String, Object>> replies = new ArrayList<>();
    private LinearLayout replyLine;
    private TextView replyCountView;
    /**
     * Last requested reply page. It is pre-incremented before each scroll load and rolled back by
     * onReplyPageFailed.
     */
    private int replyPage = 0;
    /**
     * Works as a gate as well as a value. It is set from "max_page" in each page response, and
     * only the value 1 lets a scroll to the bottom request another page.
     */
    private int maxPage = 0;
    /**
     * Starts at the server's replycount and is then kept up to date locally by adds and removals,
     * so the count label can change without a reload.
     */
    private int replyTotal = 0;
    private ImageView menuIcon;
    /**
     * Number of replies appended from preferences that sit at the tail of replies. Later pages are
     * inserted in front of them.
     */
    private int replyAddedCount = 0;
    /**
     * Row position stored by setRemoveIndex and removed when the "needremoveitem" flag is seen.
     */
    private int removeIndex = 0;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_topic_detail;
    }

    @Override
    protected void initContent(View rootView, Bundle savedInstanceState) {
        // The cast throws ClassCastException if the host is not a TeamBase. Every other method
        // uses this field.
        activity = (TeamBase) getActivity();
        findViews(rootView);
        contentType = "问答";
        titleText.setText("问答");
        // Must run after findViews, because its callback writes to the views found there.
        loadTopicDetail();
   }

    private void findViews(View rootView) {
        titleView = (TextView) rootView.findViewById(R.id.title);
        usernameView = (TextView) rootView.findViewById(R.id.username);
        datelineView = (TextView) rootView.findViewById(R.id.dateline);
        messageView = (TextView) rootView.findViewById(R.id.message);
        middleDivider = rootView.findViewById(R.id.middle);
        coverImageView = (ImageView) rootView.findViewById(R.id.coverimg);
        replyLine = (LinearLayout) rootView.findViewById(R.id.reply_line);
        replyCountView = (TextView) rootView.findViewById(R.id.reply_count);
        replyEmptyView = (LinearLayout) rootView.findViewById(R.id.reply_empty);
        replyListView = (ListView) rootView.findViewById(R.id.reply_list);
        loadingLayout = (LinearLayout) rootView.findViewById(R.id.loading);
        loadingProgress = (CircleProgressBar) rootView.findViewById(R.id.loadingImageView);
        detailScrollView = (ScrollBottomScrollView) rootView.findViewById(R.id.sv_topic_detail);
        replyButton = (TextView) rootView.findViewById(R.id.bottom);
        menuIcon = (ImageView) rootView.findViewById(R.id.iv_menu);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        detailScrollView.setScrollBottomListener(new ScrollBottomScrollView.OnScrollBottomListener() {
            @Override
            public void onScrollBottom() {
                // Setting maxPage to 0 before the request means repeated bottom events during
                // loading start no duplicate request. A successful or failed response sets it
                // again.
                if (maxPage == 1) {
                    maxPage = 0;
                    loadingLayout.setVisibility(View.VISIBLE);
                    loadingProgress.start();
                    loadingProgress.setColorSchemeResources(
                            R.color.newblue, R.color.newred);
                    // Pre-increment, so with replyPage at 1 this requests page 2 and records 2.
                    loadReplies(++replyPage);
                }
            }
        });

        replyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The reply screen opens only when checkMemberPermission allows it.
                if (checkMemberPermission(activity)) {
                    showFooter();
                }
            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });
    }

    @Override
    public void onDestroyView() {
        // Clears the topic keys from the activity-wide map when the view goes away. Keys such as
        // username, isleader, isauthor and canadd stay in the map.
        activity.requestParams.remove("title");
        activity.requestParams.remove("message");
        activity.requestParams.remove("topicid");
        super.onDestroyView();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            // A non-empty "topic_reply_one" preference holds one reply as JSON. It is appended at
            // the tail and counted in replyAddedCount, so pages loaded later go in front of it.
            if (!BaseActivity.appPrefs.getString("topic_reply_one", "").equals("")) {
                try {
                    replyAddedCount++;
                    replies.add(
                            JsonUtils.jsonObjectToMap(activity, new JSONObject(
                                    BaseActivity.appPrefs.getString("topic_reply_one", ""))));
                    replyLine.setVisibility(View.VISIBLE);
                    replyEmptyView.setVisibility(View.GONE);
                    replyTotal++;
                    replyCountView.setText(replyTotal + "条回答");
                    // No page may have been loaded yet, for example on a topic that had zero
                    // replies, so the adapter can be created here first.
                    if (replyAdapter == null) {
                        replyAdapter = new TopicDetailAdapter(activity, replies, TopicDetailFragment.this);
                        replyListView.setAdapter(replyAdapter);
                    }
                    if (!replyListView.isShown()) {
                        replyListView.setVisibility(View.VISIBLE);
                    }
                    replyAdapter.notifyDataSetChanged();
                    // The key is removed only after the row has been added, so the same reply is
                    // not appended again on the next show.
                    BaseActivity.appPrefs.edit().remove("topic_reply_one").apply();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
            // Applies an edit result only when "iseditsuccess" is "1" and a message is present.
            // The flag is then removed so the update runs once.
            if (activity.requestParams.containsKey("iseditsuccess") && activity.requestParams.get("iseditsuccess").equals("1") && activity.requestParams.containsKey("message")) {
                titleView.setText(activity.requestParams.get("title"));
                if (activity.requestParams.get("message").equals("")) {
                    messageView.setVisibility(View.GONE);
                } else {
                    messageView.setVisibility(View.VISIBLE);
                }
                activity.setHtmlText(messageView, activity.requestParams.get("message"));
                activity.requestParams.remove("iseditsuccess");
            }
            // The flag only signals a removal. The row position comes from removeIndex, which must
            // have been set through setRemoveIndex beforehand.
            if (activity.requestParams.containsKey("needremoveitem")) {
                onStateChanged(removeIndex);
                activity.requestParams.remove("needremoveitem");
            }
        }
    }

    private void loadTopicDetail() {
        // The Callable runs on the IO scheduler and the observer runs on the main thread, so the
        // views are touched only in onNext. The inherited subscription field is overwritten by
        // each request.
        subscription = rx.Observable.fromCallable(new Callable<JSONObject>() {
            @Override
            public JSONObject call() throws ApiException {
                return new ApiClient(activity)
                        .getTopicView(activity.requestParams.get("topicid"));
            }
        }).subscribeOn(rx.schedulers.Schedulers.io()).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new rx.Observer<JSONObject>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        activity.showDefaultNetworkError();
                    }

                    @Override
                    public void onNext(JSONObject json) {
                        try {
                            if (json != null) {
                                // Any non-zero errno shows the server's errstr and leaves the
                                // header empty. A JSONException from a missing key lands in the
                                // catch below, after the views set so far.
                                if (json.getInt("errno") == 0) {
                                    final JSONObject jsonData = json.getJSONObject("data");
                                    titleView.setText(jsonData.getString("title"));
                                    // Title and message are stored in the shared map, where
                                    // onHiddenChanged compares edit results and onDestroyView
                                    // removes them. The stored username is read from
                                    // "teamusername", while the view shows "username".
                                    activity.requestParams.put("title", jsonData.getString("title"));
                                    activity.requestParams.put("message", jsonData.getString("message"));
                                    activity.requestParams.put("username", jsonData.getString("teamusername"));
                                    usernameView.setText(jsonData.getString("username"));
                                    datelineView.setText(jsonData.getString("dateline"));
                                    // The new height takes effect only after requestLayout on the
                                    // divider further down.
                                    middleDivider.getLayoutParams().height = ActivityNavigator.dpToPx(activity, 15.0F);
                                    final String uid = jsonData.getString("uid");
                                    usernameView.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            ActivityNavigator.openPersonalOrTeam(activity, uid, TeamBase.account.getUid());
                                        }
                                    });
                                    middleDivider.requestLayout();
                                    if (jsonData.getString("message").equals("")) {
                                        messageView.setVisibility(View.GONE);
                                    } else {
                                        messageView.setVisibility(View.VISIBLE);
                                        activity.setHtmlText(messageView, jsonData.getString("message"));
                                    }
                                    coverImageView.setVisibility(View.GONE);
                                    // A zero replycount shows the empty view and requests no
                                    // pages, so maxPage stays 0 and scrolling loads nothing.
                                    if (jsonData.getInt("replycount") == 0) {
                                        replyLine.setVisibility(View.GONE);
                                        replyEmptyView.setVisibility(View.VISIBLE);
                                    } else {
                                        replyLine.setVisibility(View.VISIBLE);
                                        replyEmptyView.setVisibility(View.GONE);
                                        replyTotal = jsonData.getInt("replycount");
                                        replyCountView.setText(jsonData.getString("replycount") + "条回答");
                                        // Only this path starts paging. loadReplies(1) also resets
                                        // replyPage to 1.
                                        loadReplies(1);
                                    }
                                    activity.requestParams.put("isleader", jsonData.getString("isleader"));
                                    activity.requestParams.put("isauthor", jsonData.getString("isauthor"));
                                    activity.requestParams.put("canadd", jsonData.getString("canadd"));
                                    // The values arrive as strings, and "1" in either isleader or
                                    // isauthor enables the popup menu. Anyone else gets the icon
                                    // hidden.
                                    if (activity.requestParams.get("isleader").equals("1")
                                            || activity.requestParams.get("isauthor").equals("1")) {
                                        menuIcon.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                showPopupMenu(activity);
                                            }
                                        });
                                    } else {
                                        menuIcon.setVisibility(View.GONE);
                                    }
                                } else {
                                    activity.showToast(json.getString("errstr"));
                                }
                            } else {
                                activity.showDefaultNetworkError();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * Page 1 resets the counter. Scroll loads have already incremented replyPage before calling.
     */
    private void loadReplies(final int page) {
        if (page == 1) {
            replyPage = page;
        }

        // The page's rows are read here and put into replies in the callback, on the main thread,
        // where the list view reads them.
        final List<Map<String, Object>> pageReplies = new ArrayList<>();
        // A JSONException thrown here, on the IO thread, reaches onError rather than onNext.
        subscription = rx.Observable.fromCallable(new Callable<JSONObject>() {
            @Override
            public JSONObject call() throws ApiException, JSONException {
                JSONObject json = new ApiClient(activity)
                        .getTopicReplyList(activity.requestParams.get("topicid"),
                                page);
                // Only a response with errno 0 adds rows.
                if (json != null && json.getInt("errno") == 0) {
                    pageReplies.addAll(JsonUtils.jsonArrayToList(activity, json.getJSONObject("data").getJSONArray("replylist")));
                }
                return json;
            }
        }).subscribeOn(rx.schedulers.Schedulers.io()).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new rx.Observer<JSONObject>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        activity.showDefaultNetworkError();
                        onReplyPageFailed(page);
                    }

                    @Override
                    public void onNext(JSONObject json) {
                        try {
                            if (json != null) {
                                if (json.getInt("errno") == 0) {
                                    // keep replies posted locally at the end of the list
                                    if (page != 1 && replyAddedCount != 0) {
                                        // Example: replies holds 12 rows, 2 of them added locally,
                                        // so the new page is inserted at index 10 and the two
                                        // local rows stay last. Page 1 always appends, because it
                                        // is the first load.
                                        replies.addAll(replies.size() - replyAddedCount, pageReplies);
                                    } else {
                                        replies.addAll(pageReplies);
                                    }
                                    if (replyAdapter == null) {
                                        replyAdapter = new TopicDetailAdapter(activity, replies, TopicDetailFragment.this);
                                        replyListView.setAdapter(replyAdapter);
                                        if (!replyListView.isShown()) {
                                            replyListView.setVisibility(View.VISIBLE);
                                        }
                                    }
                                    replyAdapter.notifyDataSetChanged();
                                    // Stored after the rows are added, so it decides whether the
                                    // next scroll to the bottom loads again.
                                    maxPage = json.getJSONObject("data").getInt("max_page");
                                    // Later pages hide the footer spinner that onScrollBottom
                                    // showed. Page 1 instead scrolls back to the top once the list
                                    // is filled.
                                    if (page > 1) {
                                        loadingLayout.setVisibility(View.GONE);
                                        loadingProgress.stop();
                                    } else if (page == 1) {
                                        detailScrollView.scrollTo(0, 0);
                                    }
                                } else {
                                    activity.showToast(json.getString("errstr"));
                                    onReplyPageFailed(page);
                                }
                            } else {
                                activity.showDefaultNetworkError();
                                onReplyPageFailed(page);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * A failure on page 1 changes nothing. For a later page, the spinner is hidden and replyPage
     * is rolled back; for example, a failed page 3 leaves replyPage at 2, and maxPage set to 1
     * makes the next scroll retry page 3.
     */
    private void onReplyPageFailed(int page) {
        if (page > 1) {
            loadingLayout.setVisibility(View.GONE);
            loadingProgress.stop();
            replyPage = page - 1;
            maxPage = 1;
        }
    }

    @Override
    protected void goBack() {
        // Guards against a back press arriving before initContent has set activity.
        if (activity != null) {
            activity.popFragment();
        }
    }

    @Override
    protected void showFooter() {
        // The new fragment is pushed on the host's stack. When this one is shown again,
        // onHiddenChanged picks up any reply left in preferences.
        activity.addFragment(new ReplyFragment());
    }

    @Override
    public void onStateChanged(int position) {
        if (replyAddedCount > 0 && position >= replies.size() - replyAddedCount) {
            replyAddedCount--;
        }
        replies.remove(position);
        replyAdapter.notifyDataSetChanged();
        replyTotal--;
        // When the last reply is gone, the count line is swapped for the empty view instead of
        // showing a zero count.
        if (replyTotal == 0) {
            replyLine.setVisibility(View.GONE);
            replyEmptyView.setVisibility(View.VISIBLE);
        } else {
            replyCountView.setText(replyTotal + "条回答");
        }
    }

    /**
     * Called from outside this fragment before a removal is flagged. onHiddenChanged passes this
     * value on to onStateChanged.
     */
    public void setRemoveIndex(int removeIndex) {
        this.removeIndex = removeIndex;
    }
}
