/*
 * Shows another user's profile and lets the viewer follow or unfollow them and open a private
 * letter to them. onCreate reads the uid and the allow-message and follow flags from the intent,
 * then a background thread fetches the profile and posts it to a main-thread Handler, which binds
 * the fields and refreshes the follow button. A click on the relation views starts a follow or
 * unfollow request on another thread, which reports back to the same handler as message 2. The
 * handler and listeners read and write the activity's package-private fields directly, so the
 * handler must exist before the load thread starts.
 */
package com.zenvivik.android.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import com.zenvivik.android.R;
import com.zenvivik.android.activitys.BaseActivity;
import com.zenvivik.android.activitys.MyForumActivity;
import com.zenvivik.android.appwidget.ActivityNavigator;
import com.zenvivik.android.appwidget.ApiClient;
import com.zenvivik.android.manager.ResourceManager;
import com.zenvivik.android.net.NetworkHelper;
import com.zenvivik.android.util.ImageLoader2;
import com.zenvivik.android.view.CustomDialogToast;

@SuppressLint("NewApi")
public class HisPersonalInformation extends BaseActivity {
    NetworkHelper helper = new NetworkHelper();
    private final String simpleName = this.getClass().getSimpleName();
    private Intent intent;
    private String dataString;
    private String typeString;
    /**
     * Set only in updateRelationButton, which runs after a successful profile load or a successful
     * follow result; until then, and after a failed load, the send view refuses to open a letter.
     */
    boolean allowPrivateMessage = false;
    View.OnClickListener clickListener = new PersonalInfoClickListener(this);
    JSONObject userInfo;
    String uid;

