package com.zenvivik.android.view.ninegridlayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.zenvivik.android.activity.TeamBase;

import java.util.List;
import java.util.Map;

/**
 * Grid of a team post's pictures (maps holding "thumbimg"): one picture large, four in two
 * columns, more in three columns, at most nine unless all are shown. A tap opens TeamBase's
 * preview at that picture.
 */
public class NineGridTeamLayout extends ViewGroup {
    private final int gap;
    private TeamBase teamBase;
    private List<Map<String, Object>> urlList;
    private boolean showAll;
    private int cell, columns;

    public NineGridTeamLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        gap = (int) (3 * getResources().getDisplayMetrics().density);
    }

    public void setTeamBase(TeamBase teamBase) {
        this.teamBase = teamBase;
    }

    public void setIsShowAll(boolean showAll) {
        this.showAll = showAll;
    }

    public void setUrlList(List<Map<String, Object>> urlList) {
        this.urlList = urlList;
        removeAllViews();
        int count = showAll ? urlList.size() : Math.min(urlList.size(), 9);
        for (int i = 0; i < count; i++) {
            final int position = i;
            ImageView image = new ImageView(getContext());
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            image.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (teamBase != null) {
                        teamBase.showImagePreview(position, NineGridTeamLayout.this.urlList);
                    }
                }
            });
            Glide.with(getContext()).load(String.valueOf(urlList.get(i).get("thumbimg"))).into(image);
            addView(image);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int inner = width - getPaddingLeft() - getPaddingRight();
        int count = getChildCount();
        columns = count == 1 ? 1 : count == 4 ? 2 : 3;
        cell = count == 1 ? inner * 2 / 3 : (inner - 2 * gap) / 3;
        int rows = (count + columns - 1) / columns;
        int spec = MeasureSpec.makeMeasureSpec(cell, MeasureSpec.EXACTLY);
        for (int i = 0; i < count; i++) {
            getChildAt(i).measure(spec, spec);
        }
        int height = rows == 0 ? 0 : rows * cell + (rows - 1) * gap;
        setMeasuredDimension(width, height + getPaddingTop() + getPaddingBottom());
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            int left = getPaddingLeft() + i % columns * (cell + gap);
            int top = getPaddingTop() + i / columns * (cell + gap);
            getChildAt(i).layout(left, top, left + cell, top + cell);
        }
    }
}
