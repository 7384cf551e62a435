/*
 * Clips a RelativeLayout, its background and children included, to a rounded rectangle the size of
 * the view. draw paints an opaque white rounded rectangle into an offscreen layer, then renders
 * the layout into a second layer using SRC_IN, so restoring the layers leaves only the parts that
 * overlap the shape. onLayout refreshes the rectangle whenever the layout is placed, so it follows
 * size changes.
 */
package com.zenvivik.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class RoundRelativeLayout extends RelativeLayout {
    private final RectF mRect = new RectF();
    /**
     * Default radius of 8, turned into pixels in initPaint; at density 3 it becomes 24 px.
     */
    private float mRactAdius = 8;
    private final Paint mXferPaint = new Paint();
    private final Paint mFillPaint = new Paint();

    public RoundRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public RoundRelativeLayout(Context context) {
        super(context);
        initPaint();
    }

    private void initPaint() {
        mXferPaint.setAntiAlias(true);
        mXferPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        mFillPaint.setAntiAlias(true);
        mFillPaint.setColor(0xFFFFFFFF);
        mRactAdius = mRactAdius
                * getResources().getDisplayMetrics().density;
    }

    /**
     * Takes a pixel value as is, with no density scaling, and redraws.
     */
    public void setRectAdius(float adius) {
        mRactAdius = adius;
        invalidate();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
                            int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int w = getWidth();
        int h = getHeight();
        mRect.set(0, 0, w, h);
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.saveLayer(mRect, mFillPaint,
                Canvas.MATRIX_SAVE_FLAG | Canvas.CLIP_SAVE_FLAG
                        | Canvas.HAS_ALPHA_LAYER_SAVE_FLAG
                        | Canvas.FULL_COLOR_LAYER_SAVE_FLAG
                        | Canvas.CLIP_TO_LAYER_SAVE_FLAG);
        canvas.drawRoundRect(mRect, mRactAdius, mRactAdius, mFillPaint);
        // Everything super.draw paints lands in this layer and keeps only its overlap with the
        // white shape when restored.
        canvas.saveLayer(mRect, mXferPaint,
                Canvas.MATRIX_SAVE_FLAG | Canvas.CLIP_SAVE_FLAG
                        | Canvas.HAS_ALPHA_LAYER_SAVE_FLAG
                        | Canvas.FULL_COLOR_LAYER_SAVE_FLAG
                        | Canvas.CLIP_TO_LAYER_SAVE_FLAG);
        super.draw(canvas);
        // Restores must match the two saveLayer calls so the canvas state returns to what the
        // parent passed in.
        canvas.restore();
        canvas.restore();
    }

}
