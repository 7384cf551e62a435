/*
 * Collects a feedback text with up to three pictures and sends it to the server. initViews wires
 * the views, the input watchers and a main-thread Handler, and the picture flow runs through
 * PicSelectActivity and back into onActivityResult, which adds thumbnails to picContainer and the
 * picked beans to selectedImages. Submitting starts a background thread that decodes, shrinks,
 * PNG-encodes and uploads each picture in order, then posts the feedback with the returned picture
 * paths. A single Message carries the outcome back to the handler, which stops the spinner and
 * shows a toast or closes the screen. The visibility of hintView doubles as the flag that there is
 * something to send.
 */
package com.zenvivik.android.activitys;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Matrix;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvivik.android.R;
import com.zenvivik.android.appwidget.AppInfo;
import com.zenvivik.android.appwidget.ApiClient;
import com.zenvivik.android.imagelib.PicSelectActivity;
import com.zenvivik.android.imagelib.PicConfig;
import com.zenvivik.android.imagelib.ImageBean;
import com.zenvivik.android.view.CancelSubscribeDialog;
import com.zenvivik.android.view.CustomDialogToast;
import com.zenvivik.android.view.RightToast;
import com.umeng.analytics.MobclickAgent;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Screen state lives in these fields and is shared between the UI thread and the submit thread,
 * which reads contentEdit, selectedImages and the device fields.
 */
