/*
 * Downloads an update package on a worker thread, shows its progress in a non-cancelable dialog,
 * then hands the saved file to the system installer. The worker posts messages to a Handler made
 * in onCreate: what 1 carries a percentage in arg1 and closes the dialog at 100. What -1 is sent
 * for any exception; it closes the dialog, shows a toast and, when returnToSplash is set, restarts
 * SplashActivity. The context must be an Activity, since installApk casts it.
 */
package com.zenvivik.android.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.zenvivik.android.R;
import com.zenvivik.android.activitys.SplashActivity;
import com.zenvivik.android.appwidget.StoragePaths;
import com.zenvivik.android.util.FileUtils;
import com.zenvivik.android.view.CustomDialogToast;
import com.zenvivik.android.view.NumberProgressBar;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UpdateDialog extends Dialog {

	private Intent intent;
	private String url;
	private NumberProgressBar progressBar;
	private Handler messageHandler;
	private boolean returnToSplash;
	private Context context;
	public UpdateDialog(Context context, String url, int theme, boolean returnToSplash) {
		super(context, theme);
		this.context = context;
		this.url = url;
		this.returnToSplash = returnToSplash;
	}

	@SuppressLint("HandlerLeak")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.updating_dialog);
		// Back presses and outside taps cannot close the dialog, so it is closed from the Handler
		// on 100 percent or on failure.
		setCancelable(false);
		// Created in onCreate, so messages from the worker thread are handled on the thread that
		// ran onCreate, where the progress bar can be updated.
		messageHandler = new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// 更新界面的进度
				if (msg.what == 1) {
					progressBar.setProgress(msg.arg1);
					if (msg.arg1 == 100) {
						dismiss();
					}
				}
				if (msg.what == -1) {
					dismiss();
					CustomDialogToast.makeCustomToast(context, "下载失败!", 0, Toast.LENGTH_SHORT).show();
					restartSplash(returnToSplash);
				}
			}
			
			private void restartSplash(boolean returnToSplash) {
				if (returnToSplash) {
					intent = new Intent(context, SplashActivity.class);
					intent.putExtra("is_from_splash", true);
					context.startActivity(intent);
					//此处需小心，activity 调用强制转型为activity
					((Activity)context).finish();
				}
			}
		};

		progressBar = (NumberProgressBar)findViewById(R.id.npb_num_progress_bar);
		new Thread() {
			public void run() {
				try {
					final File file = downloadFile(url, progressBar);

					sleep(1000);
					installApk(file);
				} catch (Exception e) {
					// Any failure, whether an I/O error mid-download or a failing installer
					// launch, is reported as what -1.
					Message msg = Message.obtain(messageHandler);
					msg.what = -1;
					msg.sendToTarget();
					e.printStackTrace();
				}
			}
		}.start();
	}

	public File downloadFile(String url, NumberProgressBar progress) throws IOException {
		// Without mounted external storage nothing is downloaded and null is returned.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			URL myUrl = new URL(url);
			String fileName = FileUtils.getFileNameWithoutExtension(url);
			
			HttpURLConnection conn = (HttpURLConnection) myUrl.openConnection();
			conn.setConnectTimeout(5 * 1000);
			
			InputStream is = null;
			FileOutputStream fos = null;
			try {
				is = conn.getInputStream();
				File file = new File(StoragePaths.getDownloadDir(context), fileName);
				fos = new FileOutputStream(file);
				BufferedInputStream bis = new BufferedInputStream(is);
				byte[] buffer = new byte[1024];

				int len;
				int total = 0;
				// getContentLength is -1 when the server sends no length.
				int total_length = conn.getContentLength();
				while ((len = bis.read(buffer)) != -1) {
					fos.write(buffer, 0, len);
					total += len;

					// long arithmetic keeps the percentage correct for files above ~21 MB; an unknown
					// length (-1) shows 0 until the end
					int prog = total_length > 0 ? (int) ((total * 100L) / total_length) : 0;
					// One message is sent per read of up to 1024 bytes; e.g. 5,000,000 of
					// 20,000,000 bytes gives 25, and the last read reaches 100, which dismisses
					// the dialog.
					Message msg = Message.obtain(messageHandler);
					msg.what = 1;
					msg.arg1 = prog;
					msg.sendToTarget();
				}
				// With no known length every message carried 0, so one closing 100 is sent to
				// dismiss the dialog.
				if (total_length <= 0) {
					Message.obtain(messageHandler, 1, 100, 0).sendToTarget();
				}
				return file;
			} finally {
				// Streams are closed and the connection dropped even when a read fails, before the
				// exception reaches the worker's catch.
				if (fos != null) {
					fos.close();
				}
				if (is != null) {
					is.close();
				}
				conn.disconnect();
			}
		} else {
			return null;
		}
	}

	protected void installApk(File file) {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
		context.startActivity(intent);
		((Activity)context).overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	}
}
