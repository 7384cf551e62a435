/*
 * Binds search results to list rows, choosing one of three row layouts from the tab label given at
 * construction: "全部" or "文章" give thread rows, "精选社" gives forum rows and "成员" gives member rows.
 * Each row keeps a holder of its views as the view tag, so a recycled row skips the lookups. Since
 * tabType has no setter, a recycled view always carries the holder type its branch casts to.
 * Titles and names are colored per character of the search keyword by the two highlight methods.
 * Member rows send follow or unfollow requests on a new thread, and a Handler then updates the row
 * on the thread that built it.
 */
package com.zenvivik.android.adapter;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvivik.android.R;
import com.zenvivik.android.activitys.BaseActivity;
import com.zenvivik.android.appwidget.ActivityNavigator;
import com.zenvivik.android.appwidget.ApiClient;
import com.zenvivik.android.bean.Mresult;
import com.zenvivik.android.util.ImageLoader2;
import com.zenvivik.android.view.CustomDialogToast;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchAdapter extends BaseAdapter {
	/**
	 * Each map is one result row. Values are read with toString(), so every key a branch reads
	 * without a containsKey check must be present.
	 */
	private List<Map<String, Object>> items;
	private String tabType;
	BaseActivity activity;
	private boolean expanded = false;
	private LayoutInflater inflater;
	/**
	 * Search text whose single characters get highlighted. The thread and member branches call
	 * keyword.length() through the highlight methods, so it must not be null there.
	 */
	private String keyword;

	/**
	 * Leaves items, tabType and the inflater unset, so getCount and getView need an adapter built
	 * with the other constructor.
	 */
	public SearchAdapter() {
	}

	public SearchAdapter(BaseActivity activity,
			List<Map<String, Object>> items, String tabType, boolean expanded,
			String keyword) {
		this.activity = activity;
		this.items = items;
		this.tabType = tabType;
		this.expanded = expanded;
		this.keyword = keyword;
		// The inflater is taken from the activity once and reused for every row.
		inflater = LayoutInflater.from(activity);
	}

	/**
	 * 改变列表中的数据
	 * 
	 * @param items
	 */
	public void setData(List<Map<String, Object>> items) {
		// Only swaps the list reference; the list redraws only after the caller calls
		// notifyDataSetChanged.
		this.items = items;
	}

	/**
	 * Once true, each thread row bound afterward has its root layout set to GONE; false leaves the
	 * row's visibility as it already is.
	 */
	private boolean hideRoot = false; // 是否隐藏

	public void setHideRoot(boolean hide) {
		this.hideRoot = hide;
	}

	/**
	 * While false, a tap on a member's follow icon returns at once, with no spinner and no
	 * request.
	 */
	boolean followEnabled;

	public void setFollowEnabled(boolean Enabled) {
		this.followEnabled = Enabled;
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
		// The position serves as the id, so ids follow list order rather than the items
		// themselves.
		return position;
	}

	@SuppressLint("ResourceAsColor")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final Map<String, Object> map = items.get(position);
		// tabType is compared by content. For any other label no branch runs and convertView is
		// returned as it was passed in.
		if (tabType.equals("全部") || tabType.equals("文章")) {
			ThreadHolder holder = null;
			if (convertView == null) {
				convertView = inflater.inflate(
						R.layout.activity_search_thread_item, null);
				holder = new ThreadHolder();
				holder.titleView = (TextView) convertView
						.findViewById(R.id.tv_search_thread_title);
				holder.forumNameView = (TextView) convertView
						.findViewById(R.id.tv_search_thread_forumname);
				holder.replyCountView = (TextView) convertView
						.findViewById(R.id.tv_search_thread_replycount);
				holder.titleContainer = (LinearLayout) convertView
						.findViewById(R.id.ll_search_thread_title);
				holder.forumIcon = (ImageView) convertView
						.findViewById(R.id.tv_search_thread_forum_icon);
				holder.subjectIcon = (ImageView) convertView
						.findViewById(R.id.iv_search_thread_subject_icon);
				holder.replyIcon = (ImageView) convertView
						.findViewById(R.id.iv_search_thread_replycount);
				holder.goodIcon = (ImageView) convertView
						.findViewById(R.id.tv_search_thread_good);
				holder.statusView = (TextView) convertView
						.findViewById(R.id.tv_search_thread_status);
				holder.forumContainer = (LinearLayout) convertView
						.findViewById(R.id.ll_search_thread_forum);
				holder.datelineView = (TextView) convertView
						.findViewById(R.id.tv_search_thread_dateline);
				holder.forumNameLeftView = (TextView) convertView
						.findViewById(R.id.tv_search_thread_forumname_left);
				holder.dividerLine = convertView
						.findViewById(R.id.v_search_thread_forum_line);
				holder.replyClickArea = convertView
						.findViewById(R.id.tv_search_thread_replycount_click);
				holder.replyClickArea2 = convertView
						.findViewById(R.id.tv_search_thread_replycount_click2);
				holder.replyClickArea3 = convertView
						.findViewById(R.id.tv_search_thread_replycount_click3);
				convertView.setTag(holder);
			} else {
				holder = (ThreadHolder) convertView.getTag();
			}

			if (hideRoot) {
				LinearLayout root = (LinearLayout) convertView.findViewById(R.id.root);
				root.setVisibility(View.GONE);
			}

			// username, dateline, forum_name, forum_icon and isgood are read without a check, so a
			// missing key throws NullPointerException here.
			holder.forumNameLeftView.setText(map.get("username").toString()
					+ "首推");
			holder.datelineView.setText(map.get("dateline").toString());
			holder.forumNameView.setText(map.get("forum_name").toString());

			// A missing subject stays an empty string, which highlights nothing and leaves the
			// title blank.
			String subject = "";
			if (map.containsKey("subject"))
				subject = map.get("subject").toString();
			ImageLoader2.loadImage(map.get("forum_icon").toString(), holder.forumIcon,
					activity, R.drawable.ic_launcher_ic);

			// A missing or empty thumb hides the subject image with INVISIBLE, so the image still
			// keeps its space in the layout.
			if (map.containsKey("thumb")) {
				if (map.get("thumb").toString().equals("")) {
					holder.subjectIcon.setVisibility(View.INVISIBLE);
				} else {
					holder.subjectIcon.setVisibility(View.VISIBLE);
					ImageLoader2.loadImage(map.get("thumb").toString(),
							holder.subjectIcon, activity, R.drawable.ic_launcher_ic);
				}
			} else {
				holder.subjectIcon.setVisibility(View.INVISIBLE);
			}

			// Any isgood other than "1" gets the blue status and the other icon, not only "0".
			if (map.get("isgood").toString().equals("1")) {
				holder.statusView.setText("本社精选");
				holder.statusView.setTextColor(activity.getResources().getColor(
						R.color.newred));
				ImageLoader2.loadImage(R.drawable.forum_detail_gengduojing,
						holder.goodIcon, activity);

			} else {
				holder.statusView.setText("推荐中");
				holder.statusView.setTextColor(activity.getResources().getColor(
						R.color.newblue));
				ImageLoader2.loadImage(R.drawable.forum_feed_dianqi, holder.goodIcon,
						activity);
			}

			// "0" passes 0 and every other isgood value passes 1.
			if (map.get("isgood").toString().equals("0"))
				highlightKeywordsMarked(holder.titleView, subject, 0);
			else
				highlightKeywordsMarked(holder.titleView, subject, 1);
			// A missing posts key counts as "0", which hides the count while keeping its space.
			String posts = "0";
			if (map.containsKey("posts"))
				posts = map.get("posts").toString();
			if (posts.equals("0")) {
				holder.replyCountView.setVisibility(View.INVISIBLE);
			} else {
				holder.replyCountView.setVisibility(View.VISIBLE);
				holder.replyCountView.setText(map.get("posts").toString());
			}
			// One listener serves all seven click targets and picks the destination by view id.
			// fid and tid are parsed at tap time, so a non-numeric value throws
			// NumberFormatException on the tap, not while binding.
			View.OnClickListener threadClickListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					switch (v.getId()) {
					case R.id.ll_search_thread_forum: // 跳转到圈子
						ActivityNavigator.openForumDetail(activity,
								Integer.parseInt(map.get("fid").toString()));
						break;
					case R.id.ll_search_thread_title: // 点击的是标题区域，跳转到帖子详情
						ActivityNavigator.openPostDetail(activity,
								Integer.parseInt(map.get("fid").toString()),
								Integer.parseInt(map.get("tid").toString()),
								true);
						break;
					case R.id.tv_search_thread_replycount: // 点击的是评论条数、评论图标，跳转到回复
					case R.id.iv_search_thread_replycount:
					case R.id.tv_search_thread_replycount_click2:
					case R.id.tv_search_thread_replycount_click3:
					case R.id.tv_search_thread_replycount_click:
						ActivityNavigator.openDigestAndReply(activity,
								Integer.parseInt(map.get("fid").toString()),
								Integer.parseInt(map.get("tid").toString()), 0, 0,
								"reply");
						break;

					default:
						break;
					}
				}
			};
			// Listeners are set again on every bind, so a recycled row opens the item now at this
			// position, not the one it showed before.
			holder.replyClickArea.setOnClickListener(threadClickListener);
			holder.replyClickArea2.setOnClickListener(threadClickListener);
			holder.replyClickArea3.setOnClickListener(threadClickListener);
			holder.replyCountView.setOnClickListener(threadClickListener);
			holder.replyIcon.setOnClickListener(threadClickListener);
			holder.forumContainer.setOnClickListener(threadClickListener);
			holder.titleContainer.setOnClickListener(threadClickListener);

		} else if (tabType.equals("精选社")) {
			final ForumHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(
						R.layout.activity_search_all_header_forum_item, null);
				holder = new ForumHolder();
				holder.nameView = (TextView) convertView
						.findViewById(R.id.tv_search_all_forum_name);
				holder.summaryView = (TextView) convertView
						.findViewById(R.id.tv_search_all_forum_summary);
				holder.usersView = (TextView) convertView
						.findViewById(R.id.tv_search_all_forum_uesrs);
				holder.imageView = (ImageView) convertView
						.findViewById(R.id.iv_search_all_forum_image);
				holder.container = (RelativeLayout) convertView
						.findViewById(R.id.rl_search_all_forum);
				convertView.setTag(holder);
			} else {
				holder = (ForumHolder) convertView.getTag();
			}
			// The listener reads items.get(position) when tapped, so after setData it uses
			// whatever list is current at that moment.
			holder.container.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ActivityNavigator.openForumDetail(activity,
							Integer.parseInt(items.get(position).get("fid")
									.toString()));
				}
			});
			ImageLoader2.loadImage(items.get(position).get("icon").toString(),
					holder.imageView, activity, R.drawable.ic_launcher_ic);
			holder.usersView.setText(items.get(position).get("users")
					.toString()
					+ "人已加入> ");
			holder.summaryView.setText(map.get("description").toString());
			// If highlighting throws, for example with a null keyword, the name is shown uncolored
			// instead.
			try {
				highlightKeywords(holder.nameView, items.get(position)
						.get("name").toString());
			} catch (Exception e) {
				holder.nameView.setText(items.get(position).get("name")
						.toString());
				e.printStackTrace();
			}

		} else if (tabType.equals("成员")) {
			final MemberHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(
						R.layout.activity_search_all_header_user_item, null);
				holder = new MemberHolder();
				holder.nameView = (TextView) convertView
						.findViewById(R.id.tv_search_all_member_name);
				holder.avatarView = (ImageView) convertView
						.findViewById(R.id.iv_search_all_member_image);
				holder.clickArea = convertView
						.findViewById(R.id.v_search_all_member_click);

				holder.ageView = (TextView) convertView
						.findViewById(R.id.tv_search_all_member_age);
				holder.industryView = (TextView) convertView
						.findViewById(R.id.tv_search_all_member_industry);
				holder.signatureView = (TextView) convertView
						.findViewById(R.id.tv_search_all_member_signature);
				holder.mutualView = (TextView) convertView
						.findViewById(R.id.tv_search_all_member_mutual);
				holder.mutualIcon = (ImageView) convertView
						.findViewById(R.id.iv_search_all_member_mutual);
				holder.loadingIcon = (ImageView) convertView
						.findViewById(R.id.iv_search_all_member_loading);
				convertView.setTag(holder);
			} else {
				holder = (MemberHolder) convertView.getTag();
			}
			// signature, stage, industry, avatar, name, ismutual and uid must all be present. An
			// empty signature or industry hides that view with GONE, which removes its space.
			if (map.get("signature").toString().equals(""))
				holder.signatureView.setVisibility(View.GONE);
			else {
				holder.signatureView.setText(map.get("signature").toString());
				holder.signatureView.setVisibility(View.VISIBLE);
			}
			holder.ageView.setText(map.get("stage").toString());
			if (map.get("industry").toString().equals("")) {
				holder.industryView.setVisibility(View.GONE);
			} else {
				holder.industryView.setVisibility(View.VISIBLE);
				holder.industryView.setText(map.get("industry").toString());
			}
			ImageLoader2.loadImage(items.get(position).get("avatar").toString(),
					holder.avatarView, activity);
			highlightKeywords(holder.nameView, items.get(position).get("name")
					.toString());

			// 设置关注按钮
			if (map.get("ismutual").toString().equals("0")) {
				// ismutual "0" shows the blue 关注 label, while "1" and "2" both show the gray
				// followed look with different text. Any other value leaves the icon and label as
				// the recycled row had them.
				holder.mutualIcon
				.setBackgroundResource(R.drawable.digest_detail_icon_guan_zhu_blue_bg);
				holder.mutualView.setText("关注");
				holder.mutualView.setTextColor(activity
						.getResources().getColor(R.color.newblue));
			} else if (map.get("ismutual").toString().equals("1")) {
				holder.mutualIcon
				.setBackgroundResource(R.drawable.digest_detail_icon_guan_zhu_bg);
				holder.mutualView.setText("已关注");
				holder.mutualView.setTextColor(activity
						.getResources().getColor(R.color.replygary));
			} else if (map.get("ismutual").toString().equals("2")) {
				holder.mutualIcon
				.setBackgroundResource(R.drawable.digest_detail_icon_guan_zhu_bg);
				holder.mutualView.setText("互相关注");
				holder.mutualView.setTextColor(activity
						.getResources().getColor(R.color.replygary));
			}
			// Each bind makes a new listener and with it a new Handler. The Handler is created on
			// the thread running getView and delivers there, so the row views are only touched on
			// that thread.
			holder.mutualIcon.setOnClickListener(new View.OnClickListener() {
				private final Handler handler = new Handler() {
					@Override
					public void handleMessage(final Message msg) {
						super.handleMessage(msg);
						// what 1 carries the parsed response in obj, and arg1 gives the request
						// kind: 100 for follow, 101 for unfollow.
						if (msg.what == 1) {
							try {
								holder.loadingIcon
								.setVisibility(View.GONE);
								holder.loadingIcon
								.clearAnimation();
								holder.mutualView
								.setVisibility(View.VISIBLE);
								if (msg.arg1 == 100) {
									JSONObject obj = (JSONObject) msg.obj;
									// res is filled from errno and errstr of this message's own
									// response.
									Mresult res = new Mresult();
									res.setError(obj.getInt("errno"), obj.getString("errstr"));
									// Only the views change here. The map's ismutual keeps its old
									// value, so binding this row again shows that value.
									if (res.isRight()) {

										holder.mutualView
										.setTextColor(activity
												.getResources()
												.getColor(
														R.color.replygary));
										holder.mutualIcon
										.setBackgroundResource(R.drawable.digest_detail_icon_guan_zhu_bg);
										holder.mutualView.setText("已关注");
									} else {
										CustomDialogToast
										.makeCustomToast(
												activity,
												obj.getString("errstr"),
												0, Toast.LENGTH_SHORT).show();
									}
								}
								// A successful unfollow puts the row back to the 关注 look, which
								// the next tap reads as a follow request.
								if (msg.arg1 == 101) {
									JSONObject obj = (JSONObject) msg.obj;
									Mresult res = new Mresult();
									res.setError(obj.getInt("errno"), obj.getString("errstr"));
									if (res.isRight()) {
										holder.mutualIcon
										.setBackgroundResource(R.drawable.digest_detail_icon_guan_zhu_blue_bg);
										holder.mutualView.setText("关注");
										holder.mutualView
										.setTextColor(activity
												.getResources()
												.getColor(
														R.color.newblue));
									} else {
										CustomDialogToast
										.makeCustomToast(
												activity,
												obj.getString("errstr"),
												0, Toast.LENGTH_SHORT).show();
									}
								}
							} catch (final Exception e) {
							}
						} else {
							// Reached for what == 2, when the request threw; shows the error text
							// the worker put in msg.obj.
							holder.loadingIcon.setVisibility(View.GONE);
							holder.loadingIcon.clearAnimation();
							holder.mutualView.setVisibility(View.VISIBLE);
							CustomDialogToast
							.makeCustomToast(activity,
									String.valueOf(msg.obj), 0, Toast.LENGTH_SHORT)
									.show();
						}
					}
				};

				@Override
				public void onClick(View v) {
					if (!followEnabled)
						return;
					// The spinner takes the label's place while the request runs; the handler
					// hides it again when the request finishes.
					holder.loadingIcon.setVisibility(View.VISIBLE);
					holder.loadingIcon
					.startAnimation(getRotateAnimation());
					holder.mutualView.setVisibility(View.GONE);
					// 点击关注，判断现在是已关注状态还是未关注状态
					if (holder.mutualView.getText().toString().equals("关注")) {
						// The current label, not the map, decides the request. Exactly "关注" sends
						// a follow, and "已关注" or "互相关注" sends an unfollow.
						if (followEnabled) {
							// Message.obtain(handler) sets the target, so the sendToTarget in
							// finally delivers exactly one message whether the request succeeds or
							// throws.
							final Message msg = Message.obtain(handler);
							new Thread(new Runnable() {

								public void run() {
									try {
										ApiClient client = new ApiClient(
												activity);
										// uid is parsed on the worker thread, so a non-numeric uid
										// lands in the catch and shows the network error text.
										JSONObject obj = client
												.addFollow(Integer
														.parseInt(map
																.get("uid")
																.toString()));
										result.setError(
												obj.getInt("errno"),
												obj.getString("errstr"));
										msg.obj = obj;
										// arg1 and what are set only after errno and errstr were
										// read, so a response lacking either goes to the catch and
										// arrives as what 2.
										msg.arg1 = 100;
										msg.what = 1;
									} catch (final Exception e) {
										msg.obj = "网络不给力";
										msg.what = 2;
										e.printStackTrace();
									} finally {
										msg.sendToTarget();
									}
								}
							}).start();
						}
					} else {
						if (followEnabled) {
							final Message msg = Message.obtain(handler);
							new Thread(new Runnable() {

								public void run() {
									try {
										ApiClient client = new ApiClient(
												activity);
										// Same steps as the follow branch, with cancelFollow and
										// arg1 101.
										JSONObject obj = client
												.cancelFollow(Integer
														.parseInt(map
																.get("uid")
																.toString()));
										result.setError(
												obj.getInt("errno"),
												obj.getString("errstr"));
										msg.obj = obj;
										msg.arg1 = 101;
										msg.what = 1;
									} catch (final Exception e) {
										msg.obj = "网络不给力";
										msg.what = 2;
										e.printStackTrace();
									} finally {
										msg.sendToTarget();
									}
								}
							}).start();
						}
					}
				}

			});

		}

		return convertView;
	}

	/**
	 * Holds errno and errstr of the latest follow request; written on the worker thread. The
	 * handler reads each message's own response instead.
	 */
	Mresult result = new Mresult();
	Map<String, Object> params = new HashMap<String, Object>();

	/**
	 * For each character of keyword in turn, colors its first case-insensitive match and up to 99
	 * later ones, so there are at most 100 spans per keyword character. A character is searched
	 * only if text holds it in the same case. Example: with keyword "ab" and text "AbcAb", "a" is
	 * skipped because text has only "A". "b" colors index 1, then index 4, and the search from 5
	 * finds nothing and stops.
	 */
	private void highlightKeywords(TextView textView, String text) {
		SpannableStringBuilder style = new SpannableStringBuilder(text);
		for (int j = 0; j < keyword.length(); j++) {
			String item = keyword.substring(j, j + 1);
			if (text.indexOf(item) != -1) {
				int index = text.toUpperCase().indexOf(item.toUpperCase());
				style.setSpan(
						new ForegroundColorSpan(activity.getResources()
								.getColor(R.color.blue_button_normal)), index,
						index + item.length(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

				// Each search starts one past the last match, so overlapping occurrences are found
				// too. An exception ends this character's search but keeps the spans already set.
				for (int k = 0; k < 99; k++) {
					try {
						if (text.toUpperCase().indexOf(item.toUpperCase(),
								index + 1) != -1) {
							index = text.toUpperCase().indexOf(
									item.toUpperCase(), index + 1);
							style.setSpan(
									new ForegroundColorSpan(activity
											.getResources().getColor(
													R.color.blue_button_normal)),
									index, index + item.length(),
									Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						} else
							break;
					} catch (Exception e) {
						break;
					}
				}
			}
		}
		textView.setText(style);
	}

	/**
	 * Colors thread titles with the same per-character steps as highlightKeywords.
	 */
	private void highlightKeywordsMarked(TextView textView, String text,
			int marked) {
		SpannableStringBuilder style = new SpannableStringBuilder(text);
		for (int j = 0; j < keyword.length(); j++) {
			String item = keyword.substring(j, j + 1);
			if (text.indexOf(item) != -1) {
				int index = text.toUpperCase().indexOf(item.toUpperCase());
				style.setSpan(
						new ForegroundColorSpan(activity.getResources()
								.getColor(R.color.blue_button_normal)), index,
						index + item.length(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

				for (int k = 0; k < 99; k++) {
					try {
						if (text.toUpperCase().indexOf(item.toUpperCase(),
								index + 1) != -1) {
							index = text.toUpperCase().indexOf(
									item.toUpperCase(), index + 1);
							style.setSpan(
									new ForegroundColorSpan(activity
											.getResources().getColor(
													R.color.blue_button_normal)),
									index, index + item.length(),
									Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						} else
							break;
					} catch (Exception e) {
						break;
					}
				}
			}
		}
		textView.setText(style);
	}

	private Animation rotateAnimation;

	/**
	 * Loaded once and reused by every row's spinner. The linear interpolator keeps the rotation at
	 * a constant speed instead of easing in and out.
	 */
	public Animation getRotateAnimation() {
		if (rotateAnimation == null) {
			rotateAnimation = AnimationUtils.loadAnimation(activity,
					R.anim.rotate_360);
			LinearInterpolator lin = new LinearInterpolator();
			rotateAnimation.setInterpolator(lin);
		}
		return rotateAnimation;
	}

	/**
	 * View references for one forum row, stored as that row's tag.
	 */
	static class ForumHolder {
		TextView nameView;
		TextView summaryView;
		TextView usersView;
		ImageView imageView;
		RelativeLayout container;
	}

	/**
	 * View references for one member row. loadingIcon and mutualView swap visibility while a
	 * follow request runs.
	 */
	static class MemberHolder {
		TextView nameView;
		TextView ageView;
		TextView industryView;
		TextView signatureView;
		TextView mutualView;
		ImageView mutualIcon;

		ImageView avatarView;
		ImageView loadingIcon;
		View clickArea;
	}

	/**
	 * View references for one thread row. The three replyClickArea views share the reply-count
	 * click target.
	 */
	static class ThreadHolder {
		TextView titleView;
		TextView forumNameView;
		TextView replyCountView;
		LinearLayout titleContainer;
		ImageView forumIcon;
		ImageView subjectIcon;
		ImageView replyIcon;
		ImageView goodIcon;
		TextView statusView;
		LinearLayout forumContainer;
		TextView forumNameLeftView;
		TextView datelineView;
		View dividerLine;
		View replyClickArea;
		View replyClickArea2;
		View replyClickArea3;
	}
}
