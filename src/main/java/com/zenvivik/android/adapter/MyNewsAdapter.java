package com.zenvivik.android.adapter;

import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvivik.android.R;
import com.zenvivik.android.activity.MyNews;
import com.zenvivik.android.appwidget.ActivityNavigator;
import com.zenvivik.android.appwidget.ApiClient;
import com.zenvivik.android.emoji.EmojiParser;
import com.zenvivik.android.swipe.SwipeCallback;
import com.zenvivik.android.swipe.SwipeDelegate;
import com.zenvivik.android.swipe.SwipeItemHost;
import com.zenvivik.android.swipe.SwipeLayout;
import com.zenvivik.android.util.ImageLoader2;
import com.zenvivik.android.util.JsonUtils;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Adapter for the private message list, with swipe-to-delete. swipeManager tracks which row
 * layouts are open.
 */
public class MyNewsAdapter extends BaseAdapter implements SwipeItemHost {

	private MyNews activity;
	private List<Map<String, Object>> data;

	public SwipeDelegate swipeManager = new SwipeDelegate(this);
	/**
	 * Position last removed by a swipe delete, or -1. getView inflates a new row for this position
	 * instead of reusing convertView.
	 */
	private int selectedPosition = -1;

	public MyNewsAdapter(MyNews activity,
			List<Map<String, Object>> data) {
		super();
		this.activity = activity;
		this.data = data;
	}

	public MyNewsAdapter() {

	}

	public void appendItems(List<Map<String, Object>> appendItems) {
		this.data.addAll(appendItems);
	}

	@Override
	public int getCount() {
		return this.data.size();
	}

