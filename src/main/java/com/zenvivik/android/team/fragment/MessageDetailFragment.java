package com.zenvivik.android.team.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvivik.android.R;
import com.zenvivik.android.activity.TeamBase;
import com.zenvivik.android.adapter.MessageDetailAdapter;
import com.zenvivik.android.appwidget.ActivityNavigator;
import com.zenvivik.android.appwidget.ApiClient;
import com.zenvivik.android.util.ImageLoader2;
import com.zenvivik.android.util.JsonUtils;
import com.zenvivik.android.view.PullableListView;
import com.zenvivik.android.view.ninegridlayout.NineGridTeamLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Detail of a team message ("messageid" in requestParams) or of a team object ("objectid" and
 * "objecttype": 16 record, 17 shared threads, 18 card rank), with its paged replies and a reply
 * box. Opened from the team feed, the memorabilia list and TeamBase open_type 8.
 */
public class MessageDetailFragment extends TeamBaseFragment implements PullableListView.OnLoadListener {
    private TeamBase activity;
    private PullableListView listView;
    private MessageDetailAdapter adapter;
    private List<Map<String, Object>> replies = new ArrayList<>();
    private ImageView avatarView, menuIcon;
    private TextView usernameView, datelineView, messageView;
    private NineGridTeamLayout imageGrid;
    private LinearLayout moreLayout;
    private EditText replyEdit;
    private String messageId, objectId, objectType;
    /**
     * Reply the next post answers; "0" answers the message or object itself.
     */
    private String toReplyId = "0";
    private int page = 1;
    private int maxPage = 0;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_message_detail;
    }

    @Override
    protected void initContent(View rootView, Bundle savedInstanceState) {
        activity = (TeamBase) getActivity();
        messageId = activity.requestParams.get("messageid");
        objectId = activity.requestParams.get("objectid");
        objectType = activity.requestParams.get("objecttype");
        if (messageId != null) contentType = "留言";
        else if (objectType.equals("16")) contentType = "大事记";
        else if (objectType.equals("17")) contentType = "分享文章";
        else contentType = "排行榜";
        titleText.setText(contentType);
        menuIcon = (ImageView) rootView.findViewById(R.id.iv_menu);
        menuIcon.setVisibility(View.GONE);
        replyEdit = (EditText) rootView.findViewById(R.id.edit);
        listView = (PullableListView) rootView.findViewById(R.id.reply_list);
        View headView = LayoutInflater.from(activity).inflate(R.layout.fragment_message_detail_head, null);
        avatarView = (ImageView) headView.findViewById(R.id.avatar);
        usernameView = (TextView) headView.findViewById(R.id.username);
        datelineView = (TextView) headView.findViewById(R.id.dateline);
        messageView = (TextView) headView.findViewById(R.id.message);
        imageGrid = (NineGridTeamLayout) headView.findViewById(R.id.nineimg);
        moreLayout = (LinearLayout) headView.findViewById(R.id.more);
        listView.addHeaderView(headView);
        adapter = new MessageDetailAdapter(activity, replies, this);
        listView.setAdapter(adapter);
        listView.setOnLoadListener(this);
        // Opened from a reply notice: the box answers that reply.
        if (activity.requestParams.containsKey("fromNews")) {
            toReplyId = activity.requestParams.get("replyid");
            replyEdit.setHint("回复" + activity.requestParams.get("username"));
        }
        messageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFooter();
            }
        });
        rootView.findViewById(R.id.send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (replyEdit.getText().toString().trim().length() == 0) {
                    activity.showToast("请输入回复内容");
                } else if (checkMemberPermission(activity)) {
                    sendReply(replyEdit.getText().toString().trim());
                }
            }
        });
        onRetry(0);
    }

    /**
     * Loads the detail header, then the first reply page.
     */
    @Override
    protected void onRetry(int retryTimes) {
        subscription = rx.Observable.fromCallable(new Callable<JSONObject>() {
            @Override
            public JSONObject call() {
                ApiClient client = new ApiClient(activity);
                if (messageId != null) return client.getMessageView(messageId);
                if (objectType.equals("16")) return client.getRecordView(objectId);
                if (objectType.equals("17")) return client.getSharedThreadView(objectId);
                return client.getCardRankView(objectId);
            }
        }).subscribeOn(rx.schedulers.Schedulers.io()).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new rx.Observer<JSONObject>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        showFailed(1);
                        activity.showDefaultNetworkError();
                    }

                    @Override
                    public void onNext(JSONObject json) {
                        try {
                            if (json.getInt("errno") == 0) {
                                loaded = true;
                                bindHeader(json.getJSONObject("data"));
                                loadReplies(1);
                            } else {
                                showFailed(1);
                                activity.showToast(json.getString("errstr"));
                            }
                        } catch (Exception e) {
                            showFailed(1);
                            e.printStackTrace();
                        }
                    }
                });
    }

    private void bindHeader(JSONObject data) throws JSONException {
        final String uid = data.getString("uid");
        ImageLoader2.loadImage(data.getString("avatar"), avatarView, activity, R.drawable.ic_launcher_user_icon_y);
        usernameView.setText(data.getString("username"));
        usernameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityNavigator.openPersonalOrTeam(activity, uid, TeamBase.account.getUid());
            }
        });
        datelineView.setText(data.getString("dateline"));
        messageView.setText(data.getString("message"));
        // Read by the reply rows, the permission check and the edit screens.
        activity.requestParams.put("isleader", data.getString("isleader"));
        activity.requestParams.put("canadd", data.getString("canadd"));
        activity.requestParams.put("message", data.getString("message"));
        boolean isAuthor = data.getString("isauthor").equals("1");
        moreLayout.removeAllViews();
        if (messageId != null) {
            menuIcon.setVisibility(isAuthor || data.getString("isleader").equals("1") ? View.VISIBLE : View.GONE);
        } else if (contentType.startsWith("大事记")) {
            activity.requestParams.put("imglist", data.getString("imglist"));
            activity.requestParams.put("sendtime", data.getString("sendtime"));
            activity.requestParams.put("starttime", data.getString("starttime"));
            teamData = data.getJSONObject("shareinfo");
            imageGrid.setTeamBase(activity);
            imageGrid.setIsShowAll(true);
            imageGrid.setUrlList(JsonUtils.jsonArrayToList(activity, data.getJSONArray("imglist")));
            imageGrid.setVisibility(View.VISIBLE);
            // Only the publisher gets the share, edit and delete menu.
            if (isAuthor) contentType = "大事记发布者";
            menuIcon.setVisibility(isAuthor ? View.VISIBLE : View.GONE);
        } else if (contentType.equals("分享文章")) {
            final JSONArray threads = data.getJSONArray("threadinfo");
            for (int i = 0; i < threads.length(); i++) {
                final JSONObject thread = threads.getJSONObject(i);
                View row = LayoutInflater.from(activity).inflate(R.layout.fragment_team_home_item1_more, null);
                row.findViewById(R.id.manager).setVisibility(View.GONE);
                ((TextView) row.findViewById(R.id.subject)).setText(thread.getString("subject"));
                ImageLoader2.loadImage(thread.getString("imgsrc"), (ImageView) row.findViewById(R.id.imgsrc), activity);
                row.findViewById(R.id.click).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ActivityNavigator.openPostDetail(activity, thread.optInt("fid"), thread.optInt("tid"), false);
                    }
                });
                moreLayout.addView(row);
            }
        } else {
            JSONArray users = data.getJSONArray("userlist");
            for (int i = 0; i < users.length(); i++) {
                JSONObject user = users.getJSONObject(i);
                View row = LayoutInflater.from(activity).inflate(R.layout.fragment_team_home_item6_item, null);
                row.findViewById(R.id.rank_img).setVisibility(View.GONE);
                ((TextView) row.findViewById(R.id.rank_text)).setText(user.getString("ranknum"));
                ((TextView) row.findViewById(R.id.username)).setText(user.getString("username"));
                ((TextView) row.findViewById(R.id.num)).setText(ActivityNavigator.formatWithCommas(user.getString("shownum")));
                ImageLoader2.loadImage(user.getString("avatar"), (ImageView) row.findViewById(R.id.avatar), activity);
                moreLayout.addView(row);
            }
        }
        menuIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPopupMenu(activity);
            }
        });
    }

    private void loadReplies(final int pageNo) {
        subscription = rx.Observable.fromCallable(new Callable<JSONObject>() {
            @Override
            public JSONObject call() {
                return messageId != null ? new ApiClient(activity).getMessageReplyList(messageId, pageNo)
                        : new ApiClient(activity).getReplyList(objectId, objectType, pageNo);
            }
        }).subscribeOn(rx.schedulers.Schedulers.io()).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new rx.Observer<JSONObject>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        onRepliesFailed(pageNo);
                        activity.showDefaultNetworkError();
                    }

                    @Override
                    public void onNext(JSONObject json) {
                        try {
                            if (json.getInt("errno") == 0) {
                                JSONObject data = json.getJSONObject("data");
                                if (pageNo == 1) replies.clear();
                                replies.addAll(JsonUtils.jsonArrayToList(activity, data.getJSONArray("replylist")));
                                page = pageNo;
                                adapter.notifyDataSetChanged();
                                // max_page 1 means another page follows, 0 that this was the last.
                                maxPage = data.getInt("max_page");
                                if (maxPage == 0) listView.showNoMore();
                                else listView.showLoading();
                            } else {
                                onRepliesFailed(pageNo);
                                activity.showToast(json.getString("errstr"));
                            }
                        } catch (Exception e) {
                            onRepliesFailed(pageNo);
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * A failed later page is asked for again on the next scroll; a failed first page shows the end
     * footer.
     */
    private void onRepliesFailed(int pageNo) {
        if (pageNo > 1) {
            maxPage = 1;
            listView.showLoading();
        } else {
            listView.showLoadError();
        }
    }

    private void sendReply(final String text) {
        activity.showLoading("发送中");
        subscription = rx.Observable.fromCallable(new Callable<JSONObject>() {
            @Override
            public JSONObject call() {
                return messageId != null ? new ApiClient(activity).replyMessageOne(messageId, text, toReplyId)
                        : new ApiClient(activity).replyObject(objectId, objectType, text, toReplyId);
            }
        }).subscribeOn(rx.schedulers.Schedulers.io()).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new rx.Observer<JSONObject>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        activity.hideLoading();
                        activity.showDefaultNetworkError();
                    }

                    @Override
                    public void onNext(JSONObject json) {
                        activity.hideLoading();
                        try {
                            if (json.getInt("errno") == 0) {
                                activity.showShortToast(json.getString("errstr"));
                                replyEdit.setText("");
                                toReplyId = "0";
                                replyEdit.setHint("说点什么...");
                                activity.toggleSoftInput(false, replyEdit);
                                // The team home reloads its feed to show the new reply count.
                                activity.requestParams.put("need_update", "1");
                                loadReplies(1);
                            } else {
                                activity.showToast(json.getString("errstr"));
                            }
                        } catch (Exception e) {
                            activity.showDefaultNetworkError();
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * Points the reply box at one reply row.
     */
    public void replyTo(Map<String, Object> reply) {
        toReplyId = reply.get("replyid").toString();
        replyEdit.setHint("回复" + reply.get("username").toString());
        replyEdit.requestFocus();
        activity.toggleSoftInput(true, replyEdit);
    }

    /**
     * Points the reply box back at the message or object itself.
     */
    @Override
    protected void showFooter() {
        toReplyId = "0";
        replyEdit.setHint("说点什么...");
        replyEdit.requestFocus();
        activity.toggleSoftInput(true, replyEdit);
    }

    /**
     * Called by TeamBase once the reply at position is deleted.
     */
    @Override
    public void onStateChanged(int position) {
        replies.remove(position);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onLoad() {
        // Same paging rule as the other team lists: only while maxPage is 1, zeroed before the call.
        if (maxPage == 1) {
            maxPage = 0;
            loadReplies(page + 1);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // An edit made on SendMessageFragment or SendMemorabiliaFragment reloads the header.
        if (!hidden && activity.requestParams.containsKey("iseditsuccess")) {
            activity.requestParams.remove("iseditsuccess");
            onRetry(0);
        }
    }

    @Override
    protected void goBack() {
        if (activity != null) {
            activity.toggleSoftInput(false, replyEdit);
            activity.popFragment();
        }
    }

    @Override
    public void onDestroyView() {
        // The keys describe this item only; SendMessageFragment takes a left-over messageid as
        // an edit.
        activity.requestParams.remove("messageid");
        activity.requestParams.remove("objectid");
        activity.requestParams.remove("objecttype");
        activity.requestParams.remove("message");
        super.onDestroyView();
    }
}
