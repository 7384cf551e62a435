/*
 * View holder for a special-topic row in the forum detail list. The constructor inflates the topic
 * layout and fills the inherited views holder with the candidate container, icon, subject text and
 * reply count; each bind then hides the candidate container.
 */
package com.zenvivik.android.forum.detail;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvivik.android.R;

import java.util.Map;

public class SpecialTopicHolder extends ForumDetailHolder {

    @Override
    public void bind(Object item) {
        Map<String, Object> data = (Map<String, Object>) item;
        hideCandidate(data);
    }

    public SpecialTopicHolder(ViewGroup parent) {
        super(parent, R.layout.activity_forum_detail2_item_stopic);
        initViews();
    }

    /**
     * The map argument is not read; the container is hidden whatever the data.
     */
    public void hideCandidate(Map<String, Object> threadinfo) {
        views.extraContainer.setVisibility(View.GONE);
    }

    /**
     * findCommonViews runs first, then the fields specific to this layout are assigned on top of
     * the shared views holder.
     */
    private void initViews() {
        findCommonViews();

        views.extraContainer = (LinearLayout) findView(R.id.ll_detail_candidate);
        views.badge = (ImageView) findView(R.id.iv_forum_detail_stopic_icon);
        views.extraText = (TextView) findView(R.id.tv_forum_detail_stopic_subject);
        views.replyCount = (TextView) findView(R.id.iv_forum_detail_reply_count);
    }
}