    /**
     * 0 means not followed, 1 followed and 2 mutual, as updateRelationButton shows; the intent
     * default -1 leaves the button as the layout draws it and still counts as not followed when
     * clicked.
     */
    int mutualState;
    /**
     * Only 1 allows private messages; the -1 default from a missing extra disallows them.
     */
    int allowPmState;
    private RelativeLayout relationLayout;
    private LinearLayout forumLayout;
    /**
     * Reloaded from resources on every updateRelationButton call.
     */
    Drawable joinBackground;
    Drawable grayBackground;
    private Drawable grayBackgroundAlt;
    private FrameLayout emptyView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_his_person_information);
        initTitleBar();
        setMenuTitle("TA的个人信息");

        initViews();
        intent = getIntent();
        dataString = intent.getStringExtra("data");
        typeString = intent.getStringExtra("type");
        uid = intent.getStringExtra("uid");
        allowPmState = intent.getIntExtra("allowpm", -1);
        mutualState = intent.getIntExtra("ismutual", -1);
        // Must come before loadUserInfo, because the load thread calls handler.obtainMessage and
        // would fail on a null handler.
        initHandler();
        loadUserInfo();
        // 设置点击监听
        relationView.setOnClickListener(clickListener);
        relationIcon.setOnClickListener(clickListener);
        relationLayout.setOnClickListener(clickListener);
        // sendView shares the relation listener, which tells the two apart by view id; only the
        // send text view opens a letter.
        sendView.setOnClickListener(clickListener);
        ForumClickListener forumClickListener = new ForumClickListener(this);
        forumButton.setOnClickListener(forumClickListener);
    }

    Handler handler;

    /**
     * A missing key binds as empty text, and a missing uid keeps the one passed in the intent.
     */
    final void bindUserInfo() throws JSONException {
        ImageLoader2.loadImage(userInfo.optString("avatar"), avatarView, this);
        nameView.setText(userInfo.optString("username"));
        sexView.setText(userInfo.optString("sex"));
        ageView.setText(userInfo.optString("stage"));
        signatureView.setText(userInfo.optString("signature"));
        industryView.setText(userInfo.optString("industry"));
        provinceView.setText(userInfo.optString("province"));
        // The forum row is shown only for a non-empty forum name and is never hidden here, so it
        // otherwise keeps the visibility the layout gives it.
        if (!userInfo.optString("forumname").equals("")) {
            forumLayout.setVisibility(View.VISIBLE);
            forumNameView.setText(userInfo.optString("forumname"));
        }
        // Later follow requests, the private letter and the forum list all use this uid, so a
        // server uid replaces the intent's.
        uid = userInfo.optString("uid", uid);
    }

    @SuppressLint("NewApi")
    private void initHandler() {
        handler = new InfoHandler(this);
    }

    private void loadUserInfo() {
        showDefaultLoadingDialog();
        // The network call runs off the main thread; its result returns through the handler, which
        // also dismisses the loading dialog.
        new Thread(new InfoLoadTask(this)).start();
    }

    public void setViewBackground(ImageView view, Drawable drawable) {
        // setBackground exists only from Jelly Bean (API 16), so older devices use the deprecated
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackgroundDrawable(drawable);
        } else {
            view.setBackground(drawable);
        }
    }

    Map<String, Object> infoMap;

    @SuppressLint({"ResourceAsColor", "NewApi"})
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    final void updateRelationButton() {
        //判断是否允许私信
        if (allowPmState == 1) {
            allowPrivateMessage = true;
        } else {
            allowPrivateMessage = false;
        }
        Resources resources = getResources();
        joinBackground = resources.getDrawable(R.drawable.forum_detail_join_btn_line_bg);
        grayBackground = resources.getDrawable(R.drawable.forum_detail_join_btn_gray_line_bg);
        grayBackgroundAlt = resources.getDrawable(R.drawable.forum_detail_join_btn_gray_line_bg);
        // 按关注状态刷新关注按钮的文字、颜色和背景
        if (mutualState == 0) {
            relationView.setText("关注");
            relationView.setTextColor(getResources().getColor(R.color.newblue));
            setViewBackground(relationIcon, joinBackground);
        } else if (mutualState == 1) {
            relationView.setText("已关注");
            relationView.setTextColor(getResources().getColor(R.color.changgray));
            setViewBackground(relationIcon, grayBackground);
        } else if (mutualState == 2) {
            relationView.setText("互相关注");
            relationView.setTextColor(getResources().getColor(R.color.changgray));
            setViewBackground(relationIcon, grayBackgroundAlt);
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void initViews() {
        avatarView = (ImageView) findViewById(R.id.iv_his_personal_information_avatar);
        nameView = (TextView) findViewById(R.id.tv_his_personal_information_name);
        sexView = (TextView) findViewById(R.id.tv_his_personal_information_sex);
        ageView = (TextView) findViewById(R.id.tv_his_personal_information_age);
        signatureView = (TextView) findViewById(R.id.tv_his_personal_information_signature);
        industryView = (TextView) findViewById(R.id.tv_his_personal_information_industry);
        provinceView = (TextView) findViewById(R.id.tv_his_personal_information_province);
        relationView = (TextView) findViewById(R.id.tv_his_personal_information_relation);
        relationIcon = (ImageView) findViewById(R.id.iv_his_personal_information_relation);
        sendIcon = (ImageView) findViewById(R.id.iv_his_personal_information_send);
        sendView = (TextView) findViewById(R.id.tv_his_personal_information_send);
        sendLayout = (RelativeLayout) findViewById(R.id.rl_his_personal_information_send);
        relationLayout = (RelativeLayout) findViewById(R.id.rl_his_personal_information_relation);
        forumLayout = (LinearLayout) findViewById(R.id.ll_his_personal_information_forum);
        forumNameView = (TextView) findViewById(R.id.tv_his_personal_information_forum);
        forumButton = (TextView) findViewById(R.id.tv_my_thread_foot_forum);
        relationLoadingView = (ImageView) findViewById(R.id.iv_his_personal_information_relation_loading);
        emptyView = (FrameLayout) findViewById(R.id.empty_view_failed_to_load);
    }

    private ImageView avatarView;
    private TextView nameView;
    private TextView sexView;
    private TextView ageView;
    private TextView signatureView;
    private TextView industryView;
    private TextView provinceView;
    TextView relationView;
    ImageView relationIcon;
    ImageView relationLoadingView;
    private ImageView sendIcon;
    private TextView sendView;
    RelativeLayout sendLayout;
    private TextView forumNameView;
    private TextView forumButton;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ResourceManager.release();
    }

    /** Loads the user's profile (data.userinfo) and hands it to the handler as what 1. */
    static class InfoLoadTask implements Runnable {
        HisPersonalInformation activity;

        InfoLoadTask(HisPersonalInformation activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            // The message is taken before the request so it is sent even when the call throws; obj
            // then stays null.
            Message msg = activity.handler.obtainMessage(1);
            try {
                // A missing data or userinfo key throws JSONException, which leaves obj null just
                // like a network error, and the handler reports both as a failed load.
                msg.obj = new ApiClient(activity).getPersonalCenter(activity.uid).getJSONObject("data").getJSONObject("userinfo");
            } catch (Exception e) {
                e.printStackTrace();
            }
            msg.sendToTarget();
        }
    }

    /** what 1: profile loaded (obj null on failure); what 2: follow request done, arg1 the new state or -1 (obj message). */
    static class InfoHandler extends Handler {
        HisPersonalInformation activity;

        InfoHandler(HisPersonalInformation activity) {
            this.activity = activity;
        }

        @Override
        public void handleMessage(Message msg) {
            // Any message other than 1 is treated as a follow result, since only the click
            // listener sends what 2.
            if (msg.what == 1) {
                activity.dismissLoadingDialog();
                // A failed load shows the empty view and returns before updateRelationButton, so
                // the follow button and private-letter flag keep their initial state.
                if (msg.obj == null) {
                    activity.emptyView.setVisibility(View.VISIBLE);
                    CustomDialogToast.makeCustomToast(activity, "网络不给力", 0, Toast.LENGTH_SHORT).show();
                    return;
                }
                activity.userInfo = (JSONObject) msg.obj;
                try {
                    activity.bindUserInfo();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                // Runs before the error check so the spinner stops on both success and failure.
                activity.hideRotatingView(activity.relationLoadingView);
                if (msg.arg1 < 0) {
                    CustomDialogToast.makeCustomToast(activity, (String) msg.obj, 0, Toast.LENGTH_SHORT).show();
                    return;
                }
                // The new state comes from the request itself, 1 after a follow and 0 after an
                // unfollow, not from the server's view of the relation; unfollowing from state 2
                // therefore shows "关注".
                activity.mutualState = msg.arg1;
            }
            activity.updateRelationButton();
        }
    }

    /** The relation views follow or unfollow the user; the send views open a private letter. */
    static class PersonalInfoClickListener implements View.OnClickListener {
        HisPersonalInformation activity;

        PersonalInfoClickListener(HisPersonalInformation activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.tv_his_personal_information_send) {
                if (!activity.allowPrivateMessage) {
                    CustomDialogToast.makeCustomToast(activity, "对方不接收私信", 0, Toast.LENGTH_SHORT).show();
                    return;
                }
                HashMap<String, Object> item = new HashMap<String, Object>();
                item.put("uid", activity.uid);
                // userInfo is still null when the profile load failed, so the letter then carries
                // empty name and avatar.
                item.put("username", activity.userInfo == null ? "" : activity.userInfo.optString("username"));
                item.put("avatar", activity.userInfo == null ? "" : activity.userInfo.optString("avatar"));
                ActivityNavigator.openPrivateLetter(activity, item, "HisPersonalCenterActivity");
                return;
            }
            // A running request keeps its spinner animation until the handler stops it.
            if (activity.relationLoadingView.getAnimation() != null) return;
            activity.showRotatingView(activity.relationLoadingView);
            // States 0 and -1 send a follow; 1 and 2 send an unfollow.
            final boolean follow = activity.mutualState <= 0;
            new Thread() {
                @Override
                public void run() {
                    // arg1 starts at -1 with a network-failure text, so any exception, including a
                    // uid that Integer.parseInt rejects, reaches the handler as a failure.
                    Message msg = activity.handler.obtainMessage(2, -1, 0, "网络不给力");
                    try {
                        ApiClient api = new ApiClient(activity);
                        JSONObject json = follow ? api.addFollow(Integer.parseInt(activity.uid)) : api.cancelFollow(Integer.parseInt(activity.uid));
                        // On success arg1 holds the new state; on a nonzero errno it stays -1 and
                        // the server's errstr replaces the default message.
                        if (json.getInt("errno") == 0) msg.arg1 = follow ? 1 : 0;
                        else msg.obj = json.getString("errstr");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    msg.sendToTarget();
                }
            }.start();
        }
    }

    /** Lists the forums this user belongs to. */
    static class ForumClickListener implements View.OnClickListener {
        HisPersonalInformation activity;

        ForumClickListener(HisPersonalInformation activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            // Passes the current uid, which may already be the one bound from the profile rather
            // than the intent's.
            activity.startActivity(new Intent(activity, MyForumActivity.class).putExtra("uid", activity.uid));
        }
    }
}
