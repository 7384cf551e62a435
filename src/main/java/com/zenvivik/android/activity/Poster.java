/*
 * Runs the poster-making screen for two kinds of poster, chosen by the "type" string in the launch
 * bundle: "morning" (with a separate style set when the bundle's "newyear" int is 1) and "event".
 * Fragments drive the steps through the public fields and methods here. They fill posterParams,
 * messageContent, bgIndex or newYearStyle, then call showStylePreview or loadStyleView. Those
 * methods inflate a full-size layout, wait 300 ms, snapshot it into posterBitmap, and then show a
 * preview, open the payment dialog or call generatePoster. generatePoster uploads the bitmap on an
 * RxJava io thread, and on the main thread it updates balances and moves to a share fragment. The
 * finished bitmap can be saved to external storage or sent to WeChat, and an image picked and
 * cropped here becomes cropBitmap for the fragments to show.
 */
package com.zenvivik.android.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.zenvivik.android.R;
import com.zenvivik.android.activitys.FragmentStackActivity;
import com.zenvivik.android.appwidget.ActivityNavigator;
import com.zenvivik.android.appwidget.ApiClient;
import com.zenvivik.android.bean.AccountCost;
import com.zenvivik.android.bean.poster.MorningInfo;
import com.zenvivik.android.dialog.InviteRegisterDialog;
import com.zenvivik.android.dialog.LoadingDialog;
import com.zenvivik.android.dialog.MessageDialog;
import com.zenvivik.android.dialog.PaymentDialog;
import com.zenvivik.android.dialog.QrCodeDialog;
import com.zenvivik.android.poster.fragment.EditEventFragment;
import com.zenvivik.android.poster.fragment.NewYearSelectPosterStyleFragment;
import com.zenvivik.android.poster.fragment.PosterEventFragment;
import com.zenvivik.android.poster.fragment.PosterShareFragment;
import com.zenvivik.android.poster.fragment.PosterStyleFragment;
import com.zenvivik.android.poster.fragment.PosterTextFragment;
import com.zenvivik.android.poster.fragment.PreviewEventFragment;
import com.zenvivik.android.poster.fragment.SelectPosterTextFragment;
import com.zenvivik.android.util.BitmapUtil;
import com.zenvivik.android.view.CropView;
import com.zenvivik.android.view.CustomDialogToast;
import com.makeramen.roundedimageview.RoundedImageView;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.umeng.socialize.bean.SHARE_MEDIA;

import rx.Subscription;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONObject;

public class Poster extends FragmentStackActivity implements pub.devrel.easypermissions.EasyPermissions.PermissionCallbacks {
	/**
	 * Views of the morning poster canvas; they are looked up only for the "morning" type, so they
	 * stay null on event posters.
	 */
	public RelativeLayout relativeCropBg;
	public FrameLayout frameCropBg;
	public ImageView imageCropBg;
	public RoundedImageView bigAvatar;
	public TextView bigUsername;
	public TextView bigTelphone;
	public ImageView bigCode;

	public Calendar calendar;

	/**
	 * Frame the event preview is drawn into; it is bound only for the "event" type, so
	 * showStylePreview needs that type.
	 */
	public FrameLayout cropFrame;
	/**
	 * Preferences file "MorningPoster"; here it only holds the per-name counters that
	 * savePosterImage uses to number saved images.
	 */
	public SharedPreferences prefs;
	/**
	 * Holds the latest RxJava request, either a generation or a diamond check; each new request
	 * overwrites it, and onDestroy unsubscribes only the one stored.
	 */
	public Subscription requestSubscription;
	/**
	 * Snapshot of the finished poster, written by getBgBitmap and read by the upload, the save and
	 * the WeChat share; it is null until the first snapshot.
	 */
	public Bitmap posterBitmap;
	/**
	 * Image produced by the crop overlay, requested at 300 by 300; when it is present, the event
	 * layouts show it in the rl_code block instead of the plain contact lines.
	 */
	public Bitmap cropBitmap;
	public String headline = "";
	public String userName = "";
	public String userPhone = "";
	public String shareUrl = "";
	public String qrCodeUrl = "";
	public String avatarUrl = "";

	private LoadingDialog loader;

	public boolean shareEnabled = false;
	/**
	 * Event layout choice from 0 to 5, read by showStylePreview; any other value makes it draw
	 * nothing.
	 */
	public int bgIndex = 0;

	private PosterStyleFragment morningFragment;
	private NewYearSelectPosterStyleFragment newYearFragment;

	public MorningInfo morningInfo;
	/**
	 * Upload fields. "usetype" is "0" by default, "1" when paying with K coins and "2" with
	 * diamonds; the event preview also reads name, description, selectdate, selecttime, place,
	 * contacts and telphone from here.
	 */
	public Map<String, String> posterParams = new HashMap<>();
	/**
	 * Local copy of the K coin and diamond balances, seeded from sharePrefs in onCreate and
	 * replaced by the server values after a charged generation.
	 */
	public AccountCost accountCost = new AccountCost();
	private MessageDialog successDialog;
	private QrCodeDialog saveDialog;
	/**
	 * Set after a successful charged generation; once it is true, onKeyDown returns true for every
	 * key without passing it to the base class.
	 */
	public boolean paid = false;
	/**
	 * Price of one poster, taken from the launch bundle; Bundle.getDouble yields 0 when the key is
	 * absent.
	 */
	public double costKcoin = 0f;
	public double costDiamond = 0f;
	/**
	 * Layout choice for loadStyleView: 0 to 2 when isNewYear is set, otherwise 0 to 8, where 6, 7
	 * and 8 reuse the layouts of 0, 1 and 2 with other colours.
	 */
	public int newYearStyle = 0;

	/**
	 * Message view of the layout most recently filled by fillDateInfo; updateMessageText writes
	 * into it, so fillDateInfo must run first.
	 */
	public TextView messageText;
	/**
	 * Greeting text shown on morning layouts, and the text argument of the addMyPoster upload.
	 */
	public String messageContent = "";
	public String posterType = "";

