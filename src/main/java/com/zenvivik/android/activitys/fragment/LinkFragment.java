package com.zenvivik.android.activitys.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.zenvivik.android.activity.NewThread;

/**
 * 发帖第一步: 粘贴或输入文章链接后读取 (NewThread.fetchLinks), 或者改为自己写一篇。
 */
public class LinkFragment extends Fragment {
	private MyEditText linkEdit;
	/** NewThread may change these before the view exists. */
	private boolean inputEnabled = true;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final NewThread thread = (NewThread) getActivity();
		LinearLayout root = new LinearLayout(thread);
		root.setOrientation(LinearLayout.VERTICAL);
		linkEdit = new MyEditText(thread, null);
		linkEdit.setNewThread(thread);
		linkEdit.setHint("粘贴文章链接");
		linkEdit.setEnabled(inputEnabled);
		root.addView(linkEdit);
		Button readButton = new Button(thread);
		readButton.setText("读取链接");
		readButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String url = linkEdit.getText().toString().trim();
				if (inputEnabled && !url.equals("")) thread.fetchLinks(url);
			}
		});
		root.addView(readButton);
		Button writeButton = new Button(thread);
		writeButton.setText("写原创文章");
		writeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				thread.showEditFragment();
			}
		});
		root.addView(writeButton);
		return root;
	}

	public void resetInput() {
		if (linkEdit != null) linkEdit.setText("");
	}

	public void setInputEnabled(boolean enabled) {
		inputEnabled = enabled;
		if (linkEdit != null) linkEdit.setEnabled(enabled);
	}
}
