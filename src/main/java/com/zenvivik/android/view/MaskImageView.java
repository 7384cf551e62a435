/*
 * Draws its drawable clipped by a mask bitmap that subclasses supply through createMask. onDraw
 * renders the drawable into an offscreen layer and composites the mask over it with DST_IN, so
 * only the parts under opaque mask pixels remain. The layer is then merged back onto the view. The
 * paint and the mask are created on first draw and reused.
 */
package com.zenvivik.android.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Xfermode;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 用遮罩位图裁剪图片的ImageView
 * @className: MaskImageView
 * @classDescription: 子类通过createMask提供遮罩
 */
public abstract class MaskImageView extends ImageView {

    private Paint paint;
    private Bitmap maskBitmap;
    /**
     * One mode object is shared by all instances. DST_IN keeps the image pixels already drawn,
     * scales them by the mask's alpha, and drops the mask's own colors.
     */
    private static final Xfermode maskXfermode;

    static {
        maskXfermode = new PorterDuffXfermode(PorterDuff.Mode.DST_IN);
    }

    public MaskImageView(Context context) {
        super(context);
    }

    public MaskImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MaskImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
   
    /**
     * 绘制图片并叠加遮罩
     * @param canvas：画布
     */
    protected void onDraw(Canvas canvas) {
            Drawable drawable = getDrawable();
            if (drawable != null) {
                try {
                    if (paint == null) {
                        paint = new Paint();
                        // Bitmap filtering is turned off, so the mask is drawn without smoothing.
                        paint.setFilterBitmap(false);
                        paint.setXfermode(maskXfermode);
                    }
                      // The separate layer limits DST_IN to the image drawn inside it. Drawing
                      // straight onto the canvas would also mask whatever the parent had already
                      // drawn behind this view.
                      int saveCount = canvas.saveLayer(0, 0, getWidth(),
                      getHeight(), null, Canvas.MATRIX_SAVE_FLAG |
                      Canvas.CLIP_SAVE_FLAG | Canvas.HAS_ALPHA_LAYER_SAVE_FLAG |
                      Canvas.FULL_COLOR_LAYER_SAVE_FLAG |
                      Canvas.CLIP_TO_LAYER_SAVE_FLAG);
                    // The drawable is stretched to the full view size, ignoring padding and the
                    // scale type.
                    drawable.setBounds(0, 0, getWidth(), getHeight());
                    drawable.draw(canvas);
                    // The mask is rebuilt only when it is missing or has been recycled, so
                    // recycling the old bitmap forces a new createMask call.
                    if ((this.maskBitmap == null) || (this.maskBitmap.isRecycled())) {
                        this.maskBitmap = createMask();
                    }
                    // The mask is drawn at its own size from the top-left corner; any area of the
                    // layer it does not cover becomes transparent.
                    canvas.drawBitmap(maskBitmap, 0, 0, paint);
                    canvas.restoreToCount(saveCount);
                } catch (Exception e) {
                    // Any exception is printed with the view ID and its stack trace, and is not rethrown.
                    StringBuilder message = new StringBuilder()
                            .append("Failed to draw masked image. View ID = ").append(getId())
                            .append(", cause = ").append(e);
                    System.out.println("localStringBuilder=="+message);
                    e.printStackTrace();
                } catch (Error e) {
                    e.printStackTrace();
                }
            }
    }
    
  /**
   * 创建遮罩位图
   * @return 遮罩位图
   */
    public abstract Bitmap createMask();
}
