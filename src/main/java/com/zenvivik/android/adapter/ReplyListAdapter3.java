/*
 * Turns a list of reply maps into rows of a ListView. getView inflates a row, collects its child
 * views into a ReplyViewHolder, and hands them to bindReply, which fills them from the map at that
 * position. Every map value is read with toString, so each key bindReply reads must be present and
 * non-null or the row throws. Tapping a reply's text or its reply-count area opens the reply
 * screen through ActivityNavigator and stores the tapped position in the preferences file the
 * constructor opens.
 */
package com.zenvivik.android.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.SpannableString;
import android.text.style.DynamicDrawableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.zenvivik.android.R;
import com.zenvivik.android.appwidget.ActivityNavigator;
import com.zenvivik.android.emoji.EmojiParser;
import com.zenvivik.android.util.ImageLoader2;

import java.util.List;
import java.util.Map;

@SuppressLint("CutPasteId")
public class ReplyListAdapter3 extends BaseAdapter {
	/**
	 * Static, so every instance shares the preferences opened by the most recent constructor call,
	 * and the click handler writes through it.
	 */
	protected static SharedPreferences prefs;
	private List<Map<String, Object>> items;
	private LayoutInflater inflater;
	private Activity activity;
	private int threadId;
	private int forumId;
	private boolean enabled = false;
	private String emptyText = "";
	private boolean showManage = false;
	private String filterType;
	private String filterValue;
	

	/**
	 * Leaves every field at its default, including a null items list, inflater and activity, which
	 * getCount and getView depend on.
	 */
	public ReplyListAdapter3(){
		
	}
	
	/**
	 * The list is kept by reference, so appendItems and prependItem change the caller's list too.
	 * tid and fid are passed unchanged to the reply screen on every click.
	 */
	public ReplyListAdapter3(Activity act, List<Map<String, Object>> items,int tid,int fid) {
		this.items = items;
		activity = act;
		inflater = LayoutInflater.from(act);
		threadId=tid;
		forumId=fid;
		
		prefs = activity.getSharedPreferences("zenvivik", Context.MODE_PRIVATE);
	}
	
	public void setShowManage(boolean showManage) {
		this.showManage = showManage;
	}
	
	public void setFilter(String filterType, String filterValue) {
		this.filterType = filterType;
		this.filterValue = filterValue;
	}

	public void setItems(List<Map<String, Object>> items) {
		this.items = items;
	}
	
	/**
	 * Neither this method nor prependItem notifies observers, so callers must call
	 * notifyDataSetChanged for the ListView to show the new rows.
	 */
	public void appendItems(List<Map<String, Object>> items) {
		this.items.addAll(items);
	}

	@Override
	public int getCount() {
		return this.items.size();
	}

	@Override
	public Object getItem(int position) {
		return this.items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids shift when prependItem inserts at the front.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ReplyViewHolder holder = new ReplyViewHolder();
		// convertView is replaced before use, so each call inflates a new row and repeats every
		// findViewById lookup.
		convertView = inflater.inflate(R.layout.activity_post_detail_reply_list_item,null);
		//标识数据编号
		holder.replyId=(TextView)convertView.findViewById(R.id.replyidTex);
		//用户ID
		holder.commentUid=(TextView)convertView.findViewById(R.id.commentUid);
		// 管理员标识
		holder.managerIcon = (ImageView) convertView.findViewById(R.id.iv_post_detail_reply_manager);
		//回复时间
		holder.dateline = (TextView) convertView.findViewById(R.id.tv_post_detail_reply_dataline);
		// 推荐/选入理由
		holder.reasonView =(TextView) convertView.findViewById(R.id.tv_post_detail_reply_reason);
		// 评论内容
		holder.contentView = (TextView) convertView.findViewById(R.id.tv_post_detail_reply_content);
		// 用户名
		holder.userName = (TextView) convertView.findViewById(R.id.tv_post_detail_reply_name);
		// 标题
		holder.titleView = (TextView) convertView.findViewById(R.id.tv_post_detail_reply_title);		
		// 用户文字等级
		holder.classicTag = (TextView) convertView.findViewById(R.id.tv_post_detail_reply_classic);
		// 用户图片等级
		holder.classicIcon = (ImageView) convertView.findViewById(R.id.iv_post_detail_reply_classic);
		//回复总数
		holder.favourButton = (Button) convertView.findViewById(R.id.bt_post_detail_reply_favournum);
		// 用户头像
		holder.avatarView = (ImageView) convertView.findViewById(R.id.iv_post_detail_reply_avatar);
		holder.favourLayout = (LinearLayout) convertView.findViewById(R.id.ll_post_detail_reply_favournum);
		convertView.setTag(holder);
		convertView = bindReply(position,convertView,holder);
		return convertView; 
	}

