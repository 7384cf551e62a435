/*
 * Shows the replies of a post or topic: avatar, date, name, emoji-parsed message, reply count, and
 * a manager or level icon. Rows are recycled through a ViewHolder kept in the view tag, so each
 * bind resets the visibility of the manager and level views. Tapping the message, the reply-count
 * area or its button opens the reply thread for that reply through ActivityNavigator. topicId
 * decides which screen opens. The first constructor leaves it 0 and opens the subject variant with
 * forumId and threadType; the second sets it and opens the topic variant, which also receives
 * replyAllowed and keyword.
 */
package com.zenvivik.android.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Handler;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.zenvivik.android.R;
import com.zenvivik.android.activitys.PostDetailActivity;
import com.zenvivik.android.appwidget.ActivityNavigator;
import com.zenvivik.android.emoji.EmojiParser;
import com.zenvivik.android.util.ImageLoader2;

import java.util.List;
import java.util.Map;

// 回复列表 Adapter
public class ReplyListAdapter2 extends BaseAdapter {
    private List<Map<String, Object>> items; // 列表项 根据map数组返回值
    private LayoutInflater inflater; // 得到一个LayoutInfalter对象用来导入布局
    private String extraTag;
    private int forumId;
    private int pageSize;
    private int threadType;
    /**
     * 0 selects the subject reply screen on tap; any other value selects the topic screen.
     */
    private int topicId=0;
    /**
     * Never changed here, so false is always passed to the subject reply screen.
     */
    private boolean authorFlag=false;
    /**
     * Read at tap time and passed only in the topic branch.
     */
    private boolean replyAllowed = true;

    private Activity activity;

    private String keyword;

    /**
     * replyHandler and postDetailActivity are accepted but not kept, and topicId stays 0.
     */
    public ReplyListAdapter2(Activity activity, List<Map<String, Object>> items,
                             int forumId, int threadType, int pagesize,
                             @SuppressWarnings ("unused") Handler replyHandler, PostDetailActivity postDetailActivity,
                             String keyword) {
        this.items = items;
        this.activity = activity;
        inflater = LayoutInflater.from(activity);
        this.forumId = forumId;
        this.pageSize = pagesize;
        this.threadType = threadType;
        this.keyword = keyword;
    }

    /**
     * threadType and pageSize stay 0 with this constructor.
     */
    public ReplyListAdapter2(Activity activity, List<Map<String, Object>> items,
                             int forumId, int topicId, String keyword) {
        this.items = items;
        this.activity = activity;
        inflater = LayoutInflater.from(activity);
        this.forumId = forumId;
        this.topicId = topicId;
        this.keyword=keyword;
    }

    public void setExtraTag(String tag) {
        this.extraTag = tag;
    }

    public void setReplyAllowed(boolean replyAllowed) {
        this.replyAllowed = replyAllowed;
    }

    @Override
    public int getCount() {
        return items.size();// 返回数组的长度
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressLint ("ViewHolder")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final Map<String, Object> item = items.get(position);

        ViewHolder holder;

        // Only new rows inflate and look up their views; recycled rows reuse the holder from the
        // tag.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.activity_reply_list_item,
                    null);
            holder.replyIdText = (TextView) convertView.findViewById(R.id.replyidTex);
            holder.uidText = (TextView) convertView.findViewById(R.id.commentUid);
            holder.datelineText = (TextView) convertView
                    .findViewById(R.id.tv_reply_list_dataline);
            holder.contentText = (TextView) convertView
                    .findViewById(R.id.tv_reply_list_content);
            holder.digestCountText = (TextView) convertView
                    .findViewById(R.id.tv_reply_digest_count);
            holder.digestIconView = (ImageView) convertView
                    .findViewById(R.id.tv_reply_list_digest_icon);
            holder.managerIconView = (ImageView) convertView
                    .findViewById(R.id.tv_reply_list_manager_icon);
            holder.replyCountButton = (Button) convertView
                    .findViewById(R.id.bt_reply_list_replynum);
            holder.avatarView = (ImageView) convertView
                    .findViewById(R.id.iv_reply_list_avatar);
            holder.rootLayout = (LinearLayout) convertView
                    .findViewById(R.id.ll_reply_list_layout);

            holder.favourLayout = (LinearLayout) convertView
                    .findViewById(R.id.ll_reply_list_favournum);
            holder.replyNumLayout = (LinearLayout) convertView
                    .findViewById(R.id.ll_reply_list_replynum);


            holder.usernameText = (TextView) convertView
                    .findViewById(R.id.tv_reply_list_name);

            holder.favourButton = (Button) convertView
                    .findViewById(R.id.bt_reply_list_favournum);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The avatar value is cast, so it must be stored as a String or be null.
        ImageLoader2.loadImage(
                (String) item.get("avatar"),
                holder.avatarView, activity);
        holder.datelineText.setText(item.get("dateline").toString());
        // A count of "0" shows three spaces instead of a number; otherwise a leading space is
        // added, so "12" becomes " 12".
        if ("0".equals(item.get("replies").toString())) {
            holder.replyCountButton.setText("   ");
        } else {
            holder.replyCountButton.setText(" " + item.get("replies").toString());
        }

