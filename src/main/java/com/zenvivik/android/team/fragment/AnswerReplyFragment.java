package com.zenvivik.android.team.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvivik.android.R;
import com.zenvivik.android.activity.TeamBase;
import com.zenvivik.android.adapter.AnswerReplyAdapter;
import com.zenvivik.android.appwidget.ActivityNavigator;
import com.zenvivik.android.appwidget.ApiClient;
import com.zenvivik.android.util.ImageLoader2;
import com.zenvivik.android.util.JsonUtils;
import com.zenvivik.android.view.PullableListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONObject;

/**
 * Comments on one answer of a Q&A topic, with a reply box. requestParams "toreplyid" names the
 * answer. From TopicDetailAdapter ("isreply" set) the answer header comes from the "to*" keys;
 * from TeamBase open_type 9 it comes with the first comment page.
 */
public class AnswerReplyFragment extends TeamBaseFragment implements PullableListView.OnLoadListener {
    private TeamBase activity;
    private PullableListView listView;
    private AnswerReplyAdapter adapter;
    private List<Map<String, Object>> comments = new ArrayList<>();
    private View headView;
    private EditText replyEdit;
    private String parentId;
    /**
     * Reply or comment the next post answers; the answer itself by default.
     */
    private String toReplyId;
    private int page = 1;
    private int maxPage = 0;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_message_detail;
    }

    @Override
    protected void initContent(View rootView, Bundle savedInstanceState) {
        activity = (TeamBase) getActivity();
        contentType = "问答";
        titleText.setText("评论");
        rootView.findViewById(R.id.iv_menu).setVisibility(View.GONE);
        parentId = activity.requestParams.get("toreplyid");
        toReplyId = parentId;
        replyEdit = (EditText) rootView.findViewById(R.id.edit);
        listView = (PullableListView) rootView.findViewById(R.id.reply_list);
        headView = LayoutInflater.from(activity).inflate(R.layout.fragment_message_detail_head, null);
        listView.addHeaderView(headView);
        adapter = new AnswerReplyAdapter(activity, comments, this);
        listView.setAdapter(adapter);
        listView.setOnLoadListener(this);
        if (activity.requestParams.containsKey("isreply")) {
            bindHeader(activity.requestParams.get("touid"), activity.requestParams.get("tousername"),
                    activity.requestParams.get("toavatar"), activity.requestParams.get("todateline"),
                    activity.requestParams.get("tomessage"), activity.requestParams.get("toclassname"),
                    activity.requestParams.get("toclassurl"));
        }
        // Opened from a reply notice: the box answers that comment.
        if (activity.requestParams.containsKey("fromNews")) {
            toReplyId = activity.requestParams.get("replyid");
            replyEdit.setHint("回复" + activity.requestParams.get("username"));
        }
        headView.findViewById(R.id.message).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFooter();
            }
        });
        rootView.findViewById(R.id.send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (replyEdit.getText().toString().trim().length() == 0) {
                    activity.showToast("请输入评论内容");
                } else if (checkMemberPermission(activity)) {
                    sendComment(replyEdit.getText().toString().trim());
                }
            }
        });
        onRetry(0);
    }

    private void bindHeader(final String uid, String username, String avatar, String dateline, String message,
                            String className, final String classUrl) {
        ImageLoader2.loadImage(avatar, (ImageView) headView.findViewById(R.id.avatar), activity, R.drawable.ic_launcher_user_icon_y);
        TextView usernameView = (TextView) headView.findViewById(R.id.username);
        usernameView.setText(username);
        usernameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityNavigator.openPersonalOrTeam(activity, uid, TeamBase.account.getUid());
            }
        });
        ((TextView) headView.findViewById(R.id.dateline)).setText(dateline);
        activity.setHtmlText((TextView) headView.findViewById(R.id.message), message);
        TextView classView = (TextView) headView.findViewById(R.id.title);
        classView.setVisibility(className.equals("") ? View.GONE : View.VISIBLE);
        classView.setText(className);
        classView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityNavigator.openAdvertisement(activity, classUrl);
            }
        });
        // The answer's own menu: delete for leaders and its author, report for everyone.
        final ImageView arrowIcon = (ImageView) headView.findViewById(R.id.iv_arrow);
        arrowIcon.setVisibility(View.VISIBLE);
        arrowIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.showReplyMenu(arrowIcon, activity.requestParams.get("isleader").equals("1")
                        || TeamBase.account.getUid().equals(uid) ? 1 : 0, true, parentId, -1, AnswerReplyFragment.this);
            }
        });
    }

    /**
     * Loads the first comment page; also the retry of the failed view.
     */
    @Override
    protected void onRetry(int retryTimes) {
        loadComments(1);
    }

    private void loadComments(final int pageNo) {
        page = pageNo;
        subscription = rx.Observable.fromCallable(new Callable<JSONObject>() {
            @Override
            public JSONObject call() {
                return new ApiClient(activity).getCommentList(parentId, pageNo);
            }
        }).subscribeOn(rx.schedulers.Schedulers.io()).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new rx.Observer<JSONObject>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        showFailed(pageNo);
                        listView.showLoadError();
                        activity.showDefaultNetworkError();
                    }

                    @Override
                    public void onNext(JSONObject json) {
                        try {
                            if (json.getInt("errno") == 0) {
                                JSONObject data = json.getJSONObject("data");
                                // Without the topic screen underneath, the answer and the
                                // viewer's rights come with the first page.
                                if (!loaded && !activity.requestParams.containsKey("isreply")) {
                                    JSONObject answer = data.getJSONObject("replyinfo");
                                    activity.requestParams.put("isleader", data.getString("isleader"));
                                    activity.requestParams.put("canadd", data.getString("canadd"));
                                    bindHeader(answer.getString("uid"), answer.getString("username"), answer.getString("avatar"),
                                            answer.getString("dateline"), answer.getString("message"),
                                            answer.getString("classname"), answer.getString("classurl"));
                                }
                                loaded = true;
                                if (pageNo == 1) comments.clear();
                                comments.addAll(JsonUtils.jsonArrayToList(activity, data.getJSONArray("replylist")));
                                adapter.notifyDataSetChanged();
                                // max_page 1 means another page follows, 0 that this was the last.
                                maxPage = data.getInt("max_page");
                                if (maxPage == 0) listView.showNoMore();
                                else listView.showLoading();
                            } else {
                                showFailed(pageNo);
                                listView.showLoadError();
                                activity.showToast(json.getString("errstr"));
                            }
                        } catch (Exception e) {
                            showFailed(pageNo);
                            listView.showLoadError();
                            e.printStackTrace();
                        }
                    }
                });
    }

    private void sendComment(final String text) {
        activity.showLoading("发送中");
        subscription = rx.Observable.fromCallable(new Callable<JSONObject>() {
            @Override
            public JSONObject call() {
                return new ApiClient(activity).topicReplyTwo(toReplyId, parentId, text);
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
                                toReplyId = parentId;
                                replyEdit.setHint("说点什么...");
                                activity.toggleSoftInput(false, replyEdit);
                                loadComments(1);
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
     * Points the reply box at one comment.
     */
    public void replyTo(Map<String, Object> comment) {
        toReplyId = comment.get("replyid").toString();
        replyEdit.setHint("回复" + comment.get("username").toString());
        replyEdit.requestFocus();
        activity.toggleSoftInput(true, replyEdit);
    }

    /**
     * Points the reply box back at the answer.
     */
    @Override
    protected void showFooter() {
        toReplyId = parentId;
        replyEdit.setHint("说点什么...");
        replyEdit.requestFocus();
        activity.toggleSoftInput(true, replyEdit);
    }

    /**
     * Called by TeamBase once a reply is deleted: -1 is the answer itself, which the topic screen
     * then drops (see TopicDetailFragment.setRemoveIndex), otherwise the comment at position.
     */
    @Override
    public void onStateChanged(int position) {
        if (position < 0) {
            activity.requestParams.put("needremoveitem", "");
            goBack();
        } else {
            comments.remove(position);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onLoad() {
        // Same paging rule as the other team lists: only while maxPage is 1, zeroed before the call.
        if (maxPage == 1) {
            maxPage = 0;
            loadComments(page + 1);
        }
    }

    @Override
    protected void goBack() {
        if (activity != null) {
            activity.toggleSoftInput(false, replyEdit);
            activity.popFragment();
        }
    }
}
