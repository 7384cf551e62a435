/*
 * View holder for an empty-state row in the forum detail list; each bind hides its empty_content
 * layout, so the row shows nothing whatever item it gets.
 */
package com.zenvivik.android.forum.detail;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.zenvivik.android.R;

import java.util.Map;

public class EmptyViewHolder extends com.zenvivik.android.jude95.BaseViewHolder {

    private LinearLayout emptyContent;

    @Override
    public void bind(Object item) {
        Map<String, Object> data = (Map<String, Object>) item;
        hideEmptyView(data);
    }

    public EmptyViewHolder(ViewGroup parent) {
        super(parent, R.layout.emptyview_forum_detail);

        emptyContent = (LinearLayout) findView(R.id.empty_content);
    }

    /**
     * The map argument is not read; the layout is set to GONE on every call.
     */
    public void hideEmptyView(Map<String, Object> threadinfo) {
        emptyContent.setVisibility(View.GONE);
    }
}
