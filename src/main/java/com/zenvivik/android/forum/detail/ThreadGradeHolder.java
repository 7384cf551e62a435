/*
 * Renders a forum detail row listing graded threads, built from the JSON text in the item's
 * "threadlist" entry, with a "more" footer driven by "morecount". When the activity's remove
 * position is -10 and a tid is stored under "remove_post_success_tid" in the "zenvivik"
 * preferences, that thread is left out before drawing; if it was the only thread, the whole row is
 * removed from the adapter. Clicking a thread's reason opens the reply screen and sets the remove
 * position to -10, which turns this filter on for later binds. Avatar and username come from the
 * row's own map, so every child shows the same author.
 */
package com.zenvivik.android.forum.detail;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.style.DynamicDrawableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvivik.android.R;
import com.zenvivik.android.appwidget.ActivityNavigator;
import com.zenvivik.android.emoji.EmojiParser;
import com.zenvivik.android.util.ImageLoader2;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Row of graded threads. Each thread in "threadlist" gets its own inflated child inside container.
 */
public class ThreadGradeHolder extends ForumDetailHolder {

    /**
     * Set to 25 on each bind; this class never reads it.
     */
    private int threadLimit;
    private ImageView advertIcon;

    @Override
    public void bind(Object item) {
        Map<String, Object> data = (Map<String, Object>) item;
        bindThreads(data);
    }

    public ThreadGradeHolder(ViewGroup parent) {
        super(parent, R.layout.activity_forum_detail2_item_thread_grade);
        initViews();
    }

