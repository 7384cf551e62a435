/*
 * Lists the user's recommended threads, one row per map. Each row shows the forum name and icon,
 * dateline, subject, an optional cover image, a reply count, a status line and a type label.
 * getView binds these fields from string values, then wires one shared click listener to the forum
 * area and to every reply-count view. The listener looks the row up by position at click time and
 * opens either the forum detail or the reply screen with the row's fid and tid. Data comes from
 * the constructor or setData and is held by reference.
 */
package com.zenvivik.android.adapter;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvivik.android.R;
import com.zenvivik.android.activitys.BaseActivity;
import com.zenvivik.android.appwidget.ActivityNavigator;
import com.zenvivik.android.util.ImageLoader2;

import java.util.List;
import java.util.Map;

public class ThreadListAdapter extends BaseAdapter {

	private BaseActivity activity;
	private List<Map<String, Object>> data;

	private String defaultText = "";
	private int itemWidth;
	private boolean editMode = false;
	private LayoutInflater inflater;

	public ThreadListAdapter(BaseActivity activity,
			List<Map<String, Object>> strings) {
		super();
		this.activity = activity;
		this.data = strings;
		inflater = LayoutInflater.from(activity);
		// Screen width minus 115dp converted to pixels.
		itemWidth = activity.getScreenWidth()
				- ActivityNavigator.dpToPx(activity, 115f);
	}

	public ThreadListAdapter() {

	}

	public void setData(List<Map<String, Object>> data) {
		this.data = data;
	}

	@Override
	public int getCount() {
		return this.data.size();
	}

