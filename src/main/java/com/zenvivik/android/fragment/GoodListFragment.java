/*
 * Shows a pull-to-refresh list of featured items for the hosting ForumDetailActivity, which does
 * all the loading: the refresh gesture and the filter popup call activity.reloadFeeds, and the
 * list's load-more trigger calls activity.onLoadMore. The activity sends results back through
 * showList, or through showEmptyState when there is nothing to show. The adapter builds three
 * kinds of row from maps: threads (from a threadinfo JSON string), adverts, and stopics (from a
 * stopicinfo JSON string). The isLoading flag is shared by the touch listener, the refresh
 * handler, showEmptyState and showList. The list header holds a type label that opens a
 * three-option filter popup, and a guide that is shown once and remembered in SharedPreferences.
 */
package com.zenvivik.android.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.zenvivik.android.R;
import com.zenvivik.android.activity.Advertisement;
import com.zenvivik.android.activitys.ForumDetailActivity;
import com.zenvivik.android.appwidget.ActivityNavigator;
import com.zenvivik.android.emoji.EmojiParser;
import com.zenvivik.android.jude95.PtrDefaultHeadlerLayout;
import com.zenvivik.android.util.ImageLoader2;
import com.zenvivik.android.view.PullableListView;

import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements PullableListView.OnLoadListener so the list's load-more event reaches onLoad, which
 * passes it on to the activity.
 */
public class GoodListFragment extends Fragment implements PullableListView.OnLoadListener {

	/**
	 * Set in onCreateView by a cast, so the host must be a ForumDetailActivity or a
	 * ClassCastException is thrown.
	 */
	private ForumDetailActivity activity;
	public PullableListView listView;
	public GoodListAdapter adapter;
	/**
	 * Built once in initHeaderView. Both the header type label and emptyRightView open this same
	 * popup.
	 */
	private PopupWindow filterPopup;
	/**
	 * Null means the popup content has not been inflated yet. initHeaderView inflates it only when
	 * null, and resetFilter sets it back to null.
	 */
	private View filterView;

	/**
	 * Default empty state, used when the filter is not stopicfeeds and the user is not a manager.
	 */
	private LinearLayout emptyGoodLayout;

	/**
	 * Empty state for the stopicfeeds filter. It is shown together with emptyRightView.
	 */
	private LinearLayout emptyGood2Layout;

	/**
	 * Empty state shown to managers when the filter is not stopicfeeds.
	 */
	private LinearLayout emptyGood3Layout;

	private TextView typeText;

	private View headerView;

	private TextView allItemText;

	private TextView articleItemText;

	private TextView topicItemText;

	/**
	 * Index of the highlighted filter option: 0 for the first, 1 for the second, 2 for the third.
	 * The popup listener uses it to grey out the previous choice.
	 */
	private int selectedFilter = 0;

	private View emptyRightView;

	/**
	 * Lives inside headerView. placeBelowGuide reads its height, and showList shows or hides it.
	 */
	private RelativeLayout guideLayout;

	private RelativeLayout guideCloseLayout;

	private PtrDefaultHeadlerLayout refreshLayout;

	/**
	 * Set true by showEmptyState and false by showList. While true, list touches are consumed and
	 * pull-to-refresh is refused.
	 */
	private boolean isLoading = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment machinery attaches the returned view itself.
		View view = inflater.inflate(
				R.layout.fragment_good_list1,
				container, false);

		activity = (ForumDetailActivity) getActivity();

		listView = (PullableListView) view
				.findViewById(R.id.xlv_forum_detail_good_list);

		// initHeaderView must run after listView is found, because it adds the header and the
		// adapter to listView. It must also run before initRefresh's handler is used, because that
		// handler reads headerView.
		listView.setOnLoadListener(this);
		initHeaderView();

		refreshLayout = (PtrDefaultHeadlerLayout) view.findViewById(R.id.store_house_ptr_frame);
		initRefresh();

		emptyGoodLayout = (LinearLayout) view.findViewById(R.id.empty_good);
		emptyGood2Layout = (LinearLayout) view.findViewById(R.id.empty_good2);

		emptyGood3Layout = (LinearLayout) view.findViewById(R.id.empty_good3);

