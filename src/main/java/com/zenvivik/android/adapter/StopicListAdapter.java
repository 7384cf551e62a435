/*
 * Binds topic rows into freshly inflated item views; each row is a map with keys such as
 * "subject", "posts", "imgsrc", "isgood" and "tid". Clicks on the reply-count area open the topic
 * through ActivityNavigator.openDigestAndReply with "reply". Clicks on the row body open it
 * through openPostDetail. Both use the forumId given at construction.
 */
package com.zenvivik.android.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvivik.android.R;
import com.zenvivik.android.appwidget.ActivityNavigator;
import com.zenvivik.android.util.ImageLoader2;

import java.util.List;
import java.util.Map;

public class StopicListAdapter extends BaseAdapter {
	private List<Map<String, Object>> items;
	private Activity activity;
	private LayoutInflater inflater;
	private Handler handler;
	private int forumId;

	public StopicListAdapter(Activity activity, Handler handler, int forumId) {
		this.activity = activity;
		this.inflater = LayoutInflater.from(activity);
		this.handler = handler;
		this.forumId = forumId;
	}

	/**
	 * items stays null until this is called, so it must be set before the adapter is attached, or
	 * getCount fails.
	 */
	public void setItems(List<Map<String, Object>> items) {
		this.items = items;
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
	@SuppressLint("NewApi")
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Every call inflates a new row and ignores convertView, so no view state carries over
		// between rows and the tag set below is never read back.
		StopicItemHolder holder = new StopicItemHolder();
		convertView = inflater.inflate(R.layout.activity_stopic_list_item, null);
		holder.subject = (TextView) convertView
				.findViewById(R.id.tv_stopic_list_subject);
		holder.replyCount = (TextView) convertView
				.findViewById(R.id.tv_forum_detail_reply_count);
		holder.imageSrc = (ImageView) convertView
				.findViewById(R.id.iv_stopic_list_imgsrc);
		holder.postLayout = (LinearLayout) convertView
				.findViewById(R.id.ll_forum_detail_post);
		holder.candidateLayout = (RelativeLayout) convertView
				.findViewById(R.id.ll_detail_candidate);
		holder.replyIcon = (ImageView) convertView
				.findViewById(R.id.iv_forum_detail_reply_count);
		holder.statusIcon = (ImageView) convertView
				.findViewById(R.id.iv_stopic_status);
		holder.statusText = (TextView) convertView
				.findViewById(R.id.tv_stopic_status);
		holder.dateline = (TextView) convertView
				.findViewById(R.id.tv_stopic_dateline);
		holder.username = (TextView) convertView
				.findViewById(R.id.tv_stopic_username);
		holder.replyClickA = (View) convertView
				.findViewById(R.id.tv_stopic_replycount_click);
		holder.replyClickB = (View) convertView
				.findViewById(R.id.tv_stopic_replycount_click2);
		holder.replyClickC = (View) convertView
				.findViewById(R.id.tv_stopic_replycount_click3);
		convertView.setTag(holder);
		// A count of "0" hides the count text. Because the row is new, other rows never inherit
		// that hidden state.
		if (items.get(position).get("posts").toString().equals("0")) {
			holder.replyCount.setVisibility(View.GONE);
		} else {
			holder.replyCount.setText(items.get(position).get("posts")
					.toString());
		}
		String imgSrc = items.get(position).get("imgsrc").toString();
		String subject = items.get(position).get("subject").toString();
		holder.username
				.setText(items.get(position).get("username").toString() + "首推");
		holder.dateline.setText(items.get(position).get("dateline").toString());
		// "isgood" equal to "1" picks the red label and its icon; any other value picks the blue
		// label and the other icon.
		if (items.get(position).get("isgood").toString().equals("1")) {
			holder.statusText.setText("本社精选");
			holder.statusText.setTextColor(activity.getResources().getColor(
					R.color.newred));
			ImageLoader2.loadImage(R.drawable.forum_detail_gengduojing,
					holder.statusIcon, activity);
		} else {
			holder.statusText.setText("推荐中");
			holder.statusText.setTextColor(activity.getResources().getColor(
					R.color.newblue));
			ImageLoader2.loadImage(R.drawable.forum_feed_dianqi, holder.statusIcon,
					activity);

		}
		holder.subject.setText(subject);
		// An empty "imgsrc" makes the thumbnail INVISIBLE, keeping its space so the text does not
		// shift. Otherwise the image loads with a placeholder.
		if (imgSrc.equals("")) {
			holder.imageSrc.setVisibility(View.INVISIBLE);
		} else {

			holder.imageSrc.setVisibility(View.VISIBLE);
			ImageLoader2.loadImage(imgSrc, holder.imageSrc, activity,
					R.drawable.ic_launcher_ic);
		}
		// One listener is shared by five views, so any part of the reply-count area opens the same
		// screen. "tid" goes through Integer.parseInt, so "123" becomes 123, and a non-numeric
		// value throws.
		OnClickListener listenerOne = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ActivityNavigator.openDigestAndReply(activity, forumId, Integer.parseInt(items
						.get(position).get("tid").toString()), 0, 0, "reply");
			}
		};

		holder.replyClickA.setOnClickListener(listenerOne);
		holder.replyClickB.setOnClickListener(listenerOne);
		holder.replyClickC.setOnClickListener(listenerOne);
		holder.replyIcon.setOnClickListener(listenerOne);
		holder.replyCount.setOnClickListener(listenerOne);

		// Here "tid" is cast to String before Integer.valueOf, so a tid stored as any other type
		// throws ClassCastException.
		holder.candidateLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				ActivityNavigator.openPostDetail(
						activity,
						forumId,
						Integer.valueOf((String) items.get(position)
								.get("tid")), false);
			}
		});
		return convertView;
	}

	/**
	 * Holds the child views that getView looks up for one row.
	 */
	class StopicItemHolder {
		TextView subject;
		TextView replyCount;
		ImageView imageSrc;
		LinearLayout postLayout;
		RelativeLayout candidateLayout;
		ImageView replyIcon;
		ImageView statusIcon;
		TextView statusText;
		TextView dateline;
		TextView username;
		View replyClickA;
		View replyClickB;
		View replyClickC;
	}

}
