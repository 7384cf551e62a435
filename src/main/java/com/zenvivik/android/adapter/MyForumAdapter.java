/*
 * Lists the user's forums with an icon, a name and the fid. The name of the forum whose fid
 * matches the one given to the constructor is coloured blue, and every other name is grey. Rows
 * are reused through a holder kept in each view's tag.
 */
package com.zenvivik.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvivik.android.R;
import com.zenvivik.android.util.ImageLoader2;

import java.util.List;
import java.util.Map;

public class MyForumAdapter extends BaseAdapter {

	private Context context;
	private List<Map<String, Object>> items;
	private LayoutInflater inflater;
	private String currentFid;

	/**
	 * Leaves every field null, so getView only works after the three-argument constructor.
	 */
	public MyForumAdapter() {
	}

	public MyForumAdapter(Context context, List<Map<String, Object>> items,
			int fid) {
		this.context = context;
		this.items = items;
		// Stored as a string so it can be compared with each item's "fid" text. For example, fid
		// 12 becomes "12".
		this.currentFid = Integer.toString(fid);
		this.inflater = LayoutInflater.from(context);
	}

	/**
	 * Replaces the list reference only. The list does not refresh until the caller calls
	 * notifyDataSetChanged.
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
	public View getView(int position, View convertView, ViewGroup parent) {
		MyForumHolder holder;
		// New rows cache their three child views in a holder; recycled rows get the holder back
		// from getTag.
		if(convertView == null){
			convertView = inflater.inflate(R.layout.activity_my_forum_item, null);
			holder = new MyForumHolder();
			holder.icon = (ImageView) convertView.findViewById(R.id.iv_my_forum_icon);
			holder.forumName = (TextView) convertView.findViewById(R.id.tv_my_forum_forumname);
			holder.fidText = (TextView) convertView.findViewById(R.id.tv_fid);
			convertView.setTag(holder);
		}else{
			holder = (MyForumHolder) convertView.getTag();
		}
		
		holder.forumName.setText(items.get(position).get("name").toString());
		holder.fidText.setText(items.get(position).get("fid").toString());
		// Both branches set a colour so that a recycled row that was once the current forum turns
		// grey again. For example, with currentFid "12", "12" is blue and "7" is grey.
		if (items.get(position).get("fid").toString().equals(currentFid)) {
			holder.forumName.setTextColor(context.getResources().getColor(
					R.color.system_comment_blue));
		} else
			holder.forumName.setTextColor(context.getResources().getColor(
					R.color.System_content_text_gray2));
		
		// The icon is loaded from the item's "icon" value on every bind, replacing whatever image
		// a recycled row held.
		ImageLoader2.loadImage(items.get(position).get("icon").toString(), holder.icon, context);
		
		return convertView;
	}

	class MyForumHolder{
		ImageView icon;
		TextView forumName;
		TextView fidText;
	}
}
