package com.zenvivik.android.view;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvivik.android.R;
import com.zenvivik.android.materialloadingprogressbar.CircleProgressBar;

/**
 * Pull-to-refresh header of XListView. Its visible height follows the pull; the content
 * (xlistview_header_content) holds a spinner, the state hint and the last update time
 * (xlistview_header_time). States: 0 pull to refresh, 1 release to refresh, 2 refreshing.
 */
public class HeaderView extends LinearLayout {
    private final LinearLayout container;
    private final TextView hint;
    private final CircleProgressBar progress;

    public HeaderView(Context context) {
        super(context);
        float dp = getResources().getDisplayMetrics().density;
        // The container clips the content from the top while it is lower than the content.
        container = new LinearLayout(context);
        container.setGravity(Gravity.BOTTOM);
        addView(container, new LayoutParams(LayoutParams.MATCH_PARENT, 0));
        RelativeLayout content = new RelativeLayout(context);
        content.setId(R.id.xlistview_header_content);
        container.addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, (int) (60 * dp)));
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        RelativeLayout.LayoutParams rowParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        rowParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        content.addView(row, rowParams);
        progress = new CircleProgressBar(context);
        progress.setColorSchemeResources(R.color.newblue, R.color.newred);
        progress.setVisibility(INVISIBLE);
        LayoutParams progressParams = new LayoutParams((int) (24 * dp), (int) (24 * dp));
        progressParams.rightMargin = (int) (10 * dp);
        row.addView(progress, progressParams);
        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(VERTICAL);
        texts.setGravity(Gravity.CENTER_HORIZONTAL);
        row.addView(texts);
        hint = new TextView(context);
        hint.setTextColor(Color.GRAY);
        texts.addView(hint);
        TextView time = new TextView(context);
        time.setId(R.id.xlistview_header_time);
        time.setTextColor(Color.GRAY);
        time.setTextSize(12);
        texts.addView(time);
        setState(0);
    }

    public void setState(int state) {
        hint.setText(state == 0 ? "下拉刷新" : state == 1 ? "松开刷新数据" : "正在加载...");
        progress.setVisibility(state == 2 ? VISIBLE : INVISIBLE);
        progress.start();
    }

    public void setVisiableHeight(int height) {
        LayoutParams params = (LayoutParams) container.getLayoutParams();
        params.height = Math.max(height, 0);
        container.setLayoutParams(params);
    }

    public int getVisiableHeight() {
        return container.getLayoutParams().height;
    }
}
