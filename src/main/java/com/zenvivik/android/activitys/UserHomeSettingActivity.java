/*
 * Settings screen that shows the app version and cache size and lets the user toggle a
 * clipboard-watching service, open the push, about and feedback screens, check for updates, clear
 * caches and log out. The slow steps (cache sizing, the version check, cache clearing and logout)
 * run on plain worker threads. Each worker reports back through a Message to a Handler created on
 * the main thread, and only that Handler touches views. `messageHandler` serves both the update
 * check and cache clearing and is told apart by `what`/`arg1`. The update check and cache clearing
 * share the `loader` progress dialog. The version check and logout both write their server outcome
 * into the shared `result`.
 */
package com.zenvivik.android.activitys;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.zenvivik.android.R;
import com.zenvivik.android.activity.PushSetting;
import com.zenvivik.android.appwidget.ApiClient;
import com.zenvivik.android.appwidget.StoragePaths;
import com.zenvivik.android.bean.Mresult;
import com.zenvivik.android.dialog.LoadingDialog;
import com.zenvivik.android.dialog.UpdateDialog;
import com.zenvivik.android.dialog.UpdateDialog2;
import com.zenvivik.android.service.ClipboardService;
import com.zenvivik.android.util.FileSizeUtils;
import com.zenvivik.android.util.FileUtils;
import com.zenvivik.android.util.AppLog;
import com.zenvivik.android.view.CancelSubscribeDialog;
import com.zenvivik.android.view.CustomDialogToast;
import com.zenvivik.android.view.RightToast;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserHomeSettingActivity extends BaseActivity {

	private LinearLayout  pushLayout, aboutLayout, checkNewLayout,
			clearCacheLayout, logoutLayout,feedbackLayout;
	private TextView versionView, cacheSizeView;
	private ImageView wechatCopyImage;

	/**
	 * Written by the sizing worker in loadCacheSize and read only after that worker's message
	 * reaches the main thread.
	 */
	private String cacheSize;
	/**
	 * Built at the end of initViews, so checkUpdate and clearCache work only after initViews has
	 * run; the click listener that calls them is also registered there.
	 */
	private Handler messageHandler;
	String tag = getClass().getSimpleName();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_home_setting);
		setMenuTitle("设置");
		initTitleBar();

		// Both Exception and Error are swallowed, so a failure part-way leaves the later views
		// unbound and their listeners unregistered while the screen stays open.
		try {
			initViews();
		} catch (Exception e) {
			e.printStackTrace();
		} catch (Error e) {
			e.printStackTrace();
		}
	}

	String uid = "";
	private ImageView pushNewImage;
	/**
	 * In-memory mirror of the "iv_setting_wechatcopy_change" preference; toggleWechatCopy keeps
	 * the two in step.
	 */
	private boolean wechatCopyEnabled = false;
	SharedPreferences pushPrefs;
	private RelativeLayout wechatCopyLayout;
	private Intent clipboardIntent;
	private SharedPreferences  cardPrefs;
	private void initViews() {
		uid = account.getUid();
		// The file name embeds the uid followed by a literal "0", e.g. uid "42" gives
		// "push_setting420"; logout reads forum subscriptions from this file.
		pushPrefs = getSharedPreferences("push_setting" + uid + "0",
				Context.MODE_PRIVATE);
		cardPrefs = this.getSharedPreferences("card", Context.MODE_PRIVATE);
		// Must exist before any click, since checkUpdate, startDownload, the message handler and
		// logout all read or write it.
		result = new Mresult();
		pushLayout = (LinearLayout) findViewById(R.id.ll_setting_push); // 推送消息

		aboutLayout = (LinearLayout) findViewById(R.id.ll_setting_aboutkaoder); // 关于
		checkNewLayout = (LinearLayout) findViewById(R.id.ll_setting_checknew); // 检查更新

		clearCacheLayout = (LinearLayout) findViewById(R.id.ll_setting_clearcache); // 清理缓存
		logoutLayout = (LinearLayout) findViewById(R.id.ll_setting_logout); // 退出登陆
		feedbackLayout=(LinearLayout) findViewById(R.id.ll_setting_feedback); //意见反馈
		wechatCopyLayout=(RelativeLayout) findViewById(R.id.ll_setting_wechatcopy);
		
		wechatCopyImage=(ImageView) findViewById(R.id.iv_setting_wechatcopy_change);
		
		pushNewImage=(ImageView) findViewById(R.id.iv_setting_push_new);
		versionView = (TextView) findViewById(R.id.tv_setting_version_name); // 版本号
		cacheSizeView = (TextView) findViewById(R.id.tv_setting_cache_size); // 缓存文件大小
		// One Intent object serves both startService and stopService, so a stop targets the same
		// service that was started; it carries the auth value as the "cookie" extra.
		clipboardIntent = new Intent(this,ClipboardService.class);
		clipboardIntent.putExtra("cookie", account.getKaoder_auth());
		wechatCopyEnabled = appPrefs.getBoolean("iv_setting_wechatcopy_change", false);
		wechatCopyImage.setImageResource(wechatCopyEnabled ? R.drawable.push_setting_xuanzeniu_lan : R.drawable.push_setting_xuanzeniu_hui);
		// An empty string comes back if the package lookup fails, and the label is still set with
		// a blank version.
		versionName = getAppVersion(this);
		versionView.setText("靠垫儿 Android " + versionName + " 版");

		loadCacheSize();

		// The logout row is hidden for signed-out users, but its listener is still attached below.
		if (!loggedIn) {
			logoutLayout.setVisibility(View.GONE);
		}
		View.OnClickListener listener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				// Tapping either the whole row or the switch image toggles the same setting.
				case   R.id.ll_setting_wechatcopy:
				case   R.id.iv_setting_wechatcopy_change:
					 toggleWechatCopy();
					break;
					
				case R.id.ll_setting_feedback:
					// 意见反馈
					Intent intent=new Intent(UserHomeSettingActivity.this,FeedbackTemporarilyActivity.class);
					UserHomeSettingActivity.this.startActivity(intent);
					
					overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
					break;
							
					
				case R.id.ll_setting_push:
					openPushSetting();
					break;

				case R.id.ll_setting_aboutkaoder:
					Intent aboutIntent = new Intent(UserHomeSettingActivity.this, AboutKaoderActivity.class);
					startActivity(aboutIntent);
					overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
					break;

				case R.id.ll_setting_checknew:
					checkUpdate();
					break;
				case R.id.ll_setting_clearcache:
					try {
						clearCache();
					} catch (Exception e) {
						e.printStackTrace();
					} catch (Error e) {
						e.printStackTrace();
					}
					break;
				case R.id.ll_setting_logout:
					try {
						showLogoutDialog();
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;

				default:
					break;
				}
			}

			private void openPushSetting() {
				Intent aboutIntent = new Intent(UserHomeSettingActivity.this, PushSetting.class);
				startActivity(aboutIntent);
				overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);
			}

			// Disabling stops the service at once. Enabling first shows an explanatory dialog and
			// then starts the service. In both cases the preference is saved with a synchronous
			// commit before the switch image is redrawn.
			private void toggleWechatCopy() {
				if (wechatCopyEnabled) {
					 stopService(clipboardIntent);
					 wechatCopyEnabled = false;
					 appPrefs.edit().putBoolean("iv_setting_wechatcopy_change", false).commit();
				 } else {
					Dialog copyDialog = new Dialog(UserHomeSettingActivity.this,R.style.ForumDetailDialog);
					copyDialog.setContentView(R.layout.dialog_wechat_copy);
					copyDialog.show();
					 startService(clipboardIntent);
					 wechatCopyEnabled = true;
					 appPrefs.edit().putBoolean("iv_setting_wechatcopy_change", true).commit();
				}
				wechatCopyImage.setImageResource(wechatCopyEnabled ? R.drawable.push_setting_xuanzeniu_lan : R.drawable.push_setting_xuanzeniu_hui);
			}
		};
		wechatCopyImage.setOnClickListener(listener);
		wechatCopyLayout.setOnClickListener(listener);
		feedbackLayout.setOnClickListener(listener); 
		clearCacheLayout.setOnClickListener(listener);
		checkNewLayout.setOnClickListener(listener);
		aboutLayout.setOnClickListener(listener);

		wechatCopyImage.setOnClickListener(listener);
		logoutLayout.setOnClickListener(listener);
		pushLayout.setOnClickListener(listener);

		// Created on the main thread, so workers may send to it. `what == 1` carries a worker
		// result: `arg1 == 1` is the version check and `arg1 == 2` is cache clearing. `what == -1`
		// shows a download-failure toast.
		messageHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 1) {
					// The loader is dismissed and nulled before parsing, so a malformed reply
					// still clears the spinner; the upgrade decision runs only when `errno` means
					// success.
					if (msg.arg1 == 1) {
						if (loader != null) {
							loader.dismiss();
							loader = null;
						}
						JSONObject obj = (JSONObject) msg.obj;
						try {
							result.setErrno(obj.getInt("errno"));
							if (result.isRight())
							{
								handleUpgradeResponse(obj);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else if (msg.arg1 == 2) {
						if (loader != null) {
							loader.dismiss();
							loader = null;
						}
						// clearCache sets `obj` to true on both its success and failure paths, so
						// this branch resets the label to "0kb". Both branches recreate the cache
						// directory and show the success toast.
						if ((Boolean) msg.obj) {
							try {
								createCacheDir();
								cacheSizeView.setText("当前共有缓存0kb");
								RightToast.makeRightToast(
										UserHomeSettingActivity.this, "清理成功",
										Toast.LENGTH_SHORT).show();
							} catch (Exception e) {
								e.printStackTrace();
							}
						} else {
							try {
								createCacheDir();
								RightToast.makeRightToast(
										UserHomeSettingActivity.this, "清理成功",
										Toast.LENGTH_SHORT).show();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				} else if (msg.what == -1) {
					CustomDialogToast
							.makeCustomToast(UserHomeSettingActivity.this,
									"下载失败,请重新尝试", 0,
									Toast.LENGTH_SHORT)
							.show();
				}
			}
		};
	}

	/**
	 * Computes the formatted size of the cache directory off the main thread. The message is sent
	 * on every path, including after an Error, so the label is always refreshed; if sizing fails,
	 * `cacheSize` keeps its prior value.
	 */
	private void loadCacheSize() {
		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message message) {
				super.handleMessage(message);
				cacheSizeView.setText("当前共有缓存" + cacheSize);
			}
		};

		new Thread(new Runnable() {
			// Obtained from `handler`, so the message already has its target and `sendToTarget`
			// delivers it to the main-thread handler.
			Message doneMessage = handler.obtainMessage();

			@Override
			public void run() {
				try {
					cacheSize = FileSizeUtils.getFormattedSize(StoragePaths.getCachePath(UserHomeSettingActivity.this));
					doneMessage.sendToTarget();
				} catch (Exception e) {
					doneMessage.sendToTarget();
					e.printStackTrace();
				} catch (Error e) {
					doneMessage.sendToTarget();
					e.printStackTrace();
				}
			}
		}).start();
	}

	CancelSubscribeDialog logoutDialog;

	/**
	 * The left button only closes the dialog. The right button runs the server logout on a worker
	 * thread and closes the dialog immediately. The handler below receives a message whether
	 * logout succeeded or threw, so the "logout" flag is set, "kaoder_auth" is removed and the
	 * screen finishes in either case.
	 */
	protected void showLogoutDialog() {
		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message message) {
				super.handleMessage(message);
				appPrefs.edit().putBoolean("logout", true).remove("kaoder_auth").apply();
				 
				finish();
			}
		};

		logoutDialog = new CancelSubscribeDialog(UserHomeSettingActivity.this, R.style.ForumDetailDialog, "退出登录", "退出", "取消", new CancelSubscribeDialog.DialogClickListener() {

					@Override
					public void onButtonClick(View v) {
						switch (v.getId()) {
						case R.id.left:
							logoutDialog.dismiss();
							break;
						case R.id.right:
							new Thread(new Runnable() {
								Message message = handler.obtainMessage();

								@Override
								public void run() {
									try {
										ApiClient apiClient = new ApiClient(UserHomeSettingActivity.this);
										JSONObject jsonObject = apiClient.logout();
										result.setError(jsonObject.getInt("errno"), jsonObject.getString("errstr"));
										// Local state, the MorningPoster preferences and push
										// registrations are cleared only when the server reports
										// success.
										if (result.isRight()) {
											 appState.clear();
											getSharedPreferences("MorningPoster",Context.MODE_PRIVATE).edit().clear().apply();
											 
											JSONArray array=new JSONArray();
											// Stored forum ids are a JSON array string; each id
											// becomes a push topic, e.g. ["12","7"] unsubscribes
											// "forumclassic12" and "forumclassic7".
											if (!pushPrefs.getString(account.getUid()+ "forumpush", "").equals("")) {
												array = new JSONArray(pushPrefs.getString(uid + "forumpush", ""));
											}
											if (array != null && array.length() > 0) {
												for (int i = 0; i < array.length(); i++) {
													MiPushClient.unsubscribe(
															UserHomeSettingActivity.this,
															"forumclassic" + array.getString(i), null);
												}
											}
											// After the topics, the uid alias is removed and push
											// registration is dropped entirely.
											MiPushClient.unsetAlias(UserHomeSettingActivity.this, uid, null);
											MiPushClient.unregisterPush( UserHomeSettingActivity.this);
										}
										message.sendToTarget();
									} catch (Exception e) {
										// Network or parse failures are recorded as error 1 and
										// still notify the handler, so logout finishes locally.
										result.setError(1, "网络不给力");
										AppLog.log(tag, e.getMessage());
										message.sendToTarget();
									}
								}
							}).start();
							logoutDialog.dismiss();
							break;
						default:
							break;
						}
					}
				});

		logoutDialog.show();

	}

	private UpdateDialog2 updateDialog;
	private LoadingDialog loader;
	private String downloadUrl;
	private AlertDialog alertDialog;
	private UpdateDialog downloadDialog;
	private String versionName;

	Mresult result;
	/**
	 * Without a network connection, only a toast is shown. Otherwise the loader is shown and a
	 * worker sends the installed version name to the server. The JSON reply goes to messageHandler
	 * as `what = 1`, `arg1 = 1`. On any exception the loader is only dismissed through a posted
	 * Runnable, with no message to the user.
	 */
	public void checkUpdate() {
		if (!result.checkNetState(UserHomeSettingActivity.this)) {
			CustomDialogToast.makeCustomToast(UserHomeSettingActivity.this, "网络不给力", 0, Toast.LENGTH_SHORT).show();
		} else {
			loader = LoadingDialog.create(UserHomeSettingActivity.this);
			loader.setMessage("正在检测");
			loader.show();

			new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						ApiClient apiClient = new ApiClient(UserHomeSettingActivity.this);
						JSONObject jsonObject = apiClient.checkVersion(getVersionName());

						// Message.obtain with a handler sets the target, which `sendToTarget`
						// requires.
						Message message = Message.obtain(messageHandler);
						message.obj = jsonObject;
						message.arg1 = 1;
						message.what = 1;
						message.sendToTarget();
					} catch (Exception e) {
						e.printStackTrace();
						messageHandler.post(new Runnable() {
							@Override
							public void run() {
								if (loader != null) {
									loader.dismiss();
									loader = null;
								}
							}
						});
					}

				}
			}).start();
		}
	}

	/**
	 * The lookup exception propagates into checkUpdate's worker, where it is caught like a network
	 * failure.
	 */
	private String getVersionName() throws PackageManager.NameNotFoundException {
		PackageManager packageManager = getPackageManager();
		PackageInfo packageInfo = packageManager.getPackageInfo(
				getPackageName(), 0);
		return packageInfo.versionName;
	}

	/**
	 * Chooses by `upgradecode`: 0 shows an up-to-date toast, 1 stores the download URL and asks
	 * the user, and 2 stores it and starts the download without asking. Any other code does
	 * nothing.
	 */
	public void handleUpgradeResponse(JSONObject obj) {
		try {
			int upCode;
			upCode = obj.getInt("upgradecode");
			switch (upCode) {
			case 0:
				try {
					CustomDialogToast.makeBlackToast(
							UserHomeSettingActivity.this, "当前已是最新版本",
							Toast.LENGTH_SHORT).show();
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case 1:
				downloadUrl = obj.getString("downurl");
				showUpdateDialog(obj);
				break;
			case 2:
				downloadUrl = obj.getString("downurl");
				startDownload();
				break;
			}
		} catch (JSONException e) {
			result.printError("JSONException:" + e.getMessage());
		}
	}

	/** 更新提示对话框 */
	public void showUpdateDialog(JSONObject obj) {
		// Not cancelable, so the user must pick back or download to leave the dialog.
		updateDialog = new UpdateDialog2(UserHomeSettingActivity.this, R.style.ForumDetailDialog, obj, new UpdateDialog2.UpdateListener() {
			@Override
			public void onUpdateAction(View v) {
				switch (v.getId()) {
				case R.id.bt_update_back:
					updateDialog.dismiss();
					break;
				case R.id.bt_update_download:
					startDownload();
					updateDialog.dismiss();
					break;
				default:
					break;
				}
			}
		});
		updateDialog.setCancelable(false);
		updateDialog.show();

	}

	/** 提示 开始下载 */
	protected void startDownload() {
		if (!result.checkNetState(UserHomeSettingActivity.this)) {
			CustomDialogToast.makeCustomToast(UserHomeSettingActivity.this, "网络不给力", 0, Toast.LENGTH_SHORT).show();
		} else {
			downloadDialog = new UpdateDialog(UserHomeSettingActivity.this,  downloadUrl, R.style.ForumDetailDialog, false);
			downloadDialog.show();
		}
	}

	/**
	 * Does nothing, with no feedback, when external storage is not mounted. Glide's memory cache
	 * is cleared here on the main thread, while its disk cache is cleared on the worker, as Glide
	 * requires.
	 */
	private void clearCache() {
		if (FileUtils.isExternalStorageMounted()) {
			try {
				loader = LoadingDialog.create(UserHomeSettingActivity.this);
				loader.setMessage("正在清理");
				loader.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
			Glide.get(this).clearMemory();// 清理glide缓存

			new Thread(new Runnable() {
				@Override
				public void run() {
					Message message = Message.obtain(messageHandler);
					try {
						// 清理本地缓存
				          appState.clear();
						getSharedPreferences("MorningPoster",Context.MODE_PRIVATE).edit().clear().apply();
						// Set before clearDiskCache, so the handler receives true even if a later
						// step throws.
						message.obj = true;
						Glide.get(UserHomeSettingActivity.this).clearDiskCache();
						 // 清除模板缓存信息
						 cardPrefs.edit().putBoolean("isMyCardNeedRefresh",true)
								.remove("cardlastuptime" + account.getUid())
								.remove("oldtemplastuptime" + account.getUid())
								.remove("newtemplastuptime" + account.getUid()).apply();
					} catch (Exception e) {
						message.obj = true;
						e.printStackTrace();
					}
					// Routes to the cache-clear branch of messageHandler.
					message.what = 1;
					message.arg1 = 2;
					message.sendToTarget();
				}
			}).start();
		}
	}

	/**
	 * Recreates the cache directory after clearing; `mkdir` creates only the last path segment.
	 */
	private void createCacheDir() {
		if (FileUtils.isExternalStorageMounted()) {
			File storageFile = new File(StoragePaths.getCachePath(UserHomeSettingActivity.this));
			if (!storageFile.exists()) {
				storageFile.mkdir();
			}
		}
	}

	/**
	 * Closes any dialog still showing so it does not outlive the activity's window.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		dismissDialog(updateDialog);
		dismissDialog(alertDialog);
		dismissDialog(loader);
		dismissDialog(downloadDialog);
	}

	private String getAppVersion(Context ctx) {
		String version = "";
		try {
			PackageManager pm = ctx.getPackageManager();
			PackageInfo info = pm.getPackageInfo(getPackageName(), 0);
			version = info.versionName;
			if (TextUtils.isEmpty(version))
				version = "";
		} catch (Exception e) {
			e.printStackTrace();
		}
		return version;
	}
	/**
	 * Re-read on every start, so a change to "push_setting_from_setting" made while another screen
	 * was in front shows up on return; the "new" badge stays visible until that flag is true.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		if(!appPrefs.getBoolean("push_setting_from_setting", false))
		{ pushNewImage.setVisibility(View.VISIBLE);
		}
		else
		{pushNewImage.setVisibility(View.GONE);}
	}
}
