/*
 * Binds message rows into a list, each row a map whose type field is compared with "thread",
 * "topic", "reply" and "topicreply". getView fills a cached holder, picks the author badge from
 * ismanage, iseditor and ustars, and wires clicks by type. buildMessage builds the message text
 * with emoji and inline icons, while openDetail or an explicit Intent starts the next screen.
 * setItems must supply a list before the list view asks for rows, since items starts unset and
 * getCount reads its size. markAllRead changes the maps in place.
 */
package com.zenvivik.android.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvivik.android.R;
import com.zenvivik.android.activity.ReplyToComment;
import com.zenvivik.android.appwidget.ActivityNavigator;
import com.zenvivik.android.emoji.EmojiParser;
import com.zenvivik.android.util.ImageLoader2;

import java.util.List;
import java.util.Map;

/**
 * 消息页adapter
 */
public class MessageAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private ImageLoader2 imageCache = null;
	private Activity activity;
	/**
	 * context drives inflation, resources and emoji parsing; activity is used to start screens and
	 * set their transitions.
	 */
	private Context context;
	List<Map<String, Object>> items;

	public MessageAdapter(Context context_,Activity activity_) {
		context = context_;
		activity = activity_;
		inflater = LayoutInflater.from(context);
		imageCache = new ImageLoader2();
	}

	public void setItems(List<Map<String, Object>> items_) {
		items = items_;
	}
	
	/**
	 * Stores the Integer 0 under isnew in every map. getView compares its toString with "1", so
	 * these rows hide the new icon once the list is redrawn.
	 */
	public void markAllRead() {
		if (items != null) {
			for(int i = 0; i < items.size() ; i++ ){
				items.get(i).put("isnew", 0);
			}
		}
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
		// Keys read with toString must be present: message, ismanage, iseditor, type, username,
		// dateline, forum_name, avatar and isnew, plus ustars for editors and the type-specific
		// keys below.
		final Map<String,Object> item = items.get(position);
		MessageViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.messages_comment_item, null);
			holder = new MessageViewHolder();
			holder.avatarView = (ImageView)convertView.findViewById(R.id.iv_messages_comment_avatar);
			holder.newIcon = (ImageView) convertView.findViewById(R.id.iv_messages_comment_new);
			holder.usernameView = (TextView)convertView.findViewById(R.id.tv_messages_comment_username);
			holder.subjectView = (TextView)convertView.findViewById(R.id.tv_messages_comment_subject);
			holder.datelineView = (TextView)convertView.findViewById(R.id.tv_messages_comment_dateline);
			holder.newIcon = (ImageView)convertView.findViewById(R.id.iv_messages_comment_new);
			holder.messageView = (TextView)convertView.findViewById(R.id.tv_messages_comment_message);
			holder.forumNameView = (TextView)convertView.findViewById(R.id.tv_messages_comment_forum_name);
			holder.replyCountView = (TextView)convertView.findViewById(R.id.tv_reply_detail_count);
			holder.replyTagView = (TextView)convertView.findViewById(R.id.tv_post_detail_reply_tag);
			holder.typeView = (TextView)convertView.findViewById(R.id.tv_messages_comment_type);
			holder.replyIcon = (ImageView)convertView.findViewById(R.id.tv_reply_detail_icon);
			holder.badgeIcon = (ImageView)convertView.findViewById(R.id.iv_blue_name_right);
			convertView.setTag(holder); 
		} else {
			holder = (MessageViewHolder) convertView.getTag();
		}
		
		holder.messageView.setText(buildMessage(position, item));
		
		// Manager rows (ismanage not "0") get the manager badge. Otherwise, non-editors get no
		// badge and editors get the level drawable for ustars "1" to "5".
		if (item.get("ismanage").toString().equals("0")) {
			if (item.get("iseditor").toString().equals("0")) {
				holder.badgeIcon.setVisibility(View.GONE);
			} else {
				holder.badgeIcon.setVisibility(View.VISIBLE);
				if (item.get("ustars").toString().equals("1")) {
					ImageLoader2.loadImage(R.drawable.lv1, holder.badgeIcon, context);
				} else if (item.get("ustars").toString().equals("2")) {
					ImageLoader2.loadImage(R.drawable.lv2, holder.badgeIcon, context);
				} else if (item.get("ustars").toString().equals("3")) {
					ImageLoader2.loadImage(R.drawable.lv3, holder.badgeIcon, context);
				} else if (item.get("ustars").toString().equals("4")) {
					ImageLoader2.loadImage(R.drawable.lv4, holder.badgeIcon, context);
				} else if (item.get("ustars").toString().equals("5")) {
					ImageLoader2.loadImage(R.drawable.lv5, holder.badgeIcon, context);
				}
			}
		} else {
			holder.badgeIcon.setVisibility(View.VISIBLE);
			ImageLoader2.loadImage(R.drawable.icon_shezhang_h, holder.badgeIcon, context);
		}
		
		
		// The holder is recycled, so the subject text and both click listeners are cleared first;
		// rows of types other than thread, reply and topicreply keep an empty subject and no click
		// handling.
		holder.subjectView.setText("");
		holder.subjectView.setOnClickListener(null);
		holder.messageView.setOnClickListener(null);
		if (item.get("type").toString().equals("thread")) {
			holder.replyTagView.setVisibility(View.GONE);
			// 0. 点击前去详情
			holder.messageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openDetail(position);
				}
			});
			// 1. 首推： 点击subject 也可以去
			holder.subjectView.setText("我的首推："+item.get("subject").toString());
			holder.subjectView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Opens the post with the row's fid and tid and true as the last argument; a
					// non-numeric value throws at click time.
					ActivityNavigator.openPostDetail(activity, 
							Integer.parseInt(item.get("fid").toString()), 
							Integer.parseInt(item.get("tid").toString()),
							true);
				}
			});
		}
		if (item.get("type").toString().equals("topicreply") || item.get("type").toString().equals("reply")) {
			holder.replyTagView.setVisibility(View.GONE);
			// The subject is parsed for emoji with the same 16 and 0 arguments as the message
			// body, then placed after the reply label.
			SpannableStringBuilder ssb = new SpannableStringBuilder();
			SpannableString ss = EmojiParser
					.getInstance().parse(context, items.get(position).get("subject").toString(),
					16, 0);
			ssb.append("我的回应：");
			ssb.append(ss);
			holder.subjectView.setText(ssb);
			View.OnClickListener listener = new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					// toustars follows the badge rule: 6 for managers, 0 for non-editors,
					// otherwise the parsed ustars. For example, ismanage "0", iseditor "1" and
					// ustars "3" give 3.
					int totoustars = 0;
					if(items.get(position).get("ismanage").toString().equals("1")){
						totoustars = 6;
					}
					else if(items.get(position).get("iseditor").toString().equals("0")){
						totoustars = 0;
					}else {
						totoustars = Integer.parseInt(items.get(position).get("ustars").toString());
					}
					
					// Starts ReplyToComment directly: tid is fixed at 0, replyid carries the row's
					// parentid, toreplyid carries its replyid, and type is copied as topicreply or
					// reply.
					Intent intent = new Intent(context, ReplyToComment.class);
					intent.putExtra("fid", Integer.valueOf( items.get(position).get("fid").toString()));
					intent.putExtra("tid", 0);
					intent.putExtra("isShowForumInfo", true);
					intent.putExtra("replyid", Integer.valueOf( items.get(position).get("parentid").toString()));
					intent.putExtra("username", item.get("username").toString());
					intent.putExtra("toreplyid", Integer.valueOf( items.get(position).get("replyid").toString()));
					intent.putExtra("toustars", totoustars);
					intent.putExtra("subject", items.get(position).get("subject").toString());
					if (item.get("type").toString().equals("topicreply")) {
						intent.putExtra("type", "topicreply");
					} else {
						intent.putExtra("type", "reply");
					}
					intent.putExtra("uid", Integer.valueOf( items.get(position).get("uid").toString()));
					intent.putExtra("popup", true);
					activity.startActivity(intent);
					// Called right after startActivity so the slide animation applies to this
					// launch.
					activity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
				}
			};
			// The same listener serves both the subject and the message views.
			holder.subjectView.setOnClickListener(listener);
			holder.messageView.setOnClickListener(listener);
		}
		holder.usernameView.setText(items.get(position).get("username").toString());
		holder.datelineView.setText(items.get(position).get("dateline").toString());
		holder.forumNameView.setText("来自 "+items.get(position).get("forum_name").toString());
		ImageLoader2.loadImage
			(items.get(position).get("avatar").toString(), holder.avatarView, context);
		// Only isnew "1" shows the new icon; any other value, including the Integer 0 set by
		// markAllRead, hides it.
		if (items.get(position).get("isnew").toString().equals("1")) {
			holder.newIcon.setVisibility(View.VISIBLE);
		} else {
			holder.newIcon.setVisibility(View.GONE);
		}
		return convertView;
	}

	class MessageViewHolder {
		TextView usernameView;
		TextView subjectView;
		TextView datelineView;
		TextView messageView;
		TextView forumNameView;
		TextView typeView;
		TextView replyTagView;
		TextView replyCountView;
		
		ImageView avatarView; 
		ImageView newIcon;
		ImageView replyIcon;
		ImageView badgeIcon; // author 左边的徽章
	}

	/**
	 * Its switch has only a default branch, so every click returns without doing anything.
	 */
	View.OnClickListener noOpClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {

			default:
				return;
			}
		}
	};
	/**
	 * 返回已处理好的消息体
	 */
	public SpannableStringBuilder buildMessage(int position, Map<String,Object> item) {
		// The message body is read through items at position and the other keys through item;
		// getView passes the map at that same position, so both refer to the same row.
		SpannableStringBuilder ssb = new SpannableStringBuilder();
		// message
		ssb.append(EmojiParser.getInstance().parse(context,
				items.get(position).get("message").toString(), 16, 0));
		// image 话题
		if (item.get("type").toString().equals("topic")
				&& !item.get("hasimage").toString().equals("0")) {
			// A topic whose hasimage is not "0" gets a picture icon: a two-space string whose
			// second character is covered by a 14x13dp ImageSpan, which leaves one space between
			// the text and the icon.
			Drawable dr = activity.getResources().getDrawable( R.drawable.forum_detail_feed_pic );
			dr.setBounds(0, 0, ActivityNavigator.dpToPx(context, 14.0F), ActivityNavigator.dpToPx(context, 13.0F));
			SpannableString tempss = new SpannableString( "  " );
			tempss.setSpan(new ImageSpan(dr, ImageSpan.ALIGN_BASELINE), 1, tempss.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			ssb.append(tempss);
		}
		
		// Thread rows with a nonzero topicid, and topic rows whose replytype is not "normal", get
		// a link icon built the same way, followed by a gray label. A topic can match both checks
		// and then shows the picture icon first.
		if ((item.get("type").toString().equals("thread") && !item.get("topicid").toString().equals("0")) 
				|| (item.get("type").toString().equals("topic") && !item.get("replytype").toString().equals("normal"))) {
			// image
			Drawable dr = activity.getResources().getDrawable( R.drawable.forum_detail_feed_lianjie );
			dr.setBounds(0, 0, ActivityNavigator.dpToPx(context, 14.0F), ActivityNavigator.dpToPx(context, 13.0F));
			// 1. "  " 占位
			SpannableString tempss = new SpannableString( "  " );
			tempss.setSpan(new ImageSpan(dr, ImageSpan.ALIGN_BASELINE), 1, tempss.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			ssb.append(tempss);
			// 2. "链接"
			SpannableString tempss2 = new SpannableString( "链接" );
			tempss2.setSpan(new ForegroundColorSpan(context.getResources().getColor(
					R.color.changgray)), 0, tempss2.length(),
					Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
			ssb.append(tempss2);
		}
		return ssb;
	}
	
	/**
	 * targetId is the topicid for topic items and the uid for all others. type is compared without
	 * toString, so it matches only when the stored value is the String "topic".
	 */
	public void openDetail(int position){
		int targetId = 0;
		if (items.get(position).get("type").equals("topic")) {
			targetId = Integer.valueOf(items.get(position).get("topicid").toString());
		} else {
			targetId = Integer.valueOf(items.get(position).get("uid").toString());
		}
		// Passes fid, tid and replyid parsed from the row, then username, false for
		// isShowForumInfo, type, targetId, true and subject; a non-numeric value throws
		// NumberFormatException.
		ActivityNavigator.openReplyToCommentWithSubject(activity, 
				Integer.valueOf(items.get(position).get("fid").toString()), // fid
				Integer.valueOf(items.get(position).get("tid").toString()), // tid
				Integer.valueOf(items.get(position).get("replyid").toString()), 
				items.get(position).get("username").toString(), 
				false, // isShowForumInfo
				items.get(position).get("type").toString(), 
				targetId,
				true,
				items.get(position).get("subject").toString());
	}
	
}