	@Override
	public Object getItem(int position) {
		return this.data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public void setEditMode(boolean editMode) {
		this.editMode = editMode;
	}

	@SuppressLint("ResourceAsColor")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ThreadListViewHolder holder;
		// Child views are found once per inflated row and kept in the tag, so recycled rows skip
		// the lookups.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.activity_my_thread_item,
					null);
			holder = new ThreadListViewHolder();
			holder.threadNameText = (TextView) convertView
					.findViewById(R.id.tv_my_thread_name);
			holder.forumIcon = (ImageView) convertView
					.findViewById(R.id.tv_drafts_item_forum_icon);
			holder.subjectIcon = (ImageView) convertView
					.findViewById(R.id.iv_my_thread_subject_icon);
			holder.datelineText = (TextView) convertView
					.findViewById(R.id.tv_my_thread_dateline);
			holder.subjectText = (TextView) convertView
					.findViewById(R.id.tv_my_thread_subject);
			holder.statusText = (TextView) convertView
					.findViewById(R.id.tv_my_thread_status);
			holder.fidText = (TextView) convertView.findViewById(R.id.tv_fid);
			holder.tidText = (TextView) convertView.findViewById(R.id.tv_tid);
			holder.typeText = (TextView) convertView
					.findViewById(R.id.tv_my_thread_type);
			holder.replyCountText = (TextView) convertView
					.findViewById(R.id.tv_my_thread_replycount);
			holder.itemLayout = (LinearLayout) convertView
					.findViewById(R.id.ll_my_thread_layout);
			holder.forumLayout = (LinearLayout) convertView
					.findViewById(R.id.ll_drafts_item_forum);
			holder.goodIcon = (ImageView) convertView
					.findViewById(R.id.tv_my_thread_good);
			holder.replyIcon = (ImageView) convertView
					.findViewById(R.id.iv_my_thread_replycount);
			holder.replyClickArea = (View) convertView
					.findViewById(R.id.tv_my_thread_replycount_click);
			holder.replyClickArea2 = (View) convertView
					.findViewById(R.id.tv_my_thread_replycount_click2);
			holder.replyClickArea3 = (View) convertView
					.findViewById(R.id.tv_my_thread_replycount_click3);
			convertView.setTag(holder);
		} else {
			holder = (ThreadListViewHolder) convertView.getTag();
		}

		holder.datelineText.setText(data.get(position).get("dateline")
				.toString());
		holder.fidText.setText(data.get(position).get("fid").toString());
		holder.threadNameText.setText(data.get(position).get("forum_name")
				.toString());
		// ic_launcher_ic is passed as the fallback image for the forum icon.
		ImageLoader2.loadImage(data.get(position).get("forum_icon")
				.toString(), holder.forumIcon, activity,
				R.drawable.ic_launcher_ic);
		// INVISIBLE keeps the cover's space, so rows line up whether or not a cover exists.
		if (data.get(position).get("coversrc").toString().equals("")) {
			holder.subjectIcon.setVisibility(View.INVISIBLE);
		} else {
			holder.subjectIcon.setVisibility(View.VISIBLE);
			ImageLoader2.loadImage(data.get(position).get("coversrc")
					.toString(), holder.subjectIcon, activity,
					R.drawable.ic_launcher_ic);
		}
		// Zero replies hide the count but keep its slot; a view that is not visible also receives
		// no taps.
		if (data.get(position).get("posts").toString().equals("0")) {
			holder.replyCountText.setVisibility(View.INVISIBLE);
		} else {
			holder.replyCountText.setVisibility(View.VISIBLE);
			holder.replyCountText.setText(data.get(position).get("posts")
					.toString());
		}

		holder.tidText.setText(data.get(position).get("tid").toString());
		// is_digest "1" gets the 本社精选 status in newred with the digest icon; any other value gets
		// 推荐中 in newblue with the other icon.
		if (data.get(position).get("is_digest").toString().equals("1")) {
			holder.statusText.setText("本社精选");
			holder.statusText.setTextColor(activity.getResources().getColor(
					R.color.newred));
			ImageLoader2.loadImage(R.drawable.forum_detail_gengduojing,
					holder.goodIcon, activity);
		} else {
			holder.statusText.setText("推荐中");
			holder.statusText.setTextColor(activity.getResources().getColor(
					R.color.newblue));
			ImageLoader2.loadImage(R.drawable.forum_feed_dianqi,
					holder.goodIcon, activity);
		}
		// isfirst "1" labels the row 首推; any other value labels it 推荐.
		if (data.get(position).get("isfirst").toString().equals("1")) {
			holder.typeText.setText("首推");
		} else {
			holder.typeText.setText("推荐");
		}
		holder.subjectText.setText(data.get(position).get("subject").toString().trim());
		
		// One listener serves all six views and picks the action from the tapped view's id. It
		// reads data at click time, so it uses whatever list setData last installed, and it parses
		// fid and tid as ints then.
		View.OnClickListener clickLisenter = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.ll_drafts_item_forum:
					ActivityNavigator.openForumDetail(activity,
							Integer.parseInt(data.get(position).get("fid")
									.toString()));
					break;
				case R.id.tv_my_thread_replycount_click:
				case R.id.tv_my_thread_replycount_click2:
				case R.id.tv_my_thread_replycount_click3:
				case R.id.tv_my_thread_replycount:
				case R.id.iv_my_thread_replycount:
					// Opens the reply screen for the row's forum and thread, passing 0 for both
					// numeric arguments and the mode "reply".
					ActivityNavigator.openDigestAndReply(activity,
							Integer.parseInt(data.get(position).get("fid")
									.toString()),
							Integer.parseInt(data.get(position).get("tid")
									.toString()), 0, 0, "reply");
					break;
				}

			}
		};
		// Listeners are reattached on every bind, so a recycled row always acts on its current
		// position.
		holder.forumLayout.setOnClickListener(clickLisenter);
		holder.replyCountText.setOnClickListener(clickLisenter);
		holder.replyIcon.setOnClickListener(clickLisenter);
		holder.replyClickArea.setOnClickListener(clickLisenter);
		holder.replyClickArea2.setOnClickListener(clickLisenter);
		holder.replyClickArea3.setOnClickListener(clickLisenter);
		
		
		return convertView;
	}

	/**
	 * Holds every looked-up child view, so getView avoids repeated findViewById calls.
	 */
	class ThreadListViewHolder {
		ImageView forumIcon;
		ImageView subjectIcon;
		TextView threadNameText;
		TextView datelineText;
		TextView statusText;
		TextView subjectText;
		TextView fidText;
		TextView tidText;
		TextView replyCountText;
		TextView typeText;
		LinearLayout itemLayout;
		LinearLayout forumLayout;
		ImageView goodIcon;
		ImageView replyIcon;
		View replyClickArea;
		View replyClickArea2;
		View replyClickArea3;
	}
}
