package com.zenvivik.android.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvivik.android.R;
import com.zenvivik.android.appwidget.ActivityNavigator;
import com.zenvivik.android.util.ImageLoader2;

import java.util.List;
import java.util.Map;

/**
 * 个人中心的文章列表: 标题、时间和封面, 点击打开文章。
 */
public class PersonalCenterAdapter extends BaseAdapter {
	private Activity activity;
	private List<Map<String, Object>> posts;

	public PersonalCenterAdapter(Activity activity, List<Map<String, Object>> posts) {
		this.activity = activity;
		this.posts = posts;
	}

	@Override
	public int getCount() {
		return posts.size();
	}

	@Override
	public Object getItem(int position) {
		return posts.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(activity).inflate(R.layout.fragment_his_personal_information_item_thread, parent, false);
		}
		final Map<String, Object> post = posts.get(position);
		((TextView) convertView.findViewById(R.id.subject)).setText(post.get("subject").toString());
		((TextView) convertView.findViewById(R.id.dateline)).setText(post.get("dateline").toString());
		ImageView cover = (ImageView) convertView.findViewById(R.id.coversrc);
		// 没有封面时保留位置, 行与行对齐
		cover.setVisibility(post.get("coversrc").toString().equals("") ? View.INVISIBLE : View.VISIBLE);
		ImageLoader2.loadImage(post.get("coversrc").toString(), cover, activity);
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ActivityNavigator.openPostDetail(activity, Integer.parseInt(post.get("fid").toString()),
						Integer.parseInt(post.get("tid").toString()), true);
			}
		});
		return convertView;
	}
}
