package com.zenvivik.android.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.zenvivik.android.R;
import com.zenvivik.android.materialloadingprogressbar.CircleProgressBar;

/**
 * 自定义进度条对话框
 * 
 * 适用 MaterialLoadingProgressbar
 */
public class LoadingDialog extends Dialog {

	/**
	 * Static handle for the most recently created dialog, cleared again on dismiss.
	 */
	private static LoadingDialog instance = null;

	private static Activity ownerActivity;

	/**
	 * 进度条
	 */
	private CircleProgressBar progressBar = null;

	/**
	 * TextView组件
	 */
	private TextView messageView = null;

	/**
	 * 提示信息
	 */
	private String message = null;

	/**
	 * Offsets from the screen centre, set by the (context, width, height) constructor.
	 */
	private int offsetX = 0, offsetY = 0;

	/**
	 * 构造函数
	 */
	public LoadingDialog(Context context, int themeResId) {
		super(context, themeResId);
		// The context must be an Activity, or this cast throws ClassCastException.
		ownerActivity = (Activity) context;
	}

	/**
	 * Centres the dialog over what is left beside a column of the given width and below a
	 * header of the given height.
	 */
	public LoadingDialog(Context context, int width, int height) {
		this(context, R.style.CustomProgressDialog);
		offsetX = width / 2;
		offsetY = height / 2;
	}

	/**
	 * 构造并初始化该类
	 */
	public static LoadingDialog create(Context context) {
		// Each call replaces the stored instance; an earlier dialog is not dismissed here.
		instance = new LoadingDialog(context,R.style.CustomProgressDialog);
		ownerActivity = (Activity) context;
		return instance;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.custom_dialog);
		getWindow().getAttributes().gravity = Gravity.CENTER;
		getWindow().getAttributes().x = offsetX;
		getWindow().getAttributes().y = offsetY;
		progressBar = (CircleProgressBar) findViewById(R.id.loadingImageView);

		progressBar.setColorSchemeResources(R.color.newblue, R.color.newred);

		messageView = (TextView) findViewById(R.id.id_tv_loading_msg);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Nothing happens before onCreate. A message set later only appears at the next focus
		// change.
		if (messageView == null) {
			return;
		}
		messageView.setVisibility(View.VISIBLE);
		messageView.setText(message);
	}

	/**
	 * 信息内容
	 */
	public void setMessage(String message) {

		this.message = message;
	}

	/**
	 * 关闭对话框
	 */
	@Override
	public void dismiss() {
		if (progressBar != null) {
			// 隐藏进度条，等待回收
			progressBar.setVisibility(View.INVISIBLE);
		}
		super.dismiss();
		// Cleared after super.dismiss so onWindowFocusChanged ignores any later focus events.
		instance = null;
		ownerActivity = null;
	}

	/**
	 * 展示对话框
	 */
	@Override
	public void show() {
		super.show();
		if (progressBar != null) {
			progressBar.setVisibility(View.VISIBLE);
			progressBar.start();
		}
	}

}
