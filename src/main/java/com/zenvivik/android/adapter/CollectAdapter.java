/*
 * Shows the user's collected threads in a list, one row per map of string-valued fields, and lets
 * each row be opened or un-collected. getView binds a row and wires three kinds of clicks: the
 * forum area opens the forum, the reply areas open the replies, and the cancel text opens a
 * confirm dialog. Confirming calls the API on a worker thread and posts the result to a Handler on
 * the binding thread. On success, collapseAndRemove shrinks the row through animateHeight, drops
 * its map from the shared list and flags the view so getView will not reuse it.
 */
package com.zenvivik.android.adapter;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvivik.android.R;
import com.zenvivik.android.activitys.CollectActivity;
import com.zenvivik.android.appwidget.ApiClient;
import com.zenvivik.android.appwidget.ActivityNavigator;
import com.zenvivik.android.util.ImageLoader2;
import com.zenvivik.android.view.CancelSubscribeDialog;
import com.zenvivik.android.view.CustomDialogToast;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class CollectAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	/**
	 * This is the caller's list itself, not a copy: addItems, clear and the removal after a
	 * collapse all change it, and getItems returns the same reference.
	 */
	private List<Map<String, Object>> items;
	private CollectActivity activity;
	/**
	 * Pixel cap for the subject text, set to the screen width minus 115dp; on a 1080px screen at
	 * density 3 that is about 1080 - 345 = 735px.
	 */
	private int subjectMaxWidth;

	public CollectAdapter() {
		super();
	}

	public CollectAdapter(CollectActivity collectActivity, List<Map<String, Object>> items_,
			int screenWidth) {
		activity = collectActivity;
		items = items_;
		this.inflater = LayoutInflater.from(collectActivity);
		this.subjectMaxWidth = screenWidth - ActivityNavigator.dpToPx(collectActivity, 115.0F);
	}

	public void addItems(List<Map<String, Object>> items_) {
		items.addAll(items_);
	}

	public void clear() {
		items.clear();
	}

	public List<Map<String, Object>> getItems() {
		return items;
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
		// Ids are just positions, so they shift when a row is removed.
		return position;
	}

	@SuppressLint("ResourceAsColor")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Every key read below (fid, tid, dateline, forum_name, forum_icon, coversrc, posts,
		// is_digest, subject) must be present and non-null, since each is read with toString.
		final Map<String, Object> item = items.get(position);
		CollectViewHolder holder;
		// A new row inflates the layout, caches each child view in a holder and applies the
		// subject width cap once; later binds reuse the holder through the view's tag.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.activity_collect_item, null);
			holder = new CollectViewHolder();
			holder.nameView = (TextView) convertView.findViewById(R.id.tv_collect_name);
			holder.subjectView = (TextView) convertView.findViewById(R.id.tv_collect_subject);
			holder.subjectView.setMaxWidth(subjectMaxWidth);
			holder.forumIdView = (TextView) convertView.findViewById(R.id.fid);
			holder.threadIdView = (TextView) convertView.findViewById(R.id.tid);
			holder.cancelView = (TextView) convertView.findViewById(R.id.tv_collect_cancel);
			holder.dateView = (TextView) convertView.findViewById(R.id.tv_collect_dateline);
			holder.replyCountView = (TextView) convertView.findViewById(R.id.tv_collect_replycount);
			holder.goodIcon = (ImageView) convertView.findViewById(R.id.tv_collect_good);
			holder.forumLayout = (LinearLayout) convertView.findViewById(R.id.ll_collect_forum);
			holder.forumIcon = (ImageView) convertView.findViewById(R.id.tv_collect_forum_icon);
			holder.subjectIcon = (ImageView) convertView.findViewById(R.id.iv_collect_subject_icon);
			holder.replyIcon = (ImageView) convertView.findViewById(R.id.iv_collect_replycount);
			holder.statusView  = (TextView) convertView.findViewById(R.id.tv_collect_status);
			holder.replyClickArea = convertView.findViewById(R.id.tv_collect_replycount_click);
			holder.replyClickArea2 = convertView.findViewById(R.id.tv_collect_replycount_click2);
			holder.replyClickArea3 = convertView.findViewById(R.id.tv_collect_replycount_click3);
			holder.removed = false;
			convertView.setTag(holder);
		} else {
			// 被删除动画折叠过的视图不再复用，重新创建
			if (((CollectViewHolder) convertView.getTag()).removed) {
				// The removed flag is set when the collapse ends in collapseAndRemove, leaving the
				// view GONE with a shrunken height, so this branch repeats the fresh-row setup
				// instead of reusing it.
				convertView = inflater.inflate(R.layout.activity_collect_item, null);
				holder = new CollectViewHolder();
				holder.nameView = (TextView) convertView.findViewById(R.id.tv_collect_name);
				holder.subjectView = (TextView) convertView.findViewById(R.id.tv_collect_subject);
				holder.subjectView.setMaxWidth(subjectMaxWidth);
				holder.forumIdView = (TextView) convertView.findViewById(R.id.fid);
				holder.threadIdView = (TextView) convertView.findViewById(R.id.tid);
				holder.cancelView = (TextView) convertView.findViewById(R.id.tv_collect_cancel);
				holder.dateView = (TextView) convertView.findViewById(R.id.tv_collect_dateline);
				holder.goodIcon = (ImageView) convertView.findViewById(R.id.tv_collect_good);
				holder.replyCountView = (TextView) convertView.findViewById(R.id.tv_collect_replycount);
				holder.forumLayout = (LinearLayout) convertView.findViewById(R.id.ll_collect_forum);
				holder.forumIcon = (ImageView) convertView.findViewById(R.id.tv_collect_forum_icon);
				holder.subjectIcon = (ImageView) convertView.findViewById(R.id.iv_collect_subject_icon);
				holder.replyIcon = (ImageView) convertView.findViewById(R.id.iv_collect_replycount);
				holder.statusView  = (TextView) convertView.findViewById(R.id.tv_collect_status);
				holder.replyClickArea = convertView.findViewById(R.id.tv_collect_replycount_click);
				holder.replyClickArea2 = convertView.findViewById(R.id.tv_collect_replycount_click2);
				holder.replyClickArea3 = convertView.findViewById(R.id.tv_collect_replycount_click3);
				holder.removed = false;
				convertView.setTag(holder);
			} else {
				holder = (CollectViewHolder) convertView.getTag();
			}
		}

		holder.forumIdView.setText(item.get("fid").toString());
		holder.threadIdView.setText(item.get("tid").toString());
		holder.dateView.setText(item.get("dateline").toString());

		holder.nameView.setText(item.get("forum_name").toString());
		ImageLoader2.loadImage(item.get("forum_icon").toString(), holder.forumIcon, activity, R.drawable.ic_launcher_ic);
		// An empty cover URL hides the cover image with INVISIBLE, which keeps its layout space.
		if (item.get("coversrc").toString().equals("")) {
			holder.subjectIcon.setVisibility(View.INVISIBLE);
		} else {
			holder.subjectIcon.setVisibility(View.VISIBLE);
			ImageLoader2.loadImage(item.get("coversrc").toString(), holder.subjectIcon,
					activity, R.drawable.ic_launcher_ic);
		}

		// A post count of exactly "0" hides the counter and keeps its space; any other text, such
		// as "12", is shown as is.
		if (item.get("posts").toString().equals("0")) {
			holder.replyCountView.setVisibility(View.INVISIBLE);
		} else {
			holder.replyCountView.setVisibility(View.VISIBLE);
			holder.replyCountView.setText(item.get("posts").toString());
		}
		// Only "1" marks a digest; any other value, including "0", gets the blue status label and
		// the other icon.
		if (item.get("is_digest").toString().equals("1")) {
			holder.statusView.setText("本社精选");
			holder.statusView.setTextColor(activity.getResources().getColor(R.color.newred));
			ImageLoader2.loadImage(R.drawable.forum_detail_gengduojing, holder.goodIcon, activity);
		} else {
			holder.statusView.setText("推荐中");
			holder.statusView.setTextColor(activity.getResources().getColor(R.color.newblue));
			ImageLoader2.loadImage(R.drawable.forum_feed_dianqi, holder.goodIcon, activity);
		}
		holder.subjectView.setText(item.get("subject").toString().trim());
		
		// Captured so that the result handler, which runs later, can collapse this exact view.
		final View itemView = convertView;

		holder.cancelView.setOnClickListener(new View.OnClickListener() {

			// 处理取消收藏的结果
			private Handler handler = new Handler() {

				// The handler is built with the no-argument Handler constructor when this listener
				// is created in getView, so it is tied to that thread's Looper and handleMessage
				// runs there. Only what 1 with arg1 20 is handled: arg2 carries errno, where 0
				// means success, and obj carries the error text that is shown otherwise.
				@Override
				public void handleMessage(Message message) {
					super.handleMessage(message);
					
					switch (message.what) {
					case 1:
						switch (message.arg1) {
						case 20:
							if (0 == message.arg2) {
								// With more than one row, the map is looked up with indexOf, which
								// compares maps by their entries; if the map is no longer in the
								// list, indexOf returns -1 and the collapse is skipped. Removing
								// the last row asks the activity to reload instead.
								if (items.size() > 1) {
									int index = items.indexOf(item);
									if (index >= 0) {
										collapseAndRemove(itemView, index);
									}
									CollectAdapter.this.notifyDataSetChanged();
								} else {
									activity.refreshData();
								}
							} else {
								CustomDialogToast.makeBlackToast(activity, (String) message.obj, Toast.LENGTH_SHORT).show();
							}
							break;
						}
						break;
					}
				}
			};

			@Override
			public void onClick(View v) {
				// The dialog is stored in the shared field because the button listener dismisses
				// it through that field; the left button only closes it, and the right button
				// confirms.
				dialog = new CancelSubscribeDialog(activity, R.style.ForumDetailDialog, "取消收藏此文章", "取消收藏",
						"我再想想", new CancelSubscribeDialog.DialogClickListener() {

							@Override
							public void onButtonClick(View view) {
								switch (view.getId()) {
								case R.id.left:
									dialog.dismiss();
									break;
								case R.id.right:
									new Thread(new Runnable() {
										
										@Override
										public void run() {
											// The API call runs off the UI thread. Any exception,
											// such as a non-numeric fid or tid, or a missing errno
											// or errstr in the reply, is only printed, so no
											// message is sent and the row stays.
											try {
												JSONObject result = new ApiClient(activity)
													.unstoreThread(Integer.parseInt(item.get("fid").toString()), 
														Integer.parseInt(item.get("tid").toString()));
												Message msg = Message.obtain(handler);
												msg.arg1 = 20;
												msg.arg2 = result.getInt("errno");
												msg.obj = result.getString("errstr");
												msg.what = 1;
												msg.sendToTarget();
											} catch (Exception e) {
												e.printStackTrace();
											}
										}
									}).start();
									
									// The dialog closes at once, without waiting for the result.
									dialog.dismiss();
									
									break;
								}
							}
						});
				dialog.show();
			}
		});

		// One listener serves six views and dispatches on the clicked view's id. It reads the row
		// through the position captured in this getView call, and each rebind installs a new
		// listener with the current position.
		View.OnClickListener listener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.tv_collect_replycount_click:
				case R.id.tv_collect_replycount_click2:
				case R.id.tv_collect_replycount_click3:
				case R.id.iv_collect_replycount:
				case R.id.tv_collect_replycount:
					// Opens the replies for the row's fid and tid, with the fixed arguments 0, 0
					// and "reply".
					ActivityNavigator.openDigestAndReply(activity, 
							Integer.parseInt(items.get(position).get("fid").toString()), 
							Integer.parseInt(items.get(position).get("tid").toString()), 
							0, 0, "reply");
					break;
				case R.id.ll_collect_forum:
					ActivityNavigator.openForumDetail(activity, Integer.parseInt(items.get(position).get("fid").toString()));
					break;
				default:
					break;
				}
			}
		};
		holder.forumLayout.setOnClickListener(listener);
		holder.replyCountView.setOnClickListener(listener);
		holder.replyIcon.setOnClickListener(listener);
		holder.replyClickArea.setOnClickListener(listener);
		holder.replyClickArea2.setOnClickListener(listener);
		holder.replyClickArea3.setOnClickListener(listener);

		return convertView;

	}
	
	/**
	 * A single field shared by all rows, replaced on each cancel click.
	 */
	private CancelSubscribeDialog dialog;
	
	/**
	 * Collapses the row over 750 ms; passing height 0 makes the collapse start from the view's
	 * measured height. When the animation ends, it also flags the holder so that getView inflates
	 * a fresh view instead of recycling the collapsed one.
	 */
	private void collapseAndRemove(final View view, final int position) {
		final Map<String, Object> target = items.get(position);
		animateHeight(view, new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				// This removes the item that was at position when the collapse started.
				items.remove(target);
				((CollectViewHolder) view.getTag()).removed = true;
				CollectAdapter.this.notifyDataSetChanged();
			}
		}, 0, false, 750);
	}
	
	/**
	 * Animates the view's layout height between 0 and a start height, where a height of 0 means
	 * the measured height is used. With a start of 200 and interpolatedTime 0.25, collapsing (show
	 * false) sets 200 - 50 = 150 and expanding sets 50. At time 1 no height is set; the view is
	 * made VISIBLE or GONE instead. A null listener is allowed.
	 */
	public void animateHeight(final View view,
			Animation.AnimationListener listener, int height, final boolean show, int duration) {
		final int startHeight = height == 0 ? view.getMeasuredHeight() : height;
		Animation animation = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime,
					Transformation t) {
				if (interpolatedTime == 1) {
					view.setVisibility(show ? View.VISIBLE : View.GONE);
				} else {
					int valueToChange = show ? (int) (startHeight * interpolatedTime)
							: (startHeight - (int) (startHeight * interpolatedTime));
					ViewGroup.LayoutParams params = view.getLayoutParams();
					params.height = valueToChange;
					view.requestLayout();
				}
			}

			@Override
			public boolean willChangeBounds() {
				return true;
			}
		};
		if (listener != null) {
			animation.setAnimationListener(listener);
		}
		animation.setDuration(duration);
		view.startAnimation(animation);
	}

	/**
	 * Per-row cache of child views, stored as the view's tag; removed becomes true once
	 * collapseAndRemove has collapsed the row.
	 */
	class CollectViewHolder {
		TextView dateView;
		TextView subjectView;
		TextView forumIdView;
		TextView threadIdView;
		TextView nameView;
		TextView cancelView;
		TextView replyCountView;
		TextView statusView;
		ImageView goodIcon;
		LinearLayout forumLayout;
		ImageView forumIcon;
		ImageView subjectIcon;
		ImageView replyIcon;
		
		View replyClickArea;
		View replyClickArea2;
		View replyClickArea3;
		
		boolean removed;
	}

}
