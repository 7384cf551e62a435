/*
 * Binds reply maps to rows of fragment_answer_reply_item, showing avatar, name, time, an optional
 * "回复" target name and an emoji-parsed message. Row clicks go out to shared objects: the avatar
 * and name open a profile through ActivityNavigator, the reply button goes to the
 * AnswerReplyFragment callback, and the arrow opens the activity's reply menu. The activity's
 * requestParams map decides whether the target name shows and which flag the menu gets. Parsed
 * message text is cached back into the item maps, so later binds reuse it.
 */
package com.zenvivik.android.adapter;

import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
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
import com.zenvivik.android.activitys.BaseActivity;
import com.zenvivik.android.appwidget.ActivityNavigator;
import com.zenvivik.android.emoji.EmojiParser;
import com.zenvivik.android.team.fragment.AnswerReplyFragment;
import com.zenvivik.android.util.ImageLoader2;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 话题回复对应的adapter
 *
 */
public class AnswerReplyAdapter extends BaseAdapter {

	private TeamBase activity;
	/**
	 * The three-argument constructor replaces this with the caller's list itself, so the caller's
	 * changes and the spans cached here are shared.
	 */
	private List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
	private AnswerReplyFragment replyCallback;

	public AnswerReplyAdapter() {

	}

	public AnswerReplyAdapter(TeamBase activity,
			List<Map<String, Object>> items, AnswerReplyFragment replyCallback) {
		this.activity = activity;
		this.replyCallback = replyCallback;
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
		AnswerReplyViewHolder holder;

		// Only a new row is inflated and looked up; a recycled row gets its holder back from the
		// view tag.
		if (convertView == null) {
			holder = new AnswerReplyViewHolder();
			convertView = LayoutInflater.from(activity).inflate(
					R.layout.fragment_answer_reply_item, null);
			holder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
			holder.arrowIcon = (ImageView)convertView.findViewById(R.id.iv_arrow);
			holder.arrow = (RelativeLayout)convertView.findViewById(R.id.arrow);
			holder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
			holder.username = (TextView) convertView.findViewById(R.id.username);
			holder.dateline = (TextView) convertView.findViewById(R.id.dateline);
			holder.message = (TextView) convertView.findViewById(R.id.message);
			holder.replyButton = (TextView) convertView.findViewById(R.id.reply);
			holder.toUsername = (TextView) convertView.findViewById(R.id.tousername);
			convertView.setTag(holder);
		}

		else {
			holder = (AnswerReplyViewHolder) convertView.getTag();
		}
		
		// An empty map skips all binding and listeners for this row.
		if (item.size() != 0) {
			ImageLoader2.loadImage(item.get("avatar").toString(), holder.avatar,
					activity);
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
			holder.dateline.setText(item.get("dateline").toString());
			// The target name is hidden when the item's toreplyid equals the requestParams
			// toreplyid, which TopicDetailAdapter writes before pushing AnswerReplyFragment, or
			// when its tousername equals requestParams username. For example, "42" against a
			// stored "42" hides it; otherwise the row shows "回复" plus the name.
			if (item.get("toreplyid").toString()
					.equals(activity.requestParams.get("toreplyid"))
					|| item.get("tousername").toString()
							.equals(activity.requestParams.get("username"))) {
				holder.toUsername.setVisibility(View.GONE);
			} else {
				
				holder.toUsername.setVisibility(View.VISIBLE);
				holder.toUsername.setText("回复"+item.get("tousername").toString());
			}
			// An empty message hides the view. Any other message gets LinkMovementMethod so its
			// spans can be clicked, and focus on the text view is turned off.
			if (!item.get("message").toString().equals("")) {
				holder.message.setVisibility(View.VISIBLE);
				holder.message.setMovementMethod(LinkMovementMethod
						.getInstance());
				holder.message.setFocusable(false);
				holder.message.setFocusableInTouchMode(false);

				// On the first bind, emoji are parsed and the text view and the result are handed
				// to activity.linkifyText. The returned builder is stored in the item under
				// "SpannableStringBuilder". This branch sets no text itself; later binds set the
				// cached builder directly.
				if (item.containsKey("SpannableStringBuilder")) {
					holder.message.setText((SpannableStringBuilder) item
							.get("SpannableStringBuilder"));
				} else {
					SpannableStringBuilder builder = activity.linkifyText(
							holder.message, new SpannableStringBuilder(
									EmojiParser.getInstance().parse(activity,
											item.get("message").toString(), 12,
											0)));
					items.get(position)
							.put("SpannableStringBuilder", builder);
				}
			} else {
				holder.message.setVisibility(View.GONE);
			}

			holder.replyButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Proceeds only when the callback's member-permission check passes, and hands
					// over the whole item map.
					if (replyCallback.checkMemberPermission(activity)) {
						replyCallback.replyTo(item);
					}
				}
			});
			
			// The final copy lets the arrow listener anchor the menu on this row's arrow icon.
			final AnswerReplyViewHolder captured = holder;
			holder.arrow.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The flag is 1 when requestParams isleader is "1" or BaseActivity.account's
					// uid equals the reply's uid, and 0 otherwise. The reply id, row position and
					// fragment are passed on with it.
					activity.showReplyMenu(captured.arrowIcon, 
							(activity.requestParams.get("isleader").equals("1") 
									|| BaseActivity.account.getUid().equals(item.get("uid").toString()))?1:0, 
							true, item.get("replyid").toString(), position, replyCallback);
				}
			});
		}

		return convertView;
	}

	class AnswerReplyViewHolder {
		ImageView avatar;
		TextView username;
		TextView dateline;
		TextView message;
		TextView replyButton;
		TextView toUsername;
		ImageView arrowIcon;
		RelativeLayout arrow;
	}

}
