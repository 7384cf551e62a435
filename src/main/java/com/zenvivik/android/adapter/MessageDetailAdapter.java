/*
 * Binds reply maps to rows of a message thread: avatar, name, time, emoji-parsed text, an optional
 * "reply to" label, a reply button and a menu arrow. Tapping the name or avatar opens that user's
 * page. The reply button and the arrow menu hand the item or its replyid and position to the
 * MessageDetailFragment given as listener. Whether the menu offers manage mode depends on the
 * activity's "isleader" parameter and on whether the current account wrote the reply.
 */
package com.zenvivik.android.adapter;

import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvivik.android.R;
import com.zenvivik.android.activity.TeamBase;
import com.zenvivik.android.activitys.BaseActivity;
import com.zenvivik.android.appwidget.ActivityNavigator;
import com.zenvivik.android.emoji.EmojiParser;
import com.zenvivik.android.team.fragment.MessageDetailFragment;
import com.zenvivik.android.util.ImageLoader2;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MessageDetailAdapter extends BaseAdapter{

	private TeamBase activity;
	private List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
	private MessageDetailFragment listener;
	/**
	 * This constructor leaves activity and listener null, so getView and the click handlers need
	 * the three-argument constructor.
	 */
	public MessageDetailAdapter(){
		
	}
	
	public MessageDetailAdapter(TeamBase activity, List<Map<String, Object>> items, MessageDetailFragment listener) {
		this.activity = activity;
		this.items = items;
		this.listener = listener;
	}
	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final Map<String, Object> item = items.get(position);
		MessageHolder holder;
		if(convertView == null){
			holder = new MessageHolder();
			convertView = LayoutInflater.from(activity).inflate(R.layout.fragment_message_detail_item, null);
			holder.avatar = (ImageView)convertView.findViewById(R.id.avatar);
			holder.arrow = (RelativeLayout) convertView.findViewById(R.id.arrow);
			holder.arrowIcon = (ImageView) convertView.findViewById(R.id.iv_arrow);
			holder.username = (TextView)convertView.findViewById(R.id.username);
			holder.dateline = (TextView)convertView.findViewById(R.id.dateline);
			holder.message = (TextView)convertView.findViewById(R.id.message);
			holder.toUsername = (TextView)convertView.findViewById(R.id.tousername);
			holder.replyButton = (TextView)convertView.findViewById(R.id.reply);
			holder.leftLine = convertView.findViewById(R.id.left);
			convertView.setTag(holder);
		}else{
			holder = (MessageHolder)convertView.getTag();
		}

		// The avatar is loaded from the item's "avatar" value into the cached image view.
		ImageLoader2.loadImage(item.get("avatar").toString(), holder.avatar, activity);
		holder.username.setText(item.get("username").toString());
		// 查看用户信息
		OnClickListener clickListener = new OnClickListener(){
			@Override
			public void onClick(View view) {
				ActivityNavigator.openPersonalOrTeam(activity, item.get("uid").toString(), TeamBase.account.getUid());
			}
		};
		// One listener serves both the name and the avatar, so both open the same user page for
		// the reply's "uid".
		holder.username.setOnClickListener(clickListener);
		holder.avatar.setOnClickListener(clickListener);
		holder.dateline.setText(item.get("dateline").toString());
		// 回复内容
		SpannableString spannableString = EmojiParser.getInstance().parse(
				activity, 
				item.get("message").toString(), 
				13, 
				0);
		// The message text is run through the emoji parser with this activity before it is shown,
		// so the view gets a SpannableString and not the raw string.
		holder.message.setText(spannableString);
		
		// 底部分割线
		if(position == items.size() -1){
			// The last row hides its line only when there are more than 8 items. For example, with
			// 9 items position 8 is INVISIBLE, and with 5 items position 4 stays VISIBLE.
			if(items.size()>8){
				holder.leftLine.setVisibility(View.INVISIBLE);
			}else{
				holder.leftLine.setVisibility(View.VISIBLE);
			}
		}else{
			holder.leftLine.setVisibility(View.VISIBLE);
		}
		
		// 回复
		if(!item.get("toreplyid").equals("0")){
			// Any "toreplyid" other than "0" marks a reply to someone, and the label is built as
			// "回复" followed by "tousername". Otherwise the label is removed with GONE.
			holder.toUsername.setVisibility(View.VISIBLE);
			holder.toUsername.setText(new StringBuilder("回复").append(item.get("tousername").toString()));
			
		}else{
			holder.toUsername.setVisibility(View.GONE);
		}
		
		holder.replyButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Replying goes through the listener and only when checkMemberPermission allows it for this
				// activity.
				if(listener.checkMemberPermission(activity)){
					listener.replyTo(item);
				}
			}
		});

		// A final copy lets the anonymous listener pass this row's arrow icon to the menu.
		final MessageHolder finalHolder = holder;
		holder.arrow.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The ternary binds looser than the ||, so the mode is (leader or own reply) ? 1 :
				// 0. For example, a non-leader viewing their own reply gets 1, and viewing anyone
				// else's reply gets 0.
				activity.showReplyMenu(finalHolder.arrowIcon, activity.requestParams.get("isleader").equals("1") || 
						BaseActivity.account.getUid().equals(item.get("uid").toString())? 1 : 0, false,
						item.get("replyid").toString(), position, listener);
			}
		});

		return convertView;
	}
	
	class MessageHolder{
		
		ImageView avatar;
		RelativeLayout arrow;
		ImageView arrowIcon;
		TextView username;
		TextView dateline;
		TextView toUsername;
		TextView replyButton;
		TextView message;
		View leftLine;
	}
	
}
