package com.zenvivik.android.view;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvivik.android.R;
import com.zenvivik.android.materialloadingprogressbar.CircleProgressBar;

/**
 * "Load more" footer of XListView. Pulling up past the end raises its bottom margin. States:
 * 0 normal, 1 release to load, 2 loading.
 */
public class FooterView extends LinearLayout {
    private final LinearLayout content;
    private final TextView hint;
    private final CircleProgressBar progress;

    public FooterView(Context context) {
        super(context);
        float dp = getResources().getDisplayMetrics().density;
        content = new LinearLayout(context);
        content.setGravity(Gravity.CENTER);
        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, (int) (50 * dp)));
        progress = new CircleProgressBar(context);
        progress.setColorSchemeResources(R.color.newblue, R.color.newred);
        LayoutParams progressParams = new LayoutParams((int) (24 * dp), (int) (24 * dp));
        progressParams.rightMargin = (int) (10 * dp);
        content.addView(progress, progressParams);
        hint = new TextView(context);
        hint.setTextColor(Color.GRAY);
        content.addView(hint);
        setState(0);
    }

    public void setState(int state) {
        hint.setText(state == 0 ? "查看更多" : state == 1 ? "松开载入更多" : "正在加载...");
        progress.setVisibility(state == 2 ? VISIBLE : GONE);
        progress.start();
    }

    public int getBottomMargin() {
        return ((LayoutParams) content.getLayoutParams()).bottomMargin;
    }

    public void setBottomMargin(int height) {
        LayoutParams params = (LayoutParams) content.getLayoutParams();
        params.bottomMargin = Math.max(height, 0);
        content.setLayoutParams(params);
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    /**
     * Back to the normal state, unpulled.
     */
    public void reset() {
        setState(0);
        setBottomMargin(0);
    }
}
