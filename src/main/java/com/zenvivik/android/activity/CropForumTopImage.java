/*
 * Lets the user pick an image, crop it in a frame as wide as the screen and half as tall, and
 * upload the crop for the forum id given in the "fid" extra. The picker opens as soon as the
 * activity is created; the chosen image is decoded with downsampling and shown in CropImageView.
 * Two preview images are redrawn from the current crop each time a finger lifts. CropHandler
 * receives both the upload results from a worker thread and the preview-refresh ticks on the main
 * thread, telling them apart by arg1. On success the returned icon and banner URLs go back to the
 * caller with result code 1002.
 */
package com.zenvivik.android.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.zenvivik.android.R;
import com.zenvivik.android.activitys.BaseActivity;
import com.zenvivik.android.appwidget.ApiClient;
import com.zenvivik.android.dialog.LoadingDialog;
import com.zenvivik.android.util.BitmapUtil;
import com.zenvivik.android.view.CropImageView;
import com.zenvivik.android.view.CustomDialogToast;
import com.zenvivik.android.view.RightToast;

import java.io.InputStream;
import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class CropForumTopImage extends BaseActivity {
	
	/**
	 * The latest crop, shown in both previews and uploaded on commit; it is recycled and replaced
	 * on each preview update.
	 */
	private Bitmap croppedBitmap;
	private Bitmap sourceBitmap;
	private CropImageView cropImageView;
	private ImageView bottomLeftImage;
	private ImageView bottomRightImage;
	private Button commitButton;
	protected LoadingDialog loader = null;
	/**
	 * Both fields are static and reassigned in onCreate and setupCropView; CropHandler only holds
	 * the activity weakly.
	 */
	private static CropHandler handler;
	private static Runnable refreshTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_crop_forum_top_image);

		initTitleBar();
		setMenuTitle("裁切");

		// The handler must exist before the picker result starts the refresh task that posts to
		// it.
		handler = new CropHandler(this);
		initViews();
		openImagePicker();

	}

	private void openImagePicker() {
		try {
			// Below API 19 the picker uses ACTION_GET_CONTENT; from then on it uses
			// ACTION_OPEN_DOCUMENT. Both use request code 2.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
				Intent i = new Intent(Intent.ACTION_GET_CONTENT);
				i.setType("image/*");
				startActivityForResult(i, 2);
				overridePendingTransition(R.anim.push_left_in,
						R.anim.push_left_out);
			} else {
				Intent intent = new Intent();
				intent.setType("image/*");
				intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
				startActivityForResult(intent,
						2);
				overridePendingTransition(R.anim.push_left_in,
						R.anim.push_left_out);
			}

		} catch (Exception e) {
			CustomDialogToast.makeCustomToast(this, "未能成功打开本地文件",
					0, Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 2:
			try {
				// A cancelled pick that returns no data finishes the activity.
				if (resultCode == RESULT_CANCELED && data == null) {
					finish();
				}
				Uri selectedUri = data.getData();
				// Downsamples the same way as elsewhere: for example 2500×1800 exceeds 2100 but
				// not 3000, so inSampleSize is 3.
				if (sourceBitmap == null) {
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inJustDecodeBounds = true;
					options.inPreferredConfig = Bitmap.Config.RGB_565;
					options.inPurgeable = true;
					options.inInputShareable = true;

					InputStream cursor = getContentResolver()
							.openInputStream(selectedUri);
					BitmapFactory.decodeStream(cursor, null, options);
					// Calculate inSampleSize
					if (options.outHeight > 1400 || options.outWidth > 1400) {
						options.inSampleSize = 2;
					}
					if (options.outHeight > 2100 || options.outWidth > 2100) {
						options.inSampleSize = 3;
					}
					if (options.outHeight > 3000 || options.outWidth > 3000) {
						options.inSampleSize = 4;
					}
					if (options.outHeight > 5000 || options.outWidth > 5000) {
						options.inSampleSize = 8;
					}

					options.inJustDecodeBounds = false;

					InputStream stream = getContentResolver().openInputStream(
							selectedUri);
					sourceBitmap = BitmapFactory.decodeStream(stream, null,
							options);
					if (cursor != null) {
						cursor.close();
					}
					if (stream != null) {
						stream.close();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} catch (OutOfMemoryError e) {
				CustomDialogToast.makeCustomToast(this, "图片太大",
						0, Toast.LENGTH_SHORT).show();
				finish();
				break;
			}
			try {
				if (sourceBitmap != null) {
					Drawable drawable = new BitmapDrawable(sourceBitmap);
					setupCropView(drawable);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		default:
			break;
		}
	}

	private void setupCropView(Drawable drawable) {
		// Passes the screen width and half of it, so a 1080-pixel-wide screen gives 1080 and 540.
		cropImageView.setDrawable(drawable, getScreenWidth(),
				getScreenWidth() / 2);
		// Starts polling so the first preview is drawn once the crop view is ready.
		startRefreshTask();
		cropImageView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returns false so CropImageView still handles the gesture itself; the preview is
				// refreshed only when the finger lifts.
				if (event.getAction() == MotionEvent.ACTION_UP) {
					updateCropPreview(CropForumTopImage.this);
				}
				return false;
			}
		});
	}

	private void initViews() {
		cropImageView = (CropImageView) findViewById(R.id.iv_crop_forum_top_img);
		bottomLeftImage = (ImageView) findViewById(R.id.iv_crop_forum_top_bottom_left);
		bottomRightImage = (ImageView) findViewById(R.id.iv_crop_forum_top_bottom_right);
		commitButton = (Button) findViewById(R.id.bt_crop_forum_top_commit);
		commitButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showLoading(CropForumTopImage.this,
						CropForumTopImage.this.getString(R.string.uploading_photos));
				// Uploads off the main thread. arg1 reports the outcome to CropHandler: 101 for
				// success, 102 with the server's errstr, and 3 when an exception was thrown.
				new Thread(new Runnable() {

					@Override
					public void run() {
						Message message = handler.obtainMessage();
						try {
							ApiClient client = new ApiClient(
									CropForumTopImage.this);
							JSONObject result = client
									.uploadForumImg(
											getIntent().getIntExtra(
													"fid", 0),
													BitmapUtil.encodeBase64(croppedBitmap));
							if (result.getInt("errno") == 0) {
								message.arg1 = 101;
								message.obj = result;
							} else {
								message.arg1 = 102;
								message.obj = result.get("errstr").toString();
							}
						} catch (Exception e) {
							message.arg1 = 3;
							e.printStackTrace();
						} finally {
							// The message is always sent, so the handler always dismisses the
							// loading dialog and re-enables the button.
							message.sendToTarget();
						}
					}
				}).start();
				// The button stays unclickable until the handler processes a message, which
				// re-enables it after any arg1.
				commitButton.setClickable(false);
			}
		});

	}

	/**
	 * A static class with a weak reference, so a queued message does not keep a destroyed activity
	 * in memory.
	 */
	private static class CropHandler extends Handler {
		WeakReference<CropForumTopImage> activityRef;

		CropHandler(CropForumTopImage activity) {
			activityRef = new WeakReference<CropForumTopImage>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			CropForumTopImage activity = activityRef.get();
			if (activity != null) {
				if (msg.arg1 == 101) {
					try {
						JSONObject result = (JSONObject) msg.obj;
						activity.dismissLoading();
						RightToast.makeRightToast(activity,
								result.get("errstr").toString(),
								Toast.LENGTH_SHORT).show();
						Intent intent = new Intent();
						intent.putExtra(
								"icon",
								result.getJSONObject("data")
										.get("icon").toString());
						intent.putExtra(
								"banner",
								result.getJSONObject("data")
										.get("banner").toString());
						activity.setResult(1002, intent);
						activity.finish();
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else if (msg.arg1 == 102) {
					activity.dismissLoading();
					CustomDialogToast.makeBlackToast(activity,
							(String) msg.obj, Toast.LENGTH_SHORT).show();
				} else if (msg.arg1 == 3) {
					activity.dismissLoading();
					CustomDialogToast.makeBlackToast(activity,
							activity.getString(R.string.network_not_to_force),
							Toast.LENGTH_SHORT).show();
				} else {
					// Any other arg1 (0 from an empty message) is a refresh tick. Once getIsFirst
					// is false, the preview is drawn. Until then refreshTask runs again on this
					// handler's thread; it waits 100 ms and sends another tick.
					if (!activity.cropImageView.getIsFirst()) {
						updateCropPreview(activity);
					} else {
						this.postDelayed(refreshTask, 0);
					}
				}
				activity.commitButton.setClickable(true);
			}
		}
	}

	/**
	 * The first run happens on a new thread, which sleeps 100 ms and then sends an empty message
	 * to the handler.
	 */
	private void startRefreshTask() {
		refreshTask = new Runnable() {

			@Override
			public void run() {
				try {
					Message msg = Message.obtain(handler);
					Thread.sleep(100);
					msg.sendToTarget();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		new Thread(refreshTask).start();
	}

	/**
	 * Clears both image views before recycling the old crop so they never draw a recycled bitmap,
	 * then shows the new crop in both.
	 */
	private static void updateCropPreview(CropForumTopImage activity) {
		if (activity.croppedBitmap != null) {
			activity.bottomLeftImage.setImageBitmap(null);
			activity.bottomRightImage.setImageBitmap(null);
			activity.croppedBitmap.recycle();
			activity.croppedBitmap = null;
		}
		activity.croppedBitmap = activity.cropImageView
				.getCropImage();
		activity.bottomLeftImage.setImageBitmap(activity.croppedBitmap);
		activity.bottomRightImage.setImageBitmap(activity.croppedBitmap);
	}

	@Override
	protected void onDestroy() {
		try {
			if (bottomLeftImage != null) {
				bottomLeftImage.setImageBitmap(null);
			}
			if (bottomRightImage != null) {
				bottomRightImage.setImageBitmap(null);
			}
			if (croppedBitmap != null && !croppedBitmap.isRecycled()) {
				croppedBitmap.recycle();
				croppedBitmap = null;
			}
			if (cropImageView != null) {
				cropImageView.recycle();
			}
			cropImageView = null;
			bottomLeftImage = null;
			bottomRightImage = null;
			if (sourceBitmap != null && !sourceBitmap.isRecycled()) {
				sourceBitmap.recycle();
				sourceBitmap = null;
			}
			if (handler != null) {
				handler.removeCallbacksAndMessages(null);
			}
			dismissLoading();
		} catch (Exception e) {
			e.printStackTrace();
		}
		setContentView(R.layout.view_null);
		System.gc();
		super.onDestroy();
	}

	/**
	 * Creates the dialog once and reuses it; dismissLoading clears the field so a later call
	 * builds a new one.
	 */
	public void showLoading(Context activity, String message) {
		try {
			if (loader == null) {
				loader = LoadingDialog.create(activity);
				message = message == null ? "" : message;
				loader.setMessage(message);
			}
			loader.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void dismissLoading() {
		if (loader != null) {
			loader.dismiss();
			loader = null;
		}
	}


}
