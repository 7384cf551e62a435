/*
 * Binds topic reply maps to rows of fragment_topic_detail_item: author, time, an HTML message, an
 * optional linked class name and a comment button. Author clicks open a profile, class clicks open
 * the item's classurl, and the arrow opens the activity's reply menu with the TopicDetailFragment
 * callback. The comment button copies the reply's fields into the activity's shared requestParams
 * map and then pushes an AnswerReplyFragment, so those keys are in place when that fragment is
 * added. Rendered message text is cached back into each item map.
 */
package com.zenvivik.android.adapter;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvivik.android.R;
import com.zenvivik.android.activity.TeamBase;
import com.zenvivik.android.activitys.BaseActivity;
import com.zenvivik.android.appwidget.ActivityNavigator;
import com.zenvivik.android.team.fragment.AnswerReplyFragment;
import com.zenvivik.android.team.fragment.TopicDetailFragment;
import com.zenvivik.android.util.ImageLoader2;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 话题详情对应的adapter
 *
 */
public class TopicDetailAdapter extends BaseAdapter {

	private TeamBase activity;
	private List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
	/**
	 * Used for the member-permission check, for setRemoveIndex and as the menu callback.
	 */
	private TopicDetailFragment replyCallback;

	public TopicDetailAdapter() {

	}

