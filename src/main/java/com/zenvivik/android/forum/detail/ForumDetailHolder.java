/*
 * Base view holder for forum detail rows; it binds a feed entry's header, post card and reply
 * previews. setup stores the activity, forum identity and manager flag that every helper reads.
 * Subclasses call findCommonViews and findPostViews in their constructors to fill the shared Views
 * object. bindPost sets the subject, cover and click target, then calls bindReplies, which hands
 * the reply array to renderReplies, which builds each line through buildReplyText. Manager status
 * changes what the header and the title-right label show, and digestCount sets how many avatars
 * fit in the first header row.
 */
package com.zenvivik.android.forum.detail;

import android.annotation.SuppressLint;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.DynamicDrawableSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.zenvivik.android.R;
import com.zenvivik.android.activitys.ForumDetailActivity;
import com.zenvivik.android.appwidget.ActivityNavigator;
import com.zenvivik.android.emoji.EmojiParser;
import com.zenvivik.android.jude95.BaseViewHolder;
import com.zenvivik.android.util.ImageLoader2;
import com.zenvivik.android.view.CircularImage;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ForumDetailHolder extends BaseViewHolder<Object> {
    protected ForumDetailActivity activity;
    protected String forumType;
    protected String forumKey;
    protected int forumId;
    protected boolean isManager;
    protected boolean showSelect;
    protected int digestCount;
    protected Views views = new Views();
    protected LayoutInflater inflater;

    protected ForumDetailHolder(ViewGroup parent, int layoutId) {
        super(parent, layoutId);
    }

    /**
     * This must run before any bind call. The helpers use activity for resources, image loading
     * and navigation, and use forumId for every screen they open.
     */
    public void setup(ForumDetailActivity activity, String type, final String forumKey, final int forumId, boolean isManager) {
        this.forumId = forumId;
        this.activity = activity;
        this.forumType = type;
        this.forumKey = forumKey;
        this.isManager = isManager;
        this.inflater = LayoutInflater.from(activity);
    }


    public void setShowSelect(boolean showSelect) {
        this.showSelect = showSelect;
    }

    /**
     * Sets the first-row capacity that bindHeader uses when it lays out the avatars of a
     * "digest_more" entry.
     */
    public void setDigestCount(int digestCount) {
        this.digestCount = digestCount;
    }

    /**
     * Rebuilds the reply preview from scratch. Each reply becomes one text line of name,
     * full-width colon and message, and a trailing link can be added for replies not shown.
     */
    protected void renderReplies(final LinearLayout replyList, JSONArray replies, final int tid, int extraReplyCount) throws JSONException {
        // Clearing first keeps a recycled holder from stacking the previous row's replies.
        replyList.removeAllViews();
        for (int i = 0; i < replies.length(); i++) {
            TextView replyText = new TextView(activity);
            replyText.setSelected(false);
            replyText.setBackgroundDrawable(null);
            replyText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            if (i != 0) {
                // Every line after the first gets 4dp of top spacing.
                replyText.setPadding(0, ActivityNavigator.dpToPx(activity, 4), 0, 0);
            }
            // LinkMovementMethod routes taps to the ClickableSpans that buildReplyText adds.
            replyText.setMovementMethod(LinkMovementMethod.getInstance());
            replyText.setFocusable(false);
            replyText.setClickable(false);
            replyText.setLongClickable(false);
            String replyBy = replies.getJSONObject(i).get("username").toString();
            String reply = replyBy + "：" + replies.getJSONObject(i).get("message").toString();
            SpannableString replySub = EmojiParser.getInstance().parse(activity, reply, 12, DynamicDrawableSpan.ALIGN_BASELINE);
            replyText.setText(buildReplyText(replyBy, replySub, replies.getJSONObject(i), tid));
            // A transparent highlight keeps a tapped span from flashing a selection color.
            replyText.setHighlightColor(ContextCompat.getColor(activity, android.R.color.transparent));
            replyList.addView(replyText);
        }
        // A zero or negative count adds no row. bindReplies can pass a negative count when "posts"
        // is lower than the number it subtracts.
        if (extraReplyCount > 0) {
            TextView extraText = new TextView(activity);
            extraText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            extraText.setPadding(0, ActivityNavigator.dpToPx(activity, 4), 0, 0);
            extraText.setText("更多" + extraReplyCount + "条回复");
            extraText.setTextColor(activity.getResources().getColor(R.color.dynamic_type));
            extraText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the digest-and-reply screen in "reply" mode for this thread.
                    ActivityNavigator.openDigestAndReply(activity, forumId, tid, 0, 0, "reply");
                }
            });
            replyList.addView(extraText);
        }
    }

    /**
     * Splits the line into two spans at the username length. For example, "amy：hi" gets 0–3 as the
     * blue name span and 3–6 as the gray message span.
     */
    protected SpannableStringBuilder buildReplyText(final String replyBy, SpannableString replySub, final JSONObject reply, final int tid) {
        SpannableStringBuilder res = new SpannableStringBuilder(replySub);
        // The name span has an empty click handler; it only colors the name blue without an
        // underline.
        ClickableSpan replyBySpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
                ds.bgColor = ContextCompat.getColor(activity, R.color.transparent);
                ds.setColor(activity.getResources().getColor(R.color.newblue));
            }
        };
        // Tapping the message opens a reply to this specific comment, using its "replyid",
        // "username" and "uid". Parse failures are only logged.
        ClickableSpan clickSpan = new ClickableSpan() {
            @Override
            public void onClick(View v) {
                try {
                    ActivityNavigator.openReplyToCommentWithSubject(activity, forumId, tid, Integer.parseInt(reply.get("replyid").toString()), reply.get("username").toString(), false, "", Integer.parseInt(reply.get("uid").toString()), false, "");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
                ds.bgColor = ContextCompat.getColor(activity, R.color.transparent);
                ds.setColor(activity.getResources().getColor(R.color.replygary));
            }
        };
        // SPAN_EXCLUSIVE_INCLUSIVE makes text inserted at a span's end extend that span.
        res.setSpan(clickSpan, replyBy.length(), replySub.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        res.setSpan(replyBySpan, 0, replyBy.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        return res;
    }

    /**
     * type 0/1 are the manager-style headers, 2 is a feed entry, and only 3 swaps advertisementUp
     * for advertisement.
     */
    protected void bindHeader(final Map<String, Object> feed, int type) throws JSONException {
        // Resetting to the default avatar first keeps a recycled row from showing the previous
        // user's picture while the new one loads.
        views.avatar.setImageResource(R.drawable.ic_launcher_user_icon_y);
        ImageLoader2.loadImage(feed.get("avatar").toString(), views.avatar, activity);
        views.username.setText(feed.get("username").toString());
        switch (type) {
            case 0:
            case 1:
                views.levelIcon.setVisibility(View.GONE);
                views.classic.setVisibility(View.GONE);
                views.managerIcon.setVisibility(View.VISIBLE);
                if (type == 0) {
                    views.advertisementUp.setText("选入本社精选");
                }
                views.advertisementUp.setTextColor(activity.getResources().getColor(R.color.newred));
                if (type == 1) {
                    views.advertisementUp.setText("发布专题");
                }
                views.advertisementUp.setTextColor(activity.getResources().getColor(R.color.replygary));
                views.titleRightContainer.setVisibility(View.GONE);
                break;
            case 2:
                views.advertisementUp.setText(feed.get("typestr").toString());
                views.advertisementUp.setTextColor(activity.getResources().getColor(R.color.replygary));
                views.titleIcons.removeAllViews();
                // For "digest_more" the single-user name and badges are hidden. When "digestlist"
                // is non-empty, the avatar is replaced by a row of 21dp circular avatars, one per
                // entry.
                if (feed.get("type").toString().equals("digest_more")) {
                    views.levelIcon.setVisibility(View.GONE);
                    views.classic.setVisibility(View.GONE);
                    views.username.setVisibility(View.GONE);
                    JSONArray digestList = new JSONArray(feed.get("digestlist").toString());
                    // The second row starts hidden and only reappears once an index reaches
                    // digestCount.
                    views.titleIconsSecond.setVisibility(View.GONE);
                    if (digestList.length() > 0) {
                        views.avatar.setVisibility(View.GONE);
                        views.username.setVisibility(View.GONE);
                        views.titleIcons.setVisibility(View.VISIBLE);
                        for (int i = 0; i < digestList.length(); i++) {
                            CircularImage image = new CircularImage(activity);
                            LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(ActivityNavigator.dpToPx(activity, 21), ActivityNavigator.dpToPx(activity, 21));
                            // Every avatar except the last one overall and the last one of the
                            // first row gets a 6dp right margin.
                            if (i != (digestList.length() - 1) && i != (digestCount - 1)) {
                                layout.setMargins(0, 0, ActivityNavigator.dpToPx(activity, 6), 0);
                            }
                            image.setLayoutParams(layout);
                            ImageLoader2.loadImage(digestList.getJSONObject(i).get("avatar").toString(), image, activity, R.drawable.ic_launcher_user_icon_y);
                            // Avatars beyond the first row go into the second container
                            if (i > digestCount - 1) {
                                if (i == digestCount) {
                                    views.titleIconsSecond.removeAllViews();
                                    views.titleIconsSecond.setVisibility(View.VISIBLE);
                                }
                                views.titleIconsSecond.addView(image);
                            } else {
                                views.titleIcons.addView(image, i);
                            }
                        }
                    }
                } else {
                    views.avatar.setVisibility(View.VISIBLE);
                    views.username.setVisibility(View.VISIBLE);
                    views.titleIcons.setVisibility(View.GONE);
                    // Forum managers show the manager icon instead of a level. For other users,
                    // "ustars" of 0 hides the level icon, and 1 to 5 load the matching level
                    // drawable.
                    if (feed.get("is_forum_manage").toString().equals("1")) {
                        views.managerIcon.setVisibility(View.VISIBLE);
                        views.classic.setVisibility(View.GONE);
                        views.levelIcon.setVisibility(View.GONE);
                    } else {
                        views.managerIcon.setVisibility(View.GONE);
                        if (feed.get("ustars").toString().equals("0")) {
                            views.levelIcon.setVisibility(View.GONE);
                        } else {
                            views.levelIcon.setVisibility(View.VISIBLE);
                            if (feed.get("ustars").toString().equals("1")) {
                                Glide.with(activity).load(R.drawable.lv1).dontAnimate().into(views.levelIcon);
                            } else if (feed.get("ustars").toString().equals("2")) {
                                Glide.with(activity).load(R.drawable.lv2).dontAnimate().into(views.levelIcon);
                            } else if (feed.get("ustars").toString().equals("3")) {
                                Glide.with(activity).load(R.drawable.lv3).dontAnimate().into(views.levelIcon);
                            } else if (feed.get("ustars").toString().equals("4")) {
                                Glide.with(activity).load(R.drawable.lv4).dontAnimate().into(views.levelIcon);
                            } else if (feed.get("ustars").toString().equals("5")) {
                                Glide.with(activity).load(R.drawable.lv5).dontAnimate().into(views.levelIcon);
                            }
                        }
                    }
                }
                break;
            // Any type other than 0 to 2 only hides the level icon.
            default:
                views.levelIcon.setVisibility(View.GONE);
                break;
        }
        // Only type 3 shows the advertisement label; every other type shows advertisementUp.
        if (type != 3) {
            views.advertisementUp.setVisibility(View.VISIBLE);
            views.advertisement.setVisibility(View.GONE);
        } else {
            views.advertisementUp.setVisibility(View.GONE);
            views.advertisement.setVisibility(View.VISIBLE);
        }
    }

    @SuppressLint("NewApi")
    protected void bindPost(final Map<String, Object> feed, final JSONObject post, final View view) throws JSONException {
        // In the "newthreadfeeds" feed, the date goes to the dateline view for managers and to the
        // gray title-right label for other users.
        if (activity.feedType.equals("newthreadfeeds")) {
            if (isManager) {
                views.dateline.setText(feed.get("dateline").toString());
                views.dateline.setVisibility(View.VISIBLE);
            } else {
                views.titleRight.setTextColor(activity.getResources().getColor(R.color.replygary));
                views.titleRight.setText(feed.get("dateline").toString());
                views.titleRight.setVisibility(View.VISIBLE);
            }
        }
        // For managers, title-right then becomes the red credit label, which shows at least 1. An
        // all_credits of 0 or less displays 1, and 7 displays 7. Tapping the label opens the
        // digest-and-reply screen in "digest" mode.
        if (isManager) {
            views.titleRight.setTextColor(0xfff6746a);
            if (post.getInt("all_credits") > 0) {
                views.titleRight.setText("推荐值" + post.get("all_credits").toString());
            } else {
                views.titleRight.setText("推荐值1");
            }
            views.titleRight.setVisibility(View.VISIBLE);
            views.titleRight.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        ActivityNavigator.openDigestAndReply(activity, forumId, post.getInt("tid"), 0, 0, "digest");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
        views.postSubject.setText(post.get("subject").toString());
        // A non-empty "coversrc" shows the cover, with the launcher icon as placeholder, and sets
        // the subject padding to 10dp. Without a cover the image is hidden and the subject gets
        // 20dp on each side.
        if (!post.getString("coversrc").equals("")) {
            views.postImage.setImageResource(R.drawable.ic_launcher);
            views.postImage.setVisibility(View.VISIBLE);
            Glide.with(activity).load((post.get("coversrc").toString())).placeholder(R.drawable.ic_launcher).into(views.postImage);
            views.postSubject.setPadding(ActivityNavigator.dpToPx(activity, 10), 0, ActivityNavigator.dpToPx(activity, 10), 0);
        } else {
            views.postImage.setVisibility(View.GONE);
            views.postSubject.setPadding(ActivityNavigator.dpToPx(activity, 20), 0, ActivityNavigator.dpToPx(activity, 20), 0);
        }
        // Tapping the passed view opens the post detail with the post's tid, cover, subject, post
        // count and "is_good" flag, plus the feed's "digests" value.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    view.clearAnimation();
                    ActivityNavigator.openPostDetailWithInfo(activity, forumId, Integer.parseInt(post.get("tid").toString()), post.get("coversrc").toString(), post.get("subject").toString(), post.get("posts").toString(), false, post.get("is_good").toString(), feed.get("digests").toString());
                    // Passes the data index, one less than the adapter position, to the activity's
                    // setRemovePosition.
                    activity.setRemovePosition(getPosition() - 1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        bindReplies(feed, views.replyList, post);
    }

    protected void bindReplies(Map<String, Object> feed, LinearLayout replyList, JSONObject post) throws JSONException {
        // The thread id comes from the feed map's "tid", not from the post object.
        int tid = Integer.parseInt(feed.get("tid").toString());
        JSONArray reply = new JSONArray(feed.get("replylist").toString());
        if (reply.length() < 1) {
            replyList.setVisibility(View.GONE);
        } else {
            replyList.setVisibility(View.VISIBLE);
            // Only a preview of exactly three replies gets a "more replies" count. The count is
            // "posts" minus 3, or minus 4 when the feed has a non-empty reason; for example, 10
            // posts give 7, or 6 with a reason. Any other reply count shows no extra row.
            if (reply.length() == 3) {
                renderReplies(replyList, reply, tid, feed.get("reason").toString().equals("") ? Integer.parseInt(post.get("posts").toString()) - 3 : Integer.parseInt(post.get("posts").toString()) - 4);
            } else {
                renderReplies(replyList, reply, tid, 0);
            }
        }
    }

    /**
     * Holds the view references filled by findCommonViews and findPostViews, shared by the base
     * helpers and subclasses.
     */
    class Views {
        ImageView postImage;
        TextView postSubject;
        ImageView avatar;
        TextView username;
        LinearLayout titleIcons;
        LinearLayout titleIconsSecond;
        LinearLayout titleRightContainer;
        LinearLayout container;
        LinearLayout postContainer;
        LinearLayout replyList;
        ImageView levelIcon;
        ImageView managerIcon;
        TextView classic;
        TextView dateline;
        TextView advertisementUp;
        TextView advertisement;
        LinearLayout footer;
        ImageView badge;
        TextView extraText;
        TextView titleRight;
        ImageView titleRightIcon;
        TextView replyCount;
        LinearLayout extraContainer;
    }

    /**
     * Header lookups; these must run in the constructor before bindHeader or bindPost reads views.
     */
    protected void findCommonViews() {
        views.username = (TextView) findView(R.id.tv_forum_detail_username);
        views.advertisementUp = (TextView) findView(R.id.tv_forum_detail_advertisement_up);
        views.classic = (TextView) findView(R.id.tv_forum_detail_classic);
        views.titleIcons = (LinearLayout) findView(R.id.iv_forum_detail_title);
        views.levelIcon = (ImageView) findView(R.id.iv_forum_detail_level);
        views.titleIconsSecond = (LinearLayout) findView(R.id.iv_forum_detail_title_second);
        views.managerIcon = (ImageView) findView(R.id.iv_forum_detail_manager);
        views.advertisement = (TextView) findView(R.id.tv_forum_detail_advertisement);
        views.titleRight = (TextView) findView(R.id.tv_forum_detail_title_right);
        views.dateline = (TextView) findView(R.id.iv_forum_detail_dateline);
        views.avatar = (ImageView) findView(R.id.iv_forum_detail_avatar);
        views.titleRightContainer = (LinearLayout) findView(R.id.ll_forum_detail_title_right);
        views.titleRightIcon = (ImageView) findView(R.id.iv_forum_detail_title_right);
    }

    /**
     * Post card lookups read by bindPost and bindReplies.
     */
    protected void findPostViews() {
        views.postImage = (ImageView) findView(R.id.iv_forum_detail_post_img);
        views.postContainer = (LinearLayout) findView(R.id.ll_forum_detail_post);
        views.replyList = (LinearLayout) findView(R.id.ll_forum_detail_reply_list);
        views.postSubject = (TextView) findView(R.id.iv_forum_detail_post_subject);
        views.replyCount = (TextView) findView(R.id.iv_forum_detail_reply_count);
    }
}
