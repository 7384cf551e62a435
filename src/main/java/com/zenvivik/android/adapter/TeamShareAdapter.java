/*
 * Binds shared-item maps to rows of team_share_list_item, with the tab string from setTab choosing
 * how each row is drawn. The "search" tab highlights the keyword from setKeyword in the subject.
 * The "share" and "myShare" tabs, or an item whose lastShowPage is "0", show a first-forward date
 * line. Each row also loads a cover image and a selected or unselected icon from the item's
 * isselected flag.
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
import com.zenvivik.android.util.HighlightUtil;
import com.zenvivik.android.util.ImageLoader2;

import java.util.List;
import java.util.Map;

public class TeamShareAdapter extends BaseAdapter {
	private Activity activity;
	private List<Map<String, Object>> items;
	/**
	 * Both default to the empty string, so until setTab is called no tab branch matches and the
	 * subject is set as plain text.
	 */
	private String tab = "";
	private String keyword = "";

	public TeamShareAdapter() {
	}

	public TeamShareAdapter(Activity activity, List<Map<String, Object>> items) {
		this.activity = activity;
		this.items = items;
	}

	public void setTab(String tab) {
		this.tab = tab;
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
	public View getView(int position, View convertView, ViewGroup parent) {
		final Map<String, Object> item = items.get(position);
		TeamShareViewHolder holder;

		if (convertView == null) {
			holder = new TeamShareViewHolder();
			convertView = LayoutInflater.from(activity).inflate(
					R.layout.team_share_list_item, null);
			holder.subject=(TextView)convertView.findViewById(R.id.subject);
			holder.dateline=(TextView)convertView.findViewById(R.id.dateline);
			holder.cover=(ImageView)convertView.findViewById(R.id.coversrc);
			holder.selectIcon=(ImageView)convertView.findViewById(R.id.select);
			holder.container = convertView.findViewById(R.id.view);
			convertView.setTag(holder);
		} else {
			holder = (TeamShareViewHolder) convertView.getTag();
		}
		
		// Only "myShare" sets these two views; on other tabs they keep whatever the layout or a
		// recycled row had.
		if(tab.equals("myShare")) {
			holder.container.setVisibility(View.VISIBLE);
			holder.selectIcon.setVisibility(View.GONE);
		}

		if (tab.equals("search"))
			HighlightUtil.highlightKeyword(activity, holder.subject, item.get(
					"subject").toString(), keyword);
		else
			holder.subject.setText(item.get("subject").toString());

		if (tab.equals("share") || tab.equals("myShare")
				|| (item.containsKey("lastShowPage") && item.get("lastShowPage")
								.toString().equals("0"))) {
			holder.dateline.setVisibility(View.VISIBLE);
			holder.dateline.setText("首次转发  "+item.get("dateline").toString());
		} else {
			holder.dateline.setVisibility(View.GONE);
		}

		// The cover URL comes from "thumb" when that key exists and from "coversrc" otherwise.
		ImageLoader2.loadImage(
				item.get(item.containsKey("thumb") ? "thumb" : "coversrc")
						.toString(), holder.cover, activity,
				R.drawable.ic_launcher);
		
		// Only an isselected value of "1" picks the selected drawable; a missing key or any other
		// value shows it unselected.
		if(item.containsKey("isselected")&&item.get("isselected").toString().equals("1"))
			ImageLoader2.loadImage(R.drawable.team_contacts_selected, holder.selectIcon, activity);
		else 
			ImageLoader2.loadImage(R.drawable.team_contacts_unselected, holder.selectIcon, activity);

		return convertView;
	}

	class TeamShareViewHolder {
		TextView subject;
		TextView dateline;
		ImageView cover;
		ImageView selectIcon;
		View container;
	}

	/**
	 * 设置搜索时高亮显示的关键字
	 * 
	 * @param keyword
	 */
	public void setKeyword(String keyword) {
		this.keyword = keyword;
	}

}
