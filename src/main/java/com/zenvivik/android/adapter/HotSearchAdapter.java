/*
 * Shows a list of hot-search forum names, one text row per map item. Tapping a name opens that
 * forum's detail screen using the item's "fid".
 */
package com.zenvivik.android.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zenvivik.android.R;
import com.zenvivik.android.appwidget.ActivityNavigator;

import java.util.List;
import java.util.Map;

public class HotSearchAdapter extends BaseAdapter {

	private Activity activity;
	private List<Map<String, Object>> items;
	private LayoutInflater inflater;
	/**
	 * This constructor leaves items and inflater null, so getCount and getView work only after the
	 * two-argument constructor has been used.
	 */
	public HotSearchAdapter(){}
	public HotSearchAdapter(Activity activity, List<Map<String, Object>> items) {
		this.activity = activity;
		this.items = items;
		this.inflater = LayoutInflater.from(activity);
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
		// A new row is inflated on every call and convertView is ignored, so rows are never
		// reused.
		convertView = inflater.inflate(R.layout.hot_search_item, null);
		TextView tv = (TextView) convertView.findViewById(R.id.tv_hot_search_forum_name);
		tv.setText(items.get(position).get("forumname").toString());
		// The listener captures the final position, so each row opens the forum of the item it was
		// bound to.
		tv.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View arg0) {
				// "fid" must hold a decimal integer string, otherwise parseInt throws
				// NumberFormatException when the row is tapped.
				ActivityNavigator.openForumDetail(activity, Integer.parseInt(items.get(position).get("fid").toString()));
			}
			
		});
		return convertView;
	}

}
