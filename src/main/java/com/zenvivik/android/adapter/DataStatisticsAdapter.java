/*
 * Shows one row per team statistics map, filling a name, a share count and a show count from the
 * "username", "sharecount" and "shownum" keys. The fragmentTag given at construction decides how
 * rows are styled. With "DataStatisticsFragment", the row whose uid matches the uid in the
 * activity's request parameters turns orange and all others turn black. With "DataSearchFragment",
 * the current keyword is highlighted inside the name. Rows are recycled through a ViewHolder
 * stored in the view tag, and the keyword set by setKeyword is read only when getView next runs.
 */
package com.zenvivik.android.adapter;

import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zenvivik.android.R;
import com.zenvivik.android.activity.TeamBase;
import com.zenvivik.android.util.HighlightUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

// 团队统计列表的 Adapter
public class DataStatisticsAdapter extends BaseAdapter {
	/**
	 * Serves as the inflater context and for colour lookups, and supplies the uid that the
	 * statistics style compares against.
	 */
	private TeamBase teamActivity;
	private List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
	/**
	 * Defaults to an empty string, which matches neither tag, so rows then get their text but no
	 * extra styling.
	 */
	private String fragmentTag = "";
	private String keyword= "";
	public DataStatisticsAdapter() {
	}

	/**
	 * 初始化Adapter的时候会调用
	 * 
	 * @param activity
	 * @param items
	 * @param fragmentTag
	 */
	public DataStatisticsAdapter(TeamBase activity, List<Map<String, Object>> items,
			String fragmentTag) {
		this.teamActivity = activity;
		this.items = items;
		this.fragmentTag = fragmentTag;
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
		Map<String, Object> item = items.get(position);

		ViewHolder holder;
		// Only new rows pay for inflation and view lookups; a recycled row reuses the holder kept
		// in its tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(teamActivity).inflate(R.layout.fragment_data_statistics_item,null);
			holder.usernameText = (TextView) convertView.findViewById(R.id.username);
			holder.shareCountText = (TextView) convertView.findViewById(R.id.sharecount);
			holder.showCountText = (TextView) convertView.findViewById(R.id.showcount);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Each of these keys must hold a non-null value, since toString is called on it directly.
		holder.usernameText.setText(item.get("username").toString());
		holder.shareCountText.setText(item.get("sharecount").toString());
		holder.showCountText.setText(item.get("shownum").toString());

		if (fragmentTag.equals("DataStatisticsFragment")) {
			// The item's uid is turned into text before the comparison, so it matches only when
			// the request parameter holds that same text.
			if (item.get("uid").toString().equals(teamActivity.requestParams.get("uid"))) {
				holder.usernameText.setTextColor(ContextCompat.getColor(teamActivity, R.color.ff8a00));
				holder.shareCountText.setTextColor(ContextCompat.getColor(teamActivity, R.color.ff8a00));
				holder.showCountText.setTextColor(ContextCompat.getColor(teamActivity, R.color.ff8a00));
			} else {
				// Resetting to black is needed because a recycled row may still carry the orange
				// of the current user's row.
				holder.usernameText.setTextColor(ContextCompat.getColor(teamActivity, R.color.new3black));
				holder.shareCountText.setTextColor(ContextCompat.getColor(teamActivity, R.color.new3black));
				holder.showCountText.setTextColor(ContextCompat.getColor(teamActivity, R.color.new3black));
			}
		}else if(fragmentTag.equals("DataSearchFragment")){
			HighlightUtil.highlightKeyword(teamActivity, holder.usernameText, item.get("username").toString(), keyword);
		}

		return convertView;
	}
	
	class ViewHolder {
		TextView usernameText, shareCountText, showCountText;
	}

	/**
	 * Does not refresh the list; rows pick up the new keyword only when getView runs again, for
	 * example after notifyDataSetChanged.
	 */
	public void setKeyword(String keyword) {
		this.keyword = keyword;
	}
}