	public TopicDetailAdapter(TeamBase activity,
			List<Map<String, Object>> items,
			TopicDetailFragment replyCallback) {
		this.activity = activity;
		this.items = items;
		this.replyCallback = replyCallback;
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
		TopicDetailViewHolder holder;

		if (convertView == null) {
			holder = new TopicDetailViewHolder();
			convertView = LayoutInflater.from(activity).inflate(
					R.layout.fragment_topic_detail_item, null);
			holder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
			holder.username = (TextView) convertView.findViewById(R.id.username);
			holder.replyButton=(TextView)convertView.findViewById(R.id.reply);
			holder.dateline = (TextView) convertView.findViewById(R.id.dateline);
			holder.content = (TextView) convertView.findViewById(R.id.content);
			holder.courseDown = (TextView) convertView.findViewById(R.id.course_down);
			holder.arrowIcon = (ImageView) convertView.findViewById(R.id.iv_arrow);
			holder.arrow = (RelativeLayout)convertView.findViewById(R.id.arrow);
			holder.classNameView = (LinearLayout) convertView.findViewById(R.id.class_name);
			convertView.setTag(holder);
		}

		else {
			holder = (TopicDetailViewHolder) convertView.getTag();
		}

		ImageLoader2.loadImage(item.get("avatar").toString(), holder.avatar, activity);
		holder.username.setText(item.get("username").toString());
		OnClickListener userClickListener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				ActivityNavigator
						.openPersonalOrTeam(activity, item.get("uid")
								.toString(),TeamBase.account.getUid());
			}
		};
		holder.username.setOnClickListener(userClickListener);
		holder.avatar.setOnClickListener(userClickListener);
		holder.dateline.setText(item.get("dateline").toString());
		// An empty message hides the content view; any other message gets LinkMovementMethod, with
		// focus on the view turned off.
		if (!item.get("message").toString().equals("")) {
			holder.content.setVisibility(View.VISIBLE);
			holder.content.setMovementMethod(LinkMovementMethod.getInstance());
			holder.content.setFocusable(false);
			holder.content.setFocusableInTouchMode(false);
			// On the first bind, the text view and raw message go to activity.setHtmlText, and the
			// returned builder is cached in the item under "SpannableStringBuilder". This branch
			// sets no text itself, and later binds reuse the cache.
			if (item.containsKey("SpannableStringBuilder")) {
				holder.content.setText((SpannableStringBuilder) item
						.get("SpannableStringBuilder"));
			} else {
				SpannableStringBuilder builder = activity.setHtmlText(holder.content, item.get("message").toString());
				items.get(position).put("SpannableStringBuilder", builder);
			}
		} else {
			holder.content.setVisibility(View.GONE);
		}
		
		// A non-empty classname shows the class row, and clicking that row opens classurl.
		if (!item.get("classname").toString().equals("")) {
			holder.classNameView.setVisibility(View.VISIBLE);
			holder.courseDown.setVisibility(View.VISIBLE);
			OnClickListener classClickListener = new OnClickListener() {

				@Override
				public void onClick(View v) {
					ActivityNavigator.openAdvertisement(activity,
							item.get("classurl").toString());
				}
			};
			holder.classNameView.setOnClickListener(classClickListener);
			SpannableStringBuilder s = new SpannableStringBuilder(item
					.get("classname").toString());
			// The icon is appended after the class name. An ImageSpan covers all three characters
			// of a placeholder string, so they are drawn as team_text_link on the baseline instead
			// of as text.
			ImageSpan span = new ImageSpan(activity, R.drawable.team_text_link,
					ImageSpan.ALIGN_BASELINE);
			SpannableString imageSpan = new SpannableString("123");
			imageSpan.setSpan(span, 0, imageSpan.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			SpannableStringBuilder s2 = s.insert(s.length(), imageSpan);
			holder.courseDown.setText(s2);
		} else {
			holder.classNameView.setVisibility(View.GONE);
			holder.courseDown.setVisibility(View.GONE);
		}
		
		// A replynum of "0" shows a bare "评论"; for example, "7" shows "评论 7".
		if (item.get("replynum").toString().equals("0")) {
			holder.replyButton.setText("评论");
		} else {
			holder.replyButton.setText("评论 " + item.get("replynum").toString());
		}
		holder.replyButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// After the permission check, the reply's uid, name, id, time, avatar, message,
				// class and count are copied into requestParams under "to"-prefixed keys. isreply
				// "1" and the reply id again as arrow_replyid are added too. AnswerReplyAdapter
				// compares its rows against the toreplyid written here.
				if (replyCallback.checkMemberPermission(activity)) {
					activity.requestParams.put("isreply", "1");
					activity.requestParams.put("touid", item.get("uid").toString());
					activity.requestParams.put("tousername", item
							.get("username").toString());
					activity.requestParams.put("toreplyid", item.get("replyid")
							.toString());
					activity.requestParams.put("arrow_replyid", 
							item.get("replyid").toString());
					activity.requestParams.put("todateline", item.get("dateline")
							.toString());
					activity.requestParams.put("toavatar", item.get("avatar").toString());
					activity.requestParams.put("tomessage", item.get("message")
							.toString());
					activity.requestParams.put("toclassurl", item.get("classurl")
							.toString());
					activity.requestParams.put("toclassname", item
							.get("classname").toString());
					activity.requestParams.put("toreplynum", item.get("replynum")
							.toString());
					// This row's position is recorded on the fragment before AnswerReplyFragment
					// is pushed on top.
					replyCallback.setRemoveIndex(position);
					activity.addFragment(new AnswerReplyFragment());
				}
			}
		});
		
		// The final copy lets the menu anchor on this row's arrow icon.
		final TopicDetailViewHolder captured = holder;
		holder.arrow.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The flag is 1 when requestParams isleader is "1" or BaseActivity.account's uid
				// matches the reply's uid, and 0 otherwise. The reply id and row position are
				// passed with it.
				activity.showReplyMenu(captured.arrowIcon, 
						(activity.requestParams.get("isleader").equals("1") 
								|| BaseActivity.account.getUid().equals(item.get("uid").toString()))?1:0, true, 
						item.get("replyid").toString(), position, replyCallback);
			}
		});

		return convertView;
	}

	class TopicDetailViewHolder {
		ImageView avatar;
		TextView username;
		TextView dateline;
		TextView content;
		TextView courseDown;
		TextView replyButton;
		ImageView arrowIcon;
		RelativeLayout arrow;
		LinearLayout classNameView;
	}

}