	/**
	 * Values handed to PaymentDialog when it is first built; the "down" entry, set by the dialog's
	 * pay buttons, becomes the body of the success dialog.
	 */
	public Map<String, Object> extraParams = new HashMap<>();
	private InviteRegisterDialog shareMenu;
	private PaymentDialog rechargeDialog;
	private CropView cropView;
	private LinearLayout cropLayout;
	private TextView cropYesView;
	private TextView cropNoView;
	/**
	 * True while the crop overlay is shown; onKeyDown uses it to close the overlay instead of
	 * handling the key normally.
	 */
	private boolean cropVisible = false;
	public boolean vip = false;

	/**
	 * Set back to true after the pay dialog is shown and after every generation response or error.
	 */
	public boolean ready = true;
	/**
	 * Read from the bundle's "newyear" int, where 1 selects the new-year style fragment, the
	 * new-year layouts and the generation path that has no payment step.
	 */
	public boolean isNewYear = false;

	/**
	 * Pages that, when set, are told to refresh their code image after a crop is accepted.
	 */
	public EditEventFragment eventPage;
	public SelectPosterTextFragment morningPage;
	public PosterTextFragment newYearPage;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
		}
		setContentView(R.layout.activity_morning_poster);

		prefs = getSharedPreferences("MorningPoster", MODE_PRIVATE);

		fragmentContainer = (FrameLayout) findViewById(R.id.fl_fragment_view);
		cropView = (CropView) findViewById(R.id.crop_view);
		cropLayout = (LinearLayout) findViewById(R.id.ll_crop_view);
		cropYesView = (TextView) findViewById(R.id.tv_crop_view_yes);
		cropNoView = (TextView) findViewById(R.id.tv_crop_view_no);


		// The intent must carry a "bundle" extra; getBundleExtra returns null without it, and the
		// next line then throws.
		Bundle bundle = getIntent().getBundleExtra("bundle");
		posterType = bundle.getString("type");
		// A type other than "morning" or "event" shows no fragment, but prices and balances below
		// are still read.
		if (posterType != null && bundle.getString("type").equals("morning")) {
			isNewYear = bundle.getInt("newyear", 0) == 1;
			if (isNewYear) {
				newYearFragment = new NewYearSelectPosterStyleFragment();
				// A missing or empty "data" string is not passed on, so the fragment keeps its own
				// default.
				if (bundle.getString("data") != null && !bundle.getString("data").equals("")) {
					newYearFragment.setExtraJson(bundle.getString("data"));
				}
				showFragment(newYearFragment);
			} else {
				morningFragment = new PosterStyleFragment();
				if (bundle.getString("data") != null && !bundle.getString("data").equals("")) {
					morningFragment.setSelectImgId(bundle.getString("data"));
				}
				showFragment(morningFragment);
			}

			imageCropBg = ((ImageView) findViewById(R.id.iv_crop_bg));
			frameCropBg = ((FrameLayout) findViewById(R.id.fl_crop_bg));
			relativeCropBg = (RelativeLayout) findViewById(R.id.rl_crop_bg);
			bigAvatar = (RoundedImageView) findViewById(R.id.big_avatar);
			bigUsername = (TextView) findViewById(R.id.big_username);
			bigTelphone = (TextView) findViewById(R.id.big_telphone);
			bigCode = (ImageView) findViewById(R.id.big_code);

			// Sizes the canvas once its height is known: width = height × 0.562 and image height =
			// width × 1.6. For a 1600 px height that gives a width of 899 (from 899.2) and an
			// image 1438 px tall. The listener removes itself so later layout passes don't resize
			// again.
			relativeCropBg.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					ViewGroup.LayoutParams relativeParams = relativeCropBg.getLayoutParams();
					ViewGroup.LayoutParams frameParams = frameCropBg.getLayoutParams();
					ViewGroup.LayoutParams imageParams = imageCropBg.getLayoutParams();

					int width = (int) (relativeCropBg.getHeight() * 0.562);
					imageParams.width = width;
					frameParams.width = width;
					relativeParams.width = width;
					imageCropBg.getLayoutParams().height = (int) (imageCropBg.getLayoutParams().width * 1.6);
					imageCropBg.requestLayout();
					// removeOnGlobalLayoutListener exists from API 16; older devices need the
					// deprecated removeGlobalOnLayoutListener.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
						relativeCropBg.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					} else {
						relativeCropBg.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					}
				}
			});


		} else if (posterType != null && bundle.getString("type").equals("event")) {
			eventPage = new EditEventFragment();
			showFragment(eventPage);
			cropFrame = (FrameLayout) findViewById(R.id.fl_crop);
			// Same width rule for the event frame: a frame 1000 px high becomes 562 px wide, and
			// the listener removes itself after the first pass.
			cropFrame.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					
					cropFrame. getLayoutParams().width = (int) (cropFrame.getHeight() * 0.562);

					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
						cropFrame.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					} else{
						cropFrame.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					}
				}
			});
			// Tapping the shown event preview hides it again.
			cropFrame.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					cropFrame.setVisibility(View.GONE);
				}
			});
		}

		// sharePrefs comes from the base activity; only the stored string "1" counts as VIP.
		vip = sharePrefs.getString("vipstatus", "0").equals("1");
		costKcoin = bundle.getDouble("kcoin");
		costDiamond = bundle.getDouble("diamond");

		// Balances are stored as strings; Double.parseDouble throws NumberFormatException on text
		// that is not a number.
		accountCost.setKcoin(Double.parseDouble(sharePrefs.getString("kcoin", "0.0")));
		accountCost.setDiamond(Double.parseDouble(sharePrefs.getString("diamond", "0.0")));
		// Default payment mode; the pay dialog's buttons overwrite it with "1" or "2".
		posterParams.put("usetype", "0");
	}

	/**
	 * Renders the event poster. It inflates the layout for bgIndex and fills it from posterParams,
	 * then loads the matching background drawable with Glide. Once the image is ready it waits 300
	 * ms, snapshots cropFrame into posterBitmap and shows PreviewEventFragment. Earlier previews
	 * are removed first, so only one layout lives in the frame.
	 */
	public void showStylePreview() {
		cropFrame.removeAllViews();
		View stylePreview = null;
		switch (bgIndex) {
			case 0:
				stylePreview = LayoutInflater.from(this).inflate(R.layout.fragment_edit_event_big_bg_1, null);
				break;
			case 1:
				stylePreview = LayoutInflater.from(this).inflate(R.layout.fragment_edit_event_big_bg_2, null);
				break;
			case 2:
				stylePreview = LayoutInflater.from(this).inflate(R.layout.fragment_edit_event_big_bg_3, null);
				break;
			case 3:
				stylePreview = LayoutInflater.from(this).inflate(R.layout.fragment_edit_event_big_bg_4, null);
				break;
			case 4:
				stylePreview = LayoutInflater.from(this).inflate(R.layout.fragment_edit_event_big_bg_5, null);
				break;
			case 5:
				stylePreview = LayoutInflater.from(this).inflate(R.layout.fragment_edit_event_big_bg_6, null);
				break;
		}
		if (stylePreview != null) {
			final int res;

			ImageView eventImage = (ImageView) (stylePreview.findViewById(R.id.bg));
			TextView eventName = (TextView) stylePreview.findViewById(R.id.title);
			TextView eventDescription = (TextView) stylePreview.findViewById(R.id.detail);
			TextView eventTime = (TextView) stylePreview.findViewById(R.id.dateline);
			TextView eventPlace = (TextView) stylePreview.findViewById(R.id.location);
			TextView eventContactName = (TextView) stylePreview.findViewById(R.id.name);
			TextView eventContactPhone = (TextView) stylePreview.findViewById(R.id.phonenum);

			RelativeLayout eventQrCodeLayout = (RelativeLayout) stylePreview.findViewById(R.id.rl_code);
			ImageView eventAvatar = (ImageView) stylePreview.findViewById(R.id.iv_code);
			TextView eventTelphone = (TextView) stylePreview.findViewById(R.id.code_name);
			TextView eventUsername = (TextView) stylePreview.findViewById(R.id.code_phonenum);
			// Layouts 1 and 4 get bare values through fillSelectDateInfo; the other four get
			// labelled lines through fillChineseEventInfo.
			switch (bgIndex) {
				case 0:
					res = R.drawable.edit_event_big_bg_1;
					fillChineseEventInfo(eventTime, eventPlace, eventContactName, eventContactPhone, eventQrCodeLayout, eventAvatar, eventTelphone, eventUsername);
					break;
				case 1:
					res = R.drawable.edit_event_big_bg_2;
					fillSelectDateInfo(eventTime, eventPlace, eventContactName, eventContactPhone, eventQrCodeLayout, eventAvatar, eventTelphone, eventUsername);
					break;
				case 2:
					res = R.drawable.edit_event_big_bg_3;
					fillChineseEventInfo(eventTime, eventPlace, eventContactName, eventContactPhone, eventQrCodeLayout, eventAvatar, eventTelphone, eventUsername);
					break;
				case 3:
					res = R.drawable.edit_event_big_bg_4;
					fillChineseEventInfo(eventTime, eventPlace, eventContactName, eventContactPhone, eventQrCodeLayout, eventAvatar, eventTelphone, eventUsername);
					break;
				case 4:
					res = R.drawable.edit_event_big_bg_5;
					fillSelectDateInfo(eventTime, eventPlace, eventContactName, eventContactPhone, eventQrCodeLayout, eventAvatar, eventTelphone, eventUsername);
					break;
				case 5:
					res = R.drawable.edit_event_big_bg_6;
					fillChineseEventInfo(eventTime, eventPlace, eventContactName, eventContactPhone, eventQrCodeLayout, eventAvatar, eventTelphone, eventUsername);
					break;
				default:
					res = 0;
					break;
			}
			// A missing "name" or "description" key yields null, which setText shows as empty
			// text.
			eventName.setText(posterParams.get("name"));
			eventDescription.setText(posterParams.get("description"));
			cropFrame.addView(stylePreview);
			cropFrame.setVisibility(View.VISIBLE);
			// If the drawable fails, onException returns false, so Glide handles the error itself
			// and no snapshot or preview follows.
			Glide.with(this).load(Integer.valueOf(res)).dontAnimate().listener(new RequestListener<Integer, GlideDrawable>() {
				@Override
				public boolean onException(Exception e, Integer model, Target<GlideDrawable> target, boolean isFirstResource) {
					return false;
				}

				@Override
				public boolean onResourceReady(GlideDrawable resource, Integer model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
					// The delay lets the loaded image and the text be drawn before the drawing
					// cache is read.
					cropFrame.postDelayed(new Runnable() {
						@Override
						public void run() {
							Poster.this.getBgBitmap(cropFrame);
							showFragment(new PreviewEventFragment());
						}
					}, 300);
					return false;
				}
			})
			.into(eventImage);
		}
	}

	/**
	 * Writes unlabelled event values. The StringBuilder constructors throw NullPointerException
	 * when "selectdate" or "place" is missing, or "contacts" when no crop exists. With a cropped
	 * image the rl_code block shows it with contact and phone. Otherwise contact and phone share
	 * one line, and the name view is made visible but keeps its layout text.
	 */
	private void fillSelectDateInfo(TextView eventTime, TextView eventPlace, TextView eventContactName, TextView eventContactPhone, RelativeLayout eventQrCodeLayout, ImageView eventAvatar, TextView eventTelphone, TextView eventUsername) {
		eventTime.setText(new StringBuilder(posterParams.get("selectdate")).append(" ").append(posterParams.get("selecttime")));
		eventPlace.setText(new StringBuilder(posterParams.get("place")));
		if (cropBitmap != null) {
			eventQrCodeLayout.setVisibility(View.VISIBLE);
			eventContactName.setVisibility(View.GONE);
			eventContactPhone.setVisibility(View.GONE);

			eventAvatar.setImageBitmap(cropBitmap);
			eventTelphone.setText(posterParams.get("contacts"));
			eventUsername.setText(posterParams.get("telphone"));
		} else {
			eventQrCodeLayout.setVisibility(View.GONE);
			eventContactName.setVisibility(View.VISIBLE);
			eventContactPhone.setVisibility(View.VISIBLE);
			eventContactPhone.setText(new StringBuilder(posterParams.get("contacts")).append(" ").append(posterParams.get("telphone")));
		}
	}

	/**
	 * Works like fillSelectDateInfo, but every value gets a label prefix (time, place, contact,
	 * phone). Because the constructor argument is always a label, a missing key appends the text
	 * "null" instead of throwing.
	 */
	private void fillChineseEventInfo(TextView eventTime, TextView eventPlace, TextView eventContactName, TextView eventContactPhone, RelativeLayout eventQrCodeLayout, ImageView eventAvatar, TextView eventTelphone, TextView eventUsername) {
		eventTime.setText(new StringBuilder("时间：").append(posterParams.get("selectdate")).append(" ").append(posterParams.get("selecttime")));
		eventPlace.setText(new StringBuilder("地点：").append(posterParams.get("place")));
		if (cropBitmap != null) {
			eventQrCodeLayout.setVisibility(View.VISIBLE);
			eventContactName.setVisibility(View.GONE);
			eventContactPhone.setVisibility(View.GONE);

			eventAvatar.setImageBitmap(cropBitmap);
			eventTelphone.setText(new StringBuilder("联系人：").append(posterParams.get("contacts")));
			eventUsername.setText(new StringBuilder("联系电话：").append(posterParams.get("telphone")));
		} else {
			eventQrCodeLayout.setVisibility(View.GONE);
			eventContactName.setVisibility(View.VISIBLE);
			eventContactPhone.setVisibility(View.VISIBLE);
			eventContactName.setText(new StringBuilder("联系人：").append(posterParams.get("contacts")));
			eventContactPhone.setText(new StringBuilder("联系电话：").append(posterParams.get("telphone")));
		}
	}

	/**
	 * After a 100 ms delay, writes posterBitmap as a JPEG into the kaoderweimingpian folder on
	 * external storage; nothing happens when storage is not mounted. The file name comes from text
	 * plus a counter kept in prefs under the key text: with a stored count of 3 and text "x", the
	 * file is x4.jpg. posterBitmap must already be set.
	 */
	public void savePosterImage(final View btn, final String text) {
		btn.postDelayed(new Runnable() {
			@Override
			public void run() {
				// 如果SD卡可用，保存图片
				if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
					// 保存图片的文件夹
					String fileDir = Environment.getExternalStorageDirectory()
							+ "/kaoderweimingpian/";
					File file = new File(fileDir);
					// 文件夹不存在则创建
					if (!file.exists()) {
						file.mkdirs();
					}

					// The counter is saved only after a successful flush and close, so a failed
					// save reuses the same name next time.
					int shardCount = prefs.getInt(text, 0) + 1;
					// 创建图片
					File f = new File(fileDir, new StringBuffer(text).append(shardCount).append(".jpg").toString());
					FileOutputStream fos = null;
					try {
						fos = new FileOutputStream(f);
						// Screens narrower than 1080 px get JPEG quality 96; wider ones get 90.
						if (Poster.this.getScreenWidth() < 1080) {
							// 小于1080格式压缩
							Poster.this.posterBitmap.compress(Bitmap.CompressFormat.JPEG, 96, fos);
						} else {
							Poster.this.posterBitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
						}
					} catch (FileNotFoundException e) {
						// Only a failure to open the file is reported; returning here also skips
						// the media scanner broadcast.
						e.printStackTrace();
						Poster.this.showShortToast("保存失败");
						return;
					}
					try {
						if (fos != null) {
							fos.flush();
							fos.close();
							Poster.this.showShortToast("已保存到手机");
							prefs.edit().putInt(text, shardCount).apply();
						}
					} catch (IOException e) {
						// A flush or close error shows no toast and leaves the counter unchanged,
						// but the media scanner broadcast after this block still runs.
						e.printStackTrace();
						try {
							fos.close();
						} catch (IOException ignored) {
						}
					}
					//更新手机相册
					Poster.this.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(f)));
				}
			}
		}, 100);

	}

	/**
	 * Builds the bottom share menu once and reuses it, so the anchor captured by the first call
	 * stays in the listener for all later shows. The window width is set to the screen width. The
	 * two handled ids, qq and wechat, each send posterBitmap to WeChat with a different scene, and
	 * any tap dismisses the menu.
	 */
	public void shareDialog(final View anchor) {
		if (shareMenu == null) {
			shareMenu = new InviteRegisterDialog(this, new InviteRegisterDialog.InviteRegisterListener() {
				@Override
				public void onShareAction(View view) {
					switch (view.getId()) {
						case R.id.qq:
							shareToWeChat(anchor, SHARE_MEDIA.WEIXIN_CIRCLE);
							break;
						case R.id.wechat:
							shareToWeChat(anchor, SHARE_MEDIA.WEIXIN);
							break;
						default:
							break;
					}
					shareMenu.dismiss();
				}
			}, "朋友圈");
			Window window = shareMenu.getWindow();
			window.setGravity(Gravity.BOTTOM);
			WindowManager.LayoutParams params;
			params = window.getAttributes();
			params.width = getScreenWidth();
			window.setAttributes(params);
		}
		shareMenu.show();
	}

	/**
	 * When the activity comes back to the foreground with the pay dialog still open, the dialog
	 * gets the K coin balance from sharePrefs, defaulting to the current local value. Diamonds are
	 * not refreshed here.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		if (rechargeDialog != null && rechargeDialog.isShowing()) {
			String kcoin = sharePrefs.getString("kcoin", String.valueOf(accountCost.getKcoin()));
			rechargeDialog.setKcoinBalance(kcoin);
			accountCost.setKcoin(Double.valueOf(kcoin));
		}
	}

	/**
	 * Sends posterBitmap as a WeChat image message: WEIXIN goes to a chat session, and any other
	 * platform goes to the timeline. The thumbnail is the result of BitmapUtil.scaleBitmap with
	 * 150 and 240; its top-left 150 by 150 region is scaled by 0.7 to 105 by 105 px and encoded as
	 * PNG. Any exception is printed and the share is dropped.
	 */
	private void shareToWeChat(View anchor, SHARE_MEDIA platform) {
		try {
			IWXAPI api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
			WXImageObject imgObj = new WXImageObject(posterBitmap);
			WXMediaMessage msg = new WXMediaMessage();
			msg.mediaObject = imgObj;
			int thumbWidth;
			int thumbHeight;
			thumbWidth = 150;
			thumbHeight = 150;
			Bitmap temp = BitmapUtil.scaleBitmap(posterBitmap, 150, 240);
			Matrix matrix = new Matrix();
			matrix.postScale(0.7f, 0.7f);
			Bitmap thumb = Bitmap.createBitmap(temp, 0, 0, thumbWidth, thumbHeight, matrix, false);
			msg.thumbData = BitmapUtil.toPngBytes(thumb, true);

			SendMessageToWX.Req req = new SendMessageToWX.Req();
			// The millisecond timestamp gives each request its own transaction id.
			req.transaction = "img" + System.currentTimeMillis();
			req.message = msg;
			if (platform == SHARE_MEDIA.WEIXIN) {
				req.scene = SendMessageToWX.Req.WXSceneSession;
			} else {
				req.scene = SendMessageToWX.Req.WXSceneTimeline;
			}
			api.sendReq(req);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * The order matters. After payment every key is consumed; otherwise an open crop overlay is
	 * closed by the key; only then does the base class handle it.
	 */
	@SuppressLint("RestrictedApi")
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean allow;
		if (paid) {
			allow = true;
		} else if (cropVisible) {
			cropLayout.setVisibility(View.GONE);
			cropVisible = false;
			allow = true;
		} else {
			allow = super.onKeyDown(keyCode, event);
		}
		return allow;
	}

	/**
	 * Unsubscribing stops pending request callbacks from reaching views and dialogs after
	 * destruction. Recycling frees the bitmaps' pixel memory at once, and the dialogs are
	 * dismissed so their windows don't outlive the activity.
	 */
	@Override
	protected void onDestroy() {
		if (requestSubscription != null) {
			requestSubscription.unsubscribe();
		}
		if (posterBitmap != null) {
			posterBitmap.recycle();
			posterBitmap = null;
		}
		if (cropBitmap != null) {
			cropBitmap.recycle();
			cropBitmap = null;
		}
		if (posterBitmap != null) {
			posterBitmap.recycle();
			posterBitmap = null;
		}
		dismissDialog(shareMenu);
		dismissDialog(saveDialog);
		dismissDialog(rechargeDialog);
		dismissDialog(successDialog);
		dismissLoadingDialog3();
		super.onDestroy();
	}

	/**
	 * Each call creates a new QrCodeDialog; saveDialog keeps only the latest one for onDestroy to
	 * dismiss.
	 */
	public void showSaveDialog() {
		saveDialog = new QrCodeDialog(this);
		saveDialog.show();

	}


	/**
	 * Builds a morning or new-year canvas inside target on the next message-loop pass and fills
	 * its date and text views. With mode "bitmap" it then waits 300 ms, snapshots relativeCropBg
	 * (not target), and either starts new-year generation with no payment step or opens the pay
	 * dialog. Only frameCropBg is emptied first. New-year styles 0 to 2 each have a layout, and so
	 * do morning styles 0 to 8.
	 */
	public void loadStyleView(final FrameLayout target, final String mode) {
		frameCropBg.removeAllViews();

		if (isNewYear) {
			target.post(new Runnable() {
				@Override
				public void run() {
					View view = null;
					switch (Poster.this.newYearStyle) {
						case 0:
							view = LayoutInflater.from(Poster.this).inflate(R.layout.fragment_new_year_select_style_big_bg_01, null);
							break;
						case 1:
							view = LayoutInflater.from(Poster.this).inflate(R.layout.fragment_new_year_select_style_big_bg_02, null);
							break;
						case 2:
							view = LayoutInflater.from(Poster.this).inflate(R.layout.fragment_new_year_select_style_big_bg_03, null);
							break;
					}
					// The new-year fragment fills the dates; for morning canvases fillDateInfo
					// below does the same job.
					newYearFragment.fillDateViews(Poster.this.newYearStyle, view, true);
					target.addView(view);
					target.postDelayed(new Runnable() {
						@Override
						public void run() {
							if (mode.equals("bitmap")) {
								Poster.this.getBgBitmap(Poster.this.relativeCropBg);
								Poster.this.generatePoster("春节海报");
							}
						}
					}, 300);
				}
			});

		} else {
			target.post(new Runnable() {
				@Override
				public void run() {
					View view = null;
					// Morning styles 6 to 8 share the layouts of 0 to 2, and fillDateInfo
					// recolours them.
					switch (Poster.this.newYearStyle) {
						case 0:
						case 6:
							view = LayoutInflater.from(Poster.this).inflate(R.layout.fragment_select_style_big_bg_04, null);
							break;
						case 1:
						case 7:
							view = LayoutInflater.from(Poster.this).inflate(R.layout.fragment_select_style_big_bg_05, null);
							break;
						case 2:
						case 8:
							view = LayoutInflater.from(Poster.this).inflate(R.layout.fragment_select_style_big_bg_06, null);
							break;
						case 3:
							view = LayoutInflater.from(Poster.this).inflate(R.layout.fragment_select_style_big_bg_01, null);
							break;
						case 4:
							view = LayoutInflater.from(Poster.this).inflate(R.layout.fragment_select_style_big_bg_02, null);
							break;
						case 5:
							view = LayoutInflater.from(Poster.this).inflate(R.layout.fragment_select_style_big_bg_03, null);
							break;
					}

					Poster.this.fillDateInfo(Poster.this.newYearStyle, view);
					target.addView(view);
					target.postDelayed(new Runnable() {
						@Override
						public void run() {
							if (mode.equals("bitmap")) {
								Poster.this.getBgBitmap(Poster.this.relativeCropBg);
								Poster.this.showPayDialog("购买早安海报");
							}
						}
					}, 300);
				}
			});

		}
	}

	/**
	 * Fills year, month, day and message views of a morning layout from the current time, in a
	 * format that depends on style, and points messageText at this layout's view. Calendar.MONTH
	 * is zero-based, so it gets +1 and a leading zero: 2 becomes "3" and then "03". The date is
	 * not padded, so date 5 with style 1 reads "03/5". The weekday is 星期 plus its day character.
	 */
	public void fillDateInfo(int style, View target) {
		TextView year = (TextView) target.findViewById(R.id.year);
		TextView month = (TextView) target.findViewById(R.id.month);
		TextView day = (TextView) target.findViewById(R.id.day);
		messageText = (TextView) target.findViewById(R.id.message);

		Calendar c = Calendar.getInstance();//获取当前时间
		String realMonth = String.valueOf(c.get(Calendar.MONTH) + 1);
		if (realMonth.length() < 2) {
			realMonth = new StringBuffer("0").append(realMonth).toString();
		}
		String chineseChar = "星期";
		switch (c.get(Calendar.DAY_OF_WEEK)) {
			case Calendar.SUNDAY:
				chineseChar = new StringBuffer(chineseChar).append("日").toString();
				break;
			case Calendar.MONDAY:
				chineseChar = new StringBuffer(chineseChar).append("一").toString();
				break;
			case Calendar.TUESDAY:
				chineseChar = new StringBuffer(chineseChar).append("二").toString();
				break;
			case Calendar.WEDNESDAY:
				chineseChar = new StringBuffer(chineseChar).append("三").toString();
				break;
			case Calendar.THURSDAY:
				chineseChar = new StringBuffer(chineseChar).append("四").toString();
				break;
			case Calendar.FRIDAY:
				chineseChar = new StringBuffer(chineseChar).append("五").toString();
				break;
			case Calendar.SATURDAY:
				chineseChar = new StringBuffer(chineseChar).append("六").toString();
				break;
		}

		// Styles 3 and 4 write no weekday, and 6, 7 and 8 recolour their shared layouts. Each
		// case's message text is then set again by updateMessageText in the same format.
		switch (style) {
			case 2:
			case 8:
				year.setText(new StringBuilder(String.valueOf(c.get(Calendar.YEAR))).append("年"));
				month.setText(new StringBuilder(realMonth).append(".").append(c.get(Calendar.DATE)));
				day.setText(new StringBuilder(chineseChar).append("。"));

				messageText.setText(new StringBuilder(messageContent).append("”"));
				if (style == 8) {
					year.setTextColor(ContextCompat.getColor(this, R.color.cc222222));
					month.setTextColor(ContextCompat.getColor(this, R.color.new2black));
					messageText.setTextColor(ContextCompat.getColor(this, R.color.fa222222));
					day.setTextColor(ContextCompat.getColor(this, R.color.e6222222));

					((TextView) target.findViewById(R.id.text1)).setTextColor(ContextCompat.getColor(this, R.color.fa222222));
					((TextView) target.findViewById(R.id.text2)).setTextColor(ContextCompat.getColor(this, R.color.fa222222));
					((TextView) target.findViewById(R.id.text3)).setTextColor(ContextCompat.getColor(this, R.color.fa222222));

				}
				break;
			case 0:
			case 6:
				year.setText(new StringBuilder(String.valueOf(c.get(Calendar.YEAR))).append("年"));
				month.setText(new StringBuilder(realMonth).append("月"));
				day.setText(String.valueOf(c.get(Calendar.DATE)));

				messageText.setText(messageContent);
				if (style == 6) {
					year.setTextColor(ContextCompat.getColor(this, R.color.fa222222));
					month.setTextColor(ContextCompat.getColor(this, R.color.fa222222));
					messageText.setTextColor(ContextCompat.getColor(this, R.color.fa222222));
					day.setTextColor(ContextCompat.getColor(this, R.color.cc222222));

					target.findViewById(R.id.line1).setBackgroundColor(ContextCompat.getColor(this, R.color.b3222222));
					target.findViewById(R.id.line2).setBackgroundColor(ContextCompat.getColor(this, R.color.cc222222));
					target.findViewById(R.id.view3).setBackgroundColor(ContextCompat.getColor(this, R.color.white80));
					target.findViewById(R.id.view2).setBackgroundColor(ContextCompat.getColor(this, R.color.white80));
					((TextView) target.findViewById(R.id.text1)).setTextColor(ContextCompat.getColor(this, R.color.fa222222));
				}
				break;
			case 1:
			case 7:
				year.setText(new StringBuilder(String.valueOf(c.get(Calendar.YEAR))).append("年"));
				month.setText(new StringBuilder(realMonth).append("/").append(c.get(Calendar.DATE)));
				day.setText(chineseChar);

				messageText.setText(new StringBuilder("“").append(messageContent).append("”"));
				if (style == 7) {
					year.setTextColor(ContextCompat.getColor(this, R.color.new2black));
					month.setTextColor(ContextCompat.getColor(this, R.color.new2black));
					messageText.setTextColor(ContextCompat.getColor(this, R.color.new2black));
					day.setTextColor(ContextCompat.getColor(this, R.color.fa222222));

					messageText.setBackgroundResource(R.drawable.white_99fff_radius_8px_rectangle);
					target.findViewById(R.id.view2).setBackgroundResource(R.drawable.white_80fff_down_radius_2px_rectangle);
				}
				break;
			case 5:
				year.setText(new StringBuilder(String.valueOf(c.get(Calendar.YEAR))).append("年"));
				month.setText(new StringBuilder(realMonth).append("/").append(c.get(Calendar.DATE)));
				day.setText(chineseChar);

				messageText.setText(new StringBuilder(messageContent).append("”"));
				break;
			case 3:
			case 4:
				year.setText(String.valueOf(c.get(Calendar.YEAR)));
				month.setText(new StringBuilder(realMonth).append(".").append(c.get(Calendar.DATE)));
				messageText.setText(messageContent);
				break;
			default:
				break;
		}
		updateMessageText(style);
	}


	/**
	 * Re-formats messageContent into messageText by style: 1 and 7 wrap it in opening and closing
	 * quotes, 2, 5 and 8 add only a closing quote, and 0, 3, 4 and 6 show it bare. Other styles
	 * leave the text unchanged. messageText is null until fillDateInfo has run.
	 */
	public void updateMessageText(int style) {
		switch (style) {
			case 1:
			case 7:
				messageText.setText(new StringBuilder("“").append(messageContent).append("”"));
				break;
			case 0:
			case 6:
			case 3:
			case 4:
				messageText.setText(messageContent);
				break;
			case 2:
			case 5:
			case 8:
				messageText.setText(new StringBuilder(messageContent).append("”"));
				break;
		}
	}


	// 获取Bitmap
	public void getBgBitmap(View viewShot) {
		// Renders viewShot through its drawing cache and keeps a bitmap of the same width and
		// height in posterBitmap. The cache is then destroyed and switched off so it holds no
		// memory. A null cache, such as for a view with zero size, leaves posterBitmap unchanged.
		final View viewSnapshot = viewShot;
		viewSnapshot.setDrawingCacheEnabled(true);
		viewSnapshot.buildDrawingCache();
		Bitmap snapshot = viewSnapshot.getDrawingCache();
		if (snapshot != null) {
			posterBitmap = Bitmap.createScaledBitmap(snapshot, snapshot.getWidth(), snapshot.getHeight(), true);
		}
		viewSnapshot.destroyDrawingCache();
		viewSnapshot.setDrawingCacheEnabled(false);
	}


	/**
	 * VIP users skip payment and go straight to generatePoster. Others get a PaymentDialog that is
	 * built once, with a snapshot of prices and balances in extraParams; later calls reshow the
	 * same dialog. Its left button pays in K coins, its right button in diamonds, and the recharge
	 * and error views open the recharge screen.
	 */
	public void showPayDialog(final String topText) {
		if (vip) {
			generatePoster(topText);
		} else {
			// The dialog is created only once, so the listener keeps the topText of the first call
			// for all later generations.
			if (rechargeDialog == null) {
				extraParams.put("top", topText);
				extraParams.put("costkcoin", costKcoin);
				extraParams.put("costdiamond", costDiamond);
				extraParams.put("kcoin", accountCost.getKcoin());
				extraParams.put("diamond", accountCost.getDiamond());
				rechargeDialog = new PaymentDialog(this, extraParams, new PaymentDialog.PaymentListener() {

					// One Bundle is shared across clicks and only ever receives type "recharge".
					Bundle bundle = new Bundle();

					@Override
					public void onPaymentClick(View view) {
						switch (view.getId()) {
							case R.id.recharge:
							case R.id.error:
								bundle.putString("type", "recharge");
								ActivityNavigator.openMyMineMore(Poster.this, bundle);
								break;
							case R.id.left:
								posterParams.put("usetype", "1");
								extraParams.put("down", new StringBuilder("使用：").append(costKcoin).append("K币"));
								// Checked against the local balance: with a price of 10 and a
								// balance of 8, the dialog shows its top-up message and nothing is
								// generated.
								if (costKcoin <= accountCost.getKcoin()) {
									generatePoster(topText);
									rechargeDialog.dismiss();
								} else {
									rechargeDialog.showError("余额不足，立即充值 >>");
								}
								break;
							case R.id.right:
								posterParams.put("usetype", "2");
								extraParams.put("down", new StringBuilder("使用：").append(costDiamond).append("钻石"));
								// A low local diamond balance is not final; checkDiamondBalance
								// asks the server first.
								if (costDiamond <= accountCost.getDiamond()) {
									generatePoster(topText);
									rechargeDialog.dismiss();
								} else {
									checkDiamondBalance();
								}
								break;
						}
					}

					// Fetches account info on an io thread and checks again on the main thread.
					// With a price of 5, a local balance of 3 and a server report of "8", 5 <= 8
					// holds, so generation starts. The server value goes only into extraParams,
					// not accountCost. A non-zero errno, a network error or a parse error shows
					// the network message.
					private void checkDiamondBalance() {
						requestSubscription = rx.Observable.fromCallable(new Callable<JSONObject>() {
							@Override
							public JSONObject call() {
								return loadAccountInfo();
							}

							public JSONObject loadAccountInfo() {
								return new ApiClient(Poster.this).getAccountInfo();
							}
						}).subscribeOn(rx.schedulers.Schedulers.io()).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new rx.Observer<JSONObject>() {
							@Override
							public void onCompleted() {
							}

							@Override
							public void onError(Throwable e) {
								rechargeDialog.showError("网络不给力");
							}

							@Override
							public void onNext(JSONObject result) {
								try {
									if (result.getInt("errno") == 0) {
										JSONObject data = result.getJSONObject("data");
										extraParams.put("diamond", data.getString("diamond"));
										if (costDiamond <= Double.valueOf(extraParams.get("diamond").toString())) {
											generatePoster(topText);
											rechargeDialog.dismiss();
										} else {
											rechargeDialog.showError("余额不足，立即充值 >>");
										}
									} else {
										rechargeDialog.showError("网络不给力");
									}
								} catch (Exception e) {
									rechargeDialog.showError("网络不给力");
									e.printStackTrace();
								}
							}
						});
					}
				});
			}
			rechargeDialog.show();
			// Marks the screen ready again once the dialog is up.
			ready = true;
		}
	}

	/**
	 * Shows the loading dialog, uploads posterBitmap through ApiClient on an io thread, and
	 * handles the reply on the main thread. The posterType parameter hides the field of the same
	 * name and picks both the endpoint and the next step. "购买活动海报" calls addActivity with
	 * posterParams, and "购买早安海报" calls addPoster with usetype and shareUrl. Any other value,
	 * including the new-year "春节海报", calls addMyPoster with messageContent.
	 */
	private void generatePoster(final String posterType) {
		showLoadingDialog(this, "正在生成海报...");
		// Keeps "usetype" present even if something removed it; addPoster reads it.
		if (!posterParams.containsKey("usetype")) {
			posterParams.put("usetype", "0");
		}
		requestSubscription = rx.Observable.fromCallable(new Callable<JSONObject>() {

			@Override
			public JSONObject call() {
				return buildRequest();
			}

			public JSONObject buildRequest() {
				JSONObject json;
				if (posterType.equals("购买活动海报")) {
					json = new ApiClient(Poster.this).addActivity(posterParams, BitmapUtil.encodeBase64(posterBitmap));
				} else if (posterType.equals("购买早安海报")) {
					json = new ApiClient(Poster.this).addPoster(posterParams.get("usetype"), BitmapUtil.encodeBase64(posterBitmap), shareUrl);
				} else {
					json = new ApiClient(Poster.this).addMyPoster(messageContent, BitmapUtil.encodeBase64(posterBitmap), shareUrl);
				}
				return json;
			}
		})
		.subscribeOn(rx.schedulers.Schedulers.io())
		.observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
		.subscribe(new rx.Observer<JSONObject>() {

			@Override
			public void onCompleted() {
			}

			@Override
			public void onError(Throwable e) {
				ready = true;
				dismissLoadingDialog3();
				showDefaultNetworkError();
			}

			@Override
			public void onNext(JSONObject result) {
				try {
					if (result.getInt("errno") == 0) {
						// New-year posters take the path with no payment step, so balances stay as
						// they are.
						if (posterType.equals("春节海报")) {
							showFragment(new PosterShareFragment());
						} else {
							// Server balances are stored as strings, via get().toString() so the
							// server's number text is kept, and the need_update_k_d flag is set.
							sharePrefs.edit()
									.putString("kcoin", result.getJSONObject("data").get("kcoin").toString())
									.putString("diamond", result.getJSONObject("data").get("diamond").toString())
									.putBoolean("need_update_k_d", true)
									.apply();
							accountCost.setKcoin(result.getJSONObject("data").getDouble("kcoin"));
							accountCost.setDiamond(result.getJSONObject("data").getDouble("diamond"));
							// From here on onKeyDown consumes every key.
							paid = true;
							// Non-VIP users reach this point only through the pay dialog's left or
							// right button, which has already set extraParams "down" for the
							// success dialog below.
							if (Poster.this.vip) {
								if (posterType.equals("购买活动海报")) {
									showFragment(new PosterEventFragment());
								} else {
									showFragment(new PosterShareFragment());
								}
							} else {
								successDialog = new MessageDialog(Poster.this, new MessageDialog.ButtonListener() {
									@Override
									public void onButtonClick(View view) {
										if (posterType.equals("购买活动海报")) {
											showFragment(new PosterEventFragment());
										} else {
											showFragment(new PosterShareFragment());
										}
										successDialog.dismiss();
									}
								},
										"购买成功", extraParams.get("down").toString(), "", "确定", 1);
								// Not cancelable, so the only way out is the button, which also
								// shows the next fragment.
								successDialog.setCancelable(false);
								successDialog.show();
							}
						}
					} else {
						// A non-zero errno shows the server's errstr instead of moving on.
						showToast(result.getString("errstr"));
					}
				} catch (Exception e) {
					showDefaultNetworkError();
					e.printStackTrace();
				}
				// Runs after both success and a caught failure, so the loading dialog always
				// closes once onNext returns.
				ready = true;
				dismissLoadingDialog3();
			}
		});
	}


	/**
	 * The message is set only when the dialog is created; while one exists, later calls reshow it
	 * with its old text. Exceptions from show are printed and ignored.
	 */
	public void showLoadingDialog(Context context, String text) {
		try {
			if (loader == null) {
				loader = LoadingDialog.create(context);
				String msg = (text == null) ? "" : text;
				loader.setMessage(msg);
			}
			loader.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Clearing the reference makes the next showLoadingDialog build a fresh dialog with its own
	 * text.
	 */
	public void dismissLoadingDialog3() {
		if (loader != null) {
			loader.dismiss();
			loader = null;
		}
	}

	/**
	 * Request code 2 matches openImagePicker. The picked uri opens the crop overlay with square
	 * output at 300 by 300.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case 2:
				if (data != null) {
					try {
						Uri uri = data.getData();
						cropLayout.setVisibility(View.VISIBLE);
						cropVisible = true;
						// Errors from the crop view are caught below; an OutOfMemoryError needs
						// its own catch because it is an Error, not an Exception.
						cropView.of(uri)
							.asSquare()
							.withOutputSize(300, 300)
							.initialize(this);
						// One listener serves both buttons and is set again on every pick. Only
						// the yes button takes the output; either button closes the overlay.
						View.OnClickListener listener = new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								switch (view.getId()) {
									case R.id.tv_crop_view_yes:
										cropBitmap = cropView.getOutput();
										if (cropBitmap != null) {
											// Only one page is notified, in this order: the
											// new-year page when isNewYear is set and the page
											// exists, otherwise the event page, then the morning
											// page.
											if (isNewYear && newYearPage != null) {
												newYearPage.refreshQrCode();
											} else {
												if (eventPage != null) {
													eventPage.showQrCode();
												} else if (morningPage != null) {
													morningPage.refreshQrCode();
												}
											}
										}
										break;
								}
								cropLayout.setVisibility(View.GONE);
								cropVisible = false;
							}
						};
						cropYesView.setOnClickListener(listener);
						cropNoView.setOnClickListener(listener);
					} catch (Exception e) {
						e.printStackTrace();
					} catch (OutOfMemoryError oomError) {
						CustomDialogToast.makeCustomToast(this, "图片太大", 0, Toast.LENGTH_SHORT).show();
					}
				}
				break;
		}
	}



	/**
	 * Returns true when the API level is below 23 or read access is already granted. Otherwise it
	 * asks for read and write access with request code 1 and returns false; the picker then opens
	 * later from onPermissionsGranted.
	 */
	private boolean checkStoragePermission() {
		boolean granted = false;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
			if (!pub.devrel.easypermissions.EasyPermissions.hasPermissions(this, "android.permission.READ_EXTERNAL_STORAGE")) {
				pub.devrel.easypermissions.EasyPermissions.requestPermissions(
						this,
						getString(R.string.get_permission),
						1,
						new String[]{"android.permission.READ_EXTERNAL_STORAGE",
								"android.permission.WRITE_EXTERNAL_STORAGE"}
				);
			} else {
				granted = true;
			}
		} else {
			granted = true;
		}
		return granted;
	}

	public void openImagePicker() {
		boolean granted = checkStoragePermission();
		try {
			if (granted) {
				Intent intent;
				// ACTION_OPEN_DOCUMENT exists only from API 19, so older devices use
				// ACTION_GET_CONTENT.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
					intent = new Intent(Intent.ACTION_GET_CONTENT);
				} else {
					intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
				}
				intent.setType("image/*");
				// Code 2 is the one onActivityResult handles.
				startActivityForResult(intent, 2);
				overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			}
		} catch (Exception e) {
			// Any exception, such as no app handling the intent, shows a toast instead of closing
			// the screen.
			CustomDialogToast.makeCustomToast(this, "未能成功打开本地文件", 0, Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}
	}

	@Override
	public void onPermissionsGranted(int requestCode, List<String> perms) {
		// A grant callback can cover only some of the requested permissions, so the picker opens
		// only once read access is actually held.
		if (pub.devrel.easypermissions.EasyPermissions.hasPermissions(this, "android.permission.READ_EXTERNAL_STORAGE")) {
			openImagePicker();
		}
	}

	@Override
	public void onPermissionsDenied(int requestCode, List<String> perms) {

	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// EasyPermissions turns the raw result into calls to onPermissionsGranted or
		// onPermissionsDenied.
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		pub.devrel.easypermissions.EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
	}
}