	// 将一条回复的数据绑定到视图
	public View bindReply(final int position, View  convertView,ReplyViewHolder h) {
		Map<String,Object> repliesMap=items.get(position);
		
		// 理由,fordigest为0时隐藏
		if(repliesMap.get("fordigest").toString().equals("0")){
			h.reasonView.setVisibility(View.GONE);	
		}
		else{
			h.reasonView.setVisibility(View.VISIBLE);
			// 推荐理由
			if (repliesMap.get("fordigest").toString().equals("1")||repliesMap.get("fordigest").toString().equals("2") ) {
				h.reasonView.setText("推荐理由");
			}
			// 选入理由
			else if (repliesMap.get("fordigest").toString().equals("3") ) {
				h.reasonView.setText("选入理由");
			}
		}
				

		// 用户图片等级：ismanage为1时隐藏等级标识，显示管理员标识
		if (!repliesMap.get("ismanage").toString().equals("1")) {
			// ustars为0时隐藏，等级1—5显示对应图标
			if (repliesMap.get("ustars").toString().equals("0")) {
				h.classicIcon.setVisibility(View.GONE);
			} else {
				// Values "1" through "5" load lv1 to lv5 with Glide. Any other non-zero value
				// leaves the icon visible with nothing loaded into it.
				h.classicIcon.setVisibility(View.VISIBLE);
				if (repliesMap.get("ustars").toString().equals("1"))
					Glide.with(activity).load(R.drawable.lv1).into(h.classicIcon);
				else if (repliesMap.get("ustars").toString().equals("2"))
					Glide.with(activity).load(R.drawable.lv2).into(h.classicIcon);
				else if (repliesMap.get("ustars").toString().equals("3"))
					Glide.with(activity).load(R.drawable.lv3).into(h.classicIcon);
				else if (repliesMap.get("ustars").toString().equals("4"))
					Glide.with(activity).load(R.drawable.lv4).into(h.classicIcon);
				else if (repliesMap.get("ustars").toString().equals("5"))
					Glide.with(activity).load(R.drawable.lv5).into(h.classicIcon);
			}

		} else {
			// A manager ("1") gets the manager icon in place of both level views. The non-manager
			// path never touches the manager icon, so it keeps the layout's visibility.
			h.classicIcon.setVisibility(View.GONE);
			h.classicTag.setVisibility(View.GONE);
			h.managerIcon.setVisibility(View.VISIBLE);
		}

		// 评论内容
		h.contentView.setVisibility(View.VISIBLE);

		// 头像
		ImageLoader2.loadImage(repliesMap.get("avatar").toString(), h.avatarView, activity);

		// 时间
		h.dateline.setText(repliesMap.get("dateline").toString());

		// 总数replies为0时隐藏
		if (repliesMap.get("replies").toString().equals("0")) {
			// replies "0" hides the count button. Otherwise the button shows the count prefixed by
			// a space, so "12" becomes " 12".
			h.favourButton.setVisibility(View.GONE);
		} else {
			h.favourButton.setVisibility(View.VISIBLE);
			h.favourButton.setText(" " + repliesMap.get("replies").toString());
		}

		// 用户名
		h.userName.setText(repliesMap.get("username").toString());

		h.favourButton.setTag(items.get(position));
		h.replyId.setText(repliesMap.get("replyid").toString());
		String str=items.get(position).get("message").toString();		
		// The message becomes a SpannableString from EmojiParser, so the content can carry
		// drawable spans aligned to the text baseline.
		SpannableString spannableString2 = EmojiParser.getInstance().parse(activity,str,12,DynamicDrawableSpan.ALIGN_BASELINE);
		h.contentView.setText(spannableString2);
		h.commentUid.setText(repliesMap.get("uid").toString());

	    // The listener captures the final position and re-reads items at click time, so if the
	    // list changes before a tap it uses whatever map then sits at that index. replyid must
	    // parse as an int or the click throws NumberFormatException.
	    View.OnClickListener listener=new View.OnClickListener() {

		 @Override
			public void onClick(View v) {
				//传数据打开Activity
				ActivityNavigator.openReplyToCommentWithSubject(activity, threadId, forumId,
						Integer.parseInt(items.get(position).get("replyid").toString()),
						items.get(position).get("username").toString(), false, "fromReplyOne", 0,
						false, "");
				// commit writes synchronously, and the stored value is the position captured when
				// this row was bound.
				prefs.edit().putInt("reply_detail_position", position).commit();
				
			}
			
		};
		// The content text and the count layout share one listener, so tapping either opens the
		// same reply screen.
		h.contentView.setOnClickListener(listener);
		h.favourLayout.setOnClickListener(listener);
		return convertView;
	}	

	/**
	 * Inserts at index 0, shifting every existing position and id by one.
	 */
	public void prependItem(Map<String, Object> map) {
		this.items.add(0, map);
	}


	//viewHolder定义
	class ReplyViewHolder {
		TextView replyId;//标识数据编号
		TextView commentUid;
		ImageView managerIcon;
		TextView dateline;
		TextView reasonView;
		TextView contentView;
		TextView userName;
		TextView titleView;
		TextView classicTag;
		ImageView classicIcon;
		Button favourButton;
		ImageView avatarView;
		LinearLayout favourLayout;
	}
}
