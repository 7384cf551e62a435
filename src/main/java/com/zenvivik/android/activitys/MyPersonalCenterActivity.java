/*
 * Shows the current user's profile in a header view at the top of a list. On create, loadData
 * starts one thread that posts any cached profile and, when the network is up, shows a loading
 * dialog and starts a second thread that fetches the profile from the API. Both threads post
 * message what 1 to the handler, with arg1 0 for the cached copy and 1 for the fetched result. On
 * its first usable message the handler builds the header and adapter, then binds the fields. The
 * destroyed flag and the queue clearing in onDestroy keep late messages from touching the views.
 */
package com.zenvivik.android.activitys;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvivik.android.R;
import com.zenvivik.android.adapter.PersonalCenterAdapter;
import com.zenvivik.android.appwidget.ActivityNavigator;
import com.zenvivik.android.appwidget.ApiClient;
import com.zenvivik.android.net.NetworkHelper;
import com.zenvivik.android.dialog.LoadingDialog;
import com.zenvivik.android.util.AppLog;
import com.zenvivik.android.util.ImageLoader2;
import com.zenvivik.android.view.CustomDialogToast;
import com.zenvivik.android.view.XListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的个人中心页面
 */
public class MyPersonalCenterActivity extends BaseActivity implements
		XListView.XListViewListener {

	/** 网络帮助类 */
	NetworkHelper networkHelper = new NetworkHelper();
	/** log标示 可用用于Logger */
	final String tag = getClass().getSimpleName();

	/** 滚动控件 */
	XListView listView;
	/** 适配器的数据 */
	List<Map<String, Object>> dataList;
	/** 适配器 */
	PersonalCenterAdapter adapter;
	/** ui handler */
	Handler handler;
	/** 页面已销毁 */
	private boolean destroyed;
	/** 布局提取器 */
	private LayoutInflater inflater;
	/** 头部视图 */
	private View headerView;
	/** 用户信息json */
	JSONObject userInfoJson;
	/** 用户名控件 */
	private TextView usernameView;

	/** 地域 */
	private TextView provinceView;
	/** 行业 */
	private TextView industryView;
	/** 年龄 */
	private TextView stageView;
	/** 性别 */
	private TextView sexView;
	/** 签名 */
	private TextView signatureView;

	/** 论坛数 */
	private TextView forumsNumView;
	/** 帖子数 */
	private TextView threadsNumView;
	/** 关注数 */
	private TextView followsNumView;
	/** 粉丝数 */
	private TextView fansNumView;
	/** 头像 */
	private ImageView avatarView;

	View.OnClickListener clickListener = new PersonalCenterClickListener(
			this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_personal_center);

		setMenuTitle("我的个人中心");
		initTitleBar();

		initViews();
	}

	/**
	 * 初始化控件
	 */
	@SuppressLint("HandlerLeak")
	private void initViews() {
		// Kept for initHeaderView, which runs later on the handler, once the first profile
		// arrives.
		inflater = LayoutInflater.from(this);

		listView = (XListView) findViewById(R.id.xlv_personal_center_list);

		// Both pull gestures are off, so the empty onRefresh and onLoadMore callbacks have nothing
		// to handle.
		listView.setPullLoadEnable(false);
		listView.setPullRefreshEnable(false);
		listView.setXListViewListener(this);
		// Must be created before loadData, because both runnables post through activity.handler.
		// Built on the UI thread, so bindUserInfo runs there.
		handler = new PersonalCenterHandler(this);

		loadData();
	}

	/**
	 * 加载数据
	 */
	private void loadData() {
		// 初始化数据
		new Thread(new BackgroundLoadRunnable(this)).start();
		// load data
		if (!networkHelper.isNetworkAvailable(this)) {
			// Offline, only the cached profile, if one exists, can appear, and no loading dialog
			// is shown.
			AppLog.log(tag, "检查网络 网路不给力...11111111111");
			CustomDialogToast.makeCustomToast(this, "网络不给力", 0, Toast.LENGTH_SHORT).show();
		} else {
			// 加载中状态
			showLoading(this, "数据加载中");
			// loadData
			new Thread(new ProfileLoadRunnable(this)).start();
		}
	}

	/**
	 * 绑定用户数据到view
	 */
	private void bindUserInfo(JSONObject json, Message msg)
			throws JSONException {
		// A missing key throws JSONException, which the handler logs. Fields set before the
		// failing key keep their new text.
		JSONObject profileJson = json.getJSONObject("data")
				.getJSONObject("user_info");

		// 数据绑定到view上
		usernameView.setText(profileJson.getString("username"));
		provinceView.setText("地域:" + profileJson.getString("province"));
		industryView.setText("行业:" + profileJson.getString("industry"));
		stageView.setText("年龄:" + profileJson.getString("stage"));
		sexView.setText("性别:" + profileJson.getString("sex"));
		signatureView.setText("简介:" + profileJson.getString("signature"));
		forumsNumView.setText(profileJson.getString("forums"));
		threadsNumView.setText(profileJson.getString("threads"));
		followsNumView.setText(profileJson.getString("follows"));
		fansNumView.setText(profileJson.getString("fans"));
		ImageLoader2.loadImage(profileJson.getString("avatar"), avatarView, this);
	}

	/**
	 * 初始化头部view
	 */
	final void initHeaderView() {
		// Inflated with no parent because the list adds it as a header. Once usernameView is
		// non-null, the handler treats the header as built.
		headerView = inflater.inflate(R.layout.activity_personal_center_head_item,
				null);

		// 用户名
		usernameView = (TextView) headerView
				.findViewById(R.id.tv_center_head_username);
		// 地域
		provinceView = (TextView) headerView
				.findViewById(R.id.tv_center_head_provice);
		// 行业
		industryView = (TextView) headerView
				.findViewById(R.id.tv_center_head_industry);
		// 年龄
		stageView = (TextView) headerView
				.findViewById(R.id.tv_center_head_stage);
		// 性别
		sexView = (TextView) headerView.findViewById(R.id.tv_center_head_sex);
		// 签名
		signatureView = (TextView) headerView
				.findViewById(R.id.tv_center_head_signature);
		// 论坛数
		forumsNumView = (TextView) headerView
				.findViewById(R.id.tv_center_head_forums_num);
		// 帖子数
		threadsNumView = (TextView) headerView
				.findViewById(R.id.tv_center_head_threads_num);
		// 关注数
		followsNumView = (TextView) headerView
				.findViewById(R.id.tv_center_head_follows_num);
		// 粉丝数
		fansNumView = (TextView) headerView
				.findViewById(R.id.tv_center_head_fans_num);
		// 头像
		avatarView = (ImageView) headerView
				.findViewById(R.id.iv_center_head_avatar);

		// 添加头部到view
		listView.addHeaderView(headerView);
	}

	@Override
	public void onRefresh() {
	}

	@Override
	public void onLoadMore() {
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// removeCallbacksAndMessages only clears messages already queued. A worker thread can
		// still post afterwards, and this flag makes the handler drop those.
		destroyed = true;
		handler.removeCallbacksAndMessages(null);
		// 清空进度框
		dismissLoading();
	}

	/**
	 * 进度框
	 */
	protected LoadingDialog loadingDialog = null;

	/**
	 * 显示加载动画
	 */
	public void showLoading(Context context, String str) {
		// Failures while creating or showing the dialog are printed and otherwise ignored.
		try {
			// The dialog is created once. Its text is only set at creation, so a later call with a
			// different str keeps the first text until dismissLoading clears it.
			if (loadingDialog == null) {
				loadingDialog = LoadingDialog.create(context);

				String mstr = str == null ? "" : str;
				loadingDialog.setMessage(mstr);
			}
			loadingDialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 清除加载动画
	 */
	public void dismissLoading() {
		// Nulling the field lets the next showLoading create a new dialog.
		if (loadingDialog != null) {
			loadingDialog.dismiss();
			loadingDialog = null;
		}
	}

	/** Shows the profile cached by the last load (what 1, arg1 0) before the network answers. */
	static class BackgroundLoadRunnable implements Runnable {
		MyPersonalCenterActivity activity;

		BackgroundLoadRunnable(MyPersonalCenterActivity activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			// Nothing is posted when no profile has been cached. This runs on a worker thread, and
			// the message hands the JSON to the UI thread.
			JSONObject cached = activity.appState.getJson("MyPersonalCenter");
			if (cached != null) activity.handler.obtainMessage(1, 0, 0, cached).sendToTarget();
		}
	}

	/** Loads my profile (data.user_info), caches it and sends it as what 1, arg1 1; a failure sends the message text. */
	static class ProfileLoadRunnable implements Runnable {
		MyPersonalCenterActivity activity;

		ProfileLoadRunnable(MyPersonalCenterActivity activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			// The message is preset with the error text, so any thrown exception still sends it,
			// closing the dialog and showing the toast. For example, when errno is not 0, obj
			// becomes errstr instead.
			Message msg = activity.handler.obtainMessage(1, 1, 0, "网络不给力");
			try {
				JSONObject json = new ApiClient(activity).getMyProfile();
				if (json.getInt("errno") == 0) {
					// Only a successful response is cached, and the next opening of this page
					// posts it first through BackgroundLoadRunnable.
					activity.appState.put("MyPersonalCenter", json);
					msg.obj = json;
				} else {
					msg.obj = json.getString("errstr");
				}
			} catch (Exception e) {
				AppLog.log(activity.tag, e.getMessage());
			}
			msg.sendToTarget();
		}
	}

	/** Binds the profile into the list header, adding the header (and the list's adapter) once. */
	static class PersonalCenterHandler extends Handler {
		MyPersonalCenterActivity activity;
		boolean freshBound;

		PersonalCenterHandler(MyPersonalCenterActivity activity) {
			this.activity = activity;
		}

		@Override
		public void handleMessage(Message msg) {
			// Drops messages that arrive after onDestroy.
			if (activity.destroyed) return;
			// The two threads race. If the fetched profile is bound first and the cached one
			// arrives after, the older cached copy is ignored instead of overwriting newer data.
			if (msg.arg1 == 0 && freshBound) return;
			// Only the fetch result closes the dialog, since a cached message can arrive while the
			// fetch is still pending.
			if (msg.arg1 == 1) activity.dismissLoading();
			// A String object only comes from a failed fetch, so no header is built for it.
			if (msg.obj instanceof String) {
				CustomDialogToast.makeCustomToast(activity, (String) msg.obj, 0, Toast.LENGTH_SHORT).show();
				return;
			}
			// The header and an empty adapter are set up on the first profile message, before any
			// binding, because bindUserInfo writes into the header's views.
			if (activity.usernameView == null) {
				activity.initHeaderView();
				activity.dataList = new ArrayList<Map<String, Object>>();
				activity.adapter = new PersonalCenterAdapter(activity, activity.dataList);
				activity.listView.setAdapter(activity.adapter);
			}
			// Set before binding, so a fetched profile that fails to parse still blocks the cached
			// copy.
			if (msg.arg1 == 1) freshBound = true;
			try {
				activity.bindUserInfo((JSONObject) msg.obj, msg);
			} catch (JSONException e) {
				AppLog.log(activity.tag, e.getMessage());
			}
		}
	}

	/** Opens the profile editor. */
	static class PersonalCenterClickListener implements View.OnClickListener {
		MyPersonalCenterActivity activity;

		PersonalCenterClickListener(MyPersonalCenterActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			ActivityNavigator.openEditDatum(activity);
		}
	}
}
