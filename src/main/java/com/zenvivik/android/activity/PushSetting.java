/*
 * Screen that edits push-notification switches in one of two modes, chosen by the isFromForum
 * intent extra: site-wide settings, or settings for a single forum given by fid. A master row
 * toggles systemEnabled and slides downPanel in or out. Two rows below it flip classicEnabled and
 * noticeEnabled. The three booleans are read from SharedPreferences through restoreSystemState or
 * restoreCustomMadeState, both of which end in applyToggleStates. They are written back, locally
 * and to the server, only by saveSettingsAsync when the activity is destroyed. A fourth row, shown
 * only in site-wide mode, confirms through a dialog before turning off push for every forum, and
 * reports back through handler.
 */
package com.zenvivik.android.activity;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvivik.android.R;
import com.zenvivik.android.activitys.BaseActivity;
import com.zenvivik.android.appwidget.ApiClient;
import com.zenvivik.android.dialog.JoinForumDialog;
import com.zenvivik.android.util.ImageLoader2;
import com.zenvivik.android.view.RightToast;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PushSetting extends BaseActivity {
	private LinearLayout downPanel;
	private ImageView systemToggleIcon;
	private ImageView classicToggleIcon;
	private ImageView noticeToggleIcon;
	private RelativeLayout closeAllRow;
	private TextView headerText;
	private TextView upperSecondText;
	private TextView descriptionText;
	private TextView sectionText;
	private TextView itemText;

	private RelativeLayout systemRow;
	private RelativeLayout classicRow;
	private RelativeLayout noticeRow;
	private TextView lowerSecondText;
	private TextView middleText;
	/**
	 * Master switch; in forum mode it means receiving this forum's push and is saved as
	 * custom_made_all.
	 */
	private boolean systemEnabled = false;
	/**
	 * Saved under push_setting_system or custom_made_classic; applyToggleStates treats a missing
	 * key as on.
	 */
	private boolean classicEnabled = false;
	private boolean noticeEnabled = false;
	private boolean isFromForum = false;
	/**
	 * Set after the first expand of downPanel so the sub-toggle states are read from prefs at most
	 * once per screen.
	 */
	private boolean settingsLoaded = false;
	private int forumId = 0;
	private JoinForumDialog dialog;
	private boolean isForumManage;

	private SharedPreferences prefs;
	private int userId = 0;
	/**
	 * Uid followed by the forum id, so with uid "57" it is "570" here and becomes "5712" once
	 * initFromIntent reads fid 12; the initializer runs at construction, so account must already
	 * be set by then.
	 */
	private String keySuffix = account.getUid() + forumId;

	/**
	 * Created in initHandler on the main thread; worker threads post to it with a code in arg1.
	 */
	private Handler handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_push_setting);
		initTitleBar();
		bindViews();
		initHandler();
		// Needs the views bound above, and it opens prefs, which the click listeners bound
		// afterwards read.
		initFromIntent();
		bindClickListeners();
	}

	private void bindClickListeners() {
		View.OnClickListener clickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.rl_push_setting_relative1:
					// The collapse sets the panel GONE when the animation ends, so its rows no
					// longer take taps.
					if (systemEnabled) {
						systemToggleIcon
								.setImageResource(R.drawable.push_setting_xuanzeniu_hui);
						systemEnabled = false;
						// Scales the panel's height from full to zero around its top edge so it
						// folds upward; fillAfter keeps it collapsed until the end listener hides
						// it.
						Animation animation = new ScaleAnimation(1.0f, 1.0f,
								1.0f, 0f, Animation.RELATIVE_TO_SELF, 0.5f,
								Animation.RELATIVE_TO_SELF, 0.0f);
						animation.setInterpolator(new AccelerateInterpolator());
						animation.setDuration(300);
						animation.setFillAfter(true);
						animation.setAnimationListener(new Animation.AnimationListener() {
							@Override
							public void onAnimationStart(Animation a) {
							}

							@Override
							public void onAnimationEnd(Animation a) {
								// Rechecks the flag because the user may have switched back on
								// during the 300 ms animation, in which case the panel must stay
								// visible.
								if (!systemEnabled) {
									downPanel.setVisibility(View.GONE);
								}
							}

							@Override
							public void onAnimationRepeat(Animation a) {
							}
						});
						downPanel.startAnimation(animation);
					} else {
						Animation animation = new ScaleAnimation(1.0f, 1.0f,
								0f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f,
								Animation.RELATIVE_TO_SELF, 0.0f);
						animation.setInterpolator(new DecelerateInterpolator());
						animation.setDuration(300);
						animation.setFillAfter(true);
						downPanel.startAnimation(animation);
						// Made visible right after the grow animation starts so the panel takes
						// its layout space while scaling up from zero height.
						downPanel.setVisibility(View.VISIBLE);
						systemToggleIcon
								.setImageResource(R.drawable.push_setting_xuanzeniu_lan);
						systemEnabled = true;
						// Only the first expand reads the sub-toggles from the current mode's
						// keys; later expands keep whatever the user has tapped.
						if (!settingsLoaded) {
							if (isFromForum) {
								applyToggleStates("custom_made_classic" + keySuffix,
										"custom_made_notice" + keySuffix);
							} else {
								applyToggleStates("push_setting_system" + keySuffix,
										"push_setting_notice" + keySuffix);
							}
							settingsLoaded = true;

						}

					}
					break;
				case R.id.rl_push_setting_relative2:
					if (classicEnabled) {
						// Only the icon and the boolean change here; the value reaches prefs and
						// the server in onDestroy.
						ImageLoader2.showDrawable(PushSetting.this,
								classicToggleIcon,
								R.drawable.push_setting_xuanzeniu_hui);
						classicEnabled = false;
					} else {
						ImageLoader2.showDrawable(PushSetting.this,
								classicToggleIcon,
								R.drawable.push_setting_xuanzeniu_lan);
						classicEnabled = true;
					}

					break;
				case R.id.rl_push_setting_relative3:
					if (noticeEnabled) {
						ImageLoader2.showDrawable(PushSetting.this,
								noticeToggleIcon,
								R.drawable.push_setting_xuanzeniu_hui);
						noticeEnabled = false;
					} else {
						ImageLoader2.showDrawable(PushSetting.this,
								noticeToggleIcon,
								R.drawable.push_setting_xuanzeniu_lan);
						noticeEnabled = true;
					}


					break;
				case R.id.rl_push_setting_relative4:
					// Once everything is closed, only a toast shows; otherwise the dialog is built
					// on first use and reused afterwards.
					if (prefs.getBoolean("iscloseallforumpush", false)) {
						RightToast.makeRightToast(PushSetting.this, "已全部关闭", Toast.LENGTH_SHORT)
								.show();
					}else{
						if (dialog==null){
							createDialog();
						}
						dialog.show();
					}
					break;
				default:
					break;
				}
			}

			// The left button only dismisses; the right one starts a worker thread that calls
			// closeAllForumPush, then dismisses at once without waiting for the reply.
			public void createDialog() {
				dialog = new JoinForumDialog(PushSetting.this,
						R.style.ForumDetailDialog, new JoinForumDialog.JoinForumListener() {
							@Override
							public void onJoinAction(View view) {
								switch (view.getId()) {
									case R.id.bt_left:
										dialog.dismiss();
										break;
									case R.id.bt_right:
										new Thread(new Runnable() {
											@Override
											public void run() {
												// Obtained up front so that a success, an error
												// reply or an exception is each reported as a 1002
												// toast, carrying either errstr or a fixed failure
												// text.
												Message msg = Message.obtain(handler);
												try {
													// 远程关闭pushsetting
													JSONObject jObject = new ApiClient(PushSetting.this).closeAllForumPush();
													if (jObject.getInt("errno") == 0) {
														JSONArray array = new JSONArray();
														// forumpush holds a JSON array of the forum ids with
														// push on, written by saveSettingsAsync; an empty or
														// missing string leaves the array empty.
														if (!prefs.getString(BaseActivity.account.getUid() + "forumpush", "").equals("")) {
															array = new JSONArray(
																	prefs.getString(BaseActivity.account.getUid() + "forumpush",
																			""));
														}
														if (array != null) {
															if (array.length() > 0) {
																for (int j = 0; j < array.length(); j++) {
																	// Turns off each listed forum's master switch, using
																	// the same uid plus forum id suffix as keySuffix;
																	// uid 57 and id 12 give custom_made_all5712.
																	prefs.edit()
																			.putInt("custom_made_all"
																					+ BaseActivity.account.getUid()
																					+ array.getString(j), 0)
																			.commit();
																}
															}
														}
														// With this flag set, later taps on the close-all
														// row only show a toast, and restoreCustomMadeState
														// shows every forum as off.
														prefs.edit().putBoolean("iscloseallforumpush", true).commit();
														msg.obj = jObject.getString("errstr");
														msg.arg1 = 1002;
														msg.sendToTarget();
													} else {
														msg.obj = jObject.getString("errstr");
														msg.arg1 = 1002;
														msg.sendToTarget();
													}
													// Topics are dropped only when errno was 0. Any
													// exception, including a JSON parse failure, skips
													// every step after it.
													List<String> alias = MiPushClient.getAllTopic(PushSetting.this);
													if (jObject.getInt("errno") == 0 && alias != null && alias.size() > 0) {
														for (int i = 0; i < alias.size(); i++) {
															MiPushClient.unsubscribe(PushSetting.this,
																	alias.get(i),
																	null);
														}
													}
												} catch (Exception e) {
													e.printStackTrace();
													Message errMsg = Message.obtain(handler);
													errMsg.obj = "关闭失败";
													errMsg.arg1 = 1002;
													errMsg.sendToTarget();
												}
											}
										}).start();
										dialog.dismiss();
										break;
								}

							}
						}, "关闭已定制精选社推送", "关闭之后，将无法收到新精选，和与我相关的推送", "我再想想", "确定");
			}
		};

		systemRow.setOnClickListener(clickListener);
		classicRow.setOnClickListener(clickListener);
		noticeRow.setOnClickListener(clickListener);
		closeAllRow.setOnClickListener(clickListener);

	}

	@SuppressLint("HandlerLeak")
	private void initHandler() {
		// Dispatches on msg.arg1: 1001 and 1003 re-read the site-wide or forum toggles, 1002
		// toasts msg.obj cast to String, and 1004 switches the master off and stores 0 for
		// custom_made_all.
		handler = new Handler(){

			@Override
			public void handleMessage(android.os.Message msg) {
				super.handleMessage(msg);
				if (msg.arg1 == 1001) {
					restoreSystemState();
				}else if (msg.arg1 == 1002) {
					RightToast.makeRightToast(PushSetting.this, (String)msg.obj, Toast.LENGTH_SHORT).show();
				}else if (msg.arg1 == 1003) {
					restoreCustomMadeState();
				}else if (msg.arg1 == 1004) {
					systemEnabled = false;
					ImageLoader2.showDrawable(PushSetting.this,
							systemToggleIcon,
							R.drawable.push_setting_xuanzeniu_hui);
					downPanel.setVisibility(View.GONE);
					prefs.edit()
							.putInt("custom_made_all"
									+ keySuffix, 0)
							.commit();
				}
			};

		};
	}

	/**
	 * 初始化，不同设置activity
	 */
	private void initFromIntent() {

		// Opened before keySuffix is reassigned below, so the file name always carries forum id 0
		// (for example push_setting570); per-forum values live in keys inside this file.
		prefs = getSharedPreferences("push_setting" + keySuffix, MODE_PRIVATE);
		isFromForum = getIntent().getBooleanExtra("isFromForum", false);
		if (isFromForum) {
			// 屏蔽全站精选推送
			downPanel.setVisibility(View.GONE);
			// 设置各个文本
			forumId = getIntent().getIntExtra("fid", 0);
			// From here on, keys carry the real forum id; userId is parsed from the uid string, so
			// a non-numeric uid throws NumberFormatException.
			keySuffix = account.getUid() + forumId;
			userId = Integer.parseInt(account.getUid());
			isForumManage = getIntent().getBooleanExtra("isForumManage", false);
			headerText.setText("接受本社推送");
			descriptionText.setText("关闭后，将无法收到本社的任何推送");
			closeAllRow.setVisibility(View.GONE);
			sectionText.setText("与我相关的推送");
			// Managers lose the classic row; other users keep it but have both second-line texts
			// hidden and middleText shown.
			if (isForumManage) {
				itemText.setText("我推荐的文章有新动态时通知我");
				classicRow.setVisibility(View.GONE);
				middleText.setVisibility(View.GONE);
			} else {
				itemText.setText("我推荐的文章有新动态时通知我");
				upperSecondText.setVisibility(View.GONE);
				lowerSecondText.setVisibility(View.GONE);
				middleText.setVisibility(View.VISIBLE);
			}
			setMenuTitle("推送定制");
			restoreForumState();
			appPrefs.edit().putBoolean("push_setting_from_forum", true)
					.commit();
		} else {
			setMenuTitle("推送设置");
			initSystemState();
			appPrefs.edit().putBoolean("push_setting_from_setting", true)
					.commit();
		}
	}

	/**
	 * 还原社精选的按键
	 */
	private void restoreForumState() {
		restoreCustomMadeState();
	}
	private void restoreCustomMadeState() {
		// The forum master shows as on only when it is saved as 1 and the close-all flag is unset;
		// unlike the site-wide master, a missing key counts as off here.
		if (prefs.getInt("custom_made_all" + keySuffix, 0) == 1
				&& !prefs.getBoolean("iscloseallforumpush", false)) {
			systemEnabled = true;
			ImageLoader2.showDrawable(PushSetting.this, systemToggleIcon,
					R.drawable.push_setting_xuanzeniu_lan);
			applyToggleStates("custom_made_classic" + keySuffix,
					"custom_made_notice" + keySuffix);
			downPanel.setVisibility(View.VISIBLE);
		} else {
			systemEnabled = false;
			ImageLoader2.showDrawable(PushSetting.this, systemToggleIcon,
					R.drawable.push_setting_xuanzeniu_hui);
			applyToggleStates("custom_made_classic" + keySuffix,
					"custom_made_notice" + keySuffix);
			downPanel.setVisibility(View.GONE);
		}
	}

	/**
	 * 按保存的值还原精选与通知两个开关
	 */
	public void applyToggleStates(String classicKey, String noticeKey) {
		// A missing key reads as 1, so a toggle that was never saved starts on. Only the off state
		// sets an icon; the on state keeps whatever image the view already has.
		if (prefs.getInt(classicKey, 1) == 0) {
			classicEnabled = false;
			ImageLoader2.showDrawable(PushSetting.this,
					classicToggleIcon,
					R.drawable.push_setting_xuanzeniu_hui);
		}else{
			classicEnabled = true;
		}

		if (prefs.getInt(noticeKey, 1) == 0) {
			noticeEnabled = false;
			ImageLoader2.showDrawable(PushSetting.this,
					noticeToggleIcon,
					R.drawable.push_setting_xuanzeniu_hui);
		}else{
			noticeEnabled = true;
		}

	}

	/**
	 * 还原推送设置的按键*
	 */
	public void initSystemState() {
		restoreSystemState();
		if (prefs
				.getInt("push_setting_all" + keySuffix, -1) != -1) {
		}
	}

	/**
	 * 设置还原推送设置大按键
	 */
	public void restoreSystemState() {
		// A missing key counts as on, so push starts enabled for a user who never saved. When it
		// is on, downPanel keeps the visibility set by the layout.
		if (prefs.getInt(
				"push_setting_all" + keySuffix, 1) == 1) {
			systemEnabled = true;
			ImageLoader2.showDrawable(PushSetting.this,
					systemToggleIcon,
					R.drawable.push_setting_xuanzeniu_lan);
			applyToggleStates("push_setting_system" + keySuffix,
					"push_setting_notice" + keySuffix);
		} else {
			systemEnabled = false;
			ImageLoader2.showDrawable(PushSetting.this,
					systemToggleIcon,
					R.drawable.push_setting_xuanzeniu_hui);
			applyToggleStates("push_setting_system" + keySuffix,
					"push_setting_notice" + keySuffix);
			downPanel.setVisibility(View.GONE);
		}
	}

	/**
	 * 绑定视图
	 */
	private void bindViews() {
		headerText = (TextView) findViewById(R.id.tv_push_setting_up_text1);
		upperSecondText = (TextView) findViewById(R.id.tv_push_setting_up_text2);
		sectionText = (TextView) findViewById(R.id.tv_push_setting_up_text3);
		descriptionText = (TextView) findViewById(R.id.tv_push_setting_down_text1);
		lowerSecondText = (TextView) findViewById(R.id.tv_push_setting_down_text2);
		itemText = (TextView) findViewById(R.id.tv_push_setting_down_text3);

		middleText = (TextView) findViewById(R.id.tv_push_setting_middle_text2);
		systemToggleIcon = (ImageView) findViewById(R.id.iv_push_setting_down_img1);
		classicToggleIcon = (ImageView) findViewById(R.id.iv_push_setting_down_img2);
		noticeToggleIcon = (ImageView) findViewById(R.id.iv_push_setting_down_img3);
		systemRow = (RelativeLayout) findViewById(R.id.rl_push_setting_relative1);
		classicRow = (RelativeLayout) findViewById(R.id.rl_push_setting_relative2);
		noticeRow = (RelativeLayout) findViewById(R.id.rl_push_setting_relative3);
		closeAllRow = (RelativeLayout) findViewById(R.id.rl_push_setting_relative4);
		downPanel = (LinearLayout) findViewById(R.id.ll_push_setting_down);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		//Activity destory时dialog还在show的时候，需要在onDestroy中关闭
		if (dialog != null){
			dialog.dismiss();
		}
		// The switches are saved only here, so leaving the screen by any path commits the current
		// toggle state.
		saveSettingsAsync();
	}

	/**
	 * 异步保存推送设置
	 */
	private void saveSettingsAsync(){
		// Runs on a plain thread that reads the activity's fields after destruction; any Exception
		// or Error is printed and dropped, and local prefs are written before each server call.
		new Thread(new Runnable() {

			public void run() {
				try {
					int all = systemEnabled ? 1 : 0;
					// Despite its name, this carries the classic toggle, stored as
					// custom_made_classic or push_setting_system.
					int system = classicEnabled ? 1 : 0;
					int notice = noticeEnabled ? 1 : 0;
					if (isFromForum) {


						prefs.edit()
								// 接受本光社的推送
								.putInt("custom_made_all" + keySuffix, all)
								// 社精选
								.putInt("custom_made_classic" + keySuffix,
										system)
								// 通知
								.putInt("custom_made_notice" + keySuffix, notice)
								.apply();

						new ApiClient(PushSetting.this)
								.changeForumPushRule(all, system, notice, forumId);
						JSONArray array = new JSONArray();
						if (!prefs.getString(BaseActivity.account.getUid() + "forumpush", "").equals("")) {
							array = new JSONArray(prefs.getString(BaseActivity.account.getUid() + "forumpush", ""));
							new ArrayList<String>();
						}

						// Forum id 0 means no fid extra was given; such a screen saves its
						// switches but never touches topics or the id list.
						if (all == 1 && forumId != 0) {

							MiPushClient.subscribe(PushSetting.this,
									"forumclassic" + forumId, null);
							// isRepeat stays true only when forumId is absent, so the id is
							// appended once; the list [3,7] with forum 7 stays unchanged, while
							// forum 9 yields [3,7,9].
							boolean isRepeat = true;
							for (int i = 0; i < array.length(); i++) {
								if (array.getString(i).equals(Integer.toString(forumId))) {
									isRepeat = false;
								}
							}
							if (isRepeat) {
								array.put(forumId);
							}

							prefs.edit().putString(BaseActivity.account.getUid() + "forumpush",
									array.toString()).apply();
							// A missing flag also counts as closed. Turning a forum on then
							// re-enables site-wide push under the userId+"0" suffix, which is the
							// suffix the site-wide screen builds from uid and forum id 0.
							if (prefs.getBoolean("iscloseallforumpush", true)) {
								// 重新打开全站推送设置
								prefs.edit()
										.putInt("push_setting_all" + userId
												+ "0", 1)
										.putInt(
												"push_setting_system"
														+ userId + "0",
												1)
										.putInt(
												"push_setting_notice"
														+ userId + "0",
												1)
										.putBoolean(
												"iscloseallforumpush",
												false).apply();
								new ApiClient(PushSetting.this).changePushRule(
												1, 1, 1);
							}
						} else {
							if (forumId != 0) {
								// Rebuilds the list without this forum's id, so [3,7,9] minus 7
								// gives [3,9], then drops the forum's topic.
								JSONArray array1 = new JSONArray();
								for (int i = 0; i < array.length(); i++) {
									if (!array.getString(i).equals(forumId + "")) {
										array1.put(array.getString(i));
									}

								}
								// 将该社的alias，从xmsdk取消

								MiPushClient.unsubscribe(PushSetting.this,
										"forumclassic" + forumId, null);
								prefs.edit()
										.putString(BaseActivity.account.getUid() + "forumpush",
												array1.toString()).apply();
							}

						}
					} else {
						// Turning the site-wide master off also sets the close-all flag, and
						// turning it on clears the flag.
						prefs.edit()
								// 推送设置大开关
								.putInt("push_setting_all" + keySuffix, all)
								// 精选开关
								.putInt("push_setting_system" + keySuffix,
										system)
								// 通知开关
								.putInt("push_setting_notice" + keySuffix, notice)
								// 大开关关闭即视为全部关闭
								.putBoolean(
										"iscloseallforumpush",
										all == 0 ? true
												: false).apply();

						new ApiClient(PushSetting.this).changePushRule(all,
								system, notice);
					}

				} catch (Exception e) {
					e.printStackTrace();
				}catch (Error e){
					e.printStackTrace();
				}
			}
		}).start();
	}

}
