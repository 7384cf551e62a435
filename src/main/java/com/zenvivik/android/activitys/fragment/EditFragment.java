package com.zenvivik.android.activitys.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.zenvivik.android.activity.NewThread;
import com.zenvivik.android.bean.ThreadContent;

/**
 * 原创帖的编辑: 标题 (参数 title) 和带图片的正文。正文的 Editable 放在 ThreadContent.draft, NewThread
 * 的下一步从那里取; 每张图片是一个 ImageSpan, source 为它的本地标记或网址。
 */
public class EditFragment extends Fragment {
	private NewThread thread;
	private EditText titleEdit;
	private EditText contentEdit;

	/** A new editor starts empty; edit mode's load fills ThreadContent after this, however soon it answers. */
	public EditFragment() {
		ThreadContent.setDraft(null);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		thread = (NewThread) getActivity();
		LinearLayout root = new LinearLayout(thread);
		root.setOrientation(LinearLayout.VERTICAL);
		titleEdit = new EditText(thread);
		titleEdit.setHint("标题");
		titleEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				thread.putParam("title", s.toString());
			}
		});
		root.addView(titleEdit);
		contentEdit = new EditText(thread);
		contentEdit.setHint("正文");
		contentEdit.setMinLines(8);
		contentEdit.setGravity(Gravity.TOP);
		root.addView(contentEdit);
		LinearLayout buttons = new LinearLayout(thread);
		// 请求码与 NewThread.onActivityResult 一致: 1 相册, 2 拍照
		buttons.addView(pickButton("相册", new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), 1));
		buttons.addView(pickButton("拍照", new Intent(MediaStore.ACTION_IMAGE_CAPTURE), 2));
		root.addView(buttons);
		showContent();
		return root;
	}

	private Button pickButton(String text, final Intent intent, final int requestCode) {
		Button button = new Button(thread);
		button.setText(text);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				thread.startActivityForResult(intent, requestCode);
			}
		});
		return button;
	}

	private void showContent() {
		Object title = thread.getThreadParams().get("title");
		titleEdit.setText(title == null ? "" : title.toString());
		// The draft outlives the view, since NewThread swaps the fragments in and out.
		Editable draft = ThreadContent.getDraft();
		if (draft != null) contentEdit.setText(draft);
		ThreadContent.setDraft(contentEdit.getText());
	}

	/** Inserts the picture at the cursor as an ImageSpan whose source is tag. */
	public void insertImage(Bitmap bitmap, String tag) {
		BitmapDrawable drawable = new BitmapDrawable(thread.getResources(), bitmap);
		drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
		SpannableString image = new SpannableString(tag);
		image.setSpan(new ImageSpan(drawable, tag), 0, tag.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		int at = Math.max(contentEdit.getSelectionStart(), 0);
		Editable content = contentEdit.getText();
		content.insert(at, "\n");
		content.insert(at, image);
	}

	/** Back from the cover choice returns to the editor; back in the editor closes the screen. */
	public void handleBack() {
		if (isVisible()) thread.finish();
		else thread.showEditFragment();
	}

	/** Shows the post that NewThread loaded into ThreadContent (edit mode). */
	public void refreshContent() {
		if (contentEdit != null) showContent();
	}
}
