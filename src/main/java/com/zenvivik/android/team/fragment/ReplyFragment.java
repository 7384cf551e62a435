/*
 * Composes an answer to a question topic on top of BaseDraftFragment's editor, with shared state
 * held in the TeamBase activity's requestParams. Setup seeds classid, classname and coverimg,
 * clears message, and shows the keyboard. The add-class view pushes ClassSelectFragment; when this
 * fragment is shown again, onHiddenChanged shows the class bar if requestParams holds a non-empty
 * classname. buildPostJson posts the reply through ApiClient and, when errno is 0, stores a
 * locally built reply record in preferences under topic_reply_one. onDestroyView resets the soft
 * input mode and removes the reply-target keys.
 */
package com.zenvivik.android.team.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvivik.android.R;
import com.zenvivik.android.activity.TeamBase;
import com.zenvivik.android.activitys.BaseActivity;
import com.zenvivik.android.appwidget.ApiClient;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ReplyFragment extends BaseDraftFragment {
    /**
     * Counts as content when deciding whether send is enabled, alongside typed text and a selected
     * class.
     */
    private boolean hasExtraContent = false;
    /**
     * Set only by onHiddenChanged after a class name was found, and cleared by the delete icon; it
     * decides whether classid and classname go into the post.
     */
    private boolean classSelected = false;

    private TeamBase activity;
    private LinearLayout bottomLayout;
    private View bottomLine;
    private TextView classTextView, addClassView, titleView;
    private ImageView deleteClassIcon;
    private Bitmap pendingBitmap = null;
    /**
     * Chooses whether the cached reply record copies touid and tousername from requestParams or
     * uses an empty name and uid "0".
     */
    private boolean isReplyingToUser = false;
    private List<String> imagePaths = new ArrayList<>();

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_answer;
    }

    @Override
    protected void onViewCreatedExtra(View view, Bundle savedInstanceState) {
        activity = (TeamBase) getActivity();

        bottomLine = view.findViewById(R.id.bottom_line);
        bottomLayout = (LinearLayout) view.findViewById(R.id.bottom);
        classTextView = (TextView) view.findViewById(R.id.tv_class);
        deleteClassIcon = (ImageView) view.findViewById(R.id.del_class);
        addClassView = (TextView) view.findViewById(R.id.add_class);
        titleView = (TextView) view.findViewById(R.id.title);

        initViews(view, activity);

        // The class label is capped at 79% of the screen width, e.g. (int)(1080 × 0.79) = 853 px
        // on a 1080 px screen.
        classTextView.setMaxWidth((int) (activity.getScreenWidth() * 0.79));

        titleText.setText("回答");
        titleView.setText("问答：" + activity.requestParams.get("title"));

        // Overwrites any earlier class selection; classid "0" with an empty classname means no
        // class.
        activity.requestParams.put("classid", "0");
        activity.requestParams.put("classname", "");
        activity.requestParams.put("coverimg", "");

        // The window resizes above the keyboard while this screen is up; onDestroyView resets the
        // mode.
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        messageEdit.setFocusableInTouchMode(true);
        messageEdit.setFocusable(true);
        messageEdit.requestFocus();

        activity.requestParams.remove("message");
    }

    @Override
    public void onDestroyView() {
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED);
        if (pendingBitmap != null) {
            pendingBitmap = null;
        }
        // Clearing the reply target here keeps the next answer screen from addressing the same
        // user.
        if (activity.requestParams.containsKey("touid")) {
            activity.requestParams.remove("touid");
        }
        if (activity.requestParams.containsKey("tousername")) {
            activity.requestParams.remove("tousername");
        }
        super.onDestroyView();
    }

    @Override
    protected void finishEditing() {
        if (activity != null) {
            activity.popFragment();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Runs only when the fragment is shown again, after views exist (bottomLayout is null
        // before that) and with a non-empty classname. Showing it with no class changes nothing,
        // and hiding it only dismisses the keyboard.
        if (!hidden && bottomLayout != null && activity.requestParams.containsKey("classname")
                && !activity.requestParams.get("classname").equals("")) {
            classSelected = true;
            bottomLayout.setVisibility(View.VISIBLE);
            bottomLine.setVisibility(View.VISIBLE);
            classTextView.setText(activity.requestParams.get("classname"));
            // Re-evaluates the send button, since a selected class alone is enough to enable it.
            onContentChanged();
        } else if (hidden) {
            activity.toggleSoftInput(false, messageEdit);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // messageEdit already took focus in onViewCreatedExtra, so the keyboard opens on it.
        activity.toggleSoftInput(true, messageEdit);

        deleteClassIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the flag is cleared; classid and classname stay in requestParams but are
                // ignored by buildPostJson while the flag is false.
                classSelected = false;
                bottomLayout.setVisibility(View.GONE);
                bottomLine.setVisibility(View.GONE);
                onContentChanged();
            }
        });

        addClassView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.addFragment(new ClassSelectFragment());
            }
        });
    }

    @Override
    protected JSONObject buildPostJson() {
        String classId;
        // With no class the id is an empty string, not the "0" seeded in requestParams.
        if (classSelected) {
            classId = activity.requestParams.get("classid");
        } else {
            classId = "";
        }

        JSONObject response = new ApiClient(activity).topicReplyOne(
                activity.requestParams.get("topicid"),
                htmlContent,
                classId
        );

        try {
            // Only errno 0 builds and caches the local record. Any other value, or a JSONException
            // from a missing errno or data field, leaves preferences untouched, and the response
            // is still returned.
            if (response.getInt("errno") == 0) {
                JSONObject topicReplyOne = new JSONObject();
                if (isReplyingToUser) {
                    topicReplyOne.put("touid", activity.requestParams.get("touid"));
                    topicReplyOne.put("tousername", activity.requestParams.get("tousername"));
                } else {
                    topicReplyOne.put("tousername", "");
                    topicReplyOne.put("touid", "0");
                }
                topicReplyOne.put("replyid", response.getJSONObject("data").get("replyid"));
                topicReplyOne.put("uid", BaseActivity.account.getUid());
                // An empty username in requestParams falls back to the logged-in account's name.
                topicReplyOne.put("username", activity.requestParams.get("username").equals("") ?
                        BaseActivity.account.getUsername() : activity.requestParams.get("username"));
                topicReplyOne.put("avatar", BaseActivity.account.getAvatar());
                // dateline is a display string rather than a timestamp, and the new reply starts
                // with replynum "0".
                topicReplyOne.put("dateline", "刚刚");
                topicReplyOne.put("classid", classId);
                topicReplyOne.put("classname",
                        classSelected && activity.requestParams.containsKey("classname") ?
                                activity.requestParams.get("classname") : "");
                topicReplyOne.put("classurl",
                        classSelected && activity.requestParams.containsKey("classurl") ?
                                activity.requestParams.get("classurl") : "");
                topicReplyOne.put("message", htmlContent);
                topicReplyOne.put("replynum", "0");
                // The record is stored as a JSON string; apply writes it to disk in the
                // background.
                BaseActivity.appPrefs.edit().putString("topic_reply_one",
                        topicReplyOne.toString()).apply();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return response;
    }

    @Override
    protected void onContentChanged() {
        // The colour and flag change only on a transition. With sendEnabled false, typing a first
        // character turns it blue and true; deleting the last character with no class and no extra
        // content turns it grey and false.
        if (sendEnabled && htmlContent.length() == 0 && !classSelected
                && !hasExtraContent) {
            sendText.setTextColor(ContextCompat.getColor(
                    activity, R.color.changgray));
            sendEnabled = false;
        } else if (!sendEnabled
                && (htmlContent.length() > 0 || hasExtraContent || classSelected )) {
            sendText.setTextColor(ContextCompat.getColor(
                    activity, R.color.newblue));
            sendEnabled = true;
        }
    }
}
