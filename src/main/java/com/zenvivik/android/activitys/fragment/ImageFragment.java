package com.zenvivik.android.activitys.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.zenvivik.android.activity.NewThread;

import org.json.JSONArray;

/**
 * 发帖最后一步: 列出正文里的图片, 点一张作为封面 (参数 coversrc, 默认第一张)。
 */
public class ImageFragment extends Fragment {
	private NewThread thread;
	private LinearLayout imageList;
	private JSONArray images = new JSONArray();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		thread = (NewThread) getActivity();
		LinearLayout root = new LinearLayout(thread);
		root.setOrientation(LinearLayout.VERTICAL);
		TextView hint = new TextView(thread);
		hint.setText("点击图片选为封面");
		root.addView(hint);
		imageList = new LinearLayout(thread);
		imageList.setOrientation(LinearLayout.VERTICAL);
		root.addView(imageList);
		showImages();
		return root;
	}

	public void setImages(JSONArray images) {
		this.images = images;
		if (imageList != null) showImages();
	}

	private void showImages() {
		imageList.removeAllViews();
		if (images.length() > 0 && thread.getThreadParams().get("coversrc").equals("")) {
			thread.putParam("coversrc", images.optString(0));
		}
		Object cover = thread.getThreadParams().get("coversrc");
		for (int i = 0; i < images.length(); i++) {
			final String src = images.optString(i);
			ImageView view = new ImageView(thread);
			view.setAdjustViewBounds(true);
			view.setPadding(8, 8, 8, 8);
			// 选中的封面带蓝框
			view.setBackgroundColor(src.equals(cover) ? Color.rgb(51, 153, 255) : Color.TRANSPARENT);
			Glide.with(this).load(src).into(view);
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					thread.putParam("coversrc", src);
					showImages();
				}
			});
			imageList.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
	}
}
