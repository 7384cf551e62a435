/*
 * Title bar row of the forum detail list, with a menu label that opens a popup for choosing how
 * the feed is sorted. Binding sets the label from the activity's current feedType and attaches a
 * click listener. The first click builds the popup once through ensurePopup and bindPopupItems;
 * later clicks reuse it. Picking an item highlights it, updates the label, stores a new feed type
 * on the activity, dismisses the popup and then asks the activity to reload its feeds.
 */
package com.zenvivik.android.forum.detail;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvivik.android.R;
import com.zenvivik.android.appwidget.ActivityNavigator;

import java.util.Map;

public class ForumTitleBarHolder extends ForumDetailHolder {

    /**
     * Set to 1 when the recommendation sort is picked; nothing in this class reads it.
     */
    private int sortType = 0;

    private TextView menuText;
    /**
     * Created lazily on the first menu click and kept for the life of the holder.
     */
    private PopupWindow sortPopup;
    /**
     * Inflated popup content, kept so the item listeners are bound only once.
     */
    private View dialogView;

    @Override
    public void bind(Object item) {
        Map<String, Object> data = (Map<String, Object>) item;
        updateTitle(data);
    }

    public ForumTitleBarHolder(ViewGroup parent) {
        super(parent, R.layout.activity_forum_detail2_item_title_bar);

        menuText = (TextView) findView(R.id.iv_forum_detail_title_menu_text);
    }

    /**
     * Only "newthreadfeeds" and "digestformod_all" change the label; any other feed type keeps the
     * text from the layout. The listener is set again on each bind. Any exception here, such as
     * from a null feedType, is only logged, and then no click listener is attached.
     */
    public void updateTitle(Map<String, Object> threadinfo) {
        try {
            if (activity.feedType.equals("newthreadfeeds")) {
                menuText.setText("按最新文章排序");
            } else if (activity.feedType.equals("digestformod_all")) {
                menuText.setText("按推荐值排序");
            }

            menuText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (sortPopup == null) {
                        ensurePopup(v);
                    }
                    // The negative offsets move the popup 10dp left and 35dp up from the anchor's
                    // lower-left corner, so it overlaps the menu label instead of opening below
                    // it.
                    sortPopup.showAsDropDown(v, -ActivityNavigator.dpToPx(activity, 10.0F), -ActivityNavigator.dpToPx(activity, 35.0F));
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * menuText is the clicked view passed in from ensurePopup, so the labels set here change the
     * same TextView that opened the popup.
     */
    private void bindPopupItems(final View popupView, final TextView menuText) {
        final TextView tvItem1 = (TextView) popupView.findViewById(R.id.tv_feed_list_title_item1);
        final TextView tvItem2 = (TextView) popupView.findViewById(R.id.tv_feed_list_title_item2);
        final TextView tvItem3 = (TextView) popupView.findViewById(R.id.tv_feed_list_title_item3);
        final LinearLayout llItem = (LinearLayout) popupView.findViewById(R.id.ll_feed_list_title_item);
        llItem.setBackgroundResource(R.drawable.feed_list_title_paixu);
        final RelativeLayout rlRoot = (RelativeLayout) popupView.findViewById(R.id.rl_root);
        // Managers get a third, recommendation-sort item and its divider; the box gets 10dp
        // padding on three sides and a fixed 150dp height to fit it.
        if (isManager) {
            tvItem3.setVisibility(View.VISIBLE);
            View v_feed_list_title_line3 = popupView.findViewById(R.id.v_feed_list_title_line3);
            v_feed_list_title_line3.setVisibility(View.VISIBLE);
            llItem.setPadding(
                    ActivityNavigator.dpToPx(activity, 10.0F),
                    ActivityNavigator.dpToPx(activity, 10.0F),
                    0,
                    ActivityNavigator.dpToPx(activity, 10.0F));
            llItem.getLayoutParams().height = ActivityNavigator.dpToPx(activity, 150.0F);

            tvItem3.setText("按"+"推荐值排序");
        }
        // Highlights the item matching the current feed type in 0xff6c9ed6 and greys the default
        // item. For "allfeeds" nothing is changed, so the colours come from the layout.
        if (activity != null) {
            if (activity.feedType.equals("newthreadfeeds")) {
                tvItem2.setTextColor(0xff6c9ed6);
                tvItem1.setTextColor(Color.GRAY);
                menuText.setText("按最新文章排序");
            } else if (activity.feedType.equals("digestformod_all")) {
                tvItem3.setTextColor(0xff6c9ed6);
                tvItem1.setTextColor(Color.GRAY);
                menuText.setText("按推荐值排序");
            }
        }

        // One listener serves all three items and the root. It uses sortPopup, which ensurePopup
        // assigns after this method returns; clicks come only once the popup is shown, so the
        // field is set by then.
        View.OnClickListener itemListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Each branch marks the chosen item, sets the label and the activity's feed type,
                // and dismisses before reloading, so the reload sees the new type.
                if (v.getId() == R.id.tv_feed_list_title_item1) {
                    tvItem1.setTextColor(0xff6c9ed6);
                    tvItem2.setTextColor(Color.GRAY);
                    tvItem3.setTextColor(Color.GRAY);
                    menuText.setText("默认排序");
                    activity.setFeedType("allfeeds");
                    sortPopup.dismiss();
                    activity.reloadFeeds();
                } else if (v.getId() == R.id.tv_feed_list_title_item2) {
                    tvItem2.setTextColor(0xff6c9ed6);
                    tvItem1.setTextColor(Color.GRAY);
                    tvItem3.setTextColor(Color.GRAY);
                    menuText.setText("按最新文章排序");
                    activity.setFeedType("newthreadfeeds");
                    sortPopup.dismiss();
                    activity.reloadFeeds();
                } else if (v.getId() == R.id.tv_feed_list_title_item3) {
                    tvItem2.setTextColor(Color.GRAY);
                    tvItem1.setTextColor(Color.GRAY);
                    tvItem3.setTextColor(0xff6c9ed6);
                    menuText.setText("按推荐值排序");
                    sortType = 1;
                    activity.setFeedType("digestformod_all");
                    sortPopup.dismiss();
                    activity.reloadFeeds();
                } else if (v.getId() == R.id.rl_root) {
                    sortPopup.dismiss();
                }
            }

        };

        tvItem1.setOnClickListener(itemListener);
        tvItem2.setOnClickListener(itemListener);
        tvItem3.setOnClickListener(itemListener);
        rlRoot.setOnClickListener(itemListener);
    }

    /**
     * Both checks stand alone, so a popup can be built around an existing dialogView without
     * binding its items a second time.
     */
    private void ensurePopup(View v) {
        if (dialogView == null) {
            dialogView = inflater.inflate(R.layout.dialog_feed_list_title, null);
            bindPopupItems(dialogView, (TextView) v);
        }
        if (sortPopup == null) {
            // The final true makes the window focusable; together with setOutsideTouchable, taps
            // outside it reach the popup instead of the screen below.
            sortPopup = new PopupWindow(dialogView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            sortPopup.setFocusable(true);
            sortPopup.setOutsideTouchable(true);
            // An empty bitmap drawable gives the popup a non-null background with no visible
            // image.
            Drawable bgDrawable = new BitmapDrawable(activity.getResources(), (Bitmap) null);
            sortPopup.setBackgroundDrawable(bgDrawable);
        }
    }
}
