/*
 * Shows a cancelable two-button prompt with a title and content text, and reports a tap on either
 * button to JoinForumListener.onJoinAction with the tapped Button. The texts come from the
 * constructor and are applied in onCreate.
 */
package com.zenvivik.android.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zenvivik.android.R;

public class JoinForumDialog extends Dialog implements android.view.View.OnClickListener {
	private JoinForumListener listener;

	private TextView titleText;
	private TextView contentText;
	private Button leftButton;
	private Button rightButton;

	private String title;
	private String content;
	private String leftLabel;
	private String rightLabel;

	public interface JoinForumListener {
		void onJoinAction(View v);
	}

	public JoinForumDialog(Context context, int theme, JoinForumListener listener, String title, String content,
			String leftLabel, String rightLabel) {
		super(context, theme);
		this.listener = listener;
		this.title = title;
		this.content = content;
		this.leftLabel = leftLabel;
		this.rightLabel = rightLabel;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_join_forum);
		setCancelable(true);

		titleText = (TextView) findViewById(R.id.tv_title);
		contentText = (TextView) findViewById(R.id.tv_content);
		leftButton = (Button) findViewById(R.id.bt_left);
		rightButton = (Button) findViewById(R.id.bt_right);

		// Only title is tested. With a title all four texts are set, and a null content or label
		// shows as empty. With no title the layout's own texts stay.
		if (title != null) {
			titleText.setText(title);
			contentText.setText(content);
			leftButton.setText(leftLabel);
			rightButton.setText(rightLabel);
		}

		leftButton.setOnClickListener(this);
		rightButton.setOnClickListener(this);

	}
	
	@Override
	public void onClick(View v)
	{
		listener.onJoinAction(v);
	}

}
