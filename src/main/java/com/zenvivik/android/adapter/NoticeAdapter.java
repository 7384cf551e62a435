/*
 * Lists notice messages and picks each row's look from its pmtype. Values "2" and "3" prefix the
 * label with 文章, and "8" and "9" prefix it with 话题. Values "2" and "8" use the pass label, while
 * "3" and "9" use the fail label. Post notices link the content to the post and the source line to
 * its forum, while topic notices show the subject quoted and clear those links. setData must be
 * called before the adapter is shown, because getCount and getView read data directly. Every row
 * also shows its dateline and a new-item marker driven by isnew.
 */
package com.zenvivik.android.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvivik.android.R;
import com.zenvivik.android.appwidget.ActivityNavigator;

import java.util.List;
import java.util.Map;

public class NoticeAdapter extends BaseAdapter {
	private Activity activity;
	private LayoutInflater inflater;
	/**
	 * Held by reference from setData; rows are read from it each time a view is bound.
	 */
	List<Map<String,Object>> data;

	public NoticeAdapter(Activity activity) {
		this.activity = activity;
		inflater = LayoutInflater.from(this.activity);
	}

	public void setData(List<Map<String, Object>> data) {
		this.data = data;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		NoticeViewHolder holder;
		// Child views are looked up once per inflated row and cached in the tag, so later binds
		// reuse the holder.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.messages_notice_item, null);
			holder = new NoticeViewHolder();
			holder.failText = (TextView) convertView
					.findViewById(R.id.tv_message_notice_fail);
			holder.passText = (TextView) convertView
					.findViewById(R.id.tv_message_notice_pass);
			holder.timeText = (TextView) convertView
					.findViewById(R.id.tv_message_notice_time);
			holder.contentText = (TextView) convertView
					.findViewById(R.id.tv_message_notice_content);
			holder.fromText = (TextView) convertView
					.findViewById(R.id.tv_message_notice_from);
			holder.replyCountText = (TextView) convertView
					.findViewById(R.id.tv_reply_detail_count);
			holder.replyTagText = (TextView) convertView
					.findViewById(R.id.tv_post_detail_reply_tag);
			holder.replyIcon = (ImageView) convertView
					.findViewById(R.id.tv_reply_detail_icon);
			holder.newIndicator = (ImageView) convertView
					.findViewById(R.id.iv_messages_comment_new);
			convertView.setTag(holder);
		} else {
			holder = (NoticeViewHolder) convertView.getTag();
		}
		final Map<String, Object> item = data.get(position);
		// Each branch makes only the matching label visible and hides the other, since a recycled
		// row may still show the other one.
		if (item.get("pmtype").toString().equals("2")) {
			holder.failText.setVisibility(View.GONE);
			holder.passText.setVisibility(View.VISIBLE);
			holder.passText.setText("文章" + item.get("typestr").toString());
			// Set before bindFirstThread, which leaves click listeners alone, so the content keeps
			// this link to the post.
			holder.contentText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ActivityNavigator.openPostDetail(activity, Integer
							.parseInt(item.get("fid").toString()), Integer
							.parseInt(item.get("tid").toString()),true);
				}
			});
			bindFirstThread(holder, item);
			holder.fromText.setText(item.get("forum_name").toString());
			holder.fromText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ActivityNavigator.openForumDetail(activity,
							Integer.parseInt(item.get("fid").toString()));
				}
			});
		} else if (item.get("pmtype").toString().equals("3")) {
			holder.passText.setVisibility(View.GONE);
			holder.failText.setVisibility(View.VISIBLE);
			holder.failText.setText("文章" + item.get("typestr").toString());
			bindFirstThread(holder, item);
			holder.fromText.setText(item.get("forum_name").toString());
			holder.fromText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ActivityNavigator.openForumDetail(activity,
							Integer.parseInt(item.get("fid").toString()));
				}
			});
			holder.contentText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ActivityNavigator.openPostDetail(activity, Integer
							.parseInt(item.get("fid").toString()), Integer
							.parseInt(item.get("tid").toString()),true);
				}
			});
		} else if (item.get("pmtype").toString().equals("8")) {
			holder.failText.setVisibility(View.GONE);
			holder.passText.setVisibility(View.VISIBLE);
			holder.passText.setText("话题" + item.get("typestr").toString());
			// bindQuotedThread removes the content and forum links that a recycled post row may
			// still carry.
			bindQuotedThread(holder, item);
		} else if (item.get("pmtype").toString().equals("9")) {
			holder.passText.setVisibility(View.GONE);
			holder.failText.setVisibility(View.VISIBLE);
			holder.failText.setText("话题" + item.get("typestr").toString());
			bindQuotedThread(holder, item);
		}

		holder.timeText.setText(item.get("dateline").toString());
		// Any isnew value other than "0" shows the marker.
		if (item.get("isnew").toString().equals("0")) {
			holder.newIndicator.setVisibility(View.GONE);
		} else {
			holder.newIndicator.setVisibility(View.VISIBLE);
		}
		return convertView;
	}

	/**
	 * For post notices: hides the reply tag and prefixes the subject with 我的首推; the caller sets
	 * the click listeners.
	 */
	public void bindFirstThread(NoticeViewHolder holder,
			Map<String, Object> item) {
		holder.replyTagText.setVisibility(View.GONE);
		holder.contentText.setText("我的首推: " + item.get("subject").toString());
	}

	/**
	 * For topic notices: shows the reply tag and indents the bracketed subject with leading
	 * spaces. It also blanks the forum line and drops the content and forum listeners, so nothing
	 * left from a previous post row stays clickable.
	 */
	public void bindQuotedThread(NoticeViewHolder holder,
			Map<String, Object> item) {
		holder.replyTagText.setVisibility(View.VISIBLE);
		holder.contentText.setText("          「"
				+ item.get("subject").toString() + "」");
		holder.contentText.setOnClickListener(null);
		holder.fromText.setText("");
		holder.fromText.setOnClickListener(null);
	}

	static class NoticeViewHolder {
		private TextView failText;
		private TextView passText;
		private TextView timeText;
		private TextView contentText;
		private TextView fromText;
		private TextView replyCountText;
		private TextView replyTagText;
		private ImageView replyIcon;
		private ImageView newIndicator;
	}
}
