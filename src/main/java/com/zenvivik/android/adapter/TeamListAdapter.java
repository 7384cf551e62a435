/*
 * Lists the user's teams, with a header form for the first row when showHeader is set. The header
 * form shows the manager label, the team name capped at maxNameWidth, and a pending join-request
 * count. All other rows show only the plain name. Every row also shows a new-feed count and the
 * team image, and a divider chosen by whether it is the last row.
 */
package com.zenvivik.android.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvivik.android.R;
import com.zenvivik.android.activity.MyTeam;
import com.zenvivik.android.util.ImageLoader2;

import java.util.List;
import java.util.Map;

public class TeamListAdapter extends BaseAdapter {

	private List<Map<String, Object>> data;
	private MyTeam activity;
	private boolean showHeader;
	/**
	 * 45% of the screen width, truncated to an int; a 1080px screen gives 486px.
	 */
	private int maxNameWidth;

	public TeamListAdapter(MyTeam activity,
			List<Map<String, Object>> data, boolean showHeader) {
		super();
		this.activity = activity;
		this.data = data;
		this.showHeader = showHeader;
		maxNameWidth = (int)(activity.getScreenWidth()*0.45);
	}

	public TeamListAdapter() {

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
		TeamListViewHolder holder;
		final Map<String, Object> item = this.data.get(position);
		if (convertView == null) {
			holder = new TeamListViewHolder();
			convertView = LayoutInflater.from(activity).inflate(
					R.layout.activity_my_team_item, null);
			holder.headerNameText = (TextView) convertView
					.findViewById(R.id.tv_my_team_name);
			holder.nameText = (TextView) convertView
					.findViewById(R.id.tv_team_name);
			holder.managerText = (TextView) convertView
					.findViewById(R.id.tv_team_manager);
			holder.contentText = (TextView) convertView
					.findViewById(R.id.tv_team_content);
			holder.joinText = (TextView) convertView
					.findViewById(R.id.tv_team_join);
			holder.avatarImage = (ImageView) convertView
					.findViewById(R.id.iv_team_avatars);
			holder.line2 = (View) convertView.findViewById(R.id.line2);
			holder.line1 = (View) convertView.findViewById(R.id.line1);
			convertView.setTag(holder);
		} else {
			holder = (TeamListViewHolder) convertView.getTag();
		}
		// 第一项在 showHeader 时显示管理圈布局
		if (position == 0 && showHeader ) {
			holder.managerText.setVisibility(View.VISIBLE);
			holder.headerNameText.setVisibility(View.VISIBLE);
			holder.nameText.setVisibility(View.GONE);
			holder.headerNameText.setText(item.get("teamname").toString());
			String newapplynum = item.get("newapplynum").toString();
			// A count of "3" reads 3人申请加入; "0" hides the text.
			if (newapplynum.equals("0")) {
				holder.joinText.setVisibility(View.GONE);
			} else {
				holder.joinText.setVisibility(View.VISIBLE);
				holder.joinText.setText(newapplynum + "人申请加入");
			}
			holder.headerNameText.setMaxWidth(maxNameWidth);
		} else {
			holder.nameText.setVisibility(View.VISIBLE);
			holder.managerText.setVisibility(View.GONE);
			holder.headerNameText.setVisibility(View.GONE);
			holder.joinText.setVisibility(View.GONE);
			holder.nameText.setText(item.get("teamname").toString());
		}
		holder.nameText.setSingleLine();
		// newfeed is trimmed before the compare, so " 0" also clears the text. Otherwise a value
		// such as "5" becomes 5条新内容 followed by trailing spaces.
		if(item.get("newfeed").toString().trim().equals("0")){
			holder.contentText.setText("");
		}else{
			holder.contentText.setText(item.get("newfeed").toString()+"条新内容   ");
		}
		
		ImageLoader2.loadImage(item.get("teamimg").toString(), holder.avatarImage,
				activity);

		

		// The last row shows line2 and every other row shows line1. This is decided again on each
		// bind, since the last position moves as data grows.
		if ((data.size() - 1) == position) {
			holder.line2.setVisibility(View.VISIBLE);
			holder.line1.setVisibility(View.GONE);
		} else {
			holder.line1.setVisibility(View.VISIBLE);
			holder.line2.setVisibility(View.GONE);
		}

		return convertView;
	}

	class TeamListViewHolder {
		ImageView avatarImage;
		TextView nameText;
		TextView headerNameText;
		TextView contentText;
		TextView joinText;
		TextView managerText;

		View line1;
		View line2;
	}
}
