/*
 * Downloads a new app package from the newVersionUrl extra on a background thread and shows its
 * progress. It checks that the file is signed like the running app and belongs to the same
 * package, then hands it to the system installer. The worker posts to the UI-thread handler: what
 * 1 carries a percentage in arg1, and what -1 means some step failed, which shows a toast and
 * closes the activity.
 */
package com.zenvivik.android.activitys;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.zenvivik.android.R;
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
import java.util.Arrays;

public class UpdateActivity extends Activity
{
	private Handler handler;
	private NumberProgressBar progressBar;
	private Intent intent;
	private String downloadUrl;// 下载地址

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.updating_dialog);
		intent = getIntent();
		downloadUrl = intent.getStringExtra("newVersionUrl");
		handler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				super.handleMessage(msg);
				// 更新下载进度
				if (msg.what == 1)
				{
					progressBar.setProgress(msg.arg1);
				}
				if (msg.what == -1)
				{
					CustomDialogToast.makeCustomToast(UpdateActivity.this, "下载失败!", 0, Toast.LENGTH_SHORT).show();
					UpdateActivity.this.finish();
				}
			}
		};
		progressBar = (NumberProgressBar) findViewById(R.id.npb_num_progress_bar);
		new Thread()
		{
			@Override
			public void run()
			{
				try
				{
					// downloadFile returns null when external storage is not mounted;
					// hasSameSignature then returns false, so that case also ends on the failure
					// path.
					File file = downloadFile(downloadUrl, progressBar);
					sleep(1000);
					// A file whose signature or package name differs is deleted and reported as a
					// download failure.
					if (!hasSameSignature(file))
					{
						if (file != null)
						{
							file.delete();
						}
						throw new IOException("signature mismatch");
					}
					installApk(file);
				} catch (Exception e)
				{
					Message msg = Message.obtain(handler);
					msg.what = -1;
					msg.sendToTarget();
					e.printStackTrace();
				}
			}
		}.start();

	}

	public File downloadFile(String url, NumberProgressBar progressBar) throws IOException
	{
		// 如果相等的话表示当前的sdcard挂载在手机上并且是可用的
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{
			URL loadUrl = new URL(url);
			String filename = FileUtils.getFileNameWithoutExtension(url);
			HttpURLConnection conn = (HttpURLConnection) loadUrl.openConnection();
			conn.setConnectTimeout(5000);
			
			InputStream is = null;
			FileOutputStream fos = null;
			try
			{
				is = conn.getInputStream();
				File file = new File(StoragePaths.getDownloadDir(this), filename);
				fos = new FileOutputStream(file);
				BufferedInputStream bis = new BufferedInputStream(is);
				byte[] buffer = new byte[1024];
				int length = conn.getContentLength();
				int len;
				int total = 0;
				while ((len = bis.read(buffer)) != -1)
				{
					fos.write(buffer, 0, len);
					total += len;
					// Without a content length, no progress is posted. The percentage uses long
					// arithmetic so that total*100 cannot overflow int on large files; 1024 of
					// 2048 bytes gives 50.
					if (length > 0)
					{
						Message msg = Message.obtain(handler);
						msg.what = 1;
						msg.arg1 = (int) (total * 100L / length);
						msg.sendToTarget();
					}
				}
				return file;
			} finally
			{
				// The output stream is closed first; closing the input stream and disconnecting
				// sit in a nested finally, so they run even if fos.close() throws.
				try
				{
					if (fos != null)
					{
						fos.close();
					}
				} finally
				{
					if (is != null)
					{
						try
						{
							is.close();
						} catch (IOException e)
						{
							e.printStackTrace();
						}
					}
					conn.disconnect();
				}
			}
		} else
		{
			return null;
		}
	}

	private boolean hasSameSignature(File file)
	{
		if (file == null)
		{
			return false;
		}
		PackageManager pm = getPackageManager();
		PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
		// Rejects archives that cannot be parsed, that carry no signatures, or that belong to
		// another package.
		if (archive == null || archive.signatures == null || archive.signatures.length == 0
				|| !getPackageName().equals(archive.packageName))
		{
			return false;
		}
		try
		{
			PackageInfo own = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			// Arrays.equals requires the same signatures in the same order.
			return Arrays.equals(own.signatures, archive.signatures);
		} catch (PackageManager.NameNotFoundException e)
		{
			return false;
		}
	}

	protected void installApk(File file)
	{
		Intent intent = new Intent();
		// 执行动作
		intent.setAction(Intent.ACTION_VIEW);
		// 执行的数据类型
		intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
		startActivity(intent);
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);// 安装成功后的过渡效果
		// The activity finishes after starting the installer, so it does not stay on the back
		// stack.
		finish();
	}
}
