package com.zenvivik.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

/**
 * 草稿箱的行: 标题和保存时间。列表由 DraftsActivity 持有, 追加后调用 notifyDataSetChanged。
 */
public class DraftsAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private List<Map<String, Object>> drafts;

	public DraftsAdapter(Context context, List<Map<String, Object>> drafts) {
		this.inflater = LayoutInflater.from(context);
		this.drafts = drafts;
	}

	@Override
	public int getCount() {
		return drafts.size();
	}

	@Override
	public Object getItem(int position) {
		return drafts.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(android.R.layout.simple_list_item_2, parent, false);
		}
		Map<String, Object> draft = drafts.get(position);
		((TextView) convertView.findViewById(android.R.id.text1)).setText(String.valueOf(draft.get("subject")));
		((TextView) convertView.findViewById(android.R.id.text2)).setText(String.valueOf(draft.get("dateline")));
		return convertView;
	}
}
