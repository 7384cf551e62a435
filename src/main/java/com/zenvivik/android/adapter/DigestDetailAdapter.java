/*
 * Shows the repliers of a digest post, each with name, date, avatar, a level or manager icon and a
 * follow button, and lets the user follow or unfollow each one. Every getView inflates a fresh row
 * and wires a new click listener that captures that row's item map and views. A click starts a
 * worker thread that calls ApiClient addFollow or cancelFollow, depending on the item's "follow"
 * value. The worker records errno and errstr into the shared Mresult and posts the JSON to a
 * Handler. On the UI thread, the Handler restores the button, updates "follow" in the item and
 * calls notifyDataSetChanged.
 */
package com.zenvivik.android.adapter;

import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvivik.android.R;
import com.zenvivik.android.activitys.BaseActivity;
import com.zenvivik.android.appwidget.ApiClient;
import com.zenvivik.android.bean.Account;
import com.zenvivik.android.bean.Mresult;
import com.zenvivik.android.util.ImageLoader2;
import com.zenvivik.android.view.CustomDialogToast;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DigestDetailAdapter extends BaseAdapter {
	private LayoutInflater inflater; // 得到一个LayoutInfalter对象用来导入布局
	private List<Map<String, Object>> items; // 列表项 根据map数组返回值
	private BaseActivity activity;
	/**
	 * Shared by all rows: the worker thread writes the server's errno and errstr here, and the
	 * handler reads the error string back for its toast.
	 */
	private Mresult result = new Mresult();
	private Account account;
	private String sourceTag;
	private int threadId;

	public DigestDetailAdapter() {
		super();
	}

	public DigestDetailAdapter(BaseActivity activity,
			List<Map<String, Object>> items, Account account, int threadId,
			String sourceTag) {
		inflater = LayoutInflater.from(activity);
		this.items = items;
		this.account = account;
		this.activity = activity;
		this.sourceTag = sourceTag;
		this.threadId = threadId;
	}

	/**
	 * Adds to the same list object the constructor received; the caller must call
	 * notifyDataSetChanged for the list to show the new rows.
	 */
	public void appendItems(List<Map<String, Object>> items) {
		this.items.addAll(items);
	}

	@Override
	public int getCount() {
		return items.size(); // 返回数组的长度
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
		// 不复用 convertView，每次重新创建
		final Map<String, Object> item = items.get(position);
		// The holder is created and tagged on every call but never read back, since convertView is
		// always replaced by a new inflation.
		ViewHolder holder = new ViewHolder();
		convertView = inflater.inflate(R.layout.activity_digest_detail_page2_item, null);
		holder.nameText = (TextView) convertView.findViewById(R.id.tv_top_blue_name);
		holder.dateText = (TextView) convertView.findViewById(R.id.tv_post_detail_reply_dataline);
		holder.firstText = (TextView) convertView.findViewById(R.id.tv_post_detail_reply_first);
		holder.belowText = (TextView) convertView.findViewById(R.id.tv_top_below_blue);
		holder.avatarView = (ImageView) convertView.findViewById(R.id.iv_top_avatar);
		holder.ustarsView = (ImageView) convertView.findViewById(R.id.tv_top_ustars);
		holder.rightIconView = (ImageView) convertView.findViewById(R.id.iv_blue_name_right);
		convertView.setTag(holder);
		final Button followButton = (Button) convertView.findViewById(R.id.bt_follow);
		final ImageView loadingView = (ImageView) convertView.findViewById(R.id.bt_follow_loading);
		holder.nameText.setText(item.get("username").toString());
		holder.dateText.setText(item.get("dateline").toString());

		/**
		 * 层主
		 */
		if (item.get("ispostuser").toString().equals("1")) {
			// Only an ispostuser value of "1" shows this badge text; every other value hides it.
			holder.firstText.setVisibility(View.VISIBLE);
		} else {
			holder.firstText.setVisibility(View.GONE);
		}
		ImageLoader2.loadImage(
				item.get("avatar").toString(),
				holder.avatarView, activity);

		// 管理员或 ustars 为 6 时显示右侧图标，否则显示等级图标
		if (item.get("ismanage").toString().equals("1") || item.get("ustars").toString().equals("6") ) {
			// For managers, or for a ustars value of "6", the below text is hidden and the right
			// icon shows a fixed drawable; the level icon is left as the layout defines it.
			holder.belowText.setVisibility(View.GONE);
			holder.rightIconView.setVisibility(View.VISIBLE);
			ImageLoader2.loadImage(R.drawable.icon_shezhang_h, holder.rightIconView, activity);
		} else {
			// "0" hides the level icon, and "1" to "5" load lv1 to lv5; any other value makes it
			// visible without loading an image.
			if (item.get("ustars").toString().equals("0")) {
				holder.ustarsView.setVisibility(View.GONE);
			} else {
				holder.ustarsView.setVisibility(View.VISIBLE);
				if (item.get("ustars").toString().equals("1")) {
					ImageLoader2.loadImage(R.drawable.lv1, holder.ustarsView, activity);
				} else if (item.get("ustars").toString().equals("2")) {
					ImageLoader2.loadImage(R.drawable.lv2, holder.ustarsView, activity);
				} else if (item.get("ustars").toString().equals("3")) {
					ImageLoader2.loadImage(R.drawable.lv3, holder.ustarsView, activity);
				} else if (item.get("ustars").toString().equals("4")) {
					ImageLoader2.loadImage(R.drawable.lv4, holder.ustarsView, activity);
				} else if (item.get("ustars").toString().equals("5")) {
					ImageLoader2.loadImage(R.drawable.lv5, holder.ustarsView, activity);
				}
			}
		}

		// The signed-in user's own row gets no follow button, compared by uid text.
		if (item.get("uid").toString().equals(account.getUid())) {
			followButton.setVisibility(View.GONE);
		} else {
			followButton.setVisibility(View.VISIBLE);
		}

		// Values are trimmed first; "0" means not followed, while "1" and "2" both count as
		// followed. Any other value leaves the button with the layout's own text and style.
		if (item.get("follow").toString().trim().equals("0")) { // 没有关注
			applyFollowButtonStyle(followButton, "关注", 0xff6c9ed6,
					R.drawable.digest_detail_icon_guan_zhu_blue_bg);
		} else if (item.get("follow").toString().trim().equals("1")
				|| item.get("follow").toString().trim().equals("2")) { // 相互关注 / 已经关注
			applyFollowButtonStyle(followButton, "已关注", 0xffaaaaaa,
					R.drawable.digest_detail_icon_guan_zhu_bg);
		}

		followButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				/**
				 * 关注
				 */
				case R.id.bt_follow:
					toggleFollow();
					break;
				default:
					break;
				}
			}

			// A per-listener guard, so one row cannot start a second request while its first is in
			// flight; it is cleared only when the handler receives the reply.
			private boolean busy;

			private void toggleFollow() {
				if (busy) {
					return;
				}
				busy = true;
				// Kept so that a failed request can put the original label back after the button
				// was blanked for the spinner.
				final CharSequence buttonText = followButton.getText();
				followButton.setText("");
				loadingView.setVisibility(View.VISIBLE);
				loadingView.startAnimation(DigestDetailAdapter.this.activity
						.createRotateAnimation());

				// Created inside onClick, which runs on the main thread, so this Handler is bound
				// to the main looper and handleMessage may touch the views.
				final Handler handler = new Handler() {

					public void handleMessage(Message msg) {
						super.handleMessage(msg);
						busy = false;
						try {
							loadingView.setVisibility(View.GONE);
							loadingView.clearAnimation();

							JSONObject jo = (JSONObject) msg.obj; // 接口返回的数据数据
							// arg1 tells which request ran: 102 after addFollow, 101 after
							// cancelFollow, and 4 when the worker threw. An errno of 0 means
							// success.
							if (msg.arg1 == 102) {
								if (jo.getInt("errno") == 0) {
									// Stored as Integer 1, whose toString is "1", so the follow
									// checks in getView and in the worker still read it as
									// followed.
									item.put("follow", 1);
									applyFollowButtonStyle(followButton, "已关注",
											0xffaaaaaa,
											R.drawable.digest_detail_icon_guan_zhu_bg);
									// Rebuilds all rows from the updated maps, so the fresh rows
									// show the new follow state.
									notifyDataSetChanged();
								} else {
									// On a server error the old label returns, and the toast shows
									// the errstr that the worker saved into result.
									followButton.setText(buttonText);
									CustomDialogToast.makeBlackToast(
											activity,
											result.getErrstr(),
											Toast.LENGTH_SHORT).show();
								}
							} else if (msg.arg1 == 101) {
								if (jo.getInt("errno") == 0) {
									applyFollowButtonStyle(followButton, "关注",
											0xff6c9ed6,
											R.drawable.digest_detail_icon_guan_zhu_blue_bg);
									item.put("follow", 0);
									notifyDataSetChanged();
								} else {
									followButton.setText(buttonText);
									CustomDialogToast.makeBlackToast(
											activity,
											result.getErrstr(),
											Toast.LENGTH_SHORT).show();
								}
							} else if (msg.arg1 == 4) {
								// A thrown worker leaves msg.obj null, so this branch never reads
								// jo; the toast uses the string that the no-argument setError
								// leaves in result.
								followButton.setText(buttonText);
								result.setError();
								CustomDialogToast.makeBlackToast(activity,
										result.getErrstr(), Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}

					}
				};
				// The network call runs off the main thread, because Android refuses network
				// access on the main thread.
				new Thread() {
					public void run() {
						Message msg = Message.obtain(handler);
						try {
							JSONObject jo = null;

							// Any follow value other than "1" or "2", including "0", sends
							// addFollow; otherwise cancelFollow is sent. The uid must parse as an
							// int, or the exception path below is taken.
							if (!item.get("follow").toString().trim()
									.equals("2")
									&& !item.get("follow").toString().trim()
											.equals("1")) {

								jo = new ApiClient(activity).addFollow(Integer.parseInt(item.get(
										"uid").toString().trim()));
								msg.arg1 = 102; // 为关注
							} else {
								jo = new ApiClient(activity).cancelFollow(Integer.parseInt(item.get(
										"uid").toString().trim()));
								msg.arg1 = 101; // 取消关注
							}

							msg.obj = jo;
							// Written before the finally block sends the message, so the handler
							// sees this request's errstr.
							result.setError(jo.getInt("errno"),
									jo.getString("errstr"));

						} catch (Exception e) {
							// Any failure ends here and is reported with code 4, for example a
							// network error, a null response or a missing JSON field.
							msg.arg1 = 4;
							e.printStackTrace();
						} finally {
							// Sending in finally guarantees a reply, which clears busy and stops
							// the spinner even after an exception.
							msg.sendToTarget();
						}
					};
				}.start();

			}
		});

		return convertView;
	}

	class ViewHolder {
		TextView nameText, dateText, firstText, belowText;
		ImageView avatarView, ustarsView, rightIconView;
	}

	/**
	 * Sets label, colour and background together, so switching between the followed and
	 * not-followed looks always changes all three.
	 */
	public void applyFollowButtonStyle(Button btn, String text, int textColor,
			int background) {
		btn.setText(text);
		btn.setTextColor(textColor);
		btn.setBackgroundResource(background);
	}

	/**
	 * Inserts at index 0, shifting every existing position by one; the caller must refresh the
	 * list.
	 */
	public void prependItem(Map<String, Object> item) {
		items.add(0, item);
	}

}
