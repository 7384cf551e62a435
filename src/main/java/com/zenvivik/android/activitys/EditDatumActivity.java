/*
 * Lets the signed-in user edit their profile: nickname, gender, age stage, province, industry,
 * signature and avatar. modifyMap holds the values sent to the server, keyed by server field
 * names. displayMap holds the matching display labels. Each picker writes both maps and calls
 * uploadProfile, which posts a copy of modifyMap from a worker thread and reports back to
 * messageHandler on the main thread; on success the handler saves the values to appPrefs and
 * refreshes the views. The avatar goes through gallery or camera, then cropImage, then the
 * CROP_PICTURE result, which saves copies of the image and uploads with an "avatar" entry that is
 * removed once the reply arrives.
 */
package com.zenvivik.android.activitys;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvivik.android.R;
import com.zenvivik.android.appwidget.ApiClient;
import com.zenvivik.android.appwidget.StoragePaths;
import com.zenvivik.android.bean.Mresult;
import com.zenvivik.android.dialog.EditDatumDialog;
import com.zenvivik.android.dialog.EditUsernameDialog;
import com.zenvivik.android.dialog.LoadingDialog;
import com.zenvivik.android.util.FileUtils;
import com.zenvivik.android.util.ImageLoader2;
import com.zenvivik.android.util.ProvinceReader;
import com.zenvivik.android.util.AppLog;
import com.zenvivik.android.view.CustomDialogToast;
import com.zenvivik.android.view.RightToast;
import com.zenvivik.android.view.wheel.WheelView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 编辑资料活动类
 *
 */
public class EditDatumActivity extends BaseActivity implements pub.devrel.easypermissions.EasyPermissions.PermissionCallbacks {
	private final String tag = getClass().getSimpleName();
	private ImageView avatarView;
	private ImageLoader2 profileHelper = null;
	private PopupWindow popupWindow = null;
	/**
	 * Set first to the camera's output file, then in the CROP_PICTURE branch to the local avatar
	 * path; the success handler reloads the shown avatar from this file.
	 */
	private File avatarFile;
	/**
	 * imageUri keeps the gallery pick so onPermissionsGranted can resolve it after the permission
	 * prompt; cropUri is where the crop screen writes its output on newer SDKs.
	 */
	private Uri imageUri, cropUri;

	/**
	 * Request codes for startActivityForResult; the signature screen uses 1001, which reaches the
	 * default branch of onActivityResult.
	 */
	private static final int REQUEST_IMAGE_CAPTURE = 1; // 照相上传

	private static final int PICK_FROM_FILE = 2; // 本地图库选择

	private static final int CROP_PICTURE = 3; // 裁剪

	private LinearLayout addressLayout, ageLayout, genderLayout,
			introduceLayout, industryLayout, avatarLayout;
	private LinearLayout nicknameLayout;
	private ImageView avatarMark;
	private TextView nicknameView, genderView, ageView, introduceView,
			addressView, industryView;
	private Bitmap bitmap = null;
	/**
	 * Shared between the upload thread, which fills it from the server reply, and messageHandler,
	 * which reads it and then resets it with setError().
	 */
	private Mresult result = new Mresult();
	/**
	 * Holds gender, stage, province and industry ids, plus signature and username; "avatar" is
	 * present only while an avatar upload is in flight.
	 */
	private Map<String, Object> modifyMap;
	private Map<String, Object> displayMap;
	private String avatarUrl = "";
	private EditDatumDialog actionDialog = null;
	private Dialog tempDialog, pickerDialog;
	private Map<String, Object> provinceMap, selectedAge, selectedIndustry;
	private List<Map<String, Object>> cityList;
	/**
	 * Set only by the wheel change listeners, so they keep their last values until a wheel is
	 * moved.
	 */
	private int selectedProvinceId, selectedAgeId, selectedIndustryId;
	private String selectedProvince;
	private EditUsernameDialog nicknameDialog = null;
	/**
	 * Marks that the current upload was started from the nickname dialog, so finishNicknameEdit
	 * knows to close or restore that dialog.
	 */
	private boolean nicknameChanged = false;
	private rx.Subscription managedResource;