		emptyRightView = view.findViewById(R.id.empty_good2_right);
		// Offers the same filter popup from the empty state, 58 dp higher than the label's bottom
		// edge.
		emptyRightView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				filterPopup.showAsDropDown(typeText, 0,
						-ActivityNavigator.dpToPx(activity, 58.0F));
			}
		});
		listView.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning true consumes the event, so the list neither scrolls nor clicks while
				// isLoading is set.
				return isLoading ? true : false;
			}
		});
		listView.setOnScrollListener(new OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				switch (scrollState) {

				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

			}
		});
		return view;
	}

	private void initRefresh() {
		// Passes a per-forum key, for example "GoodListFragment12" for forumId 12, together with
		// the background color resource.
		refreshLayout.updateHeader("GoodListFragment"+activity.forumId, activity, R.color.forumdetailbg);
		refreshLayout.setPtrHandler(new PtrHandler() {
			@Override
			public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
				// Refresh is allowed only when the list is at the very top: the header is not
				// scrolled off (top >= 0) and position 0, the header, is the first visible row.
				return isLoading ? false : (headerView.getTop()>=0&&listView.getFirstVisiblePosition()==0);
			}

			@Override
			public void onRefreshBegin(PtrFrameLayout frame) {
				// The pull indicator stays up until showList is called with isRefresh true and
				// calls refreshComplete.
				activity.reloadFeeds();
			}
		});
	}

	public void showEmptyState() {
		// The runnable runs on the UI thread 100 ms later, so placeBelowGuide reads the guide
		// height as laid out by then.
		listView.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				try {
					// Blocks touches and refresh until the next showList call clears the flag.
					isLoading = true;
					// The stopicfeeds type is set by the third filter option. Its empty state also
					// gets focus.
					if (activity.goodFeedType != null
							&& activity.goodFeedType.equals("stopicfeeds")) {
						emptyRightView.setVisibility(View.VISIBLE);
						emptyGood2Layout.setVisibility(View.VISIBLE);
						emptyGood2Layout.setFocusable(true);
						emptyGood2Layout.setFocusableInTouchMode(true);
						emptyGood2Layout.requestFocus();
						placeBelowGuide(emptyGood2Layout);
					} else {
						// Managers get the third empty layout, everyone else the first one.
						if (activity != null && !activity.isFinishing()&&activity.isManager) {
							if (emptyGood3Layout != null) {
								emptyGood3Layout.setVisibility(View.VISIBLE);
							}
							placeBelowGuide(emptyGood3Layout);
						} else {
							if (emptyGoodLayout != null) {
								emptyGoodLayout.setVisibility(View.VISIBLE);
							}
							placeBelowGuide(emptyGoodLayout);
						}
					}
				} catch (Exception e) {
					// Any exception is printed and swallowed, which can leave the empty view
					// hidden.
					e.printStackTrace();
				}
			}
		}, 100);
	}
	// Pushes the empty view below the guide while the guide is shown
	private void placeBelowGuide(View layout) {
		// isShown is true only if the guide and all its ancestors are visible, so no margin is set
		// while the guide is hidden.
		if (guideLayout.isShown()) {
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) layout.getLayoutParams();
			// The top margin is the guide height plus 40 dp. For example, a 300 px guide at
			// density 2 gives 300 + 80 = 380 px. The cast requires the empty layout to sit in a
			// RelativeLayout.
			layoutParams.setMargins(0, guideLayout.getHeight() + ActivityNavigator.dpToPx(activity, 40.0F), 0, 0);
			layout.requestLayout();
		}
	}
	public void finishLoading() {
		// Puts the footer into the same load-error state that showList uses when a page is empty.
		listView.showLoadError();
	}

	private void initHeaderView() {
		adapter = new GoodListAdapter(activity);
		// Inflated without a parent, so the root's layout params from the XML are not applied.
		headerView = LayoutInflater.from(activity).inflate(R.layout.fragment_good_list_item_head, null);
		guideLayout = (RelativeLayout) headerView.findViewById(R.id.good_list_guide);
		guideCloseLayout = (RelativeLayout) headerView.findViewById(R.id.close_guide);
		typeText = (TextView) headerView.findViewById(R.id.tv_good_list_item_head_type);
		// Normally true only on the first call. It is also true after resetFilter has cleared
		// filterView.
		if (filterView == null) {
			initFilterPopup();
		}
		if (filterPopup == null) {
			// Created only once. Focusable true lets the popup take the back key and outside
			// touches.
			filterPopup = new PopupWindow(filterView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
			filterPopup.setFocusable(true);
			filterPopup.setOutsideTouchable(true);
			// A background drawable, even one that wraps no bitmap, is what lets PopupWindow
			// dismiss on outside touch on older Android versions.
			filterPopup.setBackgroundDrawable(new BitmapDrawable(activity.getResources(), (Bitmap) null));
		}
		typeText.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				filterPopup.showAsDropDown(typeText, 0, -ActivityNavigator.dpToPx(activity, 58.0F));
			}
		});
		// The header is added before setAdapter, which older ListView versions require. The header
		// takes list position 0, but adapter positions start at the first data row.
		listView.addHeaderView(headerView);
		listView.setAdapter(adapter);
	}

	public void showList(List<Map<String, Object>> data, boolean isRefresh,
			int allThreadNum, int allStopicNum) {
		// Re-enables touches and pull-to-refresh after showEmptyState blocked them.
		isLoading = false;
		// Hides whichever empty state is currently visible before new data is shown.
		if (emptyGoodLayout != null && emptyGoodLayout.isShown()) {
			emptyGoodLayout.setVisibility(View.GONE);
		}
		if (emptyGood2Layout != null && emptyGood2Layout.isShown()) {
			emptyGood2Layout.setVisibility(View.GONE);
		}
		if (emptyGood3Layout != null && emptyGood3Layout.isShown()) {
			emptyGood3Layout.setVisibility(View.GONE);
		}
		// With null data the rows and the footer are left as they are, but refresh completion and
		// the guide logic still run.
		if (data!=null) {
			// An empty page sets the error footer without calling clearItems, so on a refresh the
			// old rows stay in place.
			if (data.size() == 0) {
				listView.showLoadError();
			}else {
				if (isRefresh) {
					adapter.clearItems();
				}
				// addItems may remove expired adverts from data itself, so the list passed in must
				// allow removal.
				adapter.addItems(data);
				
				// allStopicNum decides the footer: 0 gives the load-error state, and any other
				// value, such as 5, gives the loading state.
				if (allStopicNum==0) {
					listView.showLoadError();
				}else {
					listView.showLoading();
				}
			}
		}
		// Only a refresh was started by the pull gesture, so only a refresh ends the pull
		// indicator.
		if (isRefresh) {
			refreshLayout.refreshComplete();
		}
		if (listView!=null&&!listView.isShown()) {
			listView.setVisibility(View.VISIBLE);
		}
		// The guide is considered only on refresh, and only when the activity's hideGuide is
		// false.
		if (isRefresh&&!activity.hideGuide) {
			SharedPreferences mSP = activity.getSharedPreferences("isFirstStart",Context.MODE_PRIVATE);
			// The stored flag defaults to false. So the first refresh shows the guide and stores
			// true, and the next refresh finds the flag true and the guide shown, so it hides it.
			boolean isShowNewGuideInGoodList = mSP.getBoolean("isShowNewGuideInGoodList", false);
			if (!isShowNewGuideInGoodList) {
				guideLayout.setVisibility(View.VISIBLE);
				guideCloseLayout.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						guideLayout.setVisibility(View.GONE);
					}
				});
				// apply writes the flag asynchronously. The in-memory value is updated at once for
				// later reads.
				mSP.edit().putBoolean("isShowNewGuideInGoodList", true).apply();
			}else if (guideLayout!=null&&guideLayout.isShown()) {
				guideLayout.setVisibility(View.GONE);
			}
		}
	}


	/**
	 * Owns the rows shown below the header. Positions passed to removeItem and setRemovePosition
	 * index this items list.
	 */
	class GoodListAdapter extends BaseAdapter {

		/**
		 * Each map must carry a "type" key. Missing keys end in a NullPointerException in
		 * getItemViewType or addItems.
		 */
		private List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();

		private ForumDetailActivity activity;

		/**
		 * Private, but the outer fragment can still call it because the adapter is a nested class.
		 */
		private GoodListAdapter(ForumDetailActivity activity) {
			this.activity = activity;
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
		public int getItemViewType(int position) {
			Map<String, Object> item = items.get(position);
			// Maps "stopic" to 0 and "advert" to 2. "threadupgrade" and any other type both map to
			// 1.
			return item.get("type").toString().equals("stopic") ? 0 : item.get(
					"type").toString().equals("threadupgrade") ? 1 : item.get(
					"type").toString().equals("advert") ? 2 : 1;
		}

		@Override
		public int getViewTypeCount() {
			// Must cover every value returned by getItemViewType (0 to 2) so that ListView
			// recycles views only within the same type.
			return 3;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final Map<String, Object> item = items.get(position);
			View view = null;
			// ListView hands back a convertView from the same view type, so the tag in each branch
			// holds that branch's holder class.
			if (getItemViewType(position) == 1) {
				ThreadHolder holder = null;
				if (convertView == null) {
					view = LayoutInflater.from(activity).inflate(
							R.layout.fragment_good_list_item_thread, null);
					holder = new ThreadHolder();
					holder.rootLayout = (RelativeLayout) view
							.findViewById(R.id.rl_root);
					holder.coverImage = (ImageView) view
							.findViewById(R.id.iv_good_list_item_thread_img);
					holder.noCoverView = view
							.findViewById(R.id.iv_good_list_item_thread_img_5);
					holder.titleText = (TextView) view
							.findViewById(R.id.tv_good_list_item_thread_title);
					holder.replyCountIcon = (ImageView) view
							.findViewById(R.id.iv_good_list_item_thread_reply_count);
					holder.titleTopView = view
							.findViewById(R.id.tv_good_list_item_thread_title_top);
					holder.digestsText = (TextView) view
							.findViewById(R.id.tv_good_list_item_thread_digests);
					holder.timeText = (TextView) view
							.findViewById(R.id.tv_good_list_item_thread_time);
					holder.username1Text = (TextView) view
							.findViewById(R.id.tv_good_list_item_thread_username1);
					holder.username2Text = (TextView) view
							.findViewById(R.id.tv_good_list_item_thread_username2);
					holder.commaText = (TextView) view
							.findViewById(R.id.tv_good_list_item_thread_comma);
					holder.replyCountText = (TextView) view
							.findViewById(R.id.tv_good_list_item_thread_reply_count);
					holder.managerReplyText = (TextView) view
							.findViewById(R.id.tv_good_list_item_thread_manager_reply);
					holder.managerReplyReasonLayout = (LinearLayout) view
							.findViewById(R.id.tv_good_list_item_thread_manager_reply_reason);
					view.setTag(holder);
				} else {
					view = convertView;
					holder = (ThreadHolder) view.getTag();
				}

				try {
					// threadinfo holds a JSON string. If parsing or a missing key throws, the
					// exception is caught below and a recycled row keeps the values it was last
					// bound with.
					final JSONObject threadInfo = new JSONObject(item.get(
							"threadinfo").toString());
					String subject = threadInfo.get("subject").toString();
					// getContext is the fragment's context. It is null once the fragment is
					// detached, which would throw here and be caught below.
					Drawable drawable = getContext().getResources().getDrawable(R.drawable.good_list_jingp_selected);
					drawable.setBounds(0, 0, ActivityNavigator.dpToPx(getContext(), 17.0F),ActivityNavigator.dpToPx(getContext(),20.0F));
					// Two spaces are appended and the icon span covers only the last one. "Hello"
					// becomes a 7-character string with the image at index 6, and index 5 stays as
					// a gap.
					SpannableString spStrTwo = new SpannableString(subject+"  ");
					ImageSpan span = new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE);
					spStrTwo.setSpan(span, spStrTwo.length() - 1, spStrTwo.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
					holder.titleText.setText(spStrTwo);
					// A digest count of "1" or "2" uses the fixed digest string. Any other value,
					// such as "3", is formatted into the plural string.
					if (threadInfo.get("all_digests").toString().equals("1")
							|| threadInfo.get("all_digests").toString()
									.equals("2")) {
						holder.digestsText.setText(activity
								.getString(R.string.forum_detail_thread_grade_digest));
					} else {
						holder.digestsText.setText(activity
								.getString(
										R.string.forum_detail_thread_grade_digests,
										threadInfo.get("all_digests")
												.toString()));
					}
					try {
						// Has its own try block, so a bad digestlist only skips the names and the
						// rest of the row is still bound.
						JSONArray digestlist = new JSONArray(item.get(
								"digestlist").toString());
						// An empty digestlist throws here, and the inner catch swallows it.
						holder.username1Text.setText(digestlist.getJSONObject(0)
								.get("username").toString());
						OnClickListener listenerUser = new OnClickListener() {

							@Override
							public void onClick(View v) {
								activity.hideFootCard();
							}
						};
						holder.username1Text.setOnClickListener(listenerUser);
						// One name gets a blank separator and the second name is hidden. Two names
						// get the comma string and show the second name.
						if (digestlist.length() == 1) {
							holder.commaText.setText(" ");
							holder.commaText.setVisibility(View.VISIBLE);
							holder.username2Text.setVisibility(View.GONE);
						} else if (digestlist.length() == 2) {
							holder.commaText
									.setText(activity
											.getString(R.string.forum_detail_thread_grade_come_comma));
							holder.commaText.setVisibility(View.VISIBLE);
							holder.username2Text.setVisibility(View.VISIBLE);
							holder.username2Text.setText(digestlist.getJSONObject(1)
									.get("username").toString());
							holder.username2Text.setOnClickListener(listenerUser);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					holder.timeText.setText(item.get("dateline").toString());
					// A reply count of "0" uses INVISIBLE, so the count keeps its space. Stopic
					// rows use GONE instead.
					if (threadInfo.get("posts").toString().equals("0")) {
						holder.replyCountText.setVisibility(View.INVISIBLE);
					} else {
						holder.replyCountText.setVisibility(View.VISIBLE);
						holder.replyCountText.setText(threadInfo.get("posts").toString());
					}
					// A non-empty reason replaces the top title view with the manager reply,
					// rendered through EmojiParser at size 13.
					if (item.containsKey("reason")
							&& !item.get("reason").toString().equals("")) {
						holder.managerReplyText.setVisibility(View.VISIBLE);
						holder.managerReplyReasonLayout.setVisibility(View.VISIBLE);
						SpannableString str = EmojiParser.getInstance()
								.parse(activity, item.get("reason").toString(), 13, DynamicDrawableSpan.ALIGN_BASELINE);
						holder.managerReplyText.setText(str);
						holder.titleTopView.setVisibility(View.GONE);
						holder.managerReplyText.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								try {
									// tid and reason_id are parsed at click time. A
									// NumberFormatException is caught inside this listener.
									ActivityNavigator
											.openReplyToCommentWithSubject(
													activity,activity.forumId,
													Integer.parseInt(threadInfo
															.get("tid")
															.toString()),
													Integer.parseInt(item
															.get("reason_id")
															.toString()), activity.replyToName, false, "thread", 0, false, threadInfo.get("subject").toString());
									activity.hideFootCard();
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						});
					} else {
						holder.managerReplyText.setVisibility(View.GONE);
						holder.managerReplyReasonLayout.setVisibility(View.GONE);
						holder.titleTopView.setVisibility(View.VISIBLE);
					}
					// An empty coversrc shows the no-cover view instead of loading an image.
					if (threadInfo.get("coversrc").toString().equals("")) {
						holder.coverImage.setVisibility(View.GONE);
						holder.noCoverView.setVisibility(View.VISIBLE);
					} else {
						holder.coverImage.setVisibility(View.VISIBLE);
						holder.noCoverView.setVisibility(View.GONE);
						ImageLoader2.loadImage(threadInfo.get("coversrc")
								.toString(), holder.coverImage, activity, R.drawable.ic_launcher_huatik);
					}
					OnClickListener listener = new OnClickListener() {

						@Override
						public void onClick(View v) {
							// The root opens the post. The reply icon and count open the reply
							// list. hideFootCard runs after any click, including ids not listed
							// here.
							switch (v.getId()) {
							case R.id.rl_root:
								try {
									Log.e("GoodList", System.currentTimeMillis()+"");
									ActivityNavigator.openPostDetailWithInfo(
											activity, activity.forumId, Integer
											.parseInt(threadInfo.get(
													"tid").toString()),
													threadInfo.get("coversrc")
													.toString(),
													threadInfo.get("subject")
													.toString(),
													threadInfo.get("posts")
													.toString(), false, "1", threadInfo.get("all_digests").toString());
									// Records the adapter position of the opened row with the
									// activity. The fragment's removeItem takes the same kind of
									// index.
									activity.setRemovePosition(position);
								} catch (Exception e) {
									e.printStackTrace();
								}
								break;
							case R.id.iv_good_list_item_thread_reply_count:
							case R.id.tv_good_list_item_thread_reply_count:
								try {
									// Opens the reply view for this tid, with 0 and 0 as the two
									// int arguments before the "reply" mode.
									ActivityNavigator.openDigestAndReply(activity, activity.forumId, 
											Integer.parseInt(threadInfo
													.get("tid").toString()),0,0,
											"reply");
								} catch (Exception e) {
									e.printStackTrace();
								}
								break;
							}
							activity.hideFootCard();
						}
					};
					// One listener serves all three views, and v.getId picks the action.
					holder.rootLayout.setOnClickListener(listener);
					holder.replyCountText.setOnClickListener(listener);
					holder.replyCountIcon.setOnClickListener(listener);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (getItemViewType(position) == 2) {
				AdvertHolder holder = null;
				if (convertView == null) {
					view = LayoutInflater
							.from(activity)
							.inflate(
									R.layout.activity_forum_detail_item_expand,
									null);
					holder = new AdvertHolder();
					holder.rootLayout = (LinearLayout) view
							.findViewById(R.id.ll_root);
					holder.clickLayout = (LinearLayout) view
							.findViewById(R.id.ll_click);
					holder.smallLayout = (LinearLayout) view
							.findViewById(R.id.ll_advertisement_small);
					holder.firstLayout = (LinearLayout) view
							.findViewById(R.id.ll_advertisement_first);
					holder.avatarImage = (ImageView) view
							.findViewById(R.id.iv_advertisement_avatar);
					holder.usernameText = (TextView) view
							.findViewById(R.id.tv_advertisement_username);
					holder.smallTagText = (TextView) view
							.findViewById(R.id.tv_advertisement_small_tag);
					holder.subjectText = (TextView) view
							.findViewById(R.id.tv_advertisement_subject);
					holder.subjectIcon = (ImageView) view
							.findViewById(R.id.tv_advertisement_subject_icon);
					holder.bigIcon = (ImageView) view
							.findViewById(R.id.iv_advertisement_big_icon);
					view.setTag(holder);
				} else {
					view = convertView;
					holder = (AdvertHolder) view.getTag();
				}
				try {
					// Each advert row is forced into the large-image layout: small tag shown,
					// small layout hidden, big icon shown.
					holder.rootLayout.setVisibility(View.VISIBLE);
					holder.usernameText.setText(item.get("advert_username")
							.toString());
					ImageLoader2.loadImage(item.get("advert_coversrc")
							.toString(), holder.bigIcon, activity, R.drawable.ic_launcher_huatik);
					ImageLoader2.loadImage(item.get("advert_avatar")
							.toString(), holder.avatarImage, activity, R.drawable.ic_launcher);
					holder.smallTagText.setVisibility(View.VISIBLE);
					holder.smallLayout.setVisibility(View.GONE);
					holder.bigIcon.setVisibility(View.VISIBLE);
					LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) holder.firstLayout.getLayoutParams();
					// Margins of 12, 16, 12 and 0 dp are set on the params of firstLayout.
					layoutParams.setMargins(ActivityNavigator.dpToPx(activity, 12.0F), ActivityNavigator.dpToPx(activity, 16.0F), ActivityNavigator.dpToPx(activity, 12.0F), 0);
					OnClickListener listener = new OnClickListener() {

						@Override
						public void onClick(View v) {

							// The URL is read from the item map when the click happens, not when
							// the row is bound.
							String url = item.get("advert_url").toString();
							Intent intent = new Intent(activity,
									Advertisement.class);
							intent.putExtra("url", url);
							activity.startActivity(intent);
							// Must be called right after startActivity to replace the default
							// transition with the slide-left animations.
							activity.overridePendingTransition(
									R.anim.push_left_in,
									R.anim.push_left_out);
						}
					};
					holder.clickLayout.setOnClickListener(listener);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				StopicHolder holder = null;
				if (convertView == null) {
					view = LayoutInflater.from(activity).inflate(
							R.layout.fragment_good_list_item_stopic, null);
					holder = new StopicHolder();
					holder.rootLayout = (RelativeLayout) view
							.findViewById(R.id.rl_root);
					holder.iconImage = (ImageView) view
							.findViewById(R.id.iv_forum_detail_stopic_icon);
					holder.subjectText = (TextView) view
							.findViewById(R.id.tv_forum_detail_stopic_subject);
					holder.timeText = (TextView) view
							.findViewById(R.id.tv_good_list_item_stopic_time);
					holder.usernameText = (TextView) view
							.findViewById(R.id.tv_good_list_item_thread_username);
					holder.replyCountText = (TextView) view
							.findViewById(R.id.tv_good_list_item_thread_reply_count);
					holder.replyCountIcon = (ImageView)view.findViewById(R.id.iv_good_list_item_thread_reply_count);
					view.setTag(holder);
				} else {
					view = convertView;
					holder = (StopicHolder) view.getTag();
				}
				try {
					final JSONObject stopicInfo = new JSONObject(item.get(
							"stopicinfo").toString());
					holder.subjectText.setText(stopicInfo.get("stopicname")
							.toString());
					// A reply count of "0" removes the count view entirely (GONE).
					if (stopicInfo.get("replys").toString().equals("0")) {
						holder.replyCountText.setVisibility(View.GONE);
					} else {
						holder.replyCountText.setVisibility(View.VISIBLE);
						holder.replyCountText.setText(stopicInfo.get("replys")
								.toString());
					}
					holder.usernameText.setText(item.get("username").toString());
					holder.timeText.setText(item.get("dateline").toString());
					// Glide shows the placeholder until the icon URL loads.
					Glide.with(activity).load(
							stopicInfo.get("icon")
									.toString())
							.placeholder(R.drawable.ic_launcher_huatik)
							.into(holder.iconImage);
					OnClickListener listener = new OnClickListener() {

						@Override
						public void onClick(View v) {
							switch (v.getId()) {
							case R.id.rl_root:
								try {
									// stopicid is parsed at click time. The last argument is true
									// for editors and for managers.
									ActivityNavigator.openStopicList(activity, Integer.parseInt(stopicInfo.get("stopicid").toString()), activity.forumId, (activity.isEditor||activity.isManager));
								} catch (Exception e) {
									e.printStackTrace();
								}
								break;
							case R.id.iv_good_list_item_thread_reply_count:
							case R.id.tv_good_list_item_thread_reply_count:
								try {
									ActivityNavigator.openCommentsList(activity,activity.forumId, Integer.parseInt(stopicInfo.get("stopicid").toString()), "stopicid", 
											activity.forumName, (activity.isManager|activity.isEditor));
								} catch (Exception e) {
									e.printStackTrace();
								}
								break;
							}
							// Runs after every click on these views, whichever case matched.
							activity.hideFootCard();
						}
					};
					holder.rootLayout.setOnClickListener(listener);
					holder.replyCountText.setOnClickListener(listener);
					holder.replyCountIcon.setOnClickListener(listener);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return view;
		}
		/**
		 * Caches the views found in a thread row so that recycled rows skip findViewById.
		 */
		class ThreadHolder {
			ImageView coverImage;
			RelativeLayout rootLayout;
			TextView titleText;
			ImageView replyCountIcon;
			View titleTopView;
			TextView digestsText;
			TextView timeText;
			TextView username1Text;
			TextView username2Text;
			TextView commaText;
			TextView replyCountText;
			View noCoverView;
			TextView managerReplyText;
			LinearLayout managerReplyReasonLayout;
		}
		class AdvertHolder {
			TextView usernameText;
			TextView subjectText;
			ImageView subjectIcon;
			ImageView bigIcon;
			ImageView avatarImage;
			TextView smallTagText;
			LinearLayout rootLayout;
			LinearLayout smallLayout;
			LinearLayout clickLayout;
			LinearLayout firstLayout;
		}
		class StopicHolder {
			ImageView iconImage;
			TextView subjectText;
			TextView replyCountText;
			TextView timeText;
			TextView usernameText;
			RelativeLayout rootLayout;
			ImageView replyCountIcon;
		}
		/**
		 * Does not notify the list. The fragment's removeItem calls notifyDataSetChanged after it.
		 * An out-of-range position throws IndexOutOfBoundsException.
		 */
		public void removeItem(int position) {
			items.remove(position);
		}
		public void addItems(List<Map<String, Object>> data) {
			// Drops adverts outside their start/end time window
			Iterator<Map<String, Object>> iterator = data.iterator();
			while (iterator.hasNext()) {
				Map<String, Object> map = iterator.next();
				// equals is called on the type value, so an item without "type" throws
				// NullPointerException here.
				if (map.get("type").equals("advert")) {
					// A non-numeric start or end time throws NumberFormatException out of
					// addItems, and through it out of showList.
					int advert_endtime = Integer.parseInt(map
							.get("advert_endtime").toString());
					int advert_starttime = Integer.parseInt(map
							.get("advert_starttime").toString());
					// Both times are compared in seconds.
					Long now = System.currentTimeMillis() / 1000;
					// A window applies only when both times are non-zero. For example, start 1000
					// and end 2000 with now at 2500 gives end < now, so the advert is removed. A 0
					// in either time keeps it.
					if (advert_endtime != 0 && advert_starttime != 0
							&& (advert_endtime < now || advert_starttime > now)) {
						iterator.remove();
					}
				}
			}
			// Appends after the existing rows. Callers wanting a replacement call clearItems
			// first, as showList does on refresh.
			items.addAll(data);
			notifyDataSetChanged();
		}
		/**
		 * Does not notify. showList always calls addItems right after it, and addItems does
		 * notify.
		 */
		public void clearItems() {
			items.clear();
		}
	}
	/**
	 * Restores the label, colors and selectedFilter of the first option. The existing popup is
	 * not touched.
	 */
	public void resetFilter() {
		// Needs initFilterPopup to have run first, otherwise the option text fields are null.
		typeText.setText("全部");
		// Only the next initHeaderView call sees this and inflates a fresh view.
		filterView = null;
		selectedFilter = 0;
		// 0xff6c9ed6 marks the selected option and 0xff888888 the others.
		allItemText.setTextColor(0xff6c9ed6);
		articleItemText.setTextColor(0xff888888);
		topicItemText.setTextColor(0xff888888);
	}
	private void initFilterPopup() {
		filterView = LayoutInflater.from(activity).inflate(
				R.layout.dialog_feed_list_title, null);
		View line3 = filterView
				.findViewById(R.id.v_feed_list_title_line3);
		allItemText = (TextView) filterView
				.findViewById(R.id.tv_feed_list_title_item1);
		articleItemText = (TextView) filterView
				.findViewById(R.id.tv_feed_list_title_item2);
		topicItemText = (TextView) filterView
				.findViewById(R.id.tv_feed_list_title_item3);
		LinearLayout ll_feed_list_title_item = (LinearLayout) filterView
				.findViewById(R.id.ll_feed_list_title_item);
		ll_feed_list_title_item
				.setBackgroundResource(R.drawable.feed_list_title_paixu);
		// Pads left, top and bottom by 10 dp and sets the option box height to 150 dp.
		ll_feed_list_title_item.setPadding(
				ActivityNavigator.dpToPx(activity, 10.0F),
				ActivityNavigator.dpToPx(activity, 10.0F), 0,
				ActivityNavigator.dpToPx(activity, 10.0F));
		ll_feed_list_title_item.getLayoutParams().height = ActivityNavigator
				.dpToPx(activity, 150.0F);
		// The third option and its divider are made visible, so all three choices show.
		line3.setVisibility(View.VISIBLE);
		topicItemText.setVisibility(View.VISIBLE);
		allItemText.setText("全部");
		articleItemText.setText("文章");
		topicItemText.setText("专题");

		OnClickListener listener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Greys out the previously selected option first, then highlights the tapped one.
				if (selectedFilter == 0) {
					allItemText.setTextColor(0xff888888);
				} else if (selectedFilter == 1) {
					articleItemText.setTextColor(0xff888888);
				} else if (selectedFilter == 2) {
					topicItemText.setTextColor(0xff888888);
				}

				if (v.getId() == R.id.tv_feed_list_title_item1) {
					allItemText.setTextColor(0xff6c9ed6);
					typeText.setText("全部");
					filterPopup.dismiss();
					selectedFilter = 0;
					// Each option sets its feed type and reloads. The third option's "stopicfeeds"
					// is the value showEmptyState checks. Tapping the current option reloads
					// again.
					activity.setGoodFeedType("upgradefeeds");
					activity.reloadFeeds();
				}else if (v.getId() == R.id.tv_feed_list_title_item2) {
					articleItemText.setTextColor(0xff6c9ed6);
					typeText.setText("文章");
					filterPopup.dismiss();
					selectedFilter = 1;
					activity.setGoodFeedType("classicthreadfeeds");
					activity.reloadFeeds();
				}else if (v.getId() == R.id.tv_feed_list_title_item3) {
					topicItemText.setTextColor(0xff6c9ed6);
					typeText.setText("专题");
					filterPopup.dismiss();
					selectedFilter = 2;
					activity.setGoodFeedType("stopicfeeds");
					activity.reloadFeeds();
				}
			}
		};
		allItemText.setOnClickListener(listener);
		articleItemText.setOnClickListener(listener);
		topicItemText.setOnClickListener(listener);
	}
	@Override
	public void onLoad() {
		// Load-more is delegated to the host, which is expected to answer with showList.
		activity.onLoadMore();
	}
	public void removeItem(int position) {
		// Removes by adapter position and then refreshes the list.
		adapter.removeItem(position);
		adapter.notifyDataSetChanged();
	}
	public void setNetworkState(boolean hasNetwork) {
		// Passes the network state on to the list view.
		listView.setHaveNetState(hasNetwork);
	}
}
