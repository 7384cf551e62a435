/*
 * Shows a level-up notice with a recommendation value, a level badge, the user's avatar and two
 * buttons whose taps go to LevelUpListener.onLevelUpAction with the tapped Button. All data comes
 * from the constructor and is bound in onCreate, and Glide loads both images with the given
 * Context. Unlike LevelToastDialog it has no timer; it closes through the back key or the caller.
 */
package com.zenvivik.android.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.zenvivik.android.R;

public class LevelUpDialog extends Dialog implements android.view.View.OnClickListener {
	private LevelUpListener listener;
	private Context context;

	private TextView textView;
	private ImageView levelIcon;
	private ImageView avatarImage;
	private Button leftButton;
	private Button rightButton;

	private String level;
	private String value;
	private String avatarUrl;

	public interface LevelUpListener {
		void onLevelUpAction(View v);
	}

	/**
	 * Arguments come in the order level, value, avatarUrl, which differs from LevelToastDialog's
	 * value, level, avatarUrl.
	 */
	public LevelUpDialog(Context context, LevelUpListener listener, String level, String value, String avatarUrl) {
		super(context, R.style.ForumDetailDialog);
		this.listener = listener;
		this.level = level;
		this.value = value;
		this.avatarUrl = avatarUrl;
		this.context = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_level_up);
		setCancelable(true);

		levelIcon = (ImageView) findViewById(R.id.icon);
		avatarImage = (ImageView) findViewById(R.id.avatar);
		textView = (TextView) findViewById(R.id.text);
		leftButton = (Button) findViewById(R.id.bt_left);
		rightButton = (Button) findViewById(R.id.bt_right);

		textView.setText("推荐值为 " + value);

		// Only "1" to "5" select a badge drawable; any other level leaves levelIcon as the layout
		// has it.
		if (level.equals("1")) {
			Glide.with(context).load(R.drawable.sj1).into(levelIcon);
		} else if (level.equals("2")) {
			Glide.with(context).load(R.drawable.sj2).into(levelIcon);
		} else if (level.equals("3")) {
			Glide.with(context).load(R.drawable.sj3).into(levelIcon);
		} else if (level.equals("4")) {
			Glide.with(context).load(R.drawable.sj4).into(levelIcon);
		} else if (level.equals("5")) {
			Glide.with(context).load(R.drawable.sj5).into(levelIcon);
		}

		
		// ic_launcher_user_icon_y is shown while loading and when avatarUrl cannot be loaded.
		Glide.with(context).load(avatarUrl).dontAnimate().placeholder(R.drawable.ic_launcher_user_icon_y)
				.error(R.drawable.ic_launcher_user_icon_y).into(avatarImage);

		leftButton.setOnClickListener(this);
		rightButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		listener.onLevelUpAction(v);
	}
	
}