	@SuppressLint({ "HandlerLeak", "NewApi" })
	private Handler messageHandler = new Handler() {
		@Override
		@SuppressLint("NewApi")
		public void handleMessage(Message message) {
			if (message.what == 1) {
				dismissLoading();
				if (message.arg1 == 100) {
					// arg1 100 replaces displayMap with the map carried in obj and redraws.
					displayMap = (Map<String, Object>) message.obj;
					refreshViews();
				} else if (message.arg1 == 101) {
					RightToast.makeRightToast(EditDatumActivity.this, result.getErrstr(), Toast.LENGTH_SHORT).show();
					// Dropped on every reply, so later field edits do not send the avatar path
					// again.
					modifyMap.remove("avatar");
					if (result.isRight()) {
						if (((Integer) message.obj) == 1) {
							avatarMark.setVisibility(View.GONE);
							appPrefs.edit().putBoolean("isHaveAvatar", true).apply();
							avatarView.setImageBitmap(FileUtils
									.loadBitmap(avatarFile.getAbsolutePath()));
							// avatarUrl stays empty unless the worker read a URL from the reply's
							// data.
							if (!avatarUrl.equals("")) {
								appPrefs.edit().putString("avatar", avatarUrl)
										.apply();
								account.setAvatar(avatarUrl);
							}
						}
						// Each id is parsed from modifyMap's value via toString. A null entry
						// throws here, and the catch then skips the prefs write, loadAccount and
						// the redraw, but is_editDatum_change is still set below.
						try {
							appPrefs.edit()
									.putInt("province_id", Integer.parseInt(modifyMap.get("province").toString()))
									.putInt("stage_id", Integer.parseInt(modifyMap.get("stage").toString()))
									.putInt("sex_id", Integer.parseInt(modifyMap.get("gender").toString()))
									.putInt("industry_id", Integer.parseInt(modifyMap.get("industry").toString()))
									.putString("signature", modifyMap.get("signature").toString())
									.putString("province", displayMap.get("province").toString())
									.putString("stage", displayMap.get("stage").toString())
									.putString("sex", displayMap.get("sex").toString())
									.putString("industry", displayMap.get("industry").toString())
									.apply();
							loadAccount();
							refreshViews();
							finishNicknameEdit(true);
						} catch (Exception e) {
							e.printStackTrace();
						}
						appPrefs.edit().putBoolean("is_editDatum_change", true).apply();
					} else {
						// A server-side rejection keeps the nickname dialog open and returns
						// before result.setError() runs.
						finishNicknameEdit(false);
						return;
					}
				} else if (message.arg1 == 102) {
					showToast(result.getErrstr());
					finishNicknameEdit(false);
				}
				// Resets result so the next reply starts from an error state.
				result.setError();
			}
		}
	};
	@SuppressLint("NewApi")
	private OnClickListener clickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.ll_edit_datum_age:// 设置年龄阶段
				try {
					showAgeDialog(v, account.getStage_id());
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case R.id.ll_edit_datum_avatar:// 修改头像
				try {
					modifyAvatar(v);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case R.id.ll_edit_datum_address:// 修改城市
				try {
					modifyCity(v);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case R.id.ll_edit_datum_gender:// 修改性别
				showGenderDialog(account.getSex_id(), v);
				break;
			case R.id.ll_edit_datum_industry:// 设置行业
				try {
					modifyIndustry(v);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case R.id.ll_edit_datum_introduce:// 修改签名
				// Opens the signature screen only once modifyMap is filled, passing it as a
				// Serializable extra; the reply comes back through onActivityResult with result
				// code 18.
				if (modifyMap != null && modifyMap.size() > 0) {
					Intent editSubIntent = new Intent();
					editSubIntent.setClass(EditDatumActivity.this, ModifySignatureActivity.class);
					editSubIntent.putExtra("modifyMap", (Serializable) modifyMap);
					startActivityForResult(editSubIntent, 1001);
					overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
				}
				break;
			case R.id.ll_edit_datum_nickname:// 编辑昵称
				// The confirm action sets nicknameChanged, stores the typed text as "username",
				// shows the dialog's loading state and uploads without an avatar; the reply is
				// finished by finishNicknameEdit.
				nicknameDialog = new EditUsernameDialog(
						EditDatumActivity.this, R.style.ForumDetailDialog,
						new EditUsernameDialog.ClickListener() {
							@Override
							public void onClick(View v) {
								nicknameChanged = true;
								modifyMap.put("username", nicknameDialog.getText());
								nicknameDialog.showLoading();
								uploadProfile(false);
							}
						}, nicknameView.getText().toString());
				nicknameDialog.show();
				// The keyboard is raised 300 ms after the dialog shows, and only if the dialog
				// reference is still set.
				nicknameView.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (nicknameDialog != null) {
							nicknameDialog.showKeyboard();
						}
					}
				}, 300);
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_datum);
		setMenuTitle("编辑资料");
		initTitleBar();
		initViews();
	}

	/**
	 * 初始化视图对象
	 */
	@SuppressLint("CutPasteId")
	private void initViews() {
		// Both maps must be filled from account before refreshViews, which reads "username" from
		// modifyMap.
		selectedAge = new HashMap<String, Object>();
		selectedIndustry = new HashMap<String, Object>();
		modifyMap = new HashMap<String, Object>();
		displayMap = new HashMap<String, Object>();
		provinceMap = new HashMap<String, Object>();
		// Replaces the empty map above with the province table read from assets.
		provinceMap = loadProvinces(this);
		displayMap.put("province", account.getProvince());
		displayMap.put("stage", account.getStage());
		displayMap.put("sex", account.getSex());
		displayMap.put("industry", account.getIndustry());
		modifyMap.put("signature", account.getSignature());
		modifyMap.put("gender", account.getSex_id());
		modifyMap.put("stage", account.getStage_id());
		modifyMap.put("province", account.getProvince_id());
		modifyMap.put("industry", account.getIndustry_id());
		modifyMap.put("username", account.getUsername());
		profileHelper = new ImageLoader2();
		avatarView = (ImageView) findViewById(R.id.iv_edit_datum_avatar);
		nicknameView = (TextView) findViewById(R.id.tv_edit_datum_nickname);
		genderView = (TextView) findViewById(R.id.tv_edit_datum_gender);
		ageView = (TextView) findViewById(R.id.tv_edit_datum_age);
		introduceView = (TextView) findViewById(R.id.tv_edit_datum_introduce);
		addressView = (TextView) findViewById(R.id.tv_edit_datum_address);
		industryView = (TextView) findViewById(R.id.tv_edit_datum_industry);
		avatarLayout = (LinearLayout) findViewById(R.id.ll_edit_datum_avatar);
		avatarMark = (ImageView) findViewById(R.id.iv_avatar);
		// The default of true keeps the no-avatar mark hidden unless the flag was stored as false.
		if (!appPrefs.getBoolean("isHaveAvatar", true)) {
			avatarMark.setVisibility(View.VISIBLE);
		}
		addressLayout = (LinearLayout) findViewById(R.id.ll_edit_datum_address);
		ageLayout = (LinearLayout) findViewById(R.id.ll_edit_datum_age);
		genderLayout = (LinearLayout) findViewById(R.id.ll_edit_datum_gender);
		industryLayout = (LinearLayout) findViewById(R.id.ll_edit_datum_industry);
		introduceLayout = (LinearLayout) findViewById(R.id.ll_edit_datum_introduce);
		nicknameLayout = (LinearLayout) findViewById(R.id.ll_edit_datum_nickname);
		refreshViews();
		// Prefers the saved avatar URL over the account's and swaps "middle" for "big" to load the
		// larger variant, e.g. ".../middle/a.jpg" becomes ".../big/a.jpg".
		ImageLoader2.loadImage(appPrefs.getString("avatar",
				account.getAvatar()).replace("middle", "big"), avatarView, this);
		try {
			addressLayout.setOnClickListener(clickListener);
			avatarLayout.setOnClickListener(clickListener);
			ageLayout.setOnClickListener(clickListener);
			industryLayout.setOnClickListener(clickListener);
			introduceLayout.setOnClickListener(clickListener);
			genderLayout.setOnClickListener(clickListener);
			nicknameLayout.setOnClickListener(clickListener);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 刷新视图对象
	 */
	private void refreshViews() {
		// The nickname comes from modifyMap so a just-saved name shows; every other field is read
		// from account.
		nicknameView.setText(modifyMap.get("username").toString()); // 昵称
		genderView.setText(account.getSex());
		ageView.setText(account.getStage());
		// A blank or whitespace-only signature shows the placeholder text instead.
		if (account.getSignature().trim().equals("")) {
			introduceView.setText("这家伙很懒什么也没有留下。");
		} else {
			introduceView.setText(account.getSignature());
		}
		addressView.setText(account.getProvince());
		industryView.setText(account.getIndustry());
	}

	/**
	 * Acts only for uploads started from the nickname dialog, and clears the flag first so a
	 * second reply is ignored. On success it closes the dialog and saves the username and
	 * isEditUsername; on failure it leaves the dialog open and hides the keyboard.
	 */
	private void finishNicknameEdit(boolean isSuccessed) {
		if (!nicknameChanged) {
			return;
		}
		nicknameChanged = false;
		if (nicknameDialog == null || !nicknameDialog.isShowing()) {
			return;
		}
		nicknameDialog.hideLoading();
		if (isSuccessed) {
			nicknameDialog.dismiss();
			appPrefs.edit().putBoolean("isEditUsername", true)
					.putString("username", modifyMap.get("username").toString())
					.apply();
		} else {
			nicknameDialog.hideKeyboard();
		}
	}

	/**
	 * When offline it dismisses the loader, drops any pending avatar and returns without sending a
	 * message, so messageHandler is not called.
	 */
	private void uploadProfile(final boolean isAvatar) {
		if (!result.checkNetStateShowToast(this)) {
			dismissLoading();
			modifyMap.remove("avatar");
			return;
		}
		// A snapshot, so the worker sends fixed values while the main thread keeps changing
		// modifyMap.
		final Map<String, Object> params = new HashMap<String, Object>(modifyMap);
		new Thread(new Runnable() {
			public void run() {
				Message msg = messageHandler.obtainMessage();
				try {
					JSONObject obj = new ApiClient(
							EditDatumActivity.this)
							.updateProfile(params);
					// The reply's errno and errstr go into the shared result, which the handler
					// reads after the message arrives.
					result.setError(obj.getInt("errno"),
							obj.getString("errstr"));
					if (isAvatar) {
						msg.obj = 1;
						JSONObject data = obj
								.getJSONObject("data");
						// The new avatar URL is read from the reply and stored in its "big" form,
						// the same form initViews loads.
						avatarUrl = data.getString("avatar").replace(
								"middle", "big");
					} else {
						msg.obj = 0;
					}
					msg.arg1 = 101;
				} catch (Exception e) {
					e.printStackTrace();
					// Any exception, including a missing JSON key, and an OutOfMemoryError both
					// report 102.
					msg.arg1 = 102;
				} catch (OutOfMemoryError e) {
					e.printStackTrace();
					msg.arg1 = 102;
				} finally {

					// The finally block sends exactly one message per upload thread, whatever
					// happened in the request.
					msg.what = 1;
					msg.sendToTarget();
				}

			}
		}).start();
	}

	/**
	 * 显示性别对话框
	 */
	public void showGenderDialog(Integer value, View v) {
		// Item 1 stores gender id 1 with label "男", item 2 id 0 with "女", and item 3 id 2 with
		// "保密"; each choice uploads at once.
		actionDialog = new EditDatumDialog(this,
				R.style.ForumDetailDialog, new EditDatumDialog.ItemClickListener() {
					@Override
					public void onItemClick(View v) {
						switch (v.getId()) {
							case R.id.rl_edit_datum_item1:
								modifyMap.put("gender", 1);
								applyGender("男");
								break;

							case R.id.rl_edit_datum_item2:
								modifyMap.put("gender", 0);
								applyGender("女");
								break;

							case R.id.rl_edit_datum_item3:
								modifyMap.put("gender", 2);
								applyGender("保密");
								break;
						}
					}

					// Writes the label, starts the upload and closes the dialog.
					private void applyGender(String gender) {
						displayMap.put("sex", gender);
						uploadProfile(false);
						actionDialog.dismiss();
					}
				});
		actionDialog.getWindow().setWindowAnimations(R.style.DialogAnim);
		actionDialog.show();
	}

	/**
	 * Builds the age list on a worker thread, then builds the wheel dialog in a Handler created on
	 * the calling main thread, so the dialog is made there.
	 */
	public void showAgeDialog(View v, Integer val) {
		final List<Map<String, Object>> ageList = new ArrayList<Map<String, Object>>();
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				final View ageLayout = getLayoutInflater().inflate(
						R.layout.cities_layout, null, false);
				pickerDialog = new Dialog(EditDatumActivity.this,
						R.style.ForumDetailDialog);
				pickerDialog.setContentView(ageLayout);
				final WheelView ageWheel = (WheelView) ageLayout.findViewById(R.id.province);
				ageWheel.setVisibleItems(5);
				// The adapter spans indices 0 to size - 1 of ageList.
				ageWheel.setAdapter(new com.zenvivik.android.view.wheel.ArrayWheelAdapter2(0, ageList.size() - 1, ageList, false));
				if (account.getStage_id() != null) {
					// The stage id doubles as the wheel index, since each ageId equals its array
					// position; a null id starts at index 1.
					ageWheel.setCurrentItem(account.getStage_id());
				} else {
					ageWheel.setCurrentItem(1);
				}
				ageWheel.addChangeListener(new com.zenvivik.android.view.wheel.OnWheelChangedListener() {
					@Override
					public void onChanged(WheelView wheel, int oldValue, int newValue) {
						// selectedAge changes only when the wheel moves. If the user confirms
						// without moving it, selectedAge is still the initial empty map,
						// get("key") returns null and toString throws, so nothing uploads and the
						// dialog just closes.
						selectedAge = ageList.get(newValue);
						selectedAgeId = Integer.parseInt(selectedAge.get(
								"ageId").toString());
					}
				});
				Button selBtn = (Button) ageLayout.findViewById(R.id.sel_area);
				selBtn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							displayMap.put("stage", selectedAge.get("key").toString());
							modifyMap.put("stage", selectedAgeId);
							selectedAge.get("key").toString();
							uploadProfile(false);
						} catch (Exception e) {
							e.printStackTrace();
						}
						pickerDialog.dismiss();
					}
				});
				ageWheel.rebuild();
				pickerDialog.show();
			}
		};

		new Thread(new Runnable() {
			public void run() {
				Message msg = Message.obtain(handler);
				String[] ageIdArray = getResources().getStringArray(R.array.userinfo_age);
				for (int i = 0; i < ageIdArray.length; i++) {
					Map<String, Object> age = new HashMap<String, Object>();
					age.put("key", ageIdArray[i]);
					// ageId is the entry's position, e.g. the third entry gets 2.
					age.put("ageId", i);
					ageList.add(age);
				}
				msg.sendToTarget();
			}
		}).start();
	}

	/**
	 * 修改行业
	 */
	public void modifyIndustry(View v) {
		// Unlike the age picker, this builds the list and dialog directly on the main thread;
		// industryId is the array position.
		String[] industryArray = getResources().getStringArray(
				R.array.userinfo_industry);
		final List<Map<String, Object>> industryList = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < industryArray.length; i++) {
			Map<String, Object> industry = new HashMap<String, Object>();
			industry.put("key", industryArray[i]);
			industry.put("industryId", i);
			industryList.add(industry);
		}
		final View industryLayout = getLayoutInflater().inflate(
				R.layout.cities_layout, null, false);
		pickerDialog = new Dialog(EditDatumActivity.this,
				R.style.ForumDetailDialog);
		pickerDialog.setContentView(industryLayout);
		final WheelView industryWheel = (WheelView) industryLayout.findViewById(R.id.province);
		industryWheel.setVisibleItems(5);
		industryWheel.setAdapter(new com.zenvivik.android.view.wheel.ArrayWheelAdapter2(
				0, industryList.size() - 1, industryList, false));
		if (account.getIndustry_id() != null) {
			// The industry id is used as the wheel index, with index 1 when it is null.
			industryWheel.setCurrentItem(account.getIndustry_id());
		} else {
			industryWheel.setCurrentItem(1);
		}
		industryWheel.addChangeListener(new com.zenvivik.android.view.wheel.OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel,
					int oldValue, int newValue) {

				try {
					selectedIndustry = industryList.get(newValue);
					selectedIndustryId = Integer.parseInt(selectedIndustry.get("industryId").toString());

				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}
		});
		Button selBtn = (Button) industryLayout.findViewById(R.id.sel_area);
		selBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					// Confirming without moving the wheel leaves selectedIndustry as the initial
					// empty map, so this throws, the catch skips the upload, and the dialog
					// closes.
					displayMap.put("industry", selectedIndustry.get("key").toString());
					modifyMap.put("industry", selectedIndustryId);
					uploadProfile(false);
				} catch (Exception e) {
					e.printStackTrace();
				}
				pickerDialog.dismiss();
			}
		});
		industryWheel.rebuild();
		pickerDialog.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 0:
			break;

		case REQUEST_IMAGE_CAPTURE: // 拍照上传
			switch (resultCode) {
			case RESULT_OK:
				// The camera wrote into avatarFile via EXTRA_OUTPUT, so that file is what gets
				// cropped.
				if (avatarFile != null) {
					cropImage(Uri.fromFile(avatarFile));
				}
				break;
			default:
				break;
			}
			break;

		case CROP_PICTURE: // 截图上传
			try {
				showLoading(this, getString(R.string.uploading_photos));
				// Older crop screens return the bitmap inline under "data"; otherwise it is
				// decoded from cropUri, where cropImage asked the crop screen to write.
				Bitmap bitmap = data != null ? (Bitmap) data.getParcelableExtra("data") : null;
				if (bitmap == null) {
					Uri uri = cropUri;
					InputStream in = getContentResolver().openInputStream(uri);
					try {
						bitmap = BitmapFactory.decodeStream(in);
					} finally {
						if (in != null) {
							in.close();
						}
					}
				}

				// The path comes from the file name of the current avatar URL. It is an empty
				// string when external storage is not mounted; saveBitmap then only prints the
				// failure.
				String avatarPic = buildAvatarPath(account.getAvatar());
				avatarFile = new File(avatarPic);
				saveBitmap(avatarPic, bitmap);
				// Saves three copies named by substitution, e.g. "a_middle.jpg", then "a_big.jpg",
				// then "a_small.jpg". A name without "middle" makes all three the same path.
				String bigAvatarPic = avatarPic.replace("middle", "big");
				saveBitmap(bigAvatarPic, bitmap);
				String smallAvatarPic = bigAvatarPic.replace("big", "small");
				saveBitmap(smallAvatarPic, bitmap);
				// The small copy's path goes out as "avatar", and uploadProfile(true) tells the
				// handler to treat the reply as an avatar change.
				modifyMap.put("avatar", smallAvatarPic);
				uploadProfile(true);
			} catch (Exception e) {
				e.printStackTrace();
				// No upload was started, so the loader shown above is closed here.
				dismissLoading();
			}
			break;
		case PICK_FROM_FILE:
			if (data != null) {
				try {
					imageUri = data.getData();
					String path;
					// From Marshmallow on, getFilePath may need a permission prompt; it then
					// returns "", and onPermissionsGranted resumes with the imageUri stored just
					// above.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						path = getFilePath(imageUri);
					} else {
						path = FileUtils.getPathFromUri(getApplicationContext(), imageUri);
					}
					// An empty or null path skips cropping.
					if (path != null && !path.equals("")) {
						imageUri = Uri.fromFile(new File(path));
						cropImage(imageUri);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			break;

		default:
			// Covers the signature screen (request 1001). Result code 18 carries the server reply
			// JSON in "result" and the new text in "introduce"; a blank reply or a nonzero errno
			// shows the failure toast.
			switch (resultCode) {
			case 18:
				JSONObject jsonObject = null;
				String postresult = null;
				try {
					postresult = data.getStringExtra("result");
					displayMap.put("signature", postresult);
					if (postresult == null || postresult.trim().equals("")) {
						jsonObject = null;
					} else {
						jsonObject = new JSONObject(postresult);
					}
					if (jsonObject != null && jsonObject.getInt("errno") == 0) {
						RightToast.makeRightToast(this, jsonObject.getString("errstr"), Toast.LENGTH_SHORT).show();
						if (data.getStringExtra("introduce").trim().equals("")) {
							introduceView.setText("这家伙很懒什么也没有留下。");
						} else {
							introduceView.setText(data.getStringExtra("introduce"));
						}
						account.setSignature(data.getStringExtra("introduce"));
						// commit() writes the prefs synchronously, so they are saved before this
						// method returns.
						appPrefs.edit().putBoolean("is_editDatum_change", true).putString("signature", account.getSignature()).commit();
						modifyMap.put("signature", account.getSignature());
					} else {
						CustomDialogToast.makeCustomToast(this, "修改失败", 0, Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					// Only JSON parse and key errors are caught here; they are logged and the view
					// is left as it was.
					AppLog.log("JSONException:" + e.getMessage());
				}
			}
			break;
		}
	}

	/**
	 * Returns "" when read permission is missing, after asking for it with request code 1; the
	 * lookup then finishes in onPermissionsGranted.
	 */
	private String getFilePath(Uri uri) {
		String path = "";
		if (pub.devrel.easypermissions.EasyPermissions.hasPermissions(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
			path = FileUtils.getPathFromUri(getApplicationContext(), uri);
		} else {
			pub.devrel.easypermissions.EasyPermissions.requestPermissions(
					this,
					getString(R.string.get_permission),
					1,
					new String[]{Manifest.permission.READ_EXTERNAL_STORAGE});
		}
		return path;
	}

	@SuppressLint("InlinedApi")
	public void modifyAvatar(View v) {
		// Item 1 opens the gallery, using ACTION_PICK below KITKAT_WATCH and ACTION_OPEN_DOCUMENT
		// from there on. Item 2 opens the camera.
		actionDialog = new EditDatumDialog(this,
				R.style.ForumDetailDialog, "avatar", new EditDatumDialog.ItemClickListener() {
					@Override
					public void onItemClick(View v) {
						switch (v.getId()) {
							case R.id.rl_edit_datum_item1:
								try {
									if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH) {
										Intent intent = new Intent(
												Intent.ACTION_PICK,
												MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
										intent.setType("image/*");
										startActivityForResult(intent, PICK_FROM_FILE);
										overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
									} else {
										Intent intent = new Intent();
										intent.setType("image/*");
										intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
										startActivityForResult(intent, PICK_FROM_FILE);
									}

								} catch (Exception e) {
									CustomDialogToast.makeCustomToast(EditDatumActivity.this, "未能成功打开本地文件", 0, Toast.LENGTH_SHORT).show();
									e.printStackTrace();
								}
								actionDialog.dismiss();
								break;

							case R.id.rl_edit_datum_item2:
								Intent openCameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
								File folder = FileUtils.getAlbumDir(EditDatumActivity.this);
								if (folder == null || !folder.exists()) {
									CustomDialogToast.makeCustomToast(EditDatumActivity.this, "相册目录创建失败", 0, Toast.LENGTH_SHORT).show();
								} else {
									// A millisecond-timestamp name, so each capture gets its own
									// file in the album folder.
									String fileName = System.currentTimeMillis() + ".jpg";
									avatarFile = new File(folder.getAbsolutePath(), fileName);
									openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(avatarFile));
									startActivityForResult(openCameraIntent, REQUEST_IMAGE_CAPTURE);
									overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
								}
								actionDialog.dismiss();
								break;
						}
					}
				});
		actionDialog.getWindow().setWindowAnimations(R.style.DialogAnim);
		actionDialog.show();
	}

	/**
	 * 修改城市
	 */
	public void modifyCity(View v) {
		// prepareCityDialog always creates a new dialog, so isShowing is false here and the dialog
		// is shown.
		prepareCityDialog();
		if (pickerDialog.isShowing()) {
			pickerDialog.dismiss();
		} else {
			pickerDialog.show();
		}
	}

	@SuppressLint("NewApi")
	private void prepareCityDialog() {
		View layout = getLayoutInflater().inflate(R.layout.cities_layout, null, false);
		pickerDialog = new Dialog(EditDatumActivity.this, R.style.ForumDetailDialog);
		pickerDialog.setContentView(layout);
		final WheelView provinceWheel = (WheelView) layout.findViewById(R.id.province);
		provinceWheel.setVisibleItems(5);
		// Each entry carries "pid" (the province id) and "key" (its name).
		cityList = ProvinceReader.readProvinces(EditDatumActivity.this);
		provinceWheel.setAdapter(new com.zenvivik.android.view.wheel.ArrayWheelAdapter2(0, cityList.size() - 1, cityList, false));
		final WheelView cityWheel = (WheelView) layout.findViewById(R.id.city);
		if (account.getProvince_id() != null) {
			// Province ids start at 1 while wheel indices start at 0, e.g. id 5 selects index 4; a
			// null id starts at index 1.
			provinceWheel.setCurrentItem(account.getProvince_id() - 1);
		} else {
			provinceWheel.setCurrentItem(1);
		}
		provinceWheel.addChangeListener(new com.zenvivik.android.view.wheel.OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				Map<String, Object> info = cityList.get(newValue);
				selectedProvinceId = Integer.parseInt(info.get("pid").toString());
				selectedProvince = info.get("key").toString();
			}
		});
		Button selBtn = (Button) layout.findViewById(R.id.sel_area);
		selBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// selectedProvince is set only by the change listener and persists across dialogs,
				// so the first confirm without moving the wheel uploads nothing. A later one
				// resends the last province chosen.
				if (selectedProvince != null) {
					modifyMap.put("province", selectedProvinceId);
					displayMap.put("province", selectedProvince);
					uploadProfile(false);
				}
				pickerDialog.dismiss();
			}
		});
		provinceWheel.rebuild();
	}

	/**
	 * Reads the asset as GBK text. Each line is split on whitespace, the first token becomes the
	 * key and the second the value, e.g. "A B" maps A to B. A line with one token throws, the
	 * catch ends the read, and the entries read so far are returned.
	 */
	public static Map<String, Object> loadProvinces(Context context) {
		Map<String, Object> province = new HashMap<String, Object>();
		try {
			InputStreamReader inputReader = new InputStreamReader(context
					.getAssets()
					.open("provience.txt"), "GBK");
			BufferedReader bufReader = new BufferedReader(inputReader);
			String line = "";
			while ((line = bufReader.readLine()) != null) {
				String[] args = line.split("\\s+");
				String key = args[0];
				province.put(key, args[1]);
			}
			inputReader.close();
		} catch (Exception e) {
			System.out.println("读取文件内容出错");
			e.printStackTrace();
		}

		return province;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Ends the Rx subscription if one was set, then passes each dialog to dismissDialog and
		// closes the loader.
		if (managedResource != null) {
			managedResource.unsubscribe();
		}
		dismissDialog(tempDialog);
		dismissDialog(pickerDialog);
		dismissDialog(actionDialog);
		dismissDialog(nicknameDialog);
		dismissLoading();
	}

	/**
	 * 构建用户头像文件Path
	 */
	private String buildAvatarPath(String avatarUrl) {
		// Drops the query string from the last "?", e.g. "x.jpg?v=2" becomes "x.jpg", before
		// taking the file name under the app image directory.
		int qindex = avatarUrl.indexOf("?");
		if (qindex != -1) {
			avatarUrl = avatarUrl.substring(0, avatarUrl.lastIndexOf("?"));
		}
		if (FileUtils.isExternalStorageMounted()) {
			return StoragePaths.getImageDir(this) + FileUtils.getFileName(avatarUrl);
		}
		return "";
	}

	@SuppressLint("NewApi")
	private void cropImage(Uri fileUri) {
		// Asks for a square crop at 250×250 with face detection off. Below KITKAT_WATCH the bitmap
		// comes back inline; otherwise it is written to a fixed file that each crop overwrites.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(fileUri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 250);
		intent.putExtra("outputY", 250);
		intent.putExtra("outputFormat", CompressFormat.JPEG.toString());
		intent.putExtra("noFaceDetection", true);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH) {
			intent.putExtra("return-data", true);
		} else {
			intent.putExtra("return-data", false);
			cropUri = Uri.parse("file:///" + StoragePaths.getImageDir(this) + "regist_login_avatar.jpg");
			intent.putExtra(MediaStore.EXTRA_OUTPUT, cropUri);
		}
		startActivityForResult(intent, CROP_PICTURE);
	}

	/**
	 * Creates the file and writes the bitmap as PNG, which is lossless, so the quality of 100 does
	 * not change the output. Errors are only printed, and the stream is closed in finally.
	 */
	public void saveBitmap(String path, Bitmap bitmap) {
		File file = new File(path);
		FileOutputStream fOut = null;
		try {
			file.createNewFile();
			fOut = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
			fOut.flush();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (fOut != null) {
					fOut.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// EasyPermissions turns the result into a call to onPermissionsGranted or
		// onPermissionsDenied.
		pub.devrel.easypermissions.EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
	}

	@Override
	public void onPermissionsGranted(int requestCode, List<String> perms) {
		// Code 1 is the read-storage request from getFilePath; the saved gallery URI is resolved
		// again and sent to cropping.
		if (requestCode == 1) {
			String path = FileUtils.getPathFromUri(getApplicationContext(), imageUri);
			if (path != null && !path.equals("")) {
				imageUri = Uri.fromFile(new File(path));
				cropImage(imageUri);
			}
		}
	}

	@Override
	public void onPermissionsDenied(int requestCode, List<String> perms) {

	}

	protected LoadingDialog loader = null;

	/**
	 * Reuses an existing loader, so the message is set only when the loader is first created;
	 * later calls keep that first text. A null message becomes "".
	 */
	public void showLoading(Context _context, String message) {
		try {
			if (null == loader) {
				loader = LoadingDialog.create(_context);
				if (null == message)
					message = "";
				loader.setMessage(message);
			}
			loader.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The loader is cleared after dismissal, so the next showLoading builds a new one with its own
	 * message.
	 */
	public void dismissLoading() {
		if (null != loader) {
			loader.dismiss();
			loader = null;
		}
	}
}
