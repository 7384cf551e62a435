/*
 * Lists class topics as rows showing a title and a count of people taking part. Tapping a row
 * stores the topic id in the hosting activity's shared request parameters and then adds a topic
 * detail fragment. Only the last row shows a bottom line.
 */
package com.zenvivik.android.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvivik.android.R;
import com.zenvivik.android.activity.TeamBase;
import com.zenvivik.android.team.fragment.TopicDetailFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MarketingClassAdapter extends BaseAdapter {

	private List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
	private TeamBase activity;

	public MarketingClassAdapter(TeamBase activity, List<Map<String, Object>> items){
		this.activity = activity;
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		final Map<String, Object> item = items.get(position);
		ClassViewHolder holder;
		// Views are looked up once per new row and reused through the holder kept in the view's
		// tag.
		if(convertView == null){
			holder = new ClassViewHolder();
			convertView = LayoutInflater.from(activity).inflate(R.layout.fragment_marketing_class_item, null);
			holder.clickArea = (RelativeLayout)convertView.findViewById(R.id.click);
			holder.title = (TextView)convertView.findViewById(R.id.subject);
			holder.userCount = (TextView)convertView.findViewById(R.id.usernum);
			holder.bottomLine = convertView.findViewById(R.id.bottom);
			convertView.setTag(holder);
		}else{
			holder = (ClassViewHolder)convertView.getTag();
		}
		// 参与问答人数
		if(!item.get("usernum").toString().equals("0")){
			// For example, usernum "12" shows "12人参与问答>>". A value of exactly "0" shows the text
			// without a number instead.
			holder.userCount.setText(new StringBuilder(item.get("usernum").toString()).append("人参与问答>>"));
		}else{
			holder.userCount.setText(new StringBuilder("参与问答>>"));
		}
		// 标题
		holder.title.setText(item.get("title").toString());
		
		// The listener is set again on every bind so that it captures this row's item and not the
		// item a recycled view last showed.
		holder.clickArea.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View view) {
				// The topic id is put into the activity's shared requestParams map before the
				// fragment is added, overwriting any earlier "topicid".
				activity.requestParams.put("topicid", item.get("topicid").toString());
				activity.addFragment(new TopicDetailFragment());
			}
			
		});
		
		// 最后一栏
		if(items.size()-1 == position){
			// Both branches set visibility because a recycled view may have been the last row
			// before. For example, with 5 items only position 4 shows the line.
			holder.bottomLine.setVisibility(View.VISIBLE);
		}else{
			holder.bottomLine.setVisibility(View.GONE);
		}
		return convertView;
	}

	/**
	 * Caches the tappable area, the title, the count text and the bottom line of one row.
	 */
	class ClassViewHolder{
		RelativeLayout clickArea;
		TextView title;
		TextView userCount;
		View bottomLine;
	}
}
