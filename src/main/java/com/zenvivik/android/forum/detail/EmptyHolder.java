/*
 * Shows the empty or load-failure state of the forum detail list, choosing one case from keys in
 * the row map. Branches are checked in order, so "ismanage" wins over "type" and "failedtoload". A
 * map that matches none of the values hides the content.
 */
package com.zenvivik.android.forum.detail;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvivik.android.R;

import java.util.Map;

public class EmptyHolder extends ForumDetailHolder {
    private LinearLayout emptyContent;
    private LinearLayout emptyView;
    private ImageView emptyIcon;
    private TextView emptyTitle;
    private TextView emptySubtitle;
    private View emptyPanel1, emptyPanel2;
    private LinearLayout emptyPanel3;

    @Override
    public void bind(Object data) {
        Map<String, Object> m = (Map<String, Object>) data;
        bindEmpty(m);
    }

    public EmptyHolder(ViewGroup parent) {
        super(parent, R.layout.emptyview_forum_detail);
        emptyContent = (LinearLayout) findView(R.id.empty_content);
        emptyView = (LinearLayout) findView(R.id.empty_view);
        emptyIcon = (ImageView) findView(R.id.empty_icon);
        emptyTitle = (TextView) findView(R.id.empty_text1);
        emptySubtitle = (TextView) findView(R.id.empty_text2);
        emptyPanel1 = findView(R.id.empty_view1);
        emptyPanel2 = findView(R.id.empty_view2);
        emptyPanel3 = (LinearLayout) findView(R.id.empty_view3);
    }

    public void bindEmpty(Map<String, Object> digest) {
        // The holder is reused, so both containers are reset before a case is chosen.
        emptyView.setVisibility(View.GONE);
        emptyContent.setVisibility(View.VISIBLE);
        if (digest.containsKey("ismanage") && digest.get("ismanage").toString().equals("1")) {
            emptyIcon.setBackgroundResource(R.drawable.empty_huidongtai_m);
            emptyTitle.setText("没有待选文章可排序");
            emptySubtitle.setText("和社员一起推荐新文章吧");
        } else if (digest.containsKey("ismanage") && digest.get("ismanage").toString().equals("0")) {
            emptyIcon.setBackgroundResource(R.drawable.empty_huidongtai);
            emptyTitle.setText("这个精选社里静悄悄~");
            emptySubtitle.setText("先去推荐喜欢的文章吧~");
        } else if (digest.containsKey("type") && digest.get("type").toString().equals("null")) {
            emptyContent.setVisibility(View.GONE);
        } else if (digest.containsKey("failedtoload") && digest.get("failedtoload").toString().equals("1")) {
            emptyView.setVisibility(View.VISIBLE);
            emptyView.setBackgroundColor(0xfff5f5f5);
            emptyPanel1.setVisibility(View.VISIBLE);
            emptyPanel2.setVisibility(View.VISIBLE);
            emptyPanel3.setVisibility(View.GONE);
        } else {
            emptyContent.setVisibility(View.GONE);
        }
    }
}
