/*
 * Binds one digest feed entry in the forum detail list. bind casts the row data to a map, and
 * bindDigest fills the shared header and post views from the base holder, then the reason row and
 * the digest count. The map's "threadinfo" value is a JSON string; it is parsed into the post
 * object that both bindPost and bindDigestInfo read. For managers viewing the "digestformod_all"
 * feed the row can be swiped away: the row leaves the adapter at once, and a background thread
 * then asks the server to move the thread off the list. setup must be called before binding, and
 * setAdapter must also be called when a manager binds.
 */
package com.zenvivik.android.forum.detail;

import android.text.style.DynamicDrawableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvivik.android.R;
import com.zenvivik.android.adapter.ForumDetailAdapter;
import com.zenvivik.android.appwidget.ActivityNavigator;
import com.zenvivik.android.appwidget.ApiClient;
import com.zenvivik.android.emoji.EmojiParser;
import com.zenvivik.android.swipe.SwipeCallback;
import com.zenvivik.android.swipe.SwipeLayout;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DigestItemHolder extends ForumDetailHolder {
    private SwipeLayout swipeLayout;
    private LinearLayout digestReasonView;
    private RelativeLayout candidateLayout;
    private TextView digestReasonText;
    private TextView digestCountText;
    private int position = -1;
    private ForumDetailAdapter adapter;
    private int pendingCount = 0;

    @Override
    public void bind(Object data) {
        bindDigest((Map<String, Object>) data);
    }

    /**
     * The base find methods run before the digest-specific lookups, so the shared Views are filled
     * before any bind call uses them.
     */
    public DigestItemHolder(ViewGroup parent) {
        super(parent, R.layout.activity_forum_detail2_item_digest);
        findCommonViews();
        findPostViews();
        digestReasonView = (LinearLayout) itemView.findViewById(R.id.ll_forum_detail_digest_reason);
        candidateLayout = (RelativeLayout) itemView.findViewById(R.id.rl_detail_candidate);
        digestReasonText = (TextView) itemView.findViewById(R.id.tv_forum_detail_digest_reason);
        digestCountText = (TextView) itemView.findViewById(R.id.tv_forum_detail_post_digests);
        swipeLayout = (SwipeLayout) itemView.findViewById(R.id.sdv_root);
    }

    public void bindDigest(final Map<String, Object> digest) {
        try {
            // Type 2 selects the feed-entry header style in bindHeader.
            bindHeader(digest, 2);
            final JSONObject info = new JSONObject(digest.get("threadinfo").toString());
            // candidateLayout is the view that receives the tap-to-open-post listener.
            bindPost(digest, info, candidateLayout);
            bindDigestInfo(digest, info);
            // Holders are recycled, so swipe is switched off on every bind and switched back on
            // only for the manager feed below.
            swipeLayout.setSwipeEnabled(false);
            if (isManager && activity.getFeedType().equals("digestformod_all")) {
                swipeLayout.setSwipeEnabled(true);
                swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
                swipeLayout.addSwipeListener(new SwipeCallback() {
                    @Override
                    public void onDelete(final SwipeLayout layout, int delay) {
                        // Removes the item from the list, then reports it to the server in the background
                        layout.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Adapter positions are one ahead of data indexes. A holder at
                                // position 5 removes data item 4, notifies removal at 5 and
                                // refreshes the range from index 4 on.
                                Map<String, Object> item = (Map<String, Object>) adapter.getItem(getPosition() - 1);
                                adapter.swipeDelegate.removeShownLayout(swipeLayout);
                                adapter.remove(getPosition() - 1);
                                adapter.notifyItemRemoved(getPosition());
                                adapter.notifyItemRangeChanged(getPosition() - 1, adapter.getItemCount());
                                adapter.swipeDelegate.closeAllItems();
                                // The server call runs off the UI thread. The row is already gone
                                // locally, and a failure is only printed, with nothing restored.
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            ApiClient apiClient = new ApiClient(activity);
                                            JSONObject info = new JSONObject(digest.get("threadinfo").toString());
                                            apiClient.moveThreadFromList(Integer.parseInt(info.get("tid").toString()), forumId);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }).start();
                            }
                        }, delay);
                    }
                });
                // This dereferences adapter, so setAdapter must have been called before a manager
                // binds this feed.
                adapter.swipeDelegate.bindView(itemView, getPosition());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void bindDigestInfo(final Map<String, Object> digest, final JSONObject info) throws JSONException {
        // An empty reason hides the whole reason row. A non-empty one is rendered with emoji at
        // size 13, and tapping it opens a reply to the comment given by "reason_id".
        if (digest.get("reason").toString().equals("")) {
            digestReasonView.setVisibility(View.GONE);
        } else {
            digestReasonView.setVisibility(View.VISIBLE);
            digestReasonText.setText(EmojiParser.getInstance().parse(activity, digest.get("reason").toString(), 13, DynamicDrawableSpan.ALIGN_BASELINE));
            digestReasonView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        ActivityNavigator.openReplyToCommentWithSubject(activity, forumId, Integer.parseInt(info.get("tid").toString()), Integer.parseInt(digest.get("reason_id").toString()), activity.replyToName, false, "thread", 0, false, info.get("subject").toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            });
        }

        // Managers see the thread's "all_digests" total for both entry types. Other users see "+1"
        // for "digest_one", or "+N" where N is the length of "digestlist"; for example, three
        // entries give "+3".
        if (digest.get("type").equals("digest_one")) {
            if (isManager) {
                digestCountText.setText(String.valueOf(new JSONObject(digest.get("threadinfo").toString()).get("all_digests")));
            } else {
                digestCountText.setText("+1");
            }
        } else {
            if (isManager) {
                digestCountText.setText(String.valueOf(new JSONObject(digest.get("threadinfo").toString()).get("all_digests")));
            } else {
                JSONArray digestList = new JSONArray(digest.get("digestlist").toString());
                digestCountText.setText("+" + digestList.length());
            }
        }
    }

    public void setAdapter(ForumDetailAdapter adapter) {
        this.adapter = adapter;
    }
}
