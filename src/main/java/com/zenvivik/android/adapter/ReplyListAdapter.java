/*
 * Turns a list of reply maps into rows of the reply-to-comment layout. Each row shows avatar,
 * author, star badge, emoji-parsed message and date, plus a target part with the addressed user's
 * name and badge. The constructor with arguments prepares the inflater, setItems swaps the backing
 * list, and getView binds one row. getView decides for each row whether to show the target part by
 * comparing the reply's tousername with the current user's name.
 */
package com.zenvivik.android.adapter;

import android.app.Activity;
import android.text.SpannableString;
import android.text.style.DynamicDrawableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.zenvivik.android.R;
import com.zenvivik.android.emoji.EmojiParser;
import com.zenvivik.android.util.ImageLoader2;

import java.util.List;
import java.util.Map;

public class ReplyListAdapter extends BaseAdapter {

    private final String tag = getClass().getSimpleName();
    private Activity activity = null;
    /**
     * Backing list held by reference. getCount and getView read it directly, so it must be set
     * before the list asks for rows.
     */
    private List<Map<String, Object>> posts;
    private LayoutInflater inflater;
    /**
     * Compared with each reply's tousername to decide whether the target part is hidden. An empty
     * value hides it on every row.
     */
    private String currentUsername;
    private String currentUid;
    private String currentForum;
    private int mode;
    /**
     * A per-row result kept in a field. getView assigns it before reading it, so between calls it
     * only reflects the last row bound.
     */
    private boolean isSelfReply = false;

    private boolean hideNewMark = false;

    /**
     * Leaves posts, activity and inflater unset. setItems can supply posts, but getView still
     * needs the inflater and activity that only the other constructor sets.
     */
    public ReplyListAdapter() {
    }

    public ReplyListAdapter(Activity activity, List<Map<String, Object>> posts,
                            String currentUid, String currentUsername, String currentForum, int mode) {
        this.posts = posts;
        this.activity = activity;
        this.currentUid = currentUid;
        this.currentUsername = currentUsername;
        this.currentForum = currentForum;
        this.mode = mode;

        // Created once from the activity and reused for every new row view.
        this.inflater = LayoutInflater.from(activity);
    }


    /**
     * Replaces the reference without calling notifyDataSetChanged, so the caller must notify for
     * the list to redraw.
     */
    public void setItems(List<Map<String, Object>> posts) {
        this.posts = posts;
    }

    @Override
    public int getCount() {
        return posts.size();
    }

