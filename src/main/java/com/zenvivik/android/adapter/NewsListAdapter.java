/*
 * Binds notification rows into three row layouts of a ListView and sends taps on them to other
 * screens. Each row is a string-keyed map. getItemViewType sorts each row by its "type" value into
 * team topic, team message or forum reply. getView then inflates or recycles the matching holder,
 * fills it and attaches click handlers. Team taps open the linked screen and then report the row
 * as read through ApiClient on an RxJava io worker; a forum-reply message tap opens its screen
 * and, for an unread row, lowers the owning fragment's unread counter and rewrites a cached JSON
 * copy of the list. The items list belongs to whoever passed it in and is changed in place.
 */
package com.zenvivik.android.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.style.DynamicDrawableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.zenvivik.android.R;
import com.zenvivik.android.activity.ReplyToComment;
import com.zenvivik.android.activity.TeamBase;
import com.zenvivik.android.appwidget.ActivityNavigator;
import com.zenvivik.android.appwidget.ApiClient;
import com.zenvivik.android.emoji.EmojiParser;
import com.zenvivik.android.fragment.ReceivedRepliesFragment;
import com.zenvivik.android.util.ImageLoader2;
import com.zenvivik.android.util.JsonUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class NewsListAdapter extends BaseAdapter {

    /**
     * Host activity. It is the Context for inflation, resources, image loading and starting
     * activities, and it holds appState, where the cached reply list lives.
     */
    private TeamBase activity;

    /**
     * The constructor replaces this with the caller's list, so loadItems and the read-marking in
     * getView also change the caller's list.
     */
    private List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();

    /**
     * Fragment whose replyCount is decremented and shown again when an unread forum reply is
     * opened.
     */
    private ReceivedRepliesFragment unreadCounter;

    /**
     * When true, every row is drawn as read, whatever its "isnew" value.
     */
    private boolean hideNewMark = false;

    public NewsListAdapter(TeamBase activity, List<Map<String, Object>> items, ReceivedRepliesFragment unreadCounter) {
        this.activity = activity;
        this.unreadCounter = unreadCounter;
        this.items = items;
    }

    /**
     * Pages count from 1. A start of 1 empties the list before appending, so a refresh replaces
     * the old rows; any other start appends the page after the rows already held. This method does
     * not call notifyDataSetChanged, so the caller must call it before the list redraws.
     */
    public void loadItems(int start, List<Map<String, Object>> items) {
        if (start == 1) {
            this.items.clear();
        }
        this.items.addAll(items);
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
        // The id is just the position, so it does not follow a row when rows are inserted or
        // removed above it.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Example: "teamtopic" gives 0, "teamrecord" or "cardrank" gives 1, and any other type
        // falls to 2. A row without "type" throws NullPointerException here, because toString is
        // called on the map value.
        String type = items.get(position).get("type").toString();
        int viewType = 2;
        if (type.equals("teamtopic")) {
            viewType = 0;
        } else if (type.equals("teammessage") || type.equals("teamrecord")
                || type.equals("teamtranspond") || type.equals("cardrank")) {
            viewType = 1;
        }
        return viewType;
    }

    @Override
    public int getViewTypeCount() {
        // Must equal the number of distinct values getItemViewType returns (0, 1 and 2). ListView
        // only hands back a recycled convertView of the same type, and getView casts its tag to
        // that type's holder class.
        return 3;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        // Every branch reads fields with get(...).toString(), so each key a branch uses must be
        // present and non-null in the map, or binding throws.
        final Map<String, Object> item = items.get(position);

        // 0: team topic, 1: team message, 2: forum reply
        if (getItemViewType(position) == 0) {
            // Views are looked up only when a new view is inflated. A recycled view carries its
            // holder in the tag, so the findViewById calls are not repeated on each bind.
            TeamTopicHolder holder = null;
            if (convertView == null) {
                holder = new TeamTopicHolder();
                convertView = LayoutInflater.from(activity).inflate(R.layout.activity_my_news_head_item_team_topic, null);
                holder.newDot = convertView.findViewById(R.id.dot);
                holder.avatar = convertView.findViewById(R.id.avatar);
                holder.message = convertView.findViewById(R.id.message);
                holder.username = convertView.findViewById(R.id.username);
                holder.dateline = convertView.findViewById(R.id.dateline);
                holder.bottomCourse = convertView.findViewById(R.id.course_down);
                holder.topCourse = convertView.findViewById(R.id.course_top);
                holder.coverLayout = convertView.findViewById(R.id.coverimg);
                holder.teamName = convertView.findViewById(R.id.teamname);
                holder.rootLayout = convertView.findViewById(R.id.root);
                holder.cover1 = convertView.findViewById(R.id.coverimg1);
                holder.cover2 = convertView.findViewById(R.id.coverimg2);
                holder.cover3 = convertView.findViewById(R.id.coverimg3);
                convertView.setTag(holder);
            } else {
                holder = (TeamTopicHolder) convertView.getTag();
            }

            // Load User avatar
            ImageLoader2.loadImage(item.get("avatar").toString(), holder.avatar,
                    activity, R.drawable.ic_launcher_user_icon_y);
            holder.username.setText(item.get("username").toString());
            holder.dateline.setText(item.get("dateline").toString());
            holder.teamName.setText(item.get("teamname").toString() + " - " + item.get("typestr") + "：" + item.get("subject"));
            // An empty message hides the text view. The other branch sets it back to VISIBLE
            // because a recycled view may have been hidden by an earlier row.
            if (item.get("message").toString().equals("")) {
                holder.message.setVisibility(View.GONE);
            } else {
                holder.message.setVisibility(View.VISIBLE);
                SpannableString ss = EmojiParser.getInstance()
                        .parse(activity, item.get("message").toString(), 14, DynamicDrawableSpan.ALIGN_BOTTOM);
                holder.message.setText(ss);
            }
            // A row counts as unread when "isnew" is anything but "0" and hideNewMark is false.
            // Unread rows show the dot and a darker text colour. Read rows hide the dot with
            // INVISIBLE, so the layout keeps its space.
            if (item.get("isnew").toString().equals("0") || hideNewMark) {
                holder.newDot.setVisibility(View.INVISIBLE);
                holder.message.setTextColor(ContextCompat.getColor(activity, R.color.changgray));
            } else {
                holder.newDot.setVisibility(View.VISIBLE);
                holder.message.setTextColor(ContextCompat.getColor(activity, R.color.new3black));
            }

            final String parentId = item.get("parentid").toString();
            // cid is parsed while binding, so a non-numeric "cid" throws here during getView, not
            // later on tap.
            final int cid = Integer.parseInt(item.get("cid").toString());
            final String username = item.get("username").toString();
            final String uid = item.get("uid").toString();
            final String replyId = item.get("replyid").toString();

            // The listener captures this row's values, and each bind replaces it with a new one,
            // so a recycled view never opens the previous row.
            holder.rootLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("open_type", 9);
                    bundle.putString("teamid", item.get("teamid").toString());
                    bundle.putString("username", username);
                    bundle.putString("uid", uid);
                    bundle.putString("replyid", replyId);
                    bundle.putString("fromNews", "");
                    bundle.putString("parentid", parentId);
                    // Navigation happens first. The read report then runs on an io worker, off the
                    // main thread, and finally unsubscribes the worker even if the call throws.
                    // This branch does not change item or call notifyDataSetChanged.
                    ActivityNavigator.openTeamBaseWithBundle(activity, bundle);
                    final rx.Scheduler.Worker worker = rx.schedulers.Schedulers.io().createWorker();
                    worker.schedule(new rx.functions.Action0() {
                        @Override
                        public void call() {
                            try {
                                ApiClient apiClient = new ApiClient(activity);
                                apiClient.updateSingleNewReply(cid);
                            } finally {
                                worker.unsubscribe();
                            }
                        }
                    });
                }
            });
        } else if (getItemViewType(position) == 1) {
            TeamMessageHolder holder = null;
            if (convertView == null) {
                holder = new TeamMessageHolder();
                convertView = LayoutInflater.from(activity).inflate(R.layout.activity_my_news_head_item_team_message, null);
                holder.newDot = convertView.findViewById(R.id.dot);
                holder.avatar = convertView.findViewById(R.id.avatar);
                holder.message = convertView.findViewById(R.id.message);
                holder.username = convertView.findViewById(R.id.username);
                holder.dateline = convertView.findViewById(R.id.dateline);
                holder.teamName = convertView.findViewById(R.id.teamname);
                holder.rootLayout = convertView.findViewById(R.id.root);
                convertView.setTag(holder);
            } else {
                holder = (TeamMessageHolder) convertView.getTag();
            }
            // Applied on every bind, not once at inflation, so each team-message row shows its
            // message on one line.
            holder.message.setSingleLine();

            // Load User avatar
            ImageLoader2.loadImage(item.get("avatar").toString(), holder.avatar,
                    activity, R.drawable.ic_launcher_user_icon_y);
            holder.username.setText(item.get("username").toString());
            holder.dateline.setText(item.get("dateline").toString());
            // Team message and record rows add the subject after the type label. Transpond and
            // cardrank rows show only "teamname - typestr".
            if (item.get("type").toString().equals("teammessage")
                    || item.get("type").toString().equals("teamrecord")) {
                holder.teamName.setText(item.get("teamname").toString() + " - " + item.get("typestr") + "：" + item.get("subject"));
            } else {
                holder.teamName.setText(item.get("teamname").toString() + " - " + item.get("typestr"));
            }
            SpannableString ss = EmojiParser.getInstance().parse(activity, item.get("message").toString(), 14, DynamicDrawableSpan.ALIGN_BOTTOM);
            holder.message.setText(ss);
            if (item.get("isnew").toString().equals("0") || hideNewMark) {
                holder.newDot.setVisibility(View.INVISIBLE);
                holder.message.setTextColor(ContextCompat.getColor(activity, R.color.changgray));
            } else {
                holder.newDot.setVisibility(View.VISIBLE);
                holder.message.setTextColor(ContextCompat.getColor(activity, R.color.new6black));
            }

            holder.rootLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    // Uses open_type 8 where team topics use 9, and the extras depend on the type.
                    // A teammessage row passes its messageid; every other type in this group
                    // passes objectid and objecttype instead.
                    bundle.putInt("open_type", 8);
                    bundle.putString("username", item.get("username").toString());
                    bundle.putString("teamid", item.get("teamid").toString());
                    bundle.putString("uid", item.get("uid").toString());
                    bundle.putString("replyid", item.get("replyid").toString());
                    bundle.putString("type", item.get("type").toString());
                    bundle.putString("fromNews", "");
                    if (item.get("type").equals("teammessage")) {
                        bundle.putString("messageid", item.get("messageid").toString());
                    } else {
                        bundle.putString("objectid", item.get("objectid").toString());
                        bundle.putString("objecttype", item.get("objecttype").toString());
                    }
                    ActivityNavigator.openTeamBaseWithBundle(activity, bundle);
                    final rx.Scheduler.Worker worker = rx.schedulers.Schedulers.io().createWorker();
                    worker.schedule(new rx.functions.Action0() {
                        @Override
                        public void call() {
                            try {
                                ApiClient apiClient = new ApiClient(activity);
                                // Here cid is parsed on the worker thread at tap time, not during
                                // binding as in the topic branch.
                                apiClient.updateSingleNewReply(Integer.parseInt(item.get("cid").toString()));
                            } finally {
                                worker.unsubscribe();
                            }
                        }
                    });
                }
            });
        } else {
            // Forum-reply rows. Unlike the team branches, the tap targets are the message and
            // source text views, not the whole row.
            final NewsHolder holder;
            if (convertView == null) {
                holder = new NewsHolder();
                convertView = LayoutInflater.from(activity).inflate(R.layout.activity_my_news_head_item, null);
                holder.rootLayout = convertView.findViewById(R.id.rl_news_root);
                holder.avatar = convertView.findViewById(R.id.iv_news_avatar);
                holder.username = convertView.findViewById(R.id.tv_news_username);
                holder.dateline = convertView.findViewById(R.id.tv_news_dateline);
                holder.levelIcon = convertView.findViewById(R.id.iv_news_level);
                holder.newDot = convertView.findViewById(R.id.iv_news_icon);
                holder.fromView = convertView.findViewById(R.id.tv_news_from);
                holder.message = convertView.findViewById(R.id.tv_news_message);
                convertView.setTag(holder);
            } else {
                holder = (NewsHolder) convertView.getTag();
            }
            // The line limit is reset on every bind so the full message shows, whatever limit the
            // view had before.
            holder.message.setMaxLines(Integer.MAX_VALUE);
            // Load User avatar
            ImageLoader2.loadImage(item.get("avatar").toString(), holder.avatar,
                    activity, R.drawable.ic_launcher_user_icon_y);
            holder.username.setText(item.get("username").toString());
            holder.dateline.setText(item.get("dateline").toString());
            // Emoji are drawn at size 11 here, against 14 in the two team layouts.
            SpannableString ss = EmojiParser.getInstance().parse(activity, item.get("message").toString(), 11, DynamicDrawableSpan.ALIGN_BOTTOM);
            holder.message.setText(ss);
            // Chooses the badge from the poster's manager flag, editor flag and star level.
            setLevelIcon(activity, item.get("ismanage").toString(), item.get("iseditor").toString(), item.get("ustars").toString(), holder.levelIcon);
            if (item.get("isnew").toString().equals("0") || hideNewMark) {
                holder.newDot.setVisibility(View.INVISIBLE);
                holder.message.setTextColor(ContextCompat.getColor(activity, R.color.changgray));
            } else {
                holder.newDot.setVisibility(View.VISIBLE);
                holder.message.setTextColor(ContextCompat.getColor(activity, R.color.new6black));
            }
            // The source line comes from the forum_name_subject string resource, with forum name,
            // type label and subject as its three arguments.
            holder.fromView.setText(activity.getString(R.string.forum_name_subject, item.get("forum_name").toString(),
                    item.get("typestr").toString(), item.get("subject").toString()));
            // One listener serves both clickable views and switches on the clicked view's id.
            // Because of the surrounding try/catch, a missing key or non-numeric id is printed and
            // the tap goes no further.
            View.OnClickListener Listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        switch (v.getId()) {
                            case R.id.tv_news_message:
                                // Types starting with "stopi" open ReplyToComment with objectid as
                                // stopicid and isJoin true. All other types pass objectid as tid,
                                // isJoin false and isShowForumInfo true. Both pass parentid as
                                // replyid and replyid as replyidViewId.
                                if (item.get("type").toString().startsWith("stopi")) {
                                    Intent replyIntent1 = new Intent(activity, ReplyToComment.class);
                                    replyIntent1.putExtra("fid", Integer.parseInt(item.get("fid").toString()));
                                    replyIntent1.putExtra("stopicid", Integer.parseInt(item.get("objectid").toString()));
                                    replyIntent1.putExtra("replyid", Integer.parseInt(item.get("parentid").toString()));
                                    replyIntent1.putExtra("username", item.get("username").toString());
                                    replyIntent1.putExtra("forumName", item.get("forum_name").toString());
                                    replyIntent1.putExtra("isJoin", true);
                                    replyIntent1.putExtra("type", "showTop");
                                    replyIntent1.putExtra("ustars", item.get("ustars").toString());
                                    replyIntent1.putExtra("replyidViewId", Integer.parseInt(item.get("replyid").toString()));
                                    replyIntent1.putExtra("popup", true);
                                    activity.startActivity(replyIntent1);
                                    activity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                                } else {
                                    Intent replyIntent = new Intent(activity, ReplyToComment.class);
                                    replyIntent.putExtra("fid", Integer.parseInt(item.get("fid").toString()));
                                    replyIntent.putExtra("tid", Integer.parseInt(item.get("objectid").toString()));
                                    replyIntent.putExtra("replyid", Integer.parseInt(item.get("parentid").toString()));
                                    replyIntent.putExtra("ustars", item.get("ustars").toString());
                                    replyIntent.putExtra("username", item.get("username").toString());
                                    replyIntent.putExtra("type", "showTop");
                                    replyIntent.putExtra("replyidViewId", Integer.parseInt(item.get("replyid").toString()));
                                    replyIntent.putExtra("isJoin", false);
                                    replyIntent.putExtra("isShowForumInfo", true);
                                    activity.startActivity(replyIntent);
                                    activity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                                }
                                // Only unread rows are marked, so tapping a read row does not
                                // lower the counter again. Example: replyCount 3 becomes 2 and is
                                // shown, and "isnew" becomes the Integer 0, whose toString is "0".
                                // After notifyDataSetChanged, the next bind draws the row as read.
                                // The remove and add at one position put the same map back in its
                                // slot.
                                if (!item.get("isnew").toString().equals("0")) {
                                    unreadCounter.showReplyCount(--unreadCounter.replyCount);
                                    item.put("isnew", 0);
                                    items.remove(position);
                                    items.add(position, item);
                                    notifyDataSetChanged();
                                    final rx.Scheduler.Worker worker = rx.schedulers.Schedulers.io().createWorker();
                                    worker.schedule(new rx.functions.Action0() {
                                        @Override
                                        public void call() {
                                            // Only positions 0 to 9 are patched. The stored
                                            // "ReceivedReplies" array becomes a list, the entry at
                                            // the same index is replaced by this item, and the
                                            // list is written back with 3600 * 24 * 30 = 2,592,000
                                            // as put's third argument. Any failure, such as a
                                            // missing cache or a list shorter than the position,
                                            // is printed and skipped.
                                            try {
                                                // Update the cached copy of the first page
                                                if (position < 10) {
                                                    //JSON -> List
                                                    List cachedReplies = JsonUtils.jsonArrayToList(activity, activity.appState.getJsonArray("ReceivedReplies"));
                                                    cachedReplies.remove(position);
                                                    cachedReplies.add(position, item);
                                                    //list -> JSON
                                                    activity.appState.put("ReceivedReplies", JsonUtils.listToJsonArray(activity, cachedReplies), 3600 * 24 * 30);
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            } finally {
                                                worker.unsubscribe();
                                            }
                                        }
                                    });
                                }
                                break;
                            case R.id.tv_news_from:
                                if (item.get("type").toString().startsWith("stopi")) {
                                    // Source taps open the topic list for stopi types and the post
                                    // detail otherwise, both by fid and objectid. They do not mark
                                    // the row read.
                                    ActivityNavigator.openStopicList(activity, Integer.parseInt(item.get("objectid").toString()), Integer.parseInt(item.get("fid").toString()), true);
                                } else {
                                    ActivityNavigator.openPostDetail(activity, Integer.parseInt(item.get("fid").toString()), Integer.parseInt(item.get("objectid").toString()), false);
                                }
                                break;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            holder.message.setOnClickListener(Listener);
            holder.fromView.setOnClickListener(Listener);
        }
        return convertView;
    }

    /**
     * Views found in the forum-reply layout. levelIcon and fromView are set only there, while the
     * two team holders extend this class and fill the common fields from their own layouts.
     */
    class NewsHolder {
        ImageView newDot;
        ImageView avatar;
        TextView username;
        TextView fromView;
        TextView message;
        TextView dateline;
        ImageView levelIcon;
        RelativeLayout rootLayout;
    }


    /**
     * Team-topic holder that adds its own teamName plus course and cover views, all found at
     * inflation.
     */
    private class TeamTopicHolder extends NewsHolder {
        TextView topCourse;
        TextView teamName;
        TextView bottomCourse;
        LinearLayout coverLayout;
        ImageView cover1;
        ImageView cover2;
        ImageView cover3;
    }

    /**
     * Team-message holder that declares its own teamName, as TeamTopicHolder does.
     */
    private class TeamMessageHolder extends NewsHolder {
        TextView teamName;
    }

    /**
     * A manager flag of "1" wins and shows the lv_shezhang1 badge. Otherwise an editor flag of "1"
     * shows lv1 to lv5 by star level, and anything else hides the view. Example: ismanage "0",
     * iseditor "1", ustars "3" loads lv3. An editor whose level is outside "1" to "5" gets a
     * visible view but no new image, so it keeps the drawable it had. All three strings are
     * compared with equals, so none may be null.
     */
    public void setLevelIcon(Context mContext, String isShezhang, String iseditor, String level, ImageView tv) {
        if (isShezhang.equals("1")) {
            tv.setVisibility(View.VISIBLE);
            Glide
                    .with(mContext)
                    .load(R.drawable.lv_shezhang1)
                    .into(tv);
        } else if (iseditor.equals("1")) {
            tv.setVisibility(View.VISIBLE);
            if (level.equals("1")) {
                Glide
                        .with(mContext)
                        .load(R.drawable.lv1)
                        .into(tv);
            } else if (level.equals("2")) {
                Glide
                        .with(mContext)
                        .load(R.drawable.lv2)
                        .into(tv);
            } else if (level.equals("3")) {
                Glide
                        .with(mContext)
                        .load(R.drawable.lv3)
                        .into(tv);
            } else if (level.equals("4")) {
                Glide
                        .with(mContext)
                        .load(R.drawable.lv4)
                        .into(tv);

            } else if (level.equals("5")) {
                Glide
                        .with(mContext)
                        .load(R.drawable.lv5)
                        .into(tv);
            }

        } else {
            tv.setVisibility(View.GONE);
        }
    }

    /**
     * The flag is read at bind time, so rows already on screen change only when they are bound
     * again, for example after notifyDataSetChanged.
     */
    public void setHideNewMark(boolean hide) {
        this.hideNewMark = hide;
    }

}
