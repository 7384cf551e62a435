/*
 * Shows a short toast-like dialog with a recommendation value, a level badge and the user's
 * avatar, and closes itself four seconds after show. onCreate fills in the text, picks one of five
 * badge drawables from level and loads the avatar with Glide. show displays the dialog only while
 * the activity is present and not finishing, then schedules the delayed dismiss on the text view.
 */
package com.zenvivik.android.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.zenvivik.android.R;

public class LevelToastDialog extends Dialog {
	private Activity activity;
	private String value;
	private String level;
	private String avatarUrl;

	private TextView recommendText;

	public LevelToastDialog(Activity activity, String value, String level, String avatarUrl) {
		super(activity, R.style.ForumDetailDialog);
		this.activity = activity;
		this.value = value;
		this.level = level;
		this.avatarUrl = avatarUrl;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.toast_to_be_editor);
		
		recommendText = (TextView) findViewById(R.id.text);
		recommendText.setText("推荐值为 " + value);

		ImageView idCard = (ImageView) findViewById(R.id.icon);

		// Only "1" to "5" select a badge; any other level leaves the icon as the layout has it.
		if (level.equals("1")) {
			Glide.with(activity).load(R.drawable.sj1).into(idCard);
		} else if (level.equals("2")) {
			Glide.with(activity).load(R.drawable.sj2).into(idCard);
		} else if (level.equals("3")) {
			Glide.with(activity).load(R.drawable.sj3).into(idCard);
		} else if (level.equals("4")) {
			Glide.with(activity).load(R.drawable.sj4).into(idCard);
		} else if (level.equals("5")) {
			Glide.with(activity).load(R.drawable.sj5).into(idCard);
		}

		ImageView imageView = (ImageView) findViewById(R.id.avatar);
		// Glide shows ic_launcher_user_icon_y while loading and when the URL fails; dontAnimate
		// skips the fade-in.
		Glide.with(activity).load(avatarUrl).dontAnimate().placeholder(R.drawable.ic_launcher_user_icon_y)
				.error(R.drawable.ic_launcher_user_icon_y).into(imageView);
	}

	@Override
	public void show() {
		try {
			if (activity == null || activity.isFinishing()) {
				// 如果上下文环境不存在或者正在结束, 那么就自动关闭dialog
				dismiss();
			} else {
				// 否则, 显示dialog
				super.show();
			}

			// Posting on recommendText runs the Runnable on the main thread 4000 ms later. It
			// dismisses only if the activity is still present and not finishing.
			recommendText.postDelayed(new Runnable() {

				@Override
				public void run() {
					// 检查上下文环境并关闭dialog
					if (activity == null || activity.isFinishing()) {
					} else {
						dismiss();
					}
				}
			}, 4000);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
