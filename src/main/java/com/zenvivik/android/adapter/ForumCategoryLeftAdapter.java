/*
 * Shows the left-hand list of forum categories, one row per map with its "name" and "cateid". The
 * row whose position equals the selected index gets blue text, and all other rows get gray text.
 * The index starts at -1, so nothing is highlighted until setSelectedIndex or setSelectedPosition
 * is called, and neither setter refreshes the list.
 */
package com.zenvivik.android.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvivik.android.R;

import java.util.List;
import java.util.Map;

/** 版块左边的布局 */
public class ForumCategoryLeftAdapter extends BaseAdapter {

    private List<Map<String, Object>> categories;
    /**
     * -1 can never equal a row position, since positions start at 0.
     */
    private int selectedIndex = -1;
    private Context context;
    private String tag;

    public ForumCategoryLeftAdapter(){
        super();
    }

    public ForumCategoryLeftAdapter(Context context,
                                    List<Map<String, Object>> list, int index, String tag) {
        this.tag = tag;
        this.categories = list;
        this.context = context;
    }

    /**
     * Both setters write the same field; call notifyDataSetChanged afterwards so the colours
     * change.
     */
    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    public void setSelectedPosition(int position) {
        this.selectedIndex = position;
    }

    @Override
    public int getCount() {
        return categories.size();
    }

    @Override
    public Object getItem(int position) {
        return categories.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressLint("ViewHolder")
    @Override
    public View getView(int position, View arg1, ViewGroup arg2) {
        // Inflates a new row on every call and ignores the recycled view, which the ViewHolder
        // lint suppression acknowledges.
        arg1 =  LayoutInflater.from(context).inflate(R.layout.activity_forum_category_left_item,null);
        TextView itemName = (TextView) arg1.findViewById(R.id.tv_forum_category_left_two_item_name);
        LinearLayout contentLinear=(LinearLayout)arg1.findViewById(R.id.ll_forum_category_left_two_item_name);
        TextView  cateid=(TextView)arg1.findViewById(R.id.tv_forum_category_left_item_cateid);
        contentLinear.setVisibility(View.VISIBLE);
        // Both keys must be present and non-null, since toString is called on them directly.
        itemName.setText(categories.get(position).get("name").toString());
        cateid.setText(categories.get(position).get("cateid").toString());
        // For example, with selectedIndex 2 only the third row turns blue.
        if (selectedIndex == position) {
            itemName.setTextColor(context.getResources().getColor(R.color.newblue));
        } else {
            itemName.setTextColor(context.getResources().getColor(R.color.System_content_text_gray));
        }
        return arg1;
    }
}
