/*
 * Draws text with an outline by keeping a hidden second TextView built from the same attributes,
 * with a 2 px white stroke style. onMeasure copies the text across and measures both,
 * setLayoutParams and onLayout place both alike, and onDraw paints the outline copy first so the
 * normal fill lands on top. Gravity is copied only at construction.
 */
package com.zenvivik.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenvivik.android.R;

public class StrokeTextView extends TextView {
    private TextView mStrokeTextView = null;

    public StrokeTextView(Context context) {
        super(context);
        mStrokeTextView = new TextView(context);
        applyStroke();
    }

    public StrokeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mStrokeTextView = new TextView(context, attrs);
        applyStroke();
    }

    public StrokeTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mStrokeTextView = new TextView(context, attrs, defStyle);
        applyStroke();
    }

    /**
     * The copy's paint draws glyph outlines only, in white, 2 px wide.
     */
    public void applyStroke() {
        TextPaint tp1 = mStrokeTextView.getPaint();
        tp1.setStrokeWidth(2);
        tp1.setStyle(Paint.Style.STROKE);
        mStrokeTextView.setTextColor(this.getResources().getColor(R.color.white));
        mStrokeTextView.setGravity(this.getGravity());
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        super.setLayoutParams(params);
        mStrokeTextView.setLayoutParams(params);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        CharSequence sequence = mStrokeTextView.getText();
        // Syncs the outline copy whenever this view's text differs, since text changes reach it
        // only here.
        if (sequence == null || !sequence.equals(this.getText())) {
            mStrokeTextView.setText(this.getText());
            this.postInvalidate();
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        mStrokeTextView.measure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
                            int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        mStrokeTextView.layout(left, top, right, bottom);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Outline first, then the normal text over it, so the stroke shows only around the glyph
        // edges.
        mStrokeTextView.draw(canvas);
        super.onDraw(canvas);
    }

}
