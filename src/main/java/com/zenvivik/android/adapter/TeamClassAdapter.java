/*
 * Binds a list of selectable items to rows that show a check icon, a rounded cover image and a
 * title, reusing each row's views through a holder kept as its tag.
 */
package com.zenvivik.android.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvivik.android.R;
import com.zenvivik.android.activity.TeamBase;
import com.zenvivik.android.util.ImageLoader2;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.List;
import java.util.Map;

public class TeamClassAdapter extends BaseAdapter {
	private List<Map<String, Object>> items;
	private TeamBase activity;
	/**
	 * Leaves items null, so getCount and getView need the two-argument constructor.
	 */
	public TeamClassAdapter() {
		
	}

	public TeamClassAdapter(TeamBase activity, List<Map<String, Object>> items) {
		this.activity = activity;
		this.items = items;
	}

	public int getCount() {
		return this.items.size();
	}

	public Object getItem(int position) {
		return this.items.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		Map<String, Object> map = items.get(position);
		ClassItemHolder ih = null;
		if (convertView == null) {
			ih = new ClassItemHolder();
			convertView = LayoutInflater.from(activity).inflate(
					R.layout.fragment_select_class_item, null);
			ih.selectIcon = (ImageView) convertView
					.findViewById(R.id.select);
			ih.coverImage = (RoundedImageView) convertView
					.findViewById(R.id.coverimg);
			ih.titleView = (TextView) convertView
					.findViewById(R.id.title);
			ih.divider = convertView.findViewById(R.id.line);
			convertView.setTag(ih);
		} else {
			ih = (ClassItemHolder) convertView.getTag();
		}

		// Selection depends only on whether isselect is present. Its value is never read, so a key
		// holding false still shows the selected icon.
		if (map.containsKey("isselect")) {
			ImageLoader2.loadImage(R.drawable.team_contacts_selected,
					ih.selectIcon, activity);
		} else {
			ImageLoader2.loadImage(R.drawable.team_contacts_unselected,
					ih.selectIcon, activity);
		}
		// coverimg and title are required, and a missing one throws NullPointerException.
		ImageLoader2.loadImage(map.get("coverimg").toString(),
				ih.coverImage,activity);
		ih.titleView.setText(map.get("title").toString());
		// The last row hides its divider. The else branch restores it, since a recycled last row
		// can be reused at another position.
		if (position == this.items.size() - 1) {
			ih.divider.setVisibility(View.GONE);
		}else {
			ih.divider.setVisibility(View.VISIBLE);
		}

		return convertView;
	}

	/**
	 * A non-static inner holder, so each instance keeps a reference to its adapter.
	 */
	class ClassItemHolder {
		RoundedImageView coverImage;
		ImageView selectIcon;
		TextView titleView;
		View divider;
	}
}
