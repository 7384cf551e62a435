/*
 * Binds team memorabilia maps to rows of fragment_team_memorabilia_item. A row whose type is "0"
 * is a single record with text, images and a comment count; any other type is a group shown as a
 * record count with an arrow. A row click writes keys into the activity's shared requestParams and
 * pushes either a MessageDetailFragment or another TeamMemorabiliaFragment. Deletion goes back
 * through the fragment callback. The mode from setMode only changes whether the last row draws its
 * divider line.
 */
package com.zenvivik.android.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvivik.android.R;
import com.zenvivik.android.activity.TeamBase;
import com.zenvivik.android.appwidget.ActivityNavigator;
import com.zenvivik.android.team.fragment.MessageDetailFragment;
import com.zenvivik.android.team.fragment.TeamMemorabiliaFragment;
import com.zenvivik.android.util.ImageLoader2;
import com.zenvivik.android.util.JsonUtils;
import com.zenvivik.android.view.ninegridlayout.NineGridTeamLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

/**
 * 团队大事记对应的adapter
 *
 */
public class MemorabiliaAdapter extends BaseAdapter {

	private TeamBase activity;
	private List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
	private TeamMemorabiliaFragment fragmentCallback;
	private int mode = 1; // 0: 最后一项不显示分割线，其他值: 显示全部分割线
	private int margin;

	public MemorabiliaAdapter(TeamBase activity,
			List<Map<String, Object>> items,
			TeamMemorabiliaFragment fragmentCallback) {
		this.activity = activity;
		this.items = items;
		this.fragmentCallback = fragmentCallback;
		margin = ActivityNavigator.dpToPx(activity, 9f);
	}