    @Override
    public Object getItem(int position) {
        return posts.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // If this is a new view, create a new instance; otherwise modify the existing
        final Map<String, Object> item = posts.get(position);
        // A new view gets a holder stored in its tag, and a recycled view reuses it, so lookups
        // run once per inflated view.
        ReplyHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.activity_reply_to_comment_item, null);
            holder = new ReplyHolder();
            convertView.setTag(holder);
            holder.avatar = convertView.findViewById(R.id.iv_user_speak_avatar);
            holder.midText = convertView.findViewById(R.id.midTex);
            holder.submidText = convertView.findViewById(R.id.submidTex);
            holder.pidText = convertView.findViewById(R.id.pidTex);
            holder.touidView = convertView.findViewById(R.id.touid);
            holder.replyidView = convertView.findViewById(R.id.replyid);
            holder.middleView = convertView.findViewById(R.id.middle);
            holder.datelineView = convertView.findViewById(R.id.reply_to_comment_dateline);
            holder.usernameView = convertView.findViewById(R.id.tv_user_speak_username);
            holder.touserView = convertView.findViewById(R.id.tv_user_speak_tousername);
            holder.touserUstarsText = convertView.findViewById(R.id.touser_ustars);
            holder.ustarsIcon = convertView.findViewById(R.id.iv_user_speak_username);
            holder.touserUstarsIcon = convertView.findViewById(R.id.iv_user_speak_tousername);
            holder.contentView = convertView.findViewById(R.id.tv_reply_to_comment_message);
            convertView.setTag(holder);
        } else {
            holder = (ReplyHolder) convertView.getTag();
        }

        // Handle display message data
        final String avatarString = (String) item.get("avatar");
        // The avatar value is cast to String, so it must be stored as a String or be null.
        ImageLoader2.loadImage(avatarString, holder.avatar, activity);
        holder.touidView.setText(item.get("uid").toString());
        holder.midText.setText(item.get("username").toString());
        SpannableString ss = EmojiParser.getInstance().parse(activity, item.get("message").toString(), 16, DynamicDrawableSpan.ALIGN_BASELINE);
        holder.contentView.setText(ss);
        holder.replyidView.setText(item.get("replyid").toString());
        // The "to user" part is hidden when the reply targets the current user or nobody
        if (item.containsKey("tousername") && !item.get("tousername").toString().equals("") && !currentUsername.equals("")) {
            // Example: with current user "ann", a tousername of "ann" gives true and hides the
            // target part, while "bob" gives false and shows "bob" with his badge. A missing or
            // empty tousername, or an empty current name, also counts as self, so the target part
            // stays hidden.
            isSelfReply = item.get("tousername").toString().equals(currentUsername) ? true : false;
        } else {
            isSelfReply = true;
        }
        holder.usernameView.setText(item.get("username").toString());
        holder.touserUstarsText.setText(item.get("ustars").toString());
        // Star values map "0" to hidden, "1" to "5" to lv1 to lv5, and "6" to the lv_shezhang1
        // badge. Any other value leaves the icon visible with its previous drawable.
        if (item.get("ustars").toString().equals("0")) {
            holder.ustarsIcon.setVisibility(View.GONE);
        } else {
            holder.ustarsIcon.setVisibility(View.VISIBLE);
            if (item.get("ustars").toString().equals("1")) {
                Glide
                        .with(activity)
                        .load(R.drawable.lv1)
                        .into(holder.ustarsIcon);
            } else if (item.get("ustars").toString().equals("2")) {
                Glide
                        .with(activity)
                        .load(R.drawable.lv2)
                        .into(holder.ustarsIcon);
            } else if (item.get("ustars").toString().equals("3")) {
                Glide
                        .with(activity)
                        .load(R.drawable.lv3)
                        .into(holder.ustarsIcon);
            } else if (item.get("ustars").toString().equals("4")) {
                Glide
                        .with(activity)
                        .load(R.drawable.lv4)
                        .into(holder.ustarsIcon);
            } else if (item.get("ustars").toString().equals("5")) {
                Glide
                        .with(activity)
                        .load(R.drawable.lv5)
                        .into(holder.ustarsIcon);
            } else if (item.get("ustars").toString().equals("6")) {
                Glide
                        .with(activity)
                        .load(R.drawable.lv_shezhang1)
                        .into(holder.ustarsIcon);
            }
        }
        // Both branches set every view in the target part, because a recycled row may come from a
        // reply with the opposite case.
        if (isSelfReply) {
            holder.middleView.setVisibility(View.GONE);
            holder.touserView.setVisibility(View.GONE);
            holder.touserUstarsIcon.setVisibility(View.GONE);
        } else {
            holder.middleView.setVisibility(View.VISIBLE);
            holder.touserView.setText(item.get("tousername").toString());
            holder.touserView.setVisibility(View.VISIBLE);
            // The target's badge uses the same mapping, read from touser_ustars. That key and
            // tousername are read only in this branch, so self rows need not carry them.
            if (item.get("touser_ustars").toString().equals("0")) {
                holder.touserUstarsIcon.setVisibility(View.GONE);
            } else {
                holder.touserUstarsIcon.setVisibility(View.VISIBLE);
                if (item.get("touser_ustars").toString().equals("1")) {
                    Glide
                            .with(activity)
                            .load(R.drawable.lv1)
                            .into(holder.touserUstarsIcon);
                } else if (item.get("touser_ustars").toString().equals("2")) {
                    Glide
                            .with(activity)
                            .load(R.drawable.lv2)
                            .into(holder.touserUstarsIcon);
                } else if (item.get("touser_ustars").toString().equals("3")) {
                    Glide
                            .with(activity)
                            .load(R.drawable.lv3)
                            .into(holder.touserUstarsIcon);
                } else if (item.get("touser_ustars").toString().equals("4")) {
                    Glide
                            .with(activity)
                            .load(R.drawable.lv4)
                            .into(holder.touserUstarsIcon);
                } else if (item.get("touser_ustars").toString().equals("5")) {
                    Glide
                            .with(activity)
                            .load(R.drawable.lv5)
                            .into(holder.touserUstarsIcon);
                } else if (item.get("touser_ustars").toString().equals("6")) {
                    Glide
                            .with(activity)
                            .load(R.drawable.lv_shezhang1)
                            .into(holder.touserUstarsIcon);
                }
            }
        }
        holder.datelineView.setText(item.get("dateline").toString());

        return convertView;
    }

    /**
     * Child views of one reply row, stored as the row view's tag so recycled rows skip the
     * lookups.
     */
    class ReplyHolder
    {
        private ImageView avatar;
        private TextView midText;
        private TextView submidText;
        private TextView pidText;
        private TextView touidView;
        private TextView replyidView;
        private TextView middleView;
        private TextView usernameView;
        private TextView touserView;
        private TextView datelineView;
        private ImageView ustarsIcon, touserUstarsIcon;
        private TextView touserUstarsText;
        private TextView contentView;
    }

}
