/*
 * Builds the menu that drops from the top right of a post's detail screen: six item rows whose
 * taps all go to a PopupListener, plus K coin and diamond counts shown exactly as passed in. The
 * constructor stores the labels and onCreate applies them to the layout. A status of 下架 replaces
 * the second item's text and icon, and a favorite label relabels items one and four. Tapping the
 * root view closes the menu.
 */
package com.zenvivik.android.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvivik.android.R;
import com.zenvivik.android.util.ImageLoader2;

/**
 * 贴子详情右上角弹出框
 */

public class PostTopRightDialog extends Dialog implements
		android.view.View.OnClickListener {
	private LinearLayout item1Layout;
	private LinearLayout item2Layout;
	private LinearLayout item3Layout;
	private LinearLayout item4Layout;
	private LinearLayout item5Layout;
	private LinearLayout item6Layout;
	private String favoriteLabel = "";
	private String statusLabel = "";
	private String extraText = "";
	private String kcoinText = "";
	private String diamondText = "";
	private PopupListener listener;
	Context context;

	public PostTopRightDialog(Context context, int theme,
			PopupListener listener, String favoriteLabel, String statusLabel,
			String kcoinText, String diamondText) {
		super(context, theme);
		this.context = context;
		this.listener = listener;
		this.favoriteLabel = favoriteLabel;
		this.statusLabel = statusLabel;
		this.kcoinText = kcoinText;
		this.diamondText = diamondText;
	}

	@Override
	public void onClick(View v) {
		listener.onMenuItemClick(v);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.post_top_right_dialog);

		item4Layout = (LinearLayout) findViewById(R.id.ll_titile_popup_item4);
		item5Layout = (LinearLayout) findViewById(R.id.ll_titile_popup_item5);
		item6Layout = (LinearLayout) findViewById(R.id.ll_titile_popup_item6);
		item3Layout = (LinearLayout) findViewById(R.id.ll_titile_popup_item3);

		item2Layout = (LinearLayout) findViewById(R.id.ll_titile_popup_item2);

		item1Layout = (LinearLayout) findViewById(R.id.ll_titile_popup_item1);

		// A null status label is allowed and leaves the second item as the layout defines it.
		if (statusLabel != null) {

			if (statusLabel.equals("下架")) {
				TextView second_text = (TextView) findViewById(R.id.second_text);
				second_text.setText("下架");
				ImageView second_img = (ImageView) findViewById(R.id.second_img);
				ImageLoader2.loadImage(
						R.drawable.forum_detail_ready_item_icon_bbg,
						second_img, context);
			}

		}

		// Unlike statusLabel, favoriteLabel is not null-checked, so callers must pass a string.
		// Any other value leaves items one and four at their layout text, while either of these
		// two renames item four to 转发.
		if (favoriteLabel.equals("收藏") || favoriteLabel.equals("取消收藏")) {
			TextView tv_titile_popup_item4 = (TextView) findViewById(R.id.tv_titile_popup_item4);
			tv_titile_popup_item4.setText("转发");
			TextView tv_titile_popup_item1 = (TextView) findViewById(R.id.tv_titile_popup_item1);// 收藏
			tv_titile_popup_item1.setText(favoriteLabel);

		}

		TextView kcoin = (TextView) findViewById(R.id.kcoin);
		kcoin.setText(kcoinText);

		TextView diamond = (TextView) findViewById(R.id.diamond);
		diamond.setText(diamondText);
		// Every item row shares this dialog as its click handler, so the listener receives the
		// row's LinearLayout and must branch on its id.
		item1Layout.setOnClickListener(this);
		item2Layout.setOnClickListener(this);
		item3Layout.setOnClickListener(this);
		item4Layout.setOnClickListener(this);
		item5Layout.setOnClickListener(this);
		item6Layout.setOnClickListener(this);
		// Taps that land on the root view outside the clickable item rows close the menu.
		findViewById(R.id.root).setOnClickListener(
				new android.view.View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						dismiss();
					}
				});

	}

	public interface PopupListener {
		public void onMenuItemClick(View v);
	}
}
