/*
 * Lists team members with avatar and name, hides the divider under the last row, and opens a
 * member's personal page when the name or avatar is tapped. Rows are recycled through a ViewHolder
 * kept in the view tag, so each bind resets the divider and the click listeners.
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
import com.zenvivik.android.appwidget.ActivityNavigator;
import com.zenvivik.android.util.ImageLoader2;

import java.util.List;
import java.util.Map;

// 团队已完成/未完成成员列表的 Adapter
public class TeamMemberAdapter2 extends BaseAdapter {
	private TeamBase teamActivity;
	private List<Map<String, Object>> members;

	public TeamMemberAdapter2() {
	}

	public TeamMemberAdapter2(TeamBase activity, List<Map<String, Object>> members) {
		this.teamActivity = activity;
		this.members = members;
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
	public View getView(int position, View convertView, ViewGroup parent) {
		final Map<String, Object> member = this.members.get(position);

		ViewHolder holder;
		// Inflates only when no recycled row is given.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(teamActivity).inflate(
					R.layout.fragment_done_and_not_done_item, null);
			holder.avatarView = (ImageView) convertView
					.findViewById(R.id.avatar);
			holder.usernameText = (TextView) convertView
					.findViewById(R.id.username);
			holder.divider = (View) convertView.findViewById(R.id.line);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// The avatar and username values must be non-null, since toString is called on them.
		ImageLoader2.loadImage(member.get("avatar").toString(),
				holder.avatarView, teamActivity);
		holder.usernameText.setText(member.get("username").toString());
		// The divider is set both ways because a recycled last row can later show a middle item;
		// with 4 members only position 3 hides it.
		if (position == members.size() - 1) {
			holder.divider.setVisibility(View.GONE);
		} else {
			holder.divider.setVisibility(View.VISIBLE);
		}
		//跳转到其他人的个人中心
		View.OnClickListener clickListener = new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Passes the tapped member's uid and the signed-in uid from the static
				// TeamBase.account; the member is captured per bind, so recycled rows open the
				// right person.
				ActivityNavigator.openPersonalOrTeam(
						teamActivity, member.get("uid").toString(), TeamBase.account.getUid());
			}
		};
		
		// One listener serves both the name and the avatar.
		holder.usernameText.setOnClickListener(clickListener);
		holder.avatarView.setOnClickListener(clickListener);
		return convertView;
	}

	// 该内部类存储的是item每一项元素 不用总数据
	class ViewHolder {
		TextView usernameText;
		ImageView avatarView;
		View divider;
	}
}