	/**
	 * Mode is read only in getView, so rows already drawn keep the old divider until they are
	 * bound again.
	 */
	public void setMode(int mode) {
		this.mode = mode;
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
		MemorabiliaViewHolder holder;

		if (convertView == null) {
			holder = new MemorabiliaViewHolder();
			convertView = LayoutInflater.from(activity).inflate(
					R.layout.fragment_team_memorabilia_item, null);
			holder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
			holder.arrow = (ImageView) convertView.findViewById(R.id.arrow);
			holder.type = (TextView) convertView.findViewById(R.id.type);
			holder.username = (TextView) convertView.findViewById(R.id.username);
			holder.dateline = (TextView) convertView.findViewById(R.id.dateline);
			holder.remove = (TextView) convertView.findViewById(R.id.remove);
			holder.message = (TextView) convertView.findViewById(R.id.message);
			holder.reply = (TextView) convertView.findViewById(R.id.reply);
			holder.nineGrid = (NineGridTeamLayout) convertView
					.findViewById(R.id.nineimg);
			holder.clickArea = (RelativeLayout) convertView
					.findViewById(R.id.click);
			holder.bottomDivider = (View) convertView.findViewById(R.id.bottom);
			holder.line = (View) convertView.findViewById(R.id.line);
			convertView.setTag(holder);
		}

		else {
			holder = (MemorabiliaViewHolder) convertView.getTag();
		}

		// All binding sits in one try. A missing key (toString on null), unparsable imglist JSON
		// or a non-numeric usernum stops binding at that step. The stack trace is printed and the
		// partly bound view is still returned.
		try {
			ImageLoader2
					.loadImage(item.get("avatar").toString(), holder.avatar, activity);
			holder.dateline.setText(item.get("dateline").toString());
			holder.username.setText(item.get("username").toString());
			OnClickListener userClickListener = new OnClickListener() {

				@Override
				public void onClick(View v) {
					ActivityNavigator.openPersonalOrTeam(activity, item.get(
							"uid").toString(), TeamBase.account.getUid());
				}
			};
			holder.username.setOnClickListener(userClickListener);
			holder.avatar.setOnClickListener(userClickListener);

			if (item.get("candel").toString().equals("0")) {// 0: 无删除权限
				holder.remove.setVisibility(View.GONE);
			} else {
				holder.remove.setVisibility(View.VISIBLE);
				// The delete dialog gets the record's objectid and this row's position.
				holder.remove.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						fragmentCallback.showDeleteDialog(item.get("objectid")
								.toString(), position);
					}
				});
			}

			if (item.get("type").toString().equals("0")) { // 普通单条大事
				holder.arrow.setVisibility(View.GONE);
				// imglist is compared as text, so only the exact string "[]" counts as no images.
				// Anything else is parsed into a JSONArray and turned into the URL list for the
				// image grid.
				if (item.get("imglist").toString().equals("[]")) {
					holder.nineGrid.setVisibility(View.GONE);
				} else {
					holder.nineGrid.setVisibility(View.VISIBLE);
					holder.nineGrid.setTeamBase(activity);
					holder.nineGrid.setUrlList(JsonUtils.jsonArrayToList(activity,
							new JSONArray(item.get("imglist").toString())));
				}
				if (item.get("message").toString().equals("")) {
					holder.message.setVisibility(View.GONE);
				} else {
					holder.message.setVisibility(View.VISIBLE);
					holder.message.setText(item.get("message").toString());
				}
				// A replynum of "0" hides the comment link; for example, "4" shows "查看评论(4)".
				if (item.get("replynum").toString().equals("0")) {
					holder.reply.setVisibility(View.GONE);
				} else {
					holder.reply.setVisibility(View.VISIBLE);
					holder.reply.setText("查看评论(" + item.get("replynum").toString()
							+ ")");
				}
			} else {
				// A group row shows recordnum with a fixed suffix ("5" becomes "5条团队大事记") and
				// hides images and comments.
				holder.message.setVisibility(View.VISIBLE);
				holder.message.setText(item.get("recordnum").toString()
						+ "条团队大事记");
				holder.arrow.setVisibility(View.VISIBLE);
				holder.nineGrid.setVisibility(View.GONE);
				holder.reply.setVisibility(View.GONE);
			}

			// A usernum below 2 shows just "发布"; for example, "3" shows "等3人发布".
			if (Integer.parseInt(item.get("usernum").toString()) < 2)
				holder.type.setText("发布");
			else
				holder.type.setText("等" + item.get("usernum").toString()
						+ "人发布");
			holder.clickArea.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// The type is re-read from the same map at click time. Type "0" stores
					// objecttype and objectid for MessageDetailFragment. Type "1" stores gettime
					// under gettime1 and any other type stores it under gettime2, with gettimetype
					// recording which, before a nested TeamMemorabiliaFragment is pushed.
					if (item.get("type").toString().equals("0")) {
						activity.requestParams.put("objecttype", item
								.get("objecttype").toString());
						activity.requestParams.put("objectid", item
								.get("objectid").toString());
						activity.addFragment(new MessageDetailFragment());
					} else {
						if (item.get("type").toString().equals("1"))
							activity.requestParams.put("gettime1", item.get(
									"gettime").toString());
						else
							activity.requestParams.put("gettime2", item.get(
									"gettime").toString());
						activity.requestParams.put("gettimetype", item
								.get("type").toString());
						activity.addFragment(new TeamMemorabiliaFragment());
					}
				}
			});

			// Only the last row shows the bottom divider. The line is hidden only on the last row
			// when mode is 0, so with any other mode the last row shows both.
			if (items.size() - 1 == position) {
				holder.bottomDivider.setVisibility(View.VISIBLE);
			} else {
				holder.bottomDivider.setVisibility(View.GONE);
			}
			
			if (mode == 0 && position == items.size() - 1) {
				holder.line.setVisibility(View.GONE);
			} else {
				holder.line.setVisibility(View.VISIBLE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return convertView;
	}

	class MemorabiliaViewHolder {
		ImageView avatar;
		ImageView arrow;
		TextView dateline;
		TextView username;
		TextView message;
		TextView reply;
		TextView remove;
		TextView type;
		NineGridTeamLayout nineGrid;
		RelativeLayout clickArea;
		View bottomDivider;
		View line;
	}

}
