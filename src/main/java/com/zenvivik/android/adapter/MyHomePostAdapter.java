/*
 * Shows a user's posts as a list in which each row has an image and a subject, plus a date header
 * only when its date differs from the row above. computeDateFlags walks the items in order and
 * records "1" or "0" per item in dateFlags, and getView reads that flag by position, so dateFlags
 * and data must grow and shrink together. addData either appends a page or, with reload, replaces
 * everything and restarts the date comparison. Tapping a row opens the post's detail screen and
 * then asks the activity to hide its guides.
 */
package com.zenvivik.android.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvivik.android.R;
import com.zenvivik.android.activity.MyHome;
import com.zenvivik.android.appwidget.ActivityNavigator;
import com.zenvivik.android.util.ImageLoader2;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MyHomePostAdapter extends BaseAdapter {

	private List<Map<String, Object>> data;
	private LayoutInflater inflater;
	private MyHome activity;
	/**
	 * Dateline of the last item that was flagged. It is kept between calls, so an appended page
	 * whose first item shares the previous page's date gets no second header.
	 */
	private String lastDateline = "";
	private List<String> dateFlags = new ArrayList<String>();

	public MyHomePostAdapter() {
		this.data = new ArrayList<Map<String, Object>>();
	}

	public MyHomePostAdapter(MyHome activity, List<Map<String, Object>> data,
			boolean reloading) {
		super();
		this.activity = activity;
		this.data = data;
		this.inflater = LayoutInflater.from(activity);
		computeDateFlags(data, reloading);
	}

	// "1" 表示该项显示日期标题，"0" 表示与上一项同日期
	private void computeDateFlags(List<Map<String, Object>> _data,
			boolean reload) {
		// Reload drops every flag and the carried dateline, so the flags are rebuilt from the
		// first new item.
		if (reload) {
			dateFlags.clear();
			lastDateline = "";
		}
		// Example: datelines A, A, B give flags 1, 0, 1; appending A, C afterwards adds 1, 1,
		// because A differs from the carried B.
		for (Map<String, Object> item : _data) {
			if (!lastDateline.equals(item.get("dateline").toString())) {
				dateFlags.add("1");
				lastDateline = item.get("dateline").toString();
			} else {
				dateFlags.add("0");
			}
		}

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

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		MyHomeViewHolder holder;
		final Map<String, Object> item = this.data.get(position);
		if (convertView == null) {
			holder = new MyHomeViewHolder();
			convertView = inflater.inflate(
					R.layout.activity_my_home_head_list_item, null);
			holder.rootLayout = (LinearLayout) convertView
					.findViewById(R.id.root);
			holder.timeLayout = (LinearLayout) convertView
					.findViewById(R.id.ll_my_home_item_time);
			holder.avatarImage = (ImageView) convertView
					.findViewById(R.id.iv_my_home_post_img);
			holder.subjectText = (TextView) convertView
					.findViewById(R.id.iv_my_home_post_subject);
			holder.timeText = (TextView) convertView
					.findViewById(R.id.tv_my_home_item_time);
			convertView.setTag(holder);
		} else {
			holder = (MyHomeViewHolder) convertView.getTag();
		}
		// Both branches set visibility because a recycled row may come from an item with the other
		// flag.
		if (dateFlags.get(position).equals("0")) {
			holder.timeLayout.setVisibility(View.GONE);
		} else {
			holder.timeLayout.setVisibility(View.VISIBLE);
			holder.timeText.setText(item.get("dateline").toString());
		}

		ImageLoader2.loadImage(item.get("imgsrc").toString(), holder.avatarImage,
				activity);
		holder.subjectText.setText(item.get("subject").toString());
		// The listener is replaced on every bind so it captures this row's item rather than the
		// one the recycled view last showed; fid and tid are parsed as ints only when the row is
		// tapped.
		holder.rootLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				ActivityNavigator.openPostDetail(activity, Integer.parseInt(item
						.get("fid").toString()), Integer.parseInt(item
						.get("tid").toString()),false);
				activity.hideGuides();
			}
		});
		return convertView;
	}

	public void addData(List<Map<String, Object>> appendItems, boolean reload) {
		// computeDateFlags reads only appendItems, so computing the flags before changing data is
		// safe. Reload clears the flags and the data together, which keeps positions matching.
		computeDateFlags(appendItems, reload);
		if (reload) {
			this.data.clear();
		}
		this.data.addAll(appendItems);
	}

	class MyHomeViewHolder {
		LinearLayout timeLayout;
		ImageView avatarImage;
		TextView subjectText;
		TextView timeText;
		LinearLayout rootLayout;
	}
}