	@Override
	public Object getItem(int position) {
		return this.data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		MyNewsViewHolder holder;
		final Map<String, Object> item = this.data.get(position);
		// 被删除位置的视图不复用，重新创建
		if (convertView == null
				|| (convertView != null && this.selectedPosition == position)) {
			holder = new MyNewsViewHolder();
			convertView = LayoutInflater.from(activity).inflate(
					R.layout.activity_my_news_list_item, null);
			holder.swipeLayout = (SwipeLayout) convertView
					.findViewById(R.id.sl_root);
			holder.itemLayout = (RelativeLayout) convertView
					.findViewById(R.id.rl_my_news_list_item);
			holder.avatarImage = (ImageView) convertView
					.findViewById(R.id.iv_my_news_item_avatar);
			holder.usernameText = (TextView) convertView
					.findViewById(R.id.tv_my_news_item_username);
			holder.messageText = (TextView) convertView
					.findViewById(R.id.tv_my_news_item_message);
			holder.datelineText = (TextView) convertView
					.findViewById(R.id.tv_my_news_item_dataline);
			holder.countText = (TextView) convertView
					.findViewById(R.id.tv_my_news_item_count);
			convertView.setTag(holder);
		} else {
			holder = (MyNewsViewHolder) convertView.getTag();
		}
		// "isnew" holds the unread count as text. "0" hides the badge.
		if (item.get("isnew").toString().equals("0")) {
			holder.countText.setVisibility(View.GONE);
		} else {
			holder.countText.setVisibility(View.VISIBLE);
			// Two-digit counts get the wider 19dp background and single digits the 12dp circle.
			// For example, "12" is drawn 19dp wide and "5" 12dp wide.
			if (Integer.parseInt(item.get("isnew").toString()) > 9) {
				holder.countText.setBackgroundResource(R.drawable.my_home_page_xcd);
				holder.countText.getLayoutParams().width = ActivityNavigator
						.dpToPx(activity, 19f);
			} else {
				holder.countText
						.setBackgroundResource(R.drawable.guide_circle_bg_r);
				holder.countText.getLayoutParams().width = ActivityNavigator
						.dpToPx(activity, 12f);
			}
			holder.countText.setText(item.get("isnew").toString());
		}
		ImageLoader2.loadImage(item.get("avatar").toString(), holder.avatarImage,
				activity, R.drawable.ic_launcher_user_icon_y);
		holder.usernameText.setText(item.get("username").toString());
		holder.datelineText.setText(item.get("dateline").toString());

		SpannableString span = EmojiParser.getInstance().parse(activity,
				item.get("message").toString(), 11, 0);
		holder.messageText.setText(span);

		/**
		 * 监听点击事件
		 */
		View.OnClickListener clickLisenter = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.rl_my_news_list_item:
					ActivityNavigator.openPrivateLetterWithPosition(activity,
							(Serializable) item,
							"MessagePrivateActivity",position);
					// Only for unread items: subtract this item's count from the activity's
					// message total, broadcast, zero the item and save the list.
					if (!item.get("isnew").toString().equals("0")) {
						activity.updateNewCounts(
								activity.newReplyCount,
								activity.newMessageCount
										- Integer.parseInt(item.get("isnew")
												.toString()));
						activity.sendUpdateBroadcast();
						// Stores Integer 0, which still reads as "0" through toString().
						item.put("isnew", 0);
						// Removing and re-inserting the same map keeps the list order. The row
						// redraws with the cleared badge.
						data.remove(position);
						data.add(position, item);
						notifyDataSetChanged();
						rx.schedulers.Schedulers.io().createWorker()
								.schedule(new rx.functions.Action0(){
									
									@Override
									public void call() {
										// 365 * 24 * 60 * 60 = 31,536,000 seconds, one year.
										activity.appState.put("MyNewsMessage", JsonUtils.listToJsonArray(activity,
												data), 365 * 24 * 60 * 60);
									}});
					}
					break;
				default:
					break;
				}
			}
		};
		holder.itemLayout.setOnClickListener(clickLisenter);
		holder.swipeLayout.setSwipeEnabled(true);
		holder.swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
		final MyNewsViewHolder swipeHolder = holder;
		holder.swipeLayout.addSwipeListener(new SwipeCallback() {
			@Override
			public void onDelete(SwipeLayout layout, int delay) {
				// The delete waits for the delay passed in by the swipe layout.
				layout.postDelayed(new Runnable() {
					@Override
					public void run() {
						// Set before notifyDataSetChanged so the row at this position is inflated
						// fresh, not taken from the swiped view.
						selectedPosition = position;
						swipeManager.removeShownLayout(swipeHolder.swipeLayout);
						// Removes by the position captured when the row was bound.
						data.remove(position);
						// For an item already read, "isnew" is "0", so the total drops by 0.
						activity.updateNewCounts(
								activity.newReplyCount,
								activity.newMessageCount
										- Integer.parseInt(item.get("isnew")
												.toString()));
						activity.sendUpdateBroadcast();
						rx.schedulers.Schedulers.io().createWorker()
								.schedule(new rx.functions.Action0(){
									@Override
									public void call() {
										try {
											ApiClient httpClient = new ApiClient(
													activity);
											JSONObject del_result = httpClient
													.deletePm(item.get("pmid").toString(), item.get("fromuid").toString());
											// The saved list is updated only when the server
											// returns errno 0. The local list has already lost the
											// item either way. Any exception is printed and
											// ignored.
											if (del_result != null && del_result.getInt("errno") == 0 ) {
												activity.appState.put("MyNewsMessage", JsonUtils.listToJsonArray(activity
														.getApplicationContext(),data), 365 * 24 * 60 * 60);
											}
										} catch (Exception e) {
											e.printStackTrace();
										}
									}});
						notifyDataSetChanged();
						swipeManager.closeAllItems();
					}
				}, delay);
			}
		});

		// Called after all binding so the swipe state is tied to the row's current position.
		swipeManager.bindView(convertView, position);
		return convertView;
	}

	class MyNewsViewHolder {
		RelativeLayout itemLayout;
		ImageView avatarImage;
		TextView usernameText;
		TextView messageText;
		TextView datelineText;
		TextView countText;
		SwipeLayout swipeLayout;

	}

	@Override
	public int getSwipeLayoutId(int position) {
		// Every row uses the same swipe view id, whatever its position.
		return R.id.sl_root;
	}

	public void setData(List<Map<String, Object>> data) {
		this.data = data;
	}

	public List<Map<String, Object>> getData() {
		return data;
	}
}
