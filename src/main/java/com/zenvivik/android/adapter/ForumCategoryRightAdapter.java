/*
 * Shows the right-hand list of forums in a category, each with a large icon, name, description and
 * member count, and opens a forum's detail page when its row is tapped. The list comes from
 * setItems and may be null, in which case the adapter shows no rows. Rows are recycled through a
 * ViewHolder. Each bind first puts a default drawable in the icon and then loads the real icon. It
 * also replaces the row's click listener, so the row opens the fid of the item it now shows.
 */
package com.zenvivik.android.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvivik.android.R;
import com.zenvivik.android.appwidget.ActivityNavigator;
import com.zenvivik.android.bean.Mresult;
import com.zenvivik.android.util.ImageLoader2;

import java.util.List;
import java.util.Map;

/** 版块右边的布局 */
public class ForumCategoryRightAdapter extends BaseAdapter {

    private List<Map<String, Object>> items; // 列表项 根据map数组返回值

    private Activity activity;

    private LayoutInflater inflater;

    @SuppressWarnings("unused")
    private String simpleName = this.getClass().getSimpleName();

    private boolean compact;
    private Mresult result = new Mresult();

    public ForumCategoryRightAdapter(Activity activity, boolean compact) {
        super();

        this.activity = activity;
        inflater = LayoutInflater.from(activity);

        this.compact = compact;
    }

    /**
     * Replaces the list without refreshing it; null is allowed and counts as empty.
     */
    public void setItems( List<Map<String, Object>> items) {
        this.items = items;
    }
    @Override
    public int getCount() {
        return items == null ? 0 : items.size();// 返回数组的长度
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressLint("NewApi")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The icon URL is derived by replacing every "small" with "big", so ".../icon_small.png"
        // becomes ".../icon_big.png". This runs outside the try, so a missing "icon" key throws.
        final Map<String, Object> item = this.items.get(position);
        ForumCategoryRightAdapter.ViewHolder holder;

        // 使用大图标
        String icon = item.get("icon").toString()
                .replaceAll("small", "big");

        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.activity_forum_category_right_item,null);
            holder.iconView = (ImageView) convertView.findViewById(R.id.iv_forum_category_right_icon);
            holder.nameText = (TextView) convertView.findViewById(R.id.tv_forum_category_right_name);
            holder.goodNumText = (TextView) convertView.findViewById(R.id.tv_forum_category_right_good_num);
            holder.userNumText = (TextView) convertView.findViewById(R.id.tv_forum_category_right_user_num);

            convertView.setTag(holder);

            // The placeholder stays visible until the network image arrives.
            ImageLoader2.showDrawable(activity, holder.iconView, R.drawable.ic_launcher_ic);
        } else {
            holder = (ForumCategoryRightAdapter.ViewHolder) convertView.getTag();
            // 复用时先重置为默认图，避免滑动时先显示其他项的图片
            ImageLoader2.showDrawable(activity, holder.iconView, R.drawable.ic_launcher_ic);
        }

        // Errors while filling the row are printed, and the row is still returned, possibly only
        // partly filled.
        try {
            /**
             设置图片
             **/
            ImageLoader2.loadImage(icon, holder.iconView, activity);
            holder.nameText.setText(item.get("name") == null ? "" : item.get("name").toString());
            // String concatenation turns a missing "users" value into the text "null".
            holder.userNumText.setText(item.get("users") + "人已加入 ");
            holder.goodNumText.setText(item.get("description") == null ? "" : item.get("description").toString());


            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // The fid is parsed only when the row is tapped, outside the try above, so a
                    // non-numeric fid fails at click time.
                    ActivityNavigator.openForumDetail(activity, Integer.parseInt(item.get("fid").toString()));
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

        return convertView;
    }

    class ViewHolder {
        ImageView iconView;
        TextView nameText;
        TextView goodNumText, userNumText;
    }
}
