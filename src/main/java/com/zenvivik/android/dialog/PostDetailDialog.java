/*
 * Builds an action-menu dialog from one shared layout of six item rows and reshapes it in onCreate
 * according to the action string, with subAction and extraText choosing variants within a preset.
 * Each preset hides rows and separator lines, swaps labels and icons loaded through ImageLoader2,
 * and may shrink the root to a single row. Every row's click goes unchanged to the
 * ItemClickListener, which must tell the rows apart by view, while a tap on view_left dismisses.
 * All three strings are read only in onCreate, so they must be set through a constructor before
 * the dialog is first shown.
 */
package com.zenvivik.android.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvivik.android.R;
import com.zenvivik.android.appwidget.ActivityNavigator;
import com.zenvivik.android.util.ImageLoader2;

public class PostDetailDialog extends Dialog implements
        android.view.View.OnClickListener {
    /* 本界面中的控件 */
    private LinearLayout layoutItem1;
    private LinearLayout layoutItem2;
    private LinearLayout layoutItem3;
    private LinearLayout layoutItem4;
    private LinearLayout layoutItem5;
    private TextView titleText;
    private LinearLayout layoutItem6;
    private TextView secondNews;
    private View viewLeft;
    private View line1;
    private View line2;
    private View line4;
    private View line5;
    private View line6;
    /**
     * Picks the preset in onCreate and is the default title text; it must be non-null, since
     * onCreate calls equals on it.
     */
    private String action = "";
    /**
     * Variant within a preset, such as "1", "2", "false" or "下架". It defaults to "" and must stay
     * non-null for the 精选社, 问答/退出团队 and 话题 presets, which call equals on it directly.
     */
    private String subAction = "";
    /**
     * Badge text for the 管理层级 row; an empty string or "0" keeps the badge hidden.
     */
    private String extraText = "";
    private ItemClickListener listener;
    Context context;

    /**
     * Leaves subAction and extraText at their empty defaults.
     */
    public PostDetailDialog(Context context, int theme,
                            ItemClickListener listener, String action) {
        super(context, theme);
        this.context = context;
        this.listener = listener;
        this.action = action;
    }

    public PostDetailDialog(Context context, int theme,
                            ItemClickListener listener, String action, String subAction) {
        super(context, theme);
        this.context = context;
        this.listener = listener;
        this.action = action;
        this.subAction = subAction;
    }

    /**
     * The only constructor that sets extraText, which only the 退出团队 preset with subAction "2"
     * reads.
     */
    public PostDetailDialog(Context context, int theme,
                            ItemClickListener listener, String action, String subAction, String extraText) {
        super(context, theme);
        this.context = context;
        this.listener = listener;
        this.action = action;
        this.subAction = subAction;
        this.extraText = extraText;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.title_popup_post_detail_dialog);

        layoutItem4 = (LinearLayout) findViewById(R.id.ll_titile_popup_item4);
        layoutItem5 = (LinearLayout) findViewById(R.id.ll_titile_popup_item5);
        layoutItem6 = (LinearLayout) findViewById(R.id.ll_titile_popup_item6);
        layoutItem3 = (LinearLayout) findViewById(R.id.ll_titile_popup_item3);
        layoutItem2 = (LinearLayout) findViewById(R.id.ll_titile_popup_item2);
        layoutItem1 = (LinearLayout) findViewById(R.id.ll_titile_popup_item1);
        line1 = findViewById(R.id.line1);
        line2 = findViewById(R.id.line2);
        line4 = findViewById(R.id.line4);
        line5 = findViewById(R.id.line5);
        line6 = findViewById(R.id.line6);
        titleText = (TextView) findViewById(R.id.tv_titile_popup_item1);
        viewLeft = findViewById(R.id.view_left);
        // A tap on view_left closes the dialog without calling the listener.
        viewLeft.setOnClickListener(new android.view.View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                dismiss();
            }
        });
        // titleText is the first row's label, so the action text shows there unless a preset below
        // overwrites it.
        titleText.setText(action);
        if (action.equals("分享")) {
            // Share preset: only the first row stays, and it shows the share icon.
            layoutItem5.setVisibility(View.GONE);
            layoutItem6.setVisibility(View.GONE);
            layoutItem4.setVisibility(View.GONE);
            layoutItem2.setVisibility(View.GONE);
            layoutItem3.setVisibility(View.GONE);
            ImageLoader2.loadImage(R.drawable.share_g, (ImageView) findViewById(R.id.image1), context);
            line1.setVisibility(View.GONE);
            line2.setVisibility(View.GONE);
            findViewById(R.id.line4).setVisibility(View.GONE);
            findViewById(R.id.line5).setVisibility(View.GONE);
            findViewById(R.id.line6).setVisibility(View.GONE);
            LinearLayout rl = (LinearLayout) findViewById(R.id.LinearLayout1);
            ViewGroup.LayoutParams lp = rl.getLayoutParams();
            // Writes a one-row height, 55 passed through ActivityNavigator.dpToPx, into the root's
            // existing LayoutParams, since only one row remains.
            lp.height = ActivityNavigator.dpToPx(context, 55.0F);

        } else if (subAction != null && subAction.equals("下架")) {
            ((TextView) findViewById(R.id.second_text)).setText("下架");
            // Reached for any action other than 分享 whenever subAction is 下架, ahead of every
            // action-specific branch below; only the second row's label and icon change.
            ImageLoader2.loadImage(R.drawable.forum_detail_ready_item_icon_bbg, (ImageView) findViewById(R.id.second_img), context);
        } else if (action.equals("退出精选社") || action.equals("加入精选社")) {
            // Push-customization preset: the private "zenvivik" preferences decide the third row's
            // badge below.
            SharedPreferences sp = context.getSharedPreferences("zenvivik",
                    android.content.Context.MODE_PRIVATE);
            // Row 5 is forced visible as the search entry, while row 6 is hidden.
            findViewById(R.id.line5).setVisibility(View.VISIBLE);
            layoutItem5.setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.tv_titile_popup_item5)).setText(context.getString(R.string.forum_detail_top_dialog_search));
            ImageLoader2.loadImage(R.drawable.forum_detail_top_right_search, (ImageView) findViewById(R.id.image5), context);
            layoutItem6.setVisibility(View.GONE);
            findViewById(R.id.line6).setVisibility(View.GONE);
            // Overwrites the action text set above, so the first row reads 推送定制 in this preset.
            titleText.setText("推送定制");
            ((TextView) findViewById(R.id.second_text)).setText("添加到桌面");
            // Only 退出精选社 gets a visible third row; for 加入精选社 the row and its separator are hidden.
            if (action.equals("退出精选社")) {
                ((TextView) findViewById(R.id.third_text)).setText("退出精选社");
                ImageLoader2.loadImage(R.drawable.forum_detail_top_right_tuichuj,
                        (ImageView) findViewById(R.id.third_img), context);
            } else {
                layoutItem3.setVisibility(View.GONE);
                findViewById(R.id.line2).setVisibility(View.GONE);
            }
            ImageLoader2
                    .loadImage(R.drawable.forum_detail_ready_item_icon_tip_t,
                            (ImageView) findViewById(R.id.second_img), context);
            ImageView image1 = (ImageView) findViewById(R.id.image1);
            // subAction carries the push switch state here: exactly "false" shows the off icon,
            // and any other value shows the on icon.
            if (subAction.equals("false")) {
                ImageLoader2.loadImage(R.drawable.push_setting_off, image1, context);
            } else {
                ImageLoader2.loadImage(R.drawable.push_setting_on, image1, context);
            }
            ImageView third_new = (ImageView) findViewById(R.id.third_new);
            // The badge shows only when push_setting_from_forum is false and push_setting_isJoin
            // is true; both default to false, which gives no badge.
            if (sp.getBoolean("push_setting_from_forum", false)) {
                third_new.setVisibility(View.GONE);
            } else {
                if (sp.getBoolean("push_setting_isJoin", false)) {
                    third_new.setVisibility(View.VISIBLE);
                } else {
                    third_new.setVisibility(View.GONE);
                }
            }
        } else if (action.equals("问答") || action.equals("退出团队")) {
            // Q&A and team preset: rows 3, 4 and 6 start hidden, and rows 1 and 2 are relabeled.
            // For example, 问答 with "1" gives 编辑 and 删除, and 问答 with "2" gives 分享, 编辑 and 删除.
            layoutItem4.setVisibility(View.GONE);
            layoutItem3.setVisibility(View.GONE);
            layoutItem6.setVisibility(View.GONE);
            line4.setVisibility(View.GONE);
            line6.setVisibility(View.GONE);
            // Item 1
            TextView tv_titile_popup_item1 = (TextView) findViewById(R.id.tv_titile_popup_item1);
            ImageView image1 = (ImageView) findViewById(R.id.image1);
            TextView second_text = (TextView) findViewById(R.id.second_text);
            ImageView second_img = (ImageView) findViewById(R.id.second_img);
            if (action.equals("退出团队")) {
                ImageLoader2.loadImage(R.drawable.team_decription, image1, context);
                tv_titile_popup_item1.setText("团队介绍");
                ImageLoader2
                        .loadImage(R.drawable.team_home_top_right_memorabilia,
                                second_img, context);
                second_text.setText("团队大事记");
            } else {
                // For 问答, "2" puts 分享 in row 1 and moves 编辑 to row 2; any other value makes row 1
                // 编辑.
                if (subAction.equals("2")) {
                    ImageLoader2.loadImage(R.drawable.team_memorabilia_detail_share,
                            image1, context);
                    tv_titile_popup_item1.setText("分享");
                    ImageLoader2.loadImage(R.drawable.top_right_edit, second_img, context);
                    second_text.setText("编辑");
                } else {
                    ImageLoader2.loadImage(R.drawable.top_right_edit, image1, context);
                    tv_titile_popup_item1.setText("编辑");
                }
            }
            tv_titile_popup_item1.setTextColor(ContextCompat.getColor(context,
                    R.color.new3black));
            tv_titile_popup_item1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            // Item 2
            second_text.setTextColor(ContextCompat.getColor(context, R.color.new3black));
            second_text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            // Row 3's separator starts hidden and is shown again only where row 3 is made visible.
            line2.setVisibility(View.GONE);
            if (subAction.equals("1") || subAction.equals("2")) {
                TextView third_text = (TextView) findViewById(R.id.third_text);
                ImageView third_img = (ImageView) findViewById(R.id.third_img);
                if (action.equals("退出团队")) {
                    if (subAction.equals("1")) {
                        ImageLoader2.loadImage(R.drawable.exit_team, third_img, context);
                        third_text.setText("退出团队");
                        third_text.setTextColor(ContextCompat
                                .getColor(context, R.color.new3black));
                        third_text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                        layoutItem3.setVisibility(View.VISIBLE);
                        line2.setVisibility(View.VISIBLE);
                    } else {
                        // 退出团队 with "2" replaces the 团队大事记 entry in row 2 with 管理层级 instead of
                        // adding a third row.
                        ImageLoader2.loadImage(R.drawable.management_team_level,
                                second_img, context);
                        second_text.setText("管理层级");
                        secondNews = (TextView) findViewById(R.id.second_news);
                        // extraText is shown as a badge unless it is "" or "0"; e.g. "3" shows 3.
                        if (!extraText.equals("") && !extraText.equals("0")) {
                            secondNews.setVisibility(View.VISIBLE);
                            secondNews.setText(extraText);
                        }
                    }
                } else {
                    if (subAction.equals("2")) {
                        ImageLoader2.loadImage(R.drawable.top_right_del, third_img, context);
                        third_text.setText("删除");
                        third_text.setTextColor(ContextCompat.getColor(context, R.color.new3black));
                        third_text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                        layoutItem3.setVisibility(View.VISIBLE);
                        line2.setVisibility(View.VISIBLE);
                    } else {
                        ImageLoader2.loadImage(R.drawable.top_right_del, second_img, context);
                        second_text.setText("删除");
                    }
                }
                second_text.setTextColor(ContextCompat.getColor(context, R.color.new3black));
                second_text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            } else {
                // When subAction is neither "1" nor "2", 问答 keeps only its 编辑 row and shrinks to
                // one 55dp row, while 退出团队 keeps 团队介绍 and 团队大事记.
                if (!action.equals("退出团队")) {
                    layoutItem2.setVisibility(View.GONE);
                    LinearLayout rl = (LinearLayout) findViewById(R.id.LinearLayout1);
                    ViewGroup.LayoutParams lp = rl.getLayoutParams();
                    lp.height = ActivityNavigator.dpToPx(context, 55.0F);
                }
            }
        } else if (action.equals("取消收藏") || action.equals("收藏")) {
            ((TextView) findViewById(R.id.tv_titile_popup_item4)).setText("转发");
        } else if (action.equals("复制链接")) {
            // Copy-link preset: rows 1 and 4 stay, as 复制链接 and 分享.
            layoutItem5.setVisibility(View.GONE);
            layoutItem6.setVisibility(View.GONE);
            layoutItem2.setVisibility(View.GONE);
            layoutItem3.setVisibility(View.GONE);
            line1.setVisibility(View.GONE);
            line2.setVisibility(View.GONE);
            line5.setVisibility(View.GONE);
            line6.setVisibility(View.GONE);
            ((TextView) findViewById(R.id.tv_titile_popup_item4)).setText("分享");
            ImageLoader2.loadImage(R.drawable.team_memorabilia_detail_share, (ImageView) findViewById(R.id.image4), context);
            ImageLoader2.loadImage(R.drawable.copy_url, (ImageView) findViewById(R.id.image1), context);
            titleText.setText("复制链接");
        } else if (action.equals("话题")) {
            // Topic preset: rows 2, 4 and 6 stay, with row 2's label taken directly from
            // subAction.
            layoutItem5.setVisibility(View.GONE);
            layoutItem1.setVisibility(View.GONE);
            layoutItem3.setVisibility(View.GONE);
            findViewById(R.id.line4).setVisibility(View.GONE);
            ImageView img = (ImageView) findViewById(R.id.second_img);
            if (subAction.equals("下架")) {
                ImageLoader2.loadImage(R.drawable.forum_detail_ready_item_icon_bbg, img, context);
            } else {
                ImageLoader2.loadImage(R.drawable.forum_detail_ready_item_icon_tip, img, context);
            }
            ((TextView) findViewById(R.id.second_text)).setText(subAction);
        }
        // 为每个linearlayout注册点击事件，让把重要数据传递出去，即点击的是哪一个项目
        layoutItem1.setOnClickListener(this);
        layoutItem2.setOnClickListener(this);
        layoutItem3.setOnClickListener(this);
        layoutItem4.setOnClickListener(this);
        layoutItem5.setOnClickListener(this);
        layoutItem6.setOnClickListener(this);
    }

    // 当点击linearlayout 时，调用这里，把重要数据传递出去
    public void onClick(android.view.View v) {
        // The dialog stays open after a choice; closing it is up to the listener.
        listener.onItemClick(v);
    }

    public interface ItemClickListener {
        public void onItemClick(android.view.View v);
    }
}
