/*
 * Hosts a stack of business-card screens, each fragment sitting in its own full-size FrameLayout
 * added to frameList, so the last child is the screen on top. addFragment pushes a frame with a
 * slide-in and hides the frame beneath it once the animation ends; popFragment slides the top
 * frame out and reveals the one beneath, or finishes the activity when too few frames remain. The
 * fragments share state through this activity's public fields: card lists, cached card info, the
 * K-coin balance and scroll offsets. saveCardList writes card data to the "card" preferences under
 * keys ending in the account uid, and a "set.updateUI" broadcast reloads it. Picking an image runs
 * a storage permission check, then the system picker (request 2), then an in-layout crop view
 * whose result goes to the info fragment.
 */
package com.zenvivik.android.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvivik.android.R;
import com.zenvivik.android.activitys.BaseActivity;
import com.zenvivik.android.appwidget.ActivityNavigator;
import com.zenvivik.android.bean.AccountCost;
import com.zenvivik.android.bean.MyBusinessCardInfo;
import com.zenvivik.android.bean.VIPInfo;
import com.zenvivik.android.businesscard.BusinessCardDataListFragment;
import com.zenvivik.android.businesscard.BusinessCardInfoFragment;
import com.zenvivik.android.businesscard.MyBusinessCardFragment;
import com.zenvivik.android.businesscard.OptionalModuleFragment;
import com.zenvivik.android.businesscard.PreviewFragment;
import com.zenvivik.android.businesscard.SelectCardDataFragment;
import com.zenvivik.android.businesscard.SelectTemplateFragment;
import com.zenvivik.android.dialog.LoadingDialog;
import com.zenvivik.android.dialog.MessageDialog;
import com.zenvivik.android.dialog.PaymentDialog;
import com.zenvivik.android.dialog.QrCodeDialog;
import com.zenvivik.android.util.GsonUtils;
import com.zenvivik.android.util.JsonUtils;
import com.zenvivik.android.view.CropView;
import com.zenvivik.android.view.CustomDialogToast;

import rx.Subscription;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Implements the EasyPermissions callbacks so that a storage grant can resume a pending image
 * pick.
 */
public class BusinessCardSetting extends BaseActivity implements pub.devrel.easypermissions.EasyPermissions.PermissionCallbacks {
    private RelativeLayout rootLayout;
	private RelativeLayout frameList;
	private FrameLayout failedView;

	private CropView cropView;
	private LinearLayout cropLayout;
	private TextView cropYesView;
	private TextView cropNoView;
	public SharedPreferences prefs;
	private CardInfoReceiver cardReceiver;
	private Uri imageUri;
	private Bitmap cropBitmap;
	private boolean cropSquare;

	/**
	 * Set when launched with hascard 0; onKeyDown uses it to pop with mode 1 when exactly two
	 * frames are stacked.
	 */
	private boolean noCardMode = false;
	public boolean ready = true;
	public boolean loaded = true;
	public boolean synced = true;
	public String valueX = "";
	public String valueY = "";
	public int selectedIndex = -1;
	public boolean firstLoad = true;
	public boolean loading = false;
	public List<Map<String, Object>> cardList = new ArrayList<Map<String, Object>>();
	public String pendingCardId = "";
	public String pendingTempId = "";
	public boolean syncing = false;
	public boolean refreshing = false;
	public String cacheText = "";
	public String lastUpdateTime;//最后更新名片时间戳
	public MyBusinessCardInfo myCardInfo = new MyBusinessCardInfo();
	public Map<String, Object> infoListMap = new HashMap<String, Object>();
	public String infoId = "";
	public String extraString = "";
	public boolean pendingFlag = false;
	/**
	 * Lets only one pop run at a time: it is cleared when a pop starts and set again after the
	 * slide-out ends, or at once for mode 3.
	 */
	public boolean popEnabled = true;
	public AccountCost accountCost = new AccountCost();
	public boolean needRefresh = false;
	/**
	 * Copied from the launching intent only when it carries a "scrollPos" extra; otherwise both
	 * stay 0.
	 */
	public int scrollPos = 0;
	public int scrollTop = 0;
	protected LoadingDialog loadingDialog = null;

	public MessageDialog leftDialog;
	private QrCodeDialog promptDialog;

	private Map<String, Object> infoMap;
	public OptionalModuleFragment optionalFragment;
	public MyBusinessCardFragment myCardFragment;
	public BusinessCardInfoFragment infoFragment;
	public SelectTemplateFragment templateFragment;
	public PreviewFragment previewFragment;
	public BusinessCardDataListFragment dataListFragment;
	public SelectCardDataFragment selectDataFragment;

