package com.zenvivik.android.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

/**
 * Forum cover cropper: a CropView fed with a Drawable, whose frame and output have the cover's
 * size.
 */
public class CropImageView extends CropView {
    private boolean isFirst = true;

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDrawable(Drawable drawable, int width, int height) {
        aspectX = width;
        aspectY = height;
        withOutputSize(width, height);
        Bitmap image;
        if (drawable instanceof BitmapDrawable) {
            image = ((BitmapDrawable) drawable).getBitmap();
        } else {
            image = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            drawable.setBounds(0, 0, image.getWidth(), image.getHeight());
            drawable.draw(new Canvas(image));
        }
        isFirst = true;
        setBitmap(image);
    }

    /**
     * True until the image set last has been drawn once, so getCropImage has a placed frame.
     */
    public boolean getIsFirst() {
        return isFirst;
    }

    public Bitmap getCropImage() {
        return getOutput();
    }

    public void recycle() {
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap != null) {
            isFirst = false;
        }
    }
}
