/*
 * Lists conversation summaries, one map per row with "isnew", "dateline", "username", "message"
 * and "avatar". The list must be given through setMessages before the adapter is attached, and
 * addMessages appends to it for further pages. Each row shows a "new" badge unless isnew is "0".
 * Tapping the click area or the message text hides the badge, opens the letter screen with the
 * row's map and position, and writes isnew back as 0, so later rebinds keep the badge hidden.
 */
package com.zenvivik.android.adapter;

import android.app.Activity;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvivik.android.R;
import com.zenvivik.android.appwidget.ActivityNavigator;
import com.zenvivik.android.util.ImageLoader2;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class PrivateMessageAdapter extends BaseAdapter {
	private Activity activity;
	private LayoutInflater inflater;

	public PrivateMessageAdapter(Activity activity) {
		this.activity = activity;
		inflater = LayoutInflater.from(activity);
	}

	/**
	 * Keeps the caller's list itself, so addMessages also appends to that caller-held list.
	 */
	public void setMessages(List<Map<String, Object>> messages) {
		this.messages = messages;
	}

	/**
	 * Requires a prior setMessages and a list that supports addAll.
	 */
	public void addMessages(List<Map<String, Object>> messages) {
		this.messages.addAll(messages);
	}

	/**
	 * Null until setMessages is called, and every count and bind reads it.
	 */
	List<Map<String, Object>> messages;

	@Override
	public int getCount() {
		return messages.size();
	}

	@Override
	public Object getItem(int position) {
		return messages.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.messages_private_item, parent,
					false);
			holder = new ViewHolder();
			holder.avatar = (ImageView) convertView
					.findViewById(R.id.iv_message_private_avatar);
			holder.username = (TextView) convertView
					.findViewById(R.id.tv_message_private_username);
			holder.dateline = (TextView) convertView
					.findViewById(R.id.tv_message_private_dateline);
			holder.message = (TextView) convertView
					.findViewById(R.id.tv_message_private_message);
			holder.clickArea = convertView.findViewById(R.id.tv_message_private_click);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		
		// The badge is looked up on every bind instead of through the holder, and is captured for
		// the click listener to hide.
		final ImageView newBadge = (ImageView) convertView.findViewById(R.id.tv_message_private_isnew);
		// Example: after a tap stores Integer 0, its toString is "0", so this test hides the badge
		// on rebind.
		if (messages.get(position).get("isnew").toString().equals("0")) {
			newBadge.setVisibility(View.GONE);
		} else {
			newBadge.setVisibility(View.VISIBLE);
		}

		holder.dateline.setText(messages.get(position).get("dateline")
				.toString());
		holder.username.setText(messages.get(position).get("username")
				.toString());
		SpannableString ss = com.zenvivik.android.emoji.EmojiParser.getInstance().parse(activity,messages.get(position).get("message")
				.toString(), 14, 0);
		holder.message.setText(ss);
		ImageLoader2
				.loadImage(messages.get(position).get("avatar").toString(),
						holder.avatar, activity);
		OnClickListener onClickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both the click area and the message text lead to the same action, and other ids
				// are ignored.
				switch (v.getId()) {
				case R.id.tv_message_private_click:
				case R.id.tv_message_private_message:
					newBadge.setVisibility(View.GONE);
					ActivityNavigator.openPrivateLetterWithPosition(activity,
							(Serializable) messages.get(position), "MessagePrivateActivity", position);
					// Updated after navigation so the badge stays hidden when the row is rebound
					// on return.
					messages.get(position).put("isnew", 0);
					break;
				}
			}
		};
		holder.clickArea.setOnClickListener(onClickListener);
		holder.message.setOnClickListener(onClickListener);
		return convertView;
	}

	class ViewHolder {
		ImageView avatar;
		TextView username;
		TextView dateline;
		TextView message;
		View clickArea;
	}

}
