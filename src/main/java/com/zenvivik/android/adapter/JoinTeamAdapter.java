/*
 * Binds team maps to list rows showing an avatar, a name, a manager, a city, a member count, a
 * description, a join-status badge and a row of tags. getView reuses rows through a holder that is
 * stored as the view's tag. Every visibility and text that depends on the data is set again on
 * each bind, so recycled rows do not keep old state. When setKeyword is given a non-empty keyword,
 * team names are highlighted with it.
 */
package com.zenvivik.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvivik.android.R;
import com.zenvivik.android.util.HighlightUtil;
import com.zenvivik.android.util.ImageLoader2;
import com.zhy.view.flowlayout.FlowLayout;
import com.zhy.view.flowlayout.TagAdapter;
import com.zhy.view.flowlayout.TagFlowLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public class JoinTeamAdapter extends BaseAdapter{
	
	private Context context;
	private List<Map<String, Object>> teams = new ArrayList<Map<String, Object>>();
	/**
	 * An empty string means no search is active and names are shown as plain text.
	 * setKeyword(null) would make keyword.equals throw in getView.
	 */
	private String keyword = "";
	
	public JoinTeamAdapter(Context context,List<Map<String, Object>> teams){
		this.context = context;
		this.teams = teams;
	}

	public void setKeyword(String keyword){
		this.keyword = keyword;
	}
	
	@Override
	public int getCount() {
		return teams.size();
	}

	@Override
	public Object getItem(int position) {
		return teams.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final Map<String, Object> item = teams.get(position);
		TeamViewHolder holder;
		// The first time a row is used, its child views are looked up once and cached in the
		// holder. Later binds get them back through getTag.
		if(convertView == null){
			holder = new TeamViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.fragment_join_team_item_test, null);
			holder.avatar = (ImageView)convertView.findViewById(R.id.iv_avatars);
			holder.name = (TextView)convertView.findViewById(R.id.tv_name);
			holder.type = (TextView)convertView.findViewById(R.id.tv_type);
			holder.manager = (TextView)convertView.findViewById(R.id.tv_manager);
			holder.memberCount = (TextView)convertView.findViewById(R.id.tv_num);
			holder.description = (TextView)convertView.findViewById(R.id.tv_description);
			holder.locationLayout = (LinearLayout)convertView.findViewById(R.id.ll_location);
			holder.locationLine = convertView.findViewById(R.id.v_location_line);
			holder.divider1 = convertView.findViewById(R.id.view1);
			holder.divider2 = convertView.findViewById(R.id.view2);
			holder.divider3 = convertView.findViewById(R.id.view3);
			holder.locationText = (TextView)convertView.findViewById(R.id.tv_location);
			holder.tags = (TagFlowLayout)convertView.findViewById(R.id.fl_flowlayout);
			convertView.setTag(holder);
		}else{
			holder = (TeamViewHolder)convertView.getTag();
		}
		// 头像
		ImageLoader2.loadImage(item.get("teamimg").toString(), holder.avatar,context, R.drawable.ic_launcher);
		
		// 圈名称
		holder.manager.setText(item.get("username").toString());
		if(keyword.equals("")){
			// Every value is read with toString, so each key used below must be present and
			// non-null in every item.
			holder.name.setText(item.get("teamname").toString());
		}else{
			// If highlighting throws, the plain name is shown instead, so the row is never left
			// without a name.
			try{
				HighlightUtil.highlightKeyword(context, holder.name, item.get("teamname").toString(), keyword);
			}catch(Exception e){
				holder.name.setText(item.get("teamname").toString());
				e.printStackTrace();
			}
		}
		
		// 城市
		if(item.get("area").toString().equals("")){
			// An empty "area" hides the location block, its line and the second divider. A
			// non-empty area shows all three again, which recycled rows need.
			holder.locationLayout.setVisibility(View.GONE);
			holder.locationLine.setVisibility(View.GONE);
			holder.divider2.setVisibility(View.GONE);
		}else{
			holder.locationLayout.setVisibility(View.VISIBLE);
			holder.locationLine.setVisibility(View.VISIBLE);
			holder.divider2.setVisibility(View.VISIBLE);
			holder.locationText.setText(item.get("area").toString());
		}
		// 组员
		holder.memberCount.setText(item.get("usernum").toString() + "/" + item.get("allowusernum").toString());
		
		// 介绍
		holder.description.setText(item.get("description").toString());
		
		// 【canadd=0,不允许加入；canadd=1，申请加入; canadd=2 已加入; canadd=4 申请中】
		int canadd = Integer.valueOf(item.get("canadd").toString());
		// Teams whose "ismyteam" is "1" hide the badge with INVISIBLE rather than GONE, so the
		// space it takes stays in the layout.
		if(item.get("ismyteam").toString().equals("1")){
			holder.type.setVisibility(View.INVISIBLE);
		}else{
			holder.type.setVisibility(View.VISIBLE);
			// Counts are compared as strings. For example, canadd 1 with usernum "20" and
			// allowusernum "20" skips this branch and shows the full-members text on grey, while
			// "19" against "20" shows the blue apply badge. A canadd value not listed below sets
			// only the grey background and leaves whatever text the row had before.
			if(canadd==1 && !item.get("usernum").toString().equals(item.get("allowusernum").toString())){
				holder.type.setText("申请加入");
				holder.type.setBackgroundResource(R.drawable.blue_6c9ed6_radius_5px_rectangle);
			}else{
				holder.type.setBackgroundResource(R.drawable.gray_c2c2c2_radius_5px_rectangle);
				if(canadd == 0){
					holder.type.setText("不允许加入");
				}else if(canadd == 1){
					holder.type.setText("成员已满");
				}else if(canadd == 2){
					holder.type.setText("已加入");
				}else if(canadd == 4){
					holder.type.setText("申请中");
				}
			}
		}
		// 标签
		if(!item.get("taglist").toString().equals("")){
			// A non-empty "taglist" shows the tag flow and the first divider. The tags are parsed
			// from the JSON array text into strings.
			holder.tags.setVisibility(View.VISIBLE);
			holder.divider1.setVisibility(View.VISIBLE);
			
			final List<String> tagList = new ArrayList<String>();
			// If parsing fails, the list keeps only the tags read before the error, possibly none,
			// and the flow is still shown.
			try{
				JSONArray tags = new JSONArray(item.get("taglist").toString());
				
				for(int i=0;i<tags.length();i++){
					tagList.add(tags.getString(i));
				}
			}catch(Exception e){
				e.printStackTrace();
			}
			
			// A final copy of the holder lets the anonymous tag adapter below use its tag layout
			// as the parent when inflating.
			final TeamViewHolder holder1 = holder;
			TagAdapter tagAdapter = new TagAdapter<String>(tagList) {

				@Override
				public View getView(FlowLayout parent, int position, String s) {
					// Inflating with the flow as parent but attachToRoot false gives the tag its
					// layout params without adding it; the flow layout adds the view itself.
					View view = LayoutInflater.from(context).inflate(R.layout.fragment_join_team_tag_test, holder1.tags,false);
					TextView tv = (TextView)view.findViewById(R.id.text);
					tv.setText(tagList.get(position));
					return view;
				}

			};
			holder.tags.setAdapter(tagAdapter);
		
		}else{
			// Rows without tags hide the flow and its divider, so tags from a recycled row do not
			// show.
			holder.divider1.setVisibility(View.GONE);
			holder.tags.setVisibility(View.GONE);
		}

		return convertView;
	}

	/**
	 * Caches a row's child views. divider3 is looked up but never changed in getView.
	 */
	class TeamViewHolder{
		ImageView avatar;
		TextView name;
		TextView type;
		TextView manager;
		TextView memberCount;
		TextView description;
		
		TagFlowLayout tags;
		
		LinearLayout locationLayout;
		TextView locationText;
		View locationLine;
		
		View divider1;
		View divider2;
		View divider3;
		
	}
}