        // Compared as text, so ismanage must be exactly "1" to count as a manager.
        char OPRAND = '1';

        if (item.get("ismanage").toString().equals(String.valueOf(OPRAND))) {
            // Managers show the manager icon and hide both level views.
            holder.managerIconView.setVisibility(View.VISIBLE);
            holder.digestCountText.setVisibility(View.GONE);
            holder.digestIconView.setVisibility(View.GONE);
        } else {
            holder.managerIconView.setVisibility(View.GONE);
            holder.digestCountText.setVisibility(View.VISIBLE);
            // 根据 ustars 显示等级图标
            if (item.get("ustars").toString().equals("0")) {
                // "0" hides the level icon, and "1" to "5" load lv1 to lv5 through Glide.
                holder.digestIconView.setVisibility(View.GONE);
            } else if(item.get("ustars").toString().equals("1")){
                holder.digestIconView.setVisibility(View.VISIBLE);
                Glide
                        .with(activity)
                        .load(R.drawable.lv1)
                        .into(holder.digestIconView);
            }else if(item.get("ustars").toString().equals("2")){
                holder.digestIconView.setVisibility(View.VISIBLE);
                Glide
                        .with(activity)
                        .load(R.drawable.lv2)
                        .into(holder.digestIconView);
            } else if(item.get("ustars").toString().equals("3")){
                holder.digestIconView.setVisibility(View.VISIBLE);
                Glide
                        .with(activity)
                        .load(R.drawable.lv3)
                        .into(holder.digestIconView);
            }else if(item.get("ustars").toString().equals("4")){
                holder.digestIconView.setVisibility(View.VISIBLE);
                Glide
                        .with(activity)
                        .load(R.drawable.lv4)
                        .into(holder.digestIconView);
            }else if(item.get("ustars").toString().equals("5")){
                holder.digestIconView.setVisibility(View.VISIBLE);
                Glide
                        .with(activity)
                        .load(R.drawable.lv5)
                        .into(holder.digestIconView);
            }else {
                // For any other value the icon is shown without a new load, so a recycled row
                // keeps the image it last held.
                holder.digestIconView.setVisibility(View.VISIBLE);
            }
        }

        // 点击回复数或内容时打开回复页面
        View.OnClickListener replyClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same listener serves three views, and the view id tells which one was
                // tapped.
                switch (v.getId()) {
                    case R.id.bt_reply_list_replynum:
                    case R.id.ll_reply_list_replynum:
                    case R.id.tv_reply_list_content:
                        if (topicId == 0) {
                            // The boolean argument is true only when the message text itself was
                            // tapped. replyid must parse as an int, which is checked only at tap
                            // time.
                            ActivityNavigator.openReplyToCommentWithSubject(activity,
                                    forumId, threadType,
                                    Integer.parseInt(item.get("replyid").toString()),
                                    item.get("username").toString(),
                                    v.getId() == R.id.tv_reply_list_content ? true : false, "", 0, authorFlag, "");
                        } else {
                            // The topic variant passes the fixed "stopic" tag together with
                            // replyAllowed and keyword.
                            ActivityNavigator.openReplyToComment(activity,
                                    forumId, topicId,
                                    Integer.parseInt(item.get("replyid").toString()),
                                    item.get("username").toString(), "stopic", 0, replyAllowed, keyword);
                        }
                        break;
                    default:
                        break;
                }
            }
        };

        // 内容、回复数区域和回复按钮共用点击监听
        holder.contentText.setOnClickListener(replyClickListener);
        // New listeners are set on each bind, so a recycled row acts on the item it now shows.
        holder.replyNumLayout.setOnClickListener(replyClickListener);
        holder.replyCountButton.setOnClickListener(replyClickListener);

        holder.usernameText.setText(item.get("username").toString());
        // The message text is turned into a spannable by EmojiParser before display.
        SpannableString msp = EmojiParser.getInstance().parse(activity,
                item.get("message").toString(), 15, 1);
        holder.contentText.setText(msp);
        // replyid and uid are cast, so they must be stored as Strings; a number stored under these
        // keys would throw ClassCastException.
        holder.replyIdText.setText((String) item.get("replyid"));
        holder.uidText.setText((String)item.get("uid"));
        return convertView;
    }

    /**
     * item的持有类
     *
     */
    class ViewHolder {
        TextView replyIdText,uidText;
        TextView datelineText, contentText;     //创建时间&内容
        TextView usernameText;     //用户名
        TextView digestCountText;

        Button replyCountButton, favourButton;
        ImageView avatarView, managerIconView, digestIconView;
        LinearLayout rootLayout, replyNumLayout, favourLayout;
    }
}
