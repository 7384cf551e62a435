/*
 * Shows a four-tab pop-up whose tab rows all report clicks to the ItemClickListener and whose
 * view1 closes it without a callback. The mode given to the constructor picks a tab to highlight
 * when onCreate runs. The highlight methods let the caller move the highlight afterwards, each
 * coloring one tab newblue and the other three replygary.
 */
package com.zenvivik.android.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvivik.android.R;

public class SearchDialog extends Dialog implements
        android.view.View.OnClickListener {
    private String subtitle = "";
    private String caption = "";
    /**
     * Tab to highlight on creation; only 2 and 3 act in onCreate, and any other value leaves the
     * layout's own colors.
     */
    private int mode = 0;
    /* 本界面中的控件 */
    private LinearLayout layoutItem1;
    private LinearLayout layoutItem2;
    private LinearLayout layoutItem3;
    private LinearLayout layoutItem4;
    /**
     * Label views recolored by the highlight methods, while the row layouts above carry the click
     * listeners.
     */
    private TextView tabText1;
    private TextView tabText2;
    private TextView tabText3;
    private TextView tabText4;

    private ItemClickListener listener;

    Context context;

    public SearchDialog(Context context, int theme,
                        ItemClickListener listener, int mode) {
        super(context, theme);
        this.context = context;
        this.listener = listener;
        this.mode = mode;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.title_popup_search_dialog);

        layoutItem4 = (LinearLayout) findViewById(R.id.ll_titile_popup_item4);
        layoutItem3 = (LinearLayout) findViewById(R.id.ll_titile_popup_item3);
        layoutItem2 = (LinearLayout) findViewById(R.id.ll_titile_popup_item2);
        layoutItem1 = (LinearLayout) findViewById(R.id.ll_titile_popup_item1);

        // The tab labels are assigned here, so the highlight methods must not run before onCreate,
        // or they dereference null fields.
        tabText1 = (TextView) findViewById(R.id.tv_titile_popup_item1);
        tabText2 = (TextView) findViewById(R.id.tv_titile_popup_item2);
        tabText3 = (TextView) findViewById(R.id.tv_titile_popup_item3);
        tabText4 = (TextView) findViewById(R.id.tv_titile_popup_item4);

        // 为每个linearlayout注册点击事件，让把重要数据传递出去，即点击的是哪一个项目
        layoutItem1.setOnClickListener(this);
        layoutItem2.setOnClickListener(this);
        layoutItem3.setOnClickListener(this);
        layoutItem4.setOnClickListener(this);

        findViewById(R.id.view1).setOnClickListener(
                new android.view.View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dismiss();
                    }
                });
        // e.g. mode 3 calls highlightThirdTab, which leaves tab 3 blue and tabs 1, 2 and 4 gray.
        if (mode == 2) {
            highlightSecondTab();
        }
        if (mode == 3) {
            highlightThirdTab();
        }
    }

    // 当点击linearlayout 时，调用这里，把重要数据传递出去
    public void onClick(android.view.View v) {
        // The listener gets the tapped row and must match its id; the dialog neither dismisses nor
        // moves the highlight itself, so the caller calls the matching highlight method.
        listener.onItemClick(v);
    }

    // 点击的是第几个的变色处理
    public void highlightFirstTab() {
        // Setting all four colors on every call clears the previous highlight, whichever tab it
        // was on.
        tabText1.setTextColor(context.getResources().getColor(R.color.newblue));
        tabText2.setTextColor(context.getResources()
                .getColor(R.color.replygary));
        tabText3.setTextColor(context.getResources()
                .getColor(R.color.replygary));
        tabText4.setTextColor(context.getResources()
                .getColor(R.color.replygary));
    }

    public void highlightSecondTab() {
        tabText2.setTextColor(context.getResources().getColor(R.color.newblue));
        tabText1.setTextColor(context.getResources()
                .getColor(R.color.replygary));
        tabText3.setTextColor(context.getResources()
                .getColor(R.color.replygary));
        tabText4.setTextColor(context.getResources()
                .getColor(R.color.replygary));
    }

    public void highlightThirdTab() {
        tabText3.setTextColor(context.getResources().getColor(R.color.newblue));
        tabText2.setTextColor(context.getResources()
                .getColor(R.color.replygary));
        tabText1.setTextColor(context.getResources()
                .getColor(R.color.replygary));
        tabText4.setTextColor(context.getResources()
                .getColor(R.color.replygary));
    }

    public void highlightFourthTab() {
        tabText4.setTextColor(context.getResources().getColor(R.color.newblue));
        tabText2.setTextColor(context.getResources()
                .getColor(R.color.replygary));
        tabText3.setTextColor(context.getResources()
                .getColor(R.color.replygary));
        tabText1.setTextColor(context.getResources()
                .getColor(R.color.replygary));
    }

    public interface ItemClickListener {
        public void onItemClick(android.view.View v);
    }

}
