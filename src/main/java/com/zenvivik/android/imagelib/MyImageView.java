/*
 * An ImageView that reports its measured width and height to a listener after every measure pass,
 * which ImageAdapter uses to pick decode sizes. Both constructors take an AttributeSet, so it is
 * built from layout XML.
 */
package com.zenvivik.android.imagelib;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 测量完成后将宽高回调给监听器的 ImageView
 *
 */
public class MyImageView extends ImageView{

    private OnMeasureListener listener;

    public void setOnMeasureListener(OnMeasureListener listener) {
        this.listener = listener;
    }

    public interface OnMeasureListener{
        void onMeasured(int width,int height);
    }

    public MyImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // This runs on every measure, so the listener may fire many times with the same values.
        if (listener!=null)
            listener.onMeasured(getMeasuredWidth(), getMeasuredHeight());
    }
}