    /**
     * The list is parsed from the value's string form, so the map may hold either a JSONArray or
     * its text. A missing "threadlist" or "morecount" key throws; the exception is only logged and
     * the footer keeps its previous state.
     */
    public void bindThreads(Map<String, Object> threadinfo) {
        try {
            threadLimit = 25;
            JSONArray posts = new JSONArray(threadinfo.get("threadlist").toString());

            filterThreads(threadinfo, posts);
            // Only a morecount of exactly "0" hides "more"; any other value shows it.
            if (!(threadinfo.get("morecount").toString().equals("0"))) views.footer.setVisibility(View.VISIBLE);
            else views.footer.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void filterThreads(Map<String, Object> threadinfo, JSONArray posts) throws JSONException {
        // Holders are reused across rows, so old children are cleared first; without this each
        // bind would append to the previous row's threads.
        views.container.removeAllViews();
        if (activity.getRemovePosition() == -10) {
            SharedPreferences sp = activity.getSharedPreferences("zenvivik", Context.MODE_PRIVATE);
            int tid = sp.getInt("remove_post_success_tid", -1);
            // The default -1 means no tid is stored, and the list is drawn unchanged.
            if (tid != -1) {
                // When the single thread is the stored one, the whole row is removed from the
                // adapter and nothing is drawn.
                if (posts.length() == 1 && posts.getJSONObject(0).getInt("tid") == tid) {
                    activity.feedAdapter.remove(threadinfo);
                    return;
                }
                // Copies every thread except the stored tid. Example: tids [5, 7, 9] with stored
                // tid 7 give [5, 9], so two children are drawn. The stored tid and the remove
                // position are left as they are here, so the same filter applies on each later
                // bind.
                JSONArray posts_new = new JSONArray();
                for (int i=0; i<posts.length(); i++) {
                    JSONObject post = posts.getJSONObject(i);
                    if (post.getInt("tid") != tid) {
                        posts_new.put(posts.get(i));
                    }
                }
                posts = posts_new;
                addThreadViews(threadinfo, posts);
                return;
            }
        }

        addThreadViews(threadinfo, posts);
    }

    /**
     * Each thread gets a freshly inflated child, so any view whose state is not set below keeps
     * its layout default.
     */
    private void addThreadViews(final Map<String, Object> threadinfo, JSONArray posts) throws JSONException {
        for(int i = 0; i < posts.length(); i++){
            final JSONObject post = posts.getJSONObject(i);

            // Inflated without a parent; it is attached to the container only at the end of the
            // iteration.
            View byView = inflater.inflate(R.layout.activity_forum_detail2_item_thread_grade_middle, null);

            final View goodLine = byView.findViewById(R.id.b_forum_detail_good_line);
            final View goodView = byView.findViewById(R.id.b_forum_detail_good_view);
            ImageView postImg = (ImageView) byView.findViewById(R.id.iv_forum_detail_post_img);
            TextView postSubject = (TextView) byView.findViewById(R.id.iv_forum_detail_post_subject);

            LinearLayout replyList = (LinearLayout) byView.findViewById(R.id.ll_forum_detail_reply_list);

            LinearLayout postDigests = (LinearLayout) byView.findViewById(R.id.ll_forum_detail_post_digests);
            TextView postDigest1 = (TextView) byView.findViewById(R.id.tv_forum_detail_post_digest1);
            TextView postDigest2 = (TextView) byView.findViewById(R.id.tv_forum_detail_post_digest2);
            TextView postDigestCount = (TextView) byView.findViewById(R.id.tv_forum_detail_post_digest_count);
            TextView postComma = (TextView) byView.findViewById(R.id.tv_forum_detail_post_comma);

            ImageView digestIcon = (ImageView) byView.findViewById(R.id.iv_forum_detail_post_digests);

            LinearLayout postReason = (LinearLayout) byView.findViewById(R.id.ll_forum_detail_post_reason);
            TextView postReasonText = (TextView) byView.findViewById(R.id.tv_forum_detail_post_reason);

            RelativeLayout candidate = (RelativeLayout) byView.findViewById(R.id.rv_detail_candidate);

            ImageLoader2.loadImage(R.drawable.thread_grade, digestIcon, activity);

            ImageView avatar = (ImageView) byView.findViewById(R.id.iv_forum_detail_avatar);
            ImageView manager = (ImageView) byView.findViewById(R.id.iv_forum_detail_manager);
            TextView username = (TextView) byView.findViewById(R.id.tv_forum_detail_username);
            TextView advertisementUp = (TextView) byView.findViewById(R.id.tv_forum_detail_advertisement_up);
            manager.setVisibility(View.VISIBLE);
            advertisementUp.setText("选入本社精选");
            advertisementUp.setTextColor(activity.getResources().getColor(R.color.newred));
            // Avatar and username are read from threadinfo, not from the post, so they are the
            // same on every child in the row.
            ImageLoader2.loadImage(threadinfo.get("avatar").toString(), avatar, activity, R.drawable.ic_launcher_user_icon_y);

            username.setText(threadinfo.get("username").toString());

            // The divider shows between threads only. The last child's line is INVISIBLE, keeping
            // its space, while its spacer is GONE.
            if (i != posts.length() - 1){
                goodLine.setVisibility(View.VISIBLE);
                goodView.setVisibility(View.VISIBLE);
            }else {
                goodLine.setVisibility(View.INVISIBLE);
                goodView.setVisibility(View.GONE);
            }

            // An empty reason hides the block. Otherwise the text is emoji-parsed at size 13 with
            // baseline-aligned images.
            if (post.get("reason").toString().equals("")){
                postReason.setVisibility(View.GONE);
            }else {
                postReason.setVisibility(View.VISIBLE);
                postReasonText.setText(EmojiParser.getInstance().parse(activity, post.get("reason").toString(), 13, DynamicDrawableSpan.ALIGN_BASELINE));

                postReason.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // Any non-numeric fid, tid or reason_id throws NumberFormatException,
                            // which this catch does not handle. After a successful open, the
                            // remove position is set to -10.
                            ActivityNavigator.openReplyToCommentWithSubject(activity, Integer.parseInt(post.get("fid").toString()), Integer.parseInt(post.get("tid").toString()), Integer.parseInt(post.get("reason_id").toString()), threadinfo.get("username").toString(), false, "thread", 0, false, post.get("subject").toString());
                            activity.setRemovePosition(-10);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }

            try {
                JSONArray digests = post.getJSONArray("digestlist");
                // One name gets a blank separator and no second name; two names get the comma
                // string between them. For three or more, only the first name is set and the comma
                // and second name keep their layout state.
                if (digests.length() > 0) {
                    postDigests.setVisibility(View.VISIBLE);
                    postDigest1.setText(digests.getJSONObject(0).get("username").toString());
                    if (digests.length() == 1) {
                        postComma.setText(" ");
                        postDigest2.setVisibility(View.GONE);
                        postComma.setVisibility(View.VISIBLE);
                    } else if (digests.length() == 2) {
                        postComma.setText(activity.getString(R.string.forum_detail_thread_grade_come_comma));
                        postComma.setVisibility(View.VISIBLE);
                        postDigest2.setVisibility(View.VISIBLE);
                        postDigest2.setText(digests.getJSONObject(1).get("username").toString());
                    }
                } else {
                    postDigests.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Counts "1" and "2" use the fixed string; any other value fills the formatted string.
            // Example: "5" becomes the argument of forum_detail_thread_grade_digests.
            if (post.get("digests").toString().equals("1") || post.get("digests").toString().equals("2")) {
                postDigestCount.setText(activity.getString(R.string.forum_detail_thread_grade_digest));
            } else {
                postDigestCount.setText(activity.getString(R.string.forum_detail_thread_grade_digests, post.get("digests").toString()));
            }

            postSubject.setText(post.get("subject").toString());

            // An empty coversrc hides the image; otherwise it loads with ic_launcher_ic as the
            // placeholder.
            if (post.get("coversrc").toString().equals("")){
                postImg.setVisibility(View.GONE);
            }else {
                postImg.setVisibility(View.VISIBLE);
                ImageLoader2.loadImage(post.get("coversrc").toString(), postImg, activity, R.drawable.ic_launcher_ic);
            }

            candidate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // forumId is inherited; the tid, cover, subject, reply count and digest
                        // count are passed through as read from this thread's JSON.
                        ActivityNavigator.openPostDetailWithInfo(activity, forumId, Integer.parseInt(post.get("tid").toString()), post.get("coversrc").toString(), post.get("subject").toString(), post.get("posts").toString(), false, "1", post.get("digests").toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            views.container.addView(byView);
        }
    }

    /**
     * findCommonViews and findPostViews run first; the container and footer used by bindThreads
     * are then assigned from this layout.
     */
    private void initViews() {
        findCommonViews();
        findPostViews();

        views.container = (LinearLayout) findView(R.id.ll_forum_detail_good_list);
        views.footer = (LinearLayout) findView(R.id.ll_forum_detail_good_more);
        advertIcon = (ImageView) findView(R.id.tv_forum_detail_advertisement_up_right);
    }
}
