/*
 * Renders team member rows, deciding per row which badge, buttons and name colour to show from
 * three flags read once in the constructor from the activity's request parameters. showLeader
 * switches between a leader badge taken from the member data and badges fixed by row position.
 * Actions are handed off: delete and nickname edits go to the ReplyActionListener with the member
 * map and position, the statistics button adds a SearchDataFragment after storing the member's uid
 * and username, and tapping the name or avatar opens that person's page.
 */
package com.zenvivik.android.adapter;

import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvivik.android.R;
import com.zenvivik.android.activity.TeamBase;
import com.zenvivik.android.appwidget.ActivityNavigator;
import com.zenvivik.android.team.fragment.ReplyActionListener;
import com.zenvivik.android.team.fragment.SearchDataFragment;
import com.zenvivik.android.util.HighlightUtil;
import com.zenvivik.android.util.ImageLoader2;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TeamMemberAdapter extends BaseAdapter {
	private TeamBase activity;
	private List<Map<String, Object>> members = new ArrayList<Map<String, Object>>();
	private ReplyActionListener	callback;
	private String				keyword			= "";
	private String	 			myUid			= "";
	private boolean 			isManager		= false;
	private boolean 			canAdd			= false;
	private boolean 			showLeader		= false;

	public TeamMemberAdapter(TeamBase activity, List<Map<String, Object>> members,
			ReplyActionListener replyCallback, boolean showLeader) {
		this.activity = activity;
		this.members = members;
		this.callback = replyCallback;
		this.showLeader = showLeader;
		// "ismyteam" ending in "1" marks the viewer as manager and "canadd" ending in "2" enables
		// the statistics view; both keys and "uid" must be present, or endsWith throws on null.
		this.isManager = activity.requestParams.get("ismyteam").endsWith("1");
		this.canAdd = activity.requestParams.get("canadd").endsWith("2");
		this.myUid = activity.requestParams.get("uid");
	}

	/**
	 * The keyword is used only in showLeader mode, to highlight matches in member names.
	 */
	public void setKeyword(String keyword) {
		this.keyword = keyword;
	}

	@Override
	public int getCount() {
		return members.size();
	}

	@Override
	public Object getItem(int position) {
		return members.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final Map<String, Object> member = members.get(position);
		MemberHolder holder;
		if (convertView == null) {
			holder = new MemberHolder();

			convertView = LayoutInflater.from(activity).inflate(
					R.layout.activity_team_member_list_item, null);

			holder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
			holder.managerBadge = (TextView) convertView.findViewById(R.id.manager);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.deleteButton = (TextView) convertView.findViewById(R.id.delete);
			holder.changeButton = (TextView) convertView.findViewById(R.id.change);
			holder.statistics = (TextView) convertView.findViewById(R.id.statistics);
			holder.line = convertView.findViewById(R.id.line);
			convertView.setTag(holder);
		} else {
			holder = (MemberHolder) convertView.getTag();
		}
		View.OnClickListener clickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ActivityNavigator.openPersonalOrTeam(activity, member.get("uid").toString(), myUid);
			}
		};
		holder.name.setText(member.get("username").toString());
		ImageLoader2.loadImage(member.get("avatar").toString(), holder.avatar, activity,
				R.drawable.ic_launcher_user_icon_y);
		holder.name.setOnClickListener(clickListener);
		holder.avatar.setOnClickListener(clickListener);
		if (isManager) {
			// A manager gets a delete button on every row except row 0.
			if (position != 0) {
				holder.deleteButton.setVisibility(View.VISIBLE);
				holder.deleteButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						callback.onActionWithData("删除该成员", member, position);
					}
				});
			} else {
				holder.deleteButton.setVisibility(View.GONE);
			}
		} else {
			holder.deleteButton.setVisibility(View.GONE);
		}
		// 显示队长
		if (showLeader) {
			// In showLeader mode the badge follows the member's own "isleader" flag instead of the
			// row position.
			if (member.get("isleader").toString().equals("1"))
				holder.managerBadge.setVisibility(View.VISIBLE);
			else
				holder.managerBadge.setVisibility(View.GONE);
			HighlightUtil.highlightKeyword(activity, holder.name, member.get("username").toString(), keyword);
			// 显示团员名字
		} else {
			// In position mode, a non-manager with canAdd sees row 0 in orange and the badge on
			// row 1; a manager sees the badge on row 0, and so does anyone without canAdd.
			if (canAdd && position == 0 && !isManager) {
				holder.name.setTextColor(ContextCompat.getColor(activity, R.color.ff8a00));
			} else {
				holder.name.setTextColor(ContextCompat.getColor(activity,
						R.color.new2black));
			}
			if (isManager && position == 0) {
				holder.managerBadge.setVisibility(View.VISIBLE);
			} else if (canAdd && position == 1 && !isManager) {
				holder.managerBadge.setVisibility(View.VISIBLE);
			} else if (!canAdd && position == 0) {
				holder.managerBadge.setVisibility(View.VISIBLE);
			} else {
				holder.managerBadge.setVisibility(View.GONE);
			}
		}
		// The statistics button stores the member's uid and username in the activity's request
		// parameters, then adds the search fragment.
		if (canAdd) {
			holder.statistics.setVisibility(View.VISIBLE);
			holder.statistics.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					activity.requestParams.put("data_search_uid", member.get("uid").toString());
					activity.requestParams.put("data_search_username", member.get("username").toString());
					activity.addFragment(new SearchDataFragment());
				}
			});

		} else {
			holder.statistics.setVisibility(View.GONE);
		}

		// 是否显示修改昵称按钮
		if ((canAdd && position == 0 && myUid.equals(member.get("uid").toString()))
				|| isManager) {
			holder.changeButton.setVisibility(View.VISIBLE);
			holder.changeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (isManager && !myUid.equals(member.get("uid").toString()))
						callback.onSecondaryAction("修改该成员在团队中的昵称", members.get(position), position);
					else
						callback.onSecondaryAction("修改我在团队中的昵称", members.get(position), position);
				}
			});
		} else {
			holder.changeButton.setVisibility(View.GONE);
		}

		// The last row hides its separator.
		if (position == members.size() - 1)
			holder.line.setVisibility(View.GONE);
		else
			holder.line.setVisibility(View.VISIBLE);
		return convertView;
	}

	class MemberHolder {
		ImageView avatar;
		TextView managerBadge;
		TextView name;
		TextView deleteButton;
		TextView changeButton;
		TextView statistics;
		View line;
	}
}