	private Subscription subscription;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_business_card_setting);

		rootLayout = (RelativeLayout) findViewById(R.id.ll_root);
		frameList = (RelativeLayout) findViewById(R.id.rl_frame_list);
		failedView = (FrameLayout) findViewById(R.id.empty_view_failed_to_load);

		cropView = (CropView) findViewById(R.id.crop_view);
		cropLayout = (LinearLayout) findViewById(R.id.ll_crop_view);
		cropYesView = (TextView) findViewById(R.id.tv_crop_view_yes);
		cropNoView = (TextView) findViewById(R.id.tv_crop_view_no);

		// A separate preferences file from the inherited sharePrefs; it holds the per-user card
		// cache written by saveCardList and read by CardInfoReceiver.
		prefs = getSharedPreferences("card", Context.MODE_PRIVATE);
		Intent intent = getIntent();
		// A missing extra defaults to 1 and opens the my-card screen, 0 opens the info screen in
		// no-card mode, and any other value adds no fragment.
		int hasCard = intent.getIntExtra("hascard", 1);

		if(hasCard == 0) {
			noCardMode = true;
			addFragment(R.id.fl_bc_info);
		} else if(hasCard == 1) {
			addFragment(R.id.fl_bc_my);

			// -1 marks an absent extra, so the scroll values are read only when the launcher
			// supplied them.
			if(intent.getIntExtra("scrollPos", -1) != -1) {
				scrollPos = intent.getIntExtra("scrollPos", 0);
				scrollTop = intent.getIntExtra("scrollTop", 0);
			}
		}


		// Registered here and unregistered in onDestroy, so the cache reload only runs while the
		// activity is alive.
		IntentFilter filter = new IntentFilter();
		filter.addAction("set.updateUI");
		cardReceiver = new CardInfoReceiver();
		registerReceiver(cardReceiver, filter);

		//读取K币数和钻石数
		accountCost.setKcoin(Double.parseDouble(sharePrefs.getString("kcoin", "0.0")));
		// Both values are stored as strings and must parse as doubles; "0.0" is used when a key is
		// absent.
		accountCost.setDiamond(Double.parseDouble(sharePrefs.getString("diamond", "0.0")));
	}

	/**
	 * Keeps only cards whose "status" is "1", moves the default card to the front when needed, and
	 * stores the list, the info map, the card info, the template ids and the VIP data. Each kept
	 * map must have non-null "status", "isdefault" and "tempid" values, or toString throws inside
	 * the try.
	 */
	public void saveCardList(JSONObject jsonObject) {
		try {
			int state = 0;
			List<Map<String, Object>> cardList2 = new ArrayList<Map<String, Object>>();

			for(Map<String, Object> cardInfo : cardList) {
				if(cardInfo.get("status").toString().equals("1")) {
					cardList2.add(cardInfo);
				}
			}

			// Reordering runs only with at least two active cards whose first is not the default.
			// For example, [A(isdefault 0), B(1), C(0)] reaches i=1, removes B from the copy and
			// reinserts it first, giving [B, A, C].
			if(cardList2.size() > 1 && cardList2.get(0).get("isdefault").toString().equals("0")) { //交换至默认名片为第一张
				List<Map<String, Object>> cardListNew = ActivityNavigator.deepCopyList(cardList2);

				for (int i = 0; i < cardList2.size(); i++) {
					// Every entry in cardList2 passed the status filter, so state becomes 1 on the
					// first iteration of this loop.
					if (cardList2.get(i).get("status").toString().equals("1")) {
						state = 1;
					}

					if (cardList2.get(i).get("isdefault").toString().equals("1")) {
						Map<String, Object> itemInfo = cardListNew.get(i);
						cardListNew.remove(i);
						cardListNew.add(0, itemInfo);
					}
				}

				if(state == 1) {
					prefs.edit().putString("sharecardlist" + account.getUid(), JsonUtils.listToJsonArray(this, cardListNew).toString()).apply();
				} else {
					prefs.edit().putString("sharecardlist" + account.getUid(), "").apply();
				}
			} else {
				// With a single active card, or with the default already first, the list is stored
				// as it is; an empty list leaves state at 0.
				if(cardList2.size() > 0 && cardList2.get(0).get("status").toString().equals("1")) {
					state = 1;

					prefs.edit().putString("sharecardlist" + account.getUid(), JsonUtils.listToJsonArray(this, cardList2).toString()).apply();
				}
			}

			// state is 0 only when no card is active, which clears the shared list.
			if(state == 0) {
				prefs.edit().putString("sharecardlist" + account.getUid(), "").apply();
			}

			// Builds the ids with a trailing comma; templates "t1" and "t2" give "t1,t2,".
			String cardIds = "";
			if(cardList2.size() > 0) {
				for (Map<String, Object> cardInfo : cardList2) {
					cardIds += cardInfo.get("tempid").toString() + ",";
				}
			}

			VIPInfo vipInfo = new VIPInfo();
			vipInfo.setViplevel(myCardInfo.getViplevel());
			vipInfo.setVipstatus(myCardInfo.getVipstatus());
			vipInfo.setVipStart(myCardInfo.getVipStart());
			vipInfo.setVipEnd(myCardInfo.getVipEnd());
			vipInfo.setVipLen(myCardInfo.getVipLen());

			// With a server response, the raw data.cardinfo JSON and its status are stored;
			// otherwise the in-memory myCardInfo is serialized. A missing "data" or "cardinfo"
			// throws before this edit is applied, but the earlier sharecardlist writes have
			// already been applied.
			if(jsonObject != null) {
				prefs.edit().putString("mycardlist" + account.getUid(), JsonUtils.listToJsonArray(this, cardList2).toString())
						.putString("infoListMap" + account.getUid(), JsonUtils.mapToJsonObject(this, infoListMap).toString())
						.putString("infoid" + account.getUid(), infoId)
						.putString("cardlastuptime" + account.getUid(), lastUpdateTime)
						.putString("cardinfo" + account.getUid(), jsonObject.getJSONObject("data").getString("cardinfo"))
						.putInt("cardinfo_status" + account.getUid(), jsonObject.getJSONObject("data").getJSONObject("cardinfo").getInt("status"))
						.putInt("cardlist_status" + account.getUid(), state)
						.putString("my_tempids" + account.getUid(), cardIds)
						.putString("vipinfo" + account.getUid(), GsonUtils.toJson(vipInfo)).apply();
			} else {
				prefs.edit().putString("mycardlist" + account.getUid(), JsonUtils.listToJsonArray(this, cardList2).toString())
						.putString("infoListMap" + account.getUid(), JsonUtils.mapToJsonObject(this, infoListMap).toString())
						.putString("infoid" + account.getUid(), infoId)
						.putString("cardlastuptime" + account.getUid(), lastUpdateTime)
						.putString("cardinfo" + account.getUid(), GsonUtils.toJson(myCardInfo))
						.putInt("cardinfo_status" + account.getUid(), myCardInfo.getStatus())
						.putInt("cardlist_status" + account.getUid(), state)
						.putString("my_tempids" + account.getUid(), cardIds)
						.putString("vipinfo" + account.getUid(), GsonUtils.toJson(vipInfo)).apply();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void refreshDataList() {
		if(dataListFragment != null) {
			dataListFragment.loadData();
		}
	}

	public void refreshKcoinDialog(PaymentDialog dialog) {
		if(dialog != null && dialog.isShowing()) {
			// Reads the balance stored by saveKcoinDiamond and falls back to the in-memory value;
			// the string must parse as a double, because nothing here catches the exception.
			String kcoinCount = sharePrefs.getString("kcoin", String.valueOf(accountCost.getKcoin()));
			dialog.setKcoinBalance(kcoinCount);
			accountCost.setKcoin(Double.valueOf(kcoinCount));
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// needRefresh is a one-shot flag: it is cleared first, then the balance is refreshed in
		// any payment dialog that is currently showing.
		if(needRefresh) {
			needRefresh = false;

			if(previewFragment != null) {
				refreshKcoinDialog(previewFragment.paymentDialog);
			}

			if(dataListFragment != null) {
				refreshKcoinDialog(dataListFragment.paymentDialog);
			}

			if(myCardFragment != null) {
				refreshKcoinDialog(myCardFragment.paymentDialog);
			}
		}
	}

	public boolean isNoCardMode() {
		return noCardMode;
	}

	private class CardInfoReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Reloads the card info that saveCardList wrote for this uid, then has the my-card
			// fragment redraw from local data.
			myCardInfo = GsonUtils.fromJson(prefs.getString("cardinfo" + account.getUid(), ""), MyBusinessCardInfo.class);

			if (myCardFragment != null) {
				myCardFragment.loadLocalCards();
			}
		}
	}

	/**
	 * The container's id doubles as the fragment slot id, and each call appends a container, so
	 * the new screen draws above all earlier ones. An id matching no branch leaves an empty
	 * container.
	 */
	public void addFragment(int id) {

		FrameLayout fragment = new FrameLayout(this);
		fragment.setId(id);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				android.view.ViewGroup.LayoutParams.MATCH_PARENT,
				android.view.ViewGroup.LayoutParams.MATCH_PARENT);
		fragment.setLayoutParams(params);
		frameList.addView(fragment);

		FragmentTransaction transition = getSupportFragmentManager()
				.beginTransaction();

		if (id == R.id.fl_bc_info) {
			infoFragment = new BusinessCardInfoFragment();
			transition.add(id, infoFragment);
		} else if (id == R.id.fl_bc_my) {
			myCardFragment = new MyBusinessCardFragment();
			transition.add(id, myCardFragment);
		} else if (id == R.id.fl_bc_optional) {
			optionalFragment = new OptionalModuleFragment();
			transition.add(id, optionalFragment);
		} else if (id == R.id.fl_bc_preview) {
			previewFragment = new PreviewFragment();
			transition.add(id, previewFragment);
		} else if (id == R.id.fl_bc_data_list) {
			dataListFragment = new BusinessCardDataListFragment();
			transition.add(id, dataListFragment);
		} else if (id == R.id.fl_bc_select_data) {
			selectDataFragment = new SelectCardDataFragment();
			transition.add(id, selectDataFragment);
		} else if (id == R.id.fl_bc_template) {
			templateFragment = new SelectTemplateFragment();
			transition.add(id, templateFragment);
		}

		// On API 11 and above, the commit still runs even after the activity state has been saved.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			transition.commitAllowingStateLoss();
		} else {
			transition.commit();
		}

		com.daimajia.androidanimations.library.YoYo.with(com.daimajia.androidanimations.library.Techniques.SlideInRight).withListener(new com.nineoldandroids.animation.AnimatorListenerAdapter() {
			@Override
			public void onAnimationStart(com.nineoldandroids.animation.Animator animator) {

			}

			@Override
			public void onAnimationEnd(com.nineoldandroids.animation.Animator animator) {
				// When the 400 ms slide-in ends, only the frame just below the new top is hidden.
				// With children [A, B, C], B at index 1 is set to GONE.
				if(frameList.getChildCount() > 1) {
					frameList.getChildAt(frameList.getChildCount() - 2).setVisibility(View.GONE);
				}
			}

			@Override
			public void onAnimationCancel(com.nineoldandroids.animation.Animator animator) {
			}
		}).duration(400L).playOn(fragment);
	}

	public void popFragment(int mode) {
		try {
			//传0表示物理键手动退出，1表示排除倒二取消显示，2表示两个都不取消显示
			if (popEnabled) {
				popEnabled = false;
				// Mode 2, a single remaining frame, or mode 1 with only two frames closes the
				// activity instead of popping.
				if (frameList.getChildCount() > (mode == 1 ? 2 : 1) && mode != 2) {
					// Mode 3 drops the frame two below the top at once, without animation. With
					// [A, B, C], A is removed, and popping is re-enabled immediately.
					if(mode == 3) {
						frameList.getChildAt(frameList.getChildCount() - 3).setVisibility(View.GONE);
						frameList.removeViewAt(frameList.getChildCount() - 3);
						popEnabled = true;
					} else {
						// Mode 1 removes the frame under the top first, so the slide-out reveals
						// the one two below. With [A, B, C], B is removed, C slides out and A is
						// shown.
						if (mode == 1) {
							frameList.getChildAt(frameList.getChildCount() - 2).setVisibility(View.GONE);
							frameList.removeViewAt(frameList.getChildCount() - 2);
						}
						com.daimajia.androidanimations.library.YoYo.with(com.daimajia.androidanimations.library.Techniques.SlideOutRight).withListener(new com.nineoldandroids.animation.AnimatorListenerAdapter() {
							@Override
							public void onAnimationStart(com.nineoldandroids.animation.Animator animator) {

							}

							@Override
							public void onAnimationEnd(com.nineoldandroids.animation.Animator animator) {
								// The top frame is removed only after its slide-out finishes, and
								// popEnabled is restored only here on this path.
								try {
									frameList.getChildAt(frameList.getChildCount() - 1).setVisibility(View.GONE);
									frameList.removeViewAt(frameList.getChildCount() - 1);
									popEnabled = true;
								} catch (Exception e) {
									e.printStackTrace();
								}
							}

							@Override
							public void onAnimationCancel(com.nineoldandroids.animation.Animator animator) {
							}
						}).duration(400L).playOn(frameList.getChildAt(frameList.getChildCount() - 1));
						// The frame beneath was hidden by addFragment, so it is shown before the
						// slide-out starts and stays visible behind the animation.
						frameList.getChildAt(frameList.getChildCount() - 2).setVisibility(View.VISIBLE);
					}
				} else {
					// Reached for mode 2 or when too few frames remain, so popEnabled stays false
					// while the activity finishes.
					finish();
					overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	//检查是否授予存储权限
	private boolean checkStoragePermission() {
		// Below Android M, permissions are granted at install, so true is returned without asking.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (!pub.devrel.easypermissions.EasyPermissions.hasPermissions(BusinessCardSetting.this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
				// Asks for read and write with request code 1 and returns false; the pick is then
				// replayed from onPermissionsGranted.
				pub.devrel.easypermissions.EasyPermissions.requestPermissions(BusinessCardSetting.this, getString(R.string.get_permission), 1, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
				return false;
			}
		}
		return true;
	}

	//打开图库选择图片
	public void openImagePicker(boolean cropSquare) {
		// Stored before the permission check, so a replay after the grant uses the same crop mode.
		this.cropSquare = cropSquare;
		boolean permission = checkStoragePermission();
		try {
			if (permission) {
				Intent i;
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
					i = new Intent(Intent.ACTION_GET_CONTENT);
				} else {
					// On KitKat and above, the document picker is used; request code 2 is handled
					// in onActivityResult.
					i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
				}
				i.setType("image/*");
				startActivityForResult(i, 2);
				overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			}
		} catch (Exception e) {
			CustomDialogToast.makeCustomToast(this, "未能成功打开本地文件", 0, Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}
	}

	@Override
	public void onPermissionsGranted(int requestCode, List<String> perms) {
		// Read access is checked again because the callback can fire when only some of the
		// requested permissions were granted.
		if (pub.devrel.easypermissions.EasyPermissions.hasPermissions(BusinessCardSetting.this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
			//处理权限申请成功后的操作
			openImagePicker(cropSquare);
		}
	}

	@Override
	public void onPermissionsDenied(int requestCode, List<String> perms) {
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// Forwards the result to EasyPermissions, which dispatches it to onPermissionsGranted or
		// onPermissionsDenied.
		pub.devrel.easypermissions.EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case 2:
				if(data != null) {
					try {
						imageUri = data.getData();

						// The crop overlay appears over the screens. Both modes crop to a square,
						// and only the output size differs: 250 px for the avatar and 300 px for
						// the QR-code image.
						cropLayout.setVisibility(View.VISIBLE);
						if (cropSquare) {
							cropView.of(imageUri).asSquare().withOutputSize(250, 250).initialize(this);
						} else {
							cropView.of(imageUri).asSquare().withOutputSize(300, 300).initialize(this);
						}

						// Both buttons hide the overlay. Only "yes" hands the cropped bitmap to
						// the info fragment, reading cropSquare at click time to choose the avatar
						// or the QR code.
						View.OnClickListener onClickListener = new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								switch (v.getId()) {
									case R.id.tv_crop_view_yes:
										cropBitmap = cropView.getOutput();

										if (cropBitmap != null && infoFragment != null) {
											if (cropSquare) {
												infoFragment.setAvatarBitmap(cropBitmap);
											} else {
												infoFragment.setQrCodeBitmap(cropBitmap);
											}
										}
										break;
									case R.id.tv_crop_view_no:
										break;
								}

								cropLayout.setVisibility(View.GONE);
							}
						};

						cropYesView.setOnClickListener(onClickListener);
						cropNoView.setOnClickListener(onClickListener);
					} catch (Exception e) {
						e.printStackTrace();
					} catch (OutOfMemoryError e) {
						CustomDialogToast.makeCustomToast(this, "图片太大", 0, Toast.LENGTH_SHORT).show();
					}
				}
				break;
			case 3:
				if (data != null) {
					try {
						// The loading dialog is left showing here; dismissLoadingDialog2 closes
						// it.
						showLoadingDialog(BusinessCardSetting.this, getString(R.string.uploading_photos));

						Bitmap bitmap = data.getParcelableExtra("data");
						// The avatar is set from the "data" bitmap when present; otherwise it is
						// decoded from the uri kept by request 2.
						if (bitmap == null) {
							// Uses the uri saved by request 2, so this path depends on a pick
							// having completed first.
							InputStream in = getContentResolver().openInputStream(imageUri);
							try {
								bitmap = BitmapFactory.decodeStream(in);
							} finally {
								if (in != null) {
									in.close();
								}
							}
						}
						infoFragment.setAvatarBitmap(bitmap);
					} catch (Exception e) {
						showToast(getString(R.string.register_img_error));
						e.printStackTrace();
					} catch (Error e) {
						showToast(getString(R.string.register_img_error));
						e.printStackTrace();
					}
				}
				break;
		}
	}

	public void showLoadingDialog(Context context, String message) {
		try {
			// An existing dialog is reused, and the message is set only when the dialog is
			// created. A later call with a new message shows the old text until
			// dismissLoadingDialog2 drops the reference.
			if (loadingDialog == null) {
				loadingDialog = LoadingDialog.create(context);
				if (message == null) {
					message = "";
				}
				loadingDialog.setMessage(message);
			}
			loadingDialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void dismissLoadingDialog2() {
		if (loadingDialog != null) {
			loadingDialog.dismiss();
			loadingDialog = null;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Exactly two frames in no-card mode pop with mode 1: the check 2 > 2 fails, so the
			// activity finishes.
			if(isNoCardMode() && frameList.getChildCount() == 2) {
				popFragment(1);
				return false;
			}
			if(frameList.getChildCount() > 1) {
				// Returning without calling super skips the default back handling, which would
				// finish the activity; a single frame falls through to it.
				popFragment(0);
				return false;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (subscription != null) subscription.unsubscribe();

		// Frees the cropped bitmap's pixel memory once the screen is gone.
		if(cropBitmap != null && !cropBitmap.isRecycled()) {
			cropBitmap.recycle();
			cropBitmap = null;
		}

		if(loadingDialog != null) {
			if(loadingDialog.isShowing()) {
				loadingDialog.dismiss();
			}
		}

		dismissDialog(leftDialog);

		dismissDialog(promptDialog);

		try {
			if (cardReceiver != null) {
				// Wrapped in a try because unregisterReceiver throws when the receiver is not
				// registered.
				unregisterReceiver(cardReceiver);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void showPromptDialog() {
		promptDialog = new QrCodeDialog(BusinessCardSetting.this);
		promptDialog.show();
	}

	public void showRetryView(final Fragment fragment) {
		// The retry layout is inflated only once; later calls reuse it but replace the click
		// listener.
		if(failedView.getChildCount() == 0) {
			failedView.addView(LayoutInflater.from(this).inflate(R.layout.empty_view_failed_to_load, null));
		}

		failedView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Retries through the activity's own fragment fields according to the failed
				// fragment's type; a fragment of any other type makes the tap do nothing.
				if(fragment instanceof MyBusinessCardFragment) {
					myCardFragment.refreshCardInfo();
				} else if(fragment instanceof OptionalModuleFragment) {
					optionalFragment.refreshFromServer();
				} else if(fragment instanceof SelectTemplateFragment) {
					templateFragment.loadTemplates();
				}
			}
		});
		failedView.setVisibility(View.VISIBLE);
	}

	public void hideEmptyView() {
		// isShown is true only if the view and all its ancestors are visible.
		if(failedView != null && failedView.isShown()) {
			failedView.setVisibility(View.GONE);
		}
	}

	public void setInfoMap(Map<String, Object> infoMap) {
		this.infoMap = infoMap;
	}

	public Map<String, Object> getInfoMap() {
		return infoMap;
	}

	public void refreshMyCard() {
		if(myCardFragment != null) {
			myCardFragment.handleUpdateBroadcast();
		}
	}

	public void setNoCardMode(boolean noCardMode) {
		this.noCardMode = noCardMode;
	}

	/**
	 * Updates memory and stores both values as strings, which onCreate and refreshKcoinDialog
	 * parse back. It also sets the two refresh flags for readers of sharePrefs.
	 */
	public void saveKcoinDiamond(Double kcoin, Double diamond) {
		accountCost.setKcoin(kcoin);
		accountCost.setDiamond(diamond);
		//保存K币和砖石数
		sharePrefs.edit().putString("kcoin", kcoin.toString())
				.putString("diamond", diamond.toString())
				.putBoolean("need_update_k_d", true)
				.putBoolean("isMyCardNeedRefresh", true).apply();
	}
}
