package com.zenvivik.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Horizontal progress bar out of 100 with the percentage written at the head of the reached part:
 * reached bar, "42%", unreached bar.
 */
public class NumberProgressBar extends View {
    private final Paint reachedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint unreachedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float dp;
    private int progress;

    public NumberProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        dp = getResources().getDisplayMetrics().density;
        reachedPaint.setColor(0xFF3D8EE8);
        unreachedPaint.setColor(0xFFCCCCCC);
        textPaint.setColor(0xFF3D8EE8);
        textPaint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
    }

    public void setProgress(int progress) {
        this.progress = Math.max(0, Math.min(100, progress));
        postInvalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = (int) (textPaint.getFontSpacing() + getPaddingTop() + getPaddingBottom());
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        String text = progress + "%";
        float left = getPaddingLeft(), right = getWidth() - getPaddingRight();
        float textWidth = textPaint.measureText(text), gap = 3 * dp;
        float barWidth = right - left - textWidth - 2 * gap;
        float textStart = left + barWidth * progress / 100 + (progress > 0 ? gap : 0);
        float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float half = 1.5f * dp;
        if (progress > 0) {
            canvas.drawRect(left, centerY - half, textStart - gap, centerY + half, reachedPaint);
        }
        canvas.drawText(text, textStart, centerY - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
        if (textStart + textWidth + gap < right) {
            canvas.drawRect(textStart + textWidth + gap, centerY - half / 2, right, centerY + half / 2, unreachedPaint);
        }
    }
}
