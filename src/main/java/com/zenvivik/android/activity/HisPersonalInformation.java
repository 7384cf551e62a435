package com.zenvivik.android.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import com.zenvivik.android.R;
import com.zenvivik.android.activitys.BaseActivity;
import com.zenvivik.android.manager.ResourceManager;
import com.zenvivik.android.net.NetworkHelper;
import com.zenvivik.android.util.ImageLoader2;

/**
 * Profile screen for another user. It reads uid, allowpm and ismutual from the intent, then loads
 * and shows that user's details.
 */
@SuppressLint("NewApi")
public class HisPersonalInformation extends BaseActivity {
    NetworkHelper helper = new NetworkHelper();
    private final String simpleName = this.getClass().getSimpleName();
    private Intent intent;
    private String dataString;
    private String typeString;
    boolean allowPrivateMessage = false;
    View.OnClickListener clickListener = new PersonalInfoClickListener(this);
    JSONObject userInfo;
    String uid;

    int mutualState;
    int allowPmState;
    private RelativeLayout relationLayout;
    private LinearLayout forumLayout;
    Drawable joinBackground;
    Drawable grayBackground;
    private Drawable grayBackgroundAlt;
    private FrameLayout emptyView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_his_person_information);
        initTitleBar();
        setTitleText("TA的个人信息");

        // Views must be looked up before the click listeners below are attached, or those calls
        // hit null fields.
        initViews();
        intent = getIntent();
        dataString = intent.getStringExtra("data");
        typeString = intent.getStringExtra("type");
        uid = intent.getStringExtra("uid");
        // -1 marks a missing extra. It never enables private messages, and it matches no branch in
        // updateRelationButton.
        allowPmState = intent.getIntExtra("allowpm", -1);
        mutualState = intent.getIntExtra("ismutual", -1);
        // The handler is created before the load thread starts, so it already exists when the task
        // runs.
        initHandler();
        loadUserInfo();
        // 设置点击监听
        relationView.setOnClickListener(clickListener);
        relationIcon.setOnClickListener(clickListener);
        relationLayout.setOnClickListener(clickListener);
        sendView.setOnClickListener(clickListener);
        ForumClickListener forumClickListener = new ForumClickListener(this);
        forumButton.setOnClickListener(forumClickListener);
    }

    Handler handler;

    /**
     * Each getString throws JSONException on a missing key. Fields bound before the failing key
     * keep their new text, and uid is replaced only if every read succeeds.
     */
    final void bindUserInfo() throws JSONException {
        ImageLoader2.loadImage(userInfo.getString("avatar"), avatarView, this);
        nameView.setText(userInfo.getString("username"));
        sexView.setText(userInfo.getString("sex"));
        ageView.setText(userInfo.getString("stage"));
        signatureView.setText(userInfo.getString("signature"));
        industryView.setText(userInfo.getString("industry"));
        provinceView.setText(userInfo.getString("province"));
        // An empty forum name leaves the forum row at its layout visibility, because this method
        // never hides it.
        if (!userInfo.getString("forumname").equals("")) {
            forumLayout.setVisibility(View.VISIBLE);
            forumNameView.setText(userInfo.getString("forumname"));
        }
        // The uid from the response replaces the one passed in the intent.
        uid = userInfo.getString("uid");
    }

    @SuppressLint("NewApi")
    private void initHandler() {
        handler = new InfoHandler(this);
    }

    private void loadUserInfo() {
        showLoading();
        // The load runs on its own thread, since views may only be touched from the main thread.
        new Thread(new InfoLoadTask(this)).start();
    }

    public void setViewBackground(ImageView view, Drawable drawable) {
        // setBackground exists only from API 16, so older devices use the deprecated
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
        // The drawables are reloaded on every call. Both gray fields come from the same resource.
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
}
