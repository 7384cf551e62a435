/*
 * Backs a list of eight fixed menu rows for a MyMine screen. The constructor fills the labels,
 * getView binds each row's icon and spacing by position, and a click listener chosen by the row's
 * label opens the matching screen. Icons and separators are keyed to list position, while
 * navigation is keyed to the label text, so the constructor's label order and getView's position
 * branches must be kept in step.
 */
package com.zenvivik.android.adapter;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvivik.android.R;
import com.zenvivik.android.activity.MyMine;
import com.zenvivik.android.activitys.CollectActivity;
import com.zenvivik.android.activitys.FeedbackTemporarilyActivity;
import com.zenvivik.android.activitys.UserHomeSettingActivity;
import com.zenvivik.android.appwidget.ActivityNavigator;
import com.zenvivik.android.util.ImageLoader2;

import java.util.ArrayList;
import java.util.List;

public class MineMenuAdapter extends BaseAdapter {
	private static final String TAG = null;
	private MyMine activity;
	private boolean enabled;

	/**
	 * Leaves activity null and the label list empty. getCount therefore returns 0, and getView,
	 * which needs activity, is never reached.
	 */
	public MineMenuAdapter() {
	}

	/**
	 * Labels are appended in display order, from position 0 to position 7. The menuItems
	 * initializer has already run here, though it is declared below, because Java runs field
	 * initializers before the constructor body.
	 */
	public MineMenuAdapter(MyMine activit) {
		this.activity = activit;
		menuItems.add("个人资料");
		menuItems.add("我的转发");
		menuItems.add("我的收藏");
		menuItems.add("充值中心");
		menuItems.add("账户明细");
		menuItems.add("邀请好友送钻石");
		menuItems.add("举报");
		menuItems.add("设置");
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	private List<String> menuItems = new ArrayList<String>();

	@Override
	public int getCount() {
		return menuItems.size();
	}

	@Override
	public Object getItem(int position) {
		return menuItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("ViewHolder")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Final so the click listener set below can switch on this row's label.
		final String label = menuItems.get(position);
		MenuItemHolder holder;
		// Child views are looked up only for a newly inflated row; a recycled row reuses the
		// holder stored in its tag.
		if (convertView == null) {
			holder = new MenuItemHolder();
			convertView = LayoutInflater.from(activity).inflate(
					R.layout.activity_my_home_page_sliding_menu_item, null);
			holder.icon = (ImageView) convertView
					.findViewById(R.id.iv_my_home_page_sliding_menu_icon);
			holder.label = (TextView) convertView
					.findViewById(R.id.iv_my_home_page_sliding_menu_text);
			holder.spacing = (LinearLayout) convertView
					.findViewById(R.id.spacing);
			holder.divider = (View) convertView
					.findViewById(R.id.iv_my_home_page_sliding_menu_line);
			convertView.setTag(holder);
		} else {
			holder = (MenuItemHolder) convertView.getTag();
		}
		// Positions 0 to 7 each set icon, spacing and divider explicitly, so a recycled row never
		// keeps the previous row's state. Spacing shows at 0, 3 and 6, and the divider hides at 2,
		// 5 and 7. This groups rows into blocks 0–2, 3–5 and 6–7, each with a gap above it.
		if (position == 0) {
			ImageLoader2.loadImage(R.drawable.my_home_page_icon_g, holder.icon,
					activity);
			holder.spacing.setVisibility(View.VISIBLE);
			holder.divider.setVisibility(View.VISIBLE);
		} else if (position == 1) {
			ImageLoader2.loadImage(R.drawable.my_home_page_icon_zhuan, holder.icon,
					activity);
			holder.spacing.setVisibility(View.GONE);
			holder.divider.setVisibility(View.VISIBLE);
		} else if (position == 2) {
			ImageLoader2.loadImage(R.drawable.my_home_page_icon_shou, holder.icon,
					activity);
			holder.spacing.setVisibility(View.GONE);
			holder.divider.setVisibility(View.GONE);
		} else if (position == 3) {
			ImageLoader2.loadImage(R.drawable.my_home_page_icon_c, holder.icon,
					activity);
			holder.spacing.setVisibility(View.VISIBLE);
			holder.divider.setVisibility(View.VISIBLE);
		} else if (position == 4) {
			ImageLoader2.loadImage(R.drawable.my_home_page_icon_zhang, holder.icon,
					activity);
			holder.spacing.setVisibility(View.GONE);
			holder.divider.setVisibility(View.VISIBLE);
		} else if (position == 5) {
			ImageLoader2.loadImage(R.drawable.my_home_page_icon_y, holder.icon,
					activity);
			holder.spacing.setVisibility(View.GONE);
			holder.divider.setVisibility(View.GONE);
		} else if (position == 6) {
			ImageLoader2.loadImage(R.drawable.my_home_page_icon_j, holder.icon,
					activity);
			holder.spacing.setVisibility(View.VISIBLE);
			holder.divider.setVisibility(View.VISIBLE);
		} else if (position == 7) {
			ImageLoader2.loadImage(R.drawable.my_home_page_icon_she, holder.icon,
					activity);
			holder.spacing.setVisibility(View.GONE);
			holder.divider.setVisibility(View.GONE);
		}
		holder.label.setText(label);
		// Set on every bind so a recycled row navigates for its current label.
		convertView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				// Matches the exact strings added in the constructor; a label changed in only one
				// place falls to default and the row does nothing.
				switch (label) {
				case "个人资料":
					ActivityNavigator.openPersonalInformation(activity, false);
					break;
				case "邀请好友送钻石":
					// Three labels open openMyMineMore and differ only by the "type" value:
					// "invite", "detail" or "recharge".
					bundle.putString("type", "invite");
					ActivityNavigator.openMyMineMore(activity, bundle);
					break;
				case "账户明细":
					bundle.putString("type", "detail");
					ActivityNavigator.openMyMineMore(activity, bundle);
					break;
				case "充值中心":
					bundle.putString("type", "recharge");
					ActivityNavigator.openMyMineMore(activity, bundle);
					break;
				case "我的收藏":
					// These three cases start the activity directly. overridePendingTransition
					// must follow startActivity to apply the push-left animations to that
					// transition.
					Intent intent = new Intent(activity, CollectActivity.class);
					activity.startActivity(intent);
					activity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
					break;
				case "我的转发":
					ActivityNavigator.openMyShare(activity);
					break;
				case "举报":
					Intent intent_report = new Intent(activity, FeedbackTemporarilyActivity.class);
					activity.startActivity(intent_report);
					activity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
					break;
				case "设置":
					Intent intent2 = new Intent(activity, UserHomeSettingActivity.class);
					activity.startActivity(intent2);
					activity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
					break;
				default:
					break;
				}
			}
		});
		return convertView;
	}

	class MenuItemHolder {
		ImageView icon;
		TextView label;
		LinearLayout spacing;
		View divider;
	}
}