public class FeedbackTemporarilyActivity extends Activity {
	private ImageView backButton, inputLine, loadingView;
	private TextView iconText, titleText, submitButton;
	private LinearLayout picContainer;
	private CancelSubscribeDialog confirmDialog;
	private EditText contentEdit; // 内容
	private String deviceModel; // 设备型号
	private String systemVersion; // 系统版本号
	private String appVersion; // APP版本号
	private String clientInfo;
	private boolean loggedIn; // 是否登录
	/**
	 * Static, so one instance is shared by every instance of this activity; it is reassigned on
	 * each initViews call.
	 */
	private static SharedPreferences preferences;
	/**
	 * Kept in the same order as the picture views added to picContainer; the submit thread uploads
	 * the first three entries by index.
	 */
	private List<ImageBean>selectedImages; // 所选择的图片
	private LayoutInflater inflater; // 布局装换对象
	private RelativeLayout iconLayout; // 图标为+的布局
	private Handler handler; // 消息处理器
	/**
	 * Set when pictures are added and cleared when the container drops below two children, so the
	 * text watcher keeps the submit button active while pictures remain.
	 */
	private boolean hasImages = false; // 是否有图片，默认没有
	/**
	 * Its visibility is the submit guard: the submit click only proceeds while this view is not
	 * shown.
	 */
	private View hintView; // 输入框未输入时的提示背景的图片

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback_temporarily);
		initViews();
	}

	/**
	 * Must run before any click or activity result, because the listeners and onActivityResult use
	 * the fields assigned here.
	 */
	private void initViews() {
		preferences = getSharedPreferences("zenvivik", MODE_PRIVATE);// 客户端存储
		selectedImages = new ArrayList<ImageBean>();
		inflater = LayoutInflater.from(FeedbackTemporarilyActivity.this);
		hintView = findViewById(R.id.messages_write_private_foggy);
		loadingView = (ImageView)findViewById(R.id.iv_feedback_submit_loading);
		iconLayout = (RelativeLayout)findViewById(R.id.rl_feedback_temporarily_icon);
		iconText = (TextView)findViewById(R.id.tv_feedback_temporarily_icon);
		iconLayout.setOnClickListener(clickListener);
		backButton = (ImageView) findViewById(R.id.iv_feedback_back);
		titleText = (TextView) findViewById(R.id.tv_feedback_temporarily_title);
		titleText.setOnClickListener(clickListener);
		picContainer = (LinearLayout)findViewById(R.id.ll_feedback_pic);
		backButton.setOnClickListener(clickListener);
		inputLine = (ImageView)findViewById(R.id.input_line);
		submitButton = (TextView)findViewById(R.id.bt_feedback_submit);
		submitButton.setOnClickListener(clickListener);
		contentEdit = (EditText)findViewById(R.id.tv_feedback_content);
		// The underline under the input turns blue while the input has focus and grey otherwise.
		contentEdit.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if (hasFocus) {
					inputLine.setBackgroundColor(getResources().getColor(R.color.newblue));
				}
				else {
					inputLine.setBackgroundColor(getResources().getColor(R.color.changgray));
				}
			}
		});
		contentEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			} 
			
			@Override
			public void afterTextChanged(Editable s) {
				// Whitespace-only text counts as empty, so "   " with no pictures still shows the
				// hint and greys the button.
				if(contentEdit.getText().toString().trim().equals("")) {
					if(!hasImages) { // 输入框内没有内容且没有图片时，显示提示信息，提交按钮变灰色
						hintView.setVisibility(View.VISIBLE);
						submitButton.setTextColor(getResources().getColor(R.color.replygary));
					}
				}
				else {
					hintView.setVisibility(View.GONE); // 输入框内有内容时，取消提示信息，提交按钮变色
					submitButton.setTextColor(getResources().getColor(R.color.newblue));
				}
			}
		});
		// Brand and model are joined with no separator.
		deviceModel = Build.BRAND+Build.MODEL;
		systemVersion = Build.VERSION.RELEASE;
		appVersion = getVersionName(this);
		AppInfo.load(this);
		int versionCode = AppInfo.getVersionCode();
		AppInfo.load(this);
		// The client string has the form versionCode|channel, so version code 35 gives "35|"
		// followed by the channel.
		clientInfo = versionCode + "|" + AppInfo.getChannel();
		// Login is judged only by whether the preference key exists, not by its value.
		loggedIn = (preferences.getString("kaoder_auth", null) != null) ? true : false; // 判断用户是否登录
		// Runs on the main thread, so it is the only place the submit result touches views; every
		// branch stops the spinner, which also re-enables submitting.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// arg1 codes: 0 means a picture upload returned an error, 1 means the feedback was
				// accepted, 2 means the feedback call returned an error, and 3 means an exception
				// was thrown.
				if(msg.what == 1) {
					if(msg.arg1 == 0) {
						loadingView.setVisibility(View.GONE);
						loadingView.clearAnimation();
						CustomDialogToast.makeCustomToast(FeedbackTemporarilyActivity.this, (String)msg.obj, 0, Toast.LENGTH_SHORT).show();
					}
					else if(msg.arg1 == 1) {
						loadingView.setVisibility(View.GONE);
						loadingView.clearAnimation();
						RightToast.makeRightToast(FeedbackTemporarilyActivity.this, "举报成功", Toast.LENGTH_SHORT).show();
						FeedbackTemporarilyActivity.this.finish();
					}
					else if(msg.arg1 == 2) {
						loadingView.setVisibility(View.GONE);
						loadingView.clearAnimation();
						CustomDialogToast.makeCustomToast(FeedbackTemporarilyActivity.this, (String)msg.obj, 0, Toast.LENGTH_SHORT).show();
					}
					else if (msg.arg1 == 3) {
						loadingView.setVisibility(View.GONE);
						loadingView.clearAnimation();
						CustomDialogToast.makeCustomToast(FeedbackTemporarilyActivity.this, getString(R.string.network_not_to_force), 0, Toast.LENGTH_SHORT).show();
					}
				}
			}
		};
	}
	
	private OnClickListener clickListener = new OnClickListener() {
		@Override
		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.rl_feedback_temporarily_icon: // 选择图片
				Intent intent = new Intent(FeedbackTemporarilyActivity.this, PicSelectActivity.class);
				// The subtraction of one leaves out the child that is not a picture, so with two
				// pictures (three children) the picker allows 3 - 2 = 1 more.
				PicConfig.setMaxSelect(3-(picContainer.getChildCount()-1)); // 设置可选的图片数量，避免超过3张
				// 291 is the request code that onActivityResult matches.
				startActivityForResult(intent, 291);
				break;
			case R.id.iv_feedback_back: // 返回按钮
			case R.id.ll_feedback_back:
			case R.id.tv_feedback_temporarily_title:  // 点击标题也返回
				FeedbackTemporarilyActivity.this.finish();
				break;
			case R.id.bt_feedback_submit: // 提交按钮
				// A running rotate animation means a submit is already in flight, so a second tap
				// is ignored until the handler clears it.
				if(!hintView.isShown() && loadingView.getAnimation() == null) {
					loadingView.setVisibility(View.VISIBLE);
					loadingView.startAnimation(createRotateAnimation());
					// Network calls and bitmap work happen on this thread; only the finally block
					// hands the result back through the handler.
					new Thread(new Runnable() {
						// Obtained once from the handler so every exit path fills the same message
						// and the finally block sends it exactly once.
						private Message message = handler.obtainMessage();
						@Override
						public void run() {
							String content = contentEdit.getText().toString().trim();
							String picture = "";
							try {
								// If the first picture cannot be decoded, the bundled launcher
								// icon is uploaded in its place.
								if(selectedImages.size() > 0) { // 把已选取的图片转为Base64
									try {
										Bitmap bitmap = decodeBitmap(selectedImages.get(0).getPath());
										Bitmap bitmap2 = null;
										if (bitmap != null) {
											bitmap2 = scaleBitmap(bitmap);
										} else {
											// RGB_565 uses two bytes per pixel, half of the
											// default ARGB_8888.
											BitmapFactory.Options opts = new BitmapFactory.Options();
											opts.inPreferredConfig = Bitmap.Config.RGB_565;
											opts.inPurgeable = true;
											opts.inInputShareable = true;
											InputStream is = getResources().openRawResource(R.raw.ic_launcher);
											bitmap2 = BitmapFactory.decodeStream(is, null, opts);
											is.close();
										}
										ApiClient apiClient = new ApiClient(FeedbackTemporarilyActivity.this);
										// The quality of 100 does not matter here because
										// encodeBitmap compresses as lossless PNG.
										String imgData = encodeBitmap(bitmap2, 100);
										JSONObject jsonData = apiClient.uploadFeedbackPic(imgData);
										if (jsonData.getInt("errno") != 0) {
											message.obj = jsonData.getString("errstr");
											message.what = 1;
											message.arg1 = 0;
											// 消息在 finally 中发送
											return;
										}
										// The server path of the first picture starts the joined
										// list.
										picture = jsonData.getJSONObject("data").getString("img_src");
									} catch (Exception e) {
										e.printStackTrace();
										message.arg1 = 3;
										return;
									}
								}
								// Each further picture is uploaded the same way, and its path is
								// appended after "|", so three uploads give "a|b|c".
								if(selectedImages.size() > 1) { // 把已选取的图片转为Base64
									Bitmap bitmap = decodeBitmap(selectedImages.get(1).getPath());
									Bitmap bitmap2 = scaleBitmap(bitmap);
									ApiClient apiClient = new ApiClient(FeedbackTemporarilyActivity.this);
									String imgData = encodeBitmap(bitmap2, 100);
									JSONObject jsonData = apiClient.uploadFeedbackPic(imgData);
									if (jsonData.getInt("errno") != 0) {
										message.obj = jsonData.getString("errstr");
										message.what = 1;
										message.arg1 = 0;
										return;
									}
									// Only reached when the first upload succeeded, because an
									// error there returns before this point.
									picture = picture + "|" + jsonData.getJSONObject("data").getString("img_src"); 
								}
								if(selectedImages.size() > 2) { // 把已选取的图片转为Base64
									Bitmap bitmap = decodeBitmap(selectedImages.get(2).getPath());
									Bitmap bitmap2 = scaleBitmap(bitmap);
									ApiClient apiClient = new ApiClient(FeedbackTemporarilyActivity.this);
									String imgData = encodeBitmap(bitmap2, 100);
									JSONObject jsonData = apiClient.uploadFeedbackPic(imgData);
									if (jsonData.getInt("errno") != 0) {
										message.obj = jsonData.getString("errstr");
										message.what = 1;
										message.arg1 = 0;
										return;
									}
									picture = picture + "|" + jsonData.getJSONObject("data").getString("img_src"); 
								}
								// Runs after all uploads, or straight away with an empty picture
								// string when no pictures were chosen.
								ApiClient apiClient = new ApiClient(FeedbackTemporarilyActivity.this);
								JSONObject jsonData = apiClient.addFeedback(content, loggedIn, picture, deviceModel, systemVersion, clientInfo, appVersion);
								// On success the JSON object itself is stored in obj, but the
								// handler's success branch does not read it.
								if(jsonData.getInt("errno") == 0) {
									message.arg1 = 1;
									message.obj = jsonData;
									return;
								}
								else {
									message.arg1 = 2;
									message.obj = jsonData.getString("errstr");
									return;
								}
							} catch (Exception e) {
								// Any failure outside the first picture's own catch, including
								// JSON parsing errors, ends here as code 3.
								message.arg1 = 3;
								e.printStackTrace();
							}
							finally {
								// Runs after every return above, so each path sends what = 1 with
								// whatever arg1 and obj were set.
								message.what = 1;
								message.sendToTarget();
							}
						}
					}).start();
				}
				break;
			default:
				break;
			}
		}
	};
	
	// 初始化加载动画
	public Animation createRotateAnimation() {
		// The linear interpolator keeps the rotation speed constant across repeats with no easing
		// at the ends.
		Animation animation = AnimationUtils.loadAnimation(this, R.anim.rotate_360);
		animation.setInterpolator(new LinearInterpolator()); // 插值器，不停顿
		return animation;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled picks and other request codes change nothing.
		if(requestCode == 291 && resultCode == RESULT_OK) {
			List<ImageBean>imageBeans = (List<ImageBean>)data.getSerializableExtra("images"); // 获取跳转到自定义相册传回的图片路径集合
			// Beans are appended, so earlier picks stay and the list order matches the order of
			// the added views.
			selectedImages.addAll(imageBeans);
			for (int i = 0; i < imageBeans.size(); i++) {
				View view = inflater.inflate(R.layout.activity_feedback_temporarily_item, null);
				ImageView iconView = (ImageView)view.findViewById(R.id.iv_detele);
				// Thumbnails are 28dp square, converted to pixels for the current screen density.
				Bitmap thumbnail = loadThumbnail(imageBeans.get(i).getPath(), dpToPx(this, 28), dpToPx(this, 28));
				iconView.setImageBitmap(thumbnail);
				final ImageBean imageBean = imageBeans.get(i);
				view.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(final View view1) {
						confirmDialog = new CancelSubscribeDialog(FeedbackTemporarilyActivity.this, R.style.ForumDetailDialog, "删除图片", "删除", "取消", new CancelSubscribeDialog.DialogClickListener() {
									@Override
									public void onButtonClick(View view) {
										switch (view.getId()) {
										case R.id.bt_cannel_subscribe_cannel: // 取消按钮
											confirmDialog.dismiss();
											break;
										case R.id.bt_cannel_subscribe_exit: // 删除图片按钮
											// view1 is the tapped picture view captured from the
											// outer click, not the dialog button passed to this
											// callback.
											picContainer.removeView(view1);
											selectedImages.remove(imageBean);
											if(!iconLayout.isShown()) { // 添加按钮被隐藏时重新显示
												iconLayout.setVisibility(View.VISIBLE);
												iconText.setVisibility(View.VISIBLE);
											}
											// Fewer than two children means no pictures are left,
											// so the hint returns and submitting is blocked again.
											if(picContainer.getChildCount() < 2) {
												hasImages = false;
												hintView.setVisibility(View.VISIBLE);
												submitButton.setTextColor(getResources().getColor(R.color.replygary));
											}
											confirmDialog.dismiss();
											break;
										default:
											break;
										}
									}
								});
						confirmDialog.show();
					}
				});
				picContainer.addView(view);
			}
			// 每次添加完图片判断是否已经添加到3张，如果已经是3张图片，就隐藏添加图标
			if(picContainer.getChildCount() == 4) {
				// Hiding the add icon stops a fourth pick; deleting a picture shows it again.
				iconLayout.setVisibility(View.GONE);
				iconText.setVisibility(View.GONE);
			}
			// Any successful return marks the form as sendable even when the text is empty.
			hasImages = true;
			hintView.setVisibility(View.GONE);
			submitButton.setTextColor(getResources().getColor(R.color.newblue));
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	  	/**
	  	 * Loading bitmap for specified size
	  	 */
	  	private Bitmap loadThumbnail(String path, int thumbnailWidth, int thumbnailHeight) {
	  		// The first decode reads only the size into opts, and its returned bitmap is
	  		// discarded.
	  		BitmapFactory.Options opts = new BitmapFactory.Options();
	  		opts.inJustDecodeBounds = true;
	  		Bitmap bitmap = BitmapFactory.decodeFile(path, opts);

	  		opts.inJustDecodeBounds = false;
	  		// Integer division: a 4000x3000 file with a 56px target gives 53 and 71.
	  		int heightRatio = opts.outHeight / thumbnailHeight;
	  		int widthRatio = opts.outWidth / thumbnailWidth;

	  		// The smaller ratio is kept so the decoded image stays at least as large as the target
	  		// on both sides; 53 is used in that example.
	  		int ratio = widthRatio < heightRatio ? widthRatio : heightRatio; // 避免bitmap过大
	  		if (ratio <= 0)
	  			ratio = 1; // sample 一般都是一个大于1的整数

	  		opts.inSampleSize = ratio;
	  		bitmap = BitmapFactory.decodeFile(path, opts);
	  		// Scales and center-crops to exactly the requested size, recycling the decoded input
	  		// bitmap.
	  		bitmap = ThumbnailUtils.extractThumbnail(bitmap, thumbnailWidth, thumbnailHeight, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
	  		return bitmap;
	  	}
	  	
		/**
		 * dp to px.
		 */
		public static int dpToPx(Context context, float dp){
			float density = context.getResources().getDisplayMetrics().density;
			// Adding 0.5 before truncating rounds to the nearest pixel: 28dp at density 1.5 gives
			// 42.5, truncated to 42.
			return (int) (dp * density + 0.5f);
		}
	
	/**
	 * 按宽度等比缩放图片
	 */
	private Bitmap scaleBitmap(Bitmap bitmap) {
		int bitmapW = bitmap.getWidth();
		int bitmapH = bitmap.getHeight();
		int size = 600;
		// Bitmaps 600px wide or narrower are returned as the same object, unscaled.
		if (bitmapW > size) {
			Matrix matrix = new Matrix();
			// The same factor on both axes keeps the aspect ratio, so 1200x900 becomes 600x450.
			matrix.postScale(size / (bitmapW * 1f), size / (bitmapW * 1f));
			int newWidth = bitmapW;
			int newHeight = bitmapH;
			// Passing the full source size with the scaling matrix makes createBitmap produce the
			// scaled result.
			bitmap = Bitmap.createBitmap(bitmap, 0, 0, newWidth, newHeight,
					matrix, true);
		}
		return bitmap;
	}

	/**
	 * 加载图片
	 * 
	 * @param url
	 *            本地图片路径
	 */
	public Bitmap decodeBitmap(String url) {
		Options options = null;
		Bitmap bitmap = null;
		try {
			options = new Options();
			// These options are reused for the real decode after inJustDecodeBounds is cleared.
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			options.inPurgeable = true;
			options.inInputShareable = true;
			options.inJustDecodeBounds = true;
			bitmap = BitmapFactory.decodeFile(url, options);// 获取图片的宽高，并不把图片加载到内存中

			options.inJustDecodeBounds = false;
			int thumbWidth = 600;
			int outWidth = options.outWidth;
			int outHeight = options.outHeight;
			// Integer division for the sample size: 1000px wide gives a ratio of 1, so the full
			// image is decoded before the thumbnail step.
			if (outWidth > thumbWidth) {
				int thumbRatio = outWidth / thumbWidth;
				if (thumbRatio > 0) {
					options.inSampleSize = thumbRatio;
				} else
					options.inSampleSize = 1;

				bitmap = BitmapFactory.decodeFile(url, options);
				// The target is 600 by the height scaled by the same factor, so an 1800x1200 file
				// gives 600 by 400.
				bitmap = ThumbnailUtils.extractThumbnail(bitmap,
						thumbWidth, outHeight * thumbWidth / outWidth,
						ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
			} else {
				bitmap = BitmapFactory.decodeFile(url, options);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}

		// Null when the file cannot be read or decoding runs out of memory; the submit thread
		// falls back to the bundled icon only for the first picture.
		return bitmap;
	}
	
	/**
	 * Encode bitmap to base_64 string
	 */
	public String encodeBitmap(Bitmap bitmap, int bitmapQuality) {
		String bitmapBytes = "";
		try { // PNG是无损压缩
			ByteArrayOutputStream byteArrayBitmapStream = new ByteArrayOutputStream();
			// PNG is lossless, so the quality argument does not change the output.
			bitmap.compress(CompressFormat.PNG, bitmapQuality,
					byteArrayBitmapStream);

			byte[] pngBytes = byteArrayBitmapStream.toByteArray();
			bitmapBytes = Base64.encodeToString(pngBytes, Base64.DEFAULT);
		} catch (Exception e) {
			e.printStackTrace();
		} catch (Error error) {
			error.printStackTrace();
		}
		// An empty string when compression or encoding fails, which is then uploaded as is.
		return bitmapBytes;
	}
	
	private String getVersionName(Context context){
		String appVersion = "";
		try {
			 appVersion = context.getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			 // A null version name becomes an empty string, so callers never get null.
			 if (TextUtils.isEmpty(appVersion))
					appVersion = "";
		} catch (Exception e) {
			e.printStackTrace();
		}
		return appVersion;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Sessions resumed within 30 seconds of leaving count as the same analytics session.
		MobclickAgent.onResume(this);
		MobclickAgent.setSessionContinueMillis(30000);
	}
}
