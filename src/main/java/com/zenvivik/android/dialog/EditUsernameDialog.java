/*
 * Edits one line of text in a dialog that is prefilled with the caller's initial text and focused
 * on creation. The commit button only forwards its view to the listener. The caller reads the
 * value with getText and drives the spinner and keyboard through the public methods. The views
 * exist only after onCreate, which runs on the first show.
 */
package com.zenvivik.android.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zenvivik.android.R;
import com.zenvivik.android.activitys.BaseActivity;

public class EditUsernameDialog extends Dialog implements View.OnClickListener {
	private EditText contentEdit;
	private RelativeLayout commitLayout;
	private ClickListener listener;
	private ImageView loadingView;
	private BaseActivity activity;
	private String initialText;

	public EditUsernameDialog(BaseActivity activity, int themeId,
			ClickListener listener, String initialText) {
		super(activity, themeId);
		this.activity = activity;
		this.listener = listener;
		this.initialText = initialText;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.dialog_edit_username);
		loadingView = (ImageView) findViewById(R.id.loading);
		contentEdit = (EditText) findViewById(R.id.et_inform_dialog_content);
		contentEdit.setText(initialText);
		commitLayout = (RelativeLayout) findViewById(R.id.bt_inform_dialog_commit);
		contentEdit.setFocusable(true);
		contentEdit.setFocusableInTouchMode(true);
		contentEdit.requestFocus();
		commitLayout.setOnClickListener(this);
	}

	public interface ClickListener {
		public void onClick(View currentView);
	}

	public String getText() {
		// Before onCreate the edit field is null, so the initial text is returned unchanged.
		return contentEdit != null ? contentEdit.getText().toString() : initialText;
	}
	
	/**
	 * Needs onCreate to have run, because loadingView is null before the first show. The rotation
	 * animation comes from the owning activity.
	 */
	public void showLoading() {
		loadingView.setVisibility(View.VISIBLE);
		loadingView.startAnimation(activity.createRotateAnimation());
	}

	public void hideLoading() {
		loadingView.setVisibility(View.GONE);
		loadingView.clearAnimation();
	}

	public void showKeyboard() {
		// Does nothing before onCreate, while the edit field is still null.
		if (contentEdit != null) {
		    InputMethodManager imm = (InputMethodManager) contentEdit.getContext()
		    		.getSystemService(Context.INPUT_METHOD_SERVICE);
		    imm.showSoftInput(contentEdit, 0);
		}
	}

	public void hideKeyboard() {
		if (contentEdit != null) {
			InputMethodManager imm = (InputMethodManager) contentEdit.getContext()
		    		.getSystemService(Context.INPUT_METHOD_SERVICE);
		    imm.hideSoftInputFromWindow(contentEdit.getWindowToken(), 0);
		}
	}

	@Override
	public void onClick(View v) {
		// Only the commit layout is registered, so every call carries that view.
		listener.onClick(v);
	}
}
