package com.zenvivik.android.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvivik.android.R;
import com.zenvivik.android.activity.MyHome;
import com.zenvivik.android.appwidget.ActivityNavigator;
import com.zenvivik.android.util.ImageLoader2;
import com.zenvivik.android.view.CustomDialogToast;

import java.util.List;
import java.util.Map;

/**
 * Head grid of the user's forums. Position 0 can be an "add" tile instead of a forum.
 */
public class MyHomeHeadAdapter extends BaseAdapter {
	private MyHome activity;
	private List<Map<String, Object>> items;
	private LayoutInflater inflater;

	private boolean hideUnread;

	private int itemHeight;

	public MyHomeHeadAdapter() {

	}

	public MyHomeHeadAdapter(MyHome activity,
			List<Map<String, Object>> items, boolean hideUnread, int itemHeight) {
		this.activity = activity;
		this.items = items;
		this.hideUnread = hideUnread;
		inflater = LayoutInflater.from(activity);
		this.itemHeight = itemHeight;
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

	/**
	 * Inflates a new view on every call and ignores convertView, so each holder lives only for
	 * this view.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view;
		Map<String, Object> item = items.get(position);
		// Only position 0 with an "ismore" key becomes the add tile. "ismore" at any other
		// position is handled as a forum entry.
		if(position == 0 && item.containsKey("ismore")){
			view = inflater.inflate(R.layout.activity_my_home_head_item_add, null);
			LinearLayout ll = (LinearLayout) view.findViewById(R.id.root);
			// The add tile is forced to itemHeight so it lines up with the forum icons sized
			// below.
			ll.getLayoutParams().height = itemHeight;
			ll.requestLayout();
			ll.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View arg0) {
					ActivityNavigator.openForumCategory(activity);
				}
			});
		}else{
			final HomeHeadHolder holder = new HomeHeadHolder();
			view = inflater.inflate(R.layout.activity_my_home_head_item_forum, null);
			holder.root = (RelativeLayout) view.findViewById(R.id.root);
			holder.icon = (ImageView) view.findViewById(R.id.icon);
			holder.name = (TextView) view.findViewById(R.id.name);
			holder.newMsg = (RelativeLayout) view.findViewById(R.id.newmsg);
			holder.newMsgText = (TextView) view.findViewById(R.id.newmsgtext);
			
			// A null item, or one without "icon", gives an invisible placeholder that still fills
			// its grid cell.
			if(item == null || !item.containsKey("icon")){
				holder.root.setVisibility(View.INVISIBLE);
			}else{
				holder.root.setVisibility(View.VISIBLE);
				holder.icon.getLayoutParams().height = itemHeight;
				holder.icon.requestLayout();
				ImageLoader2.loadImage(item.get("icon").toString(), holder.icon,activity);
				holder.name.setText(item.get("name").toString());
				holder.root.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						// The item is read again by position at click time, so the click uses
						// whatever entry holds that position then.
						ActivityNavigator.openForumDetail(activity, Integer.parseInt(items.get(position).get("fid").toString()));
						activity.hideGuides();
	
						if (holder.newMsg.isShown()) {
							holder.newMsg.setVisibility(View.GONE);
						}
					}
				});
	
				holder.root.setOnLongClickListener(new OnLongClickListener() {
					@Override
					public boolean onLongClick(View arg0) {
						// With hideUnread set, the entry at position 0 cannot be quit and only a
						// toast is shown. Returning false leaves the long click unconsumed.
						if (position == 0 && hideUnread) {
							CustomDialogToast.makeCustomToast(activity, "创建的精选社无法删除",
									0, Toast.LENGTH_SHORT).show();
						} else {
							activity.showQuitDialog(items.get(position).get("name")
									.toString(), Integer.parseInt(items.get(position)
									.get("fid").toString()), position);
						}
						return false;
					}
				});
	
				if (!hideUnread) {
					// The badge is the sum of three counters, each of which must be integer text.
					// For example, 2 + 0 + 3 shows 5, while 0 + 0 + 0 hides the badge.
					int totalNewMessage = Integer.parseInt(items.get(position).get("logoutmythreadup").toString()) 
							+ Integer.parseInt(items.get(position).get("logoutdigested").toString()) 
							+ Integer.parseInt(items.get(position).get("logoutmydigestup").toString());
					if (totalNewMessage!= 0) {
						holder.newMsgText.setText(String.valueOf(totalNewMessage));
						holder.newMsg.setVisibility(View.VISIBLE);
						holder.newMsg.setBackgroundResource(R.drawable.forum_detail_top_right_honglaba);
					} else {
						holder.newMsg.setVisibility(View.GONE);
					}
				} else {
					// 不显示未读数
					holder.newMsg.setVisibility(View.GONE);
				}
			}
		}
		return view;
	}

	class HomeHeadHolder {
		RelativeLayout root;
		ImageView icon;
		TextView name;
		RelativeLayout newMsg;
		TextView newMsgText;
	}

}
