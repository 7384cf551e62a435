/*
 * Draws one line of text whose characters are spread across the whole width: the first at the left
 * edge, the last flush right, and the rest evenly spaced. The text is centred vertically using
 * font metrics. onSizeChanged computes the spacing and baseline from the view size and the text,
 * and setText reruns it once a size is known.
 */
package com.zenvivik.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

/**
 * 
 * LJustifyTextView--两端对其文字，
 */
public class LJustifyTextView extends View {
	private Paint paint = null;
	private float density = 1;

	private int viewWidth;// 控件的宽度
	private int viewHeight;// 控件的高度
	private CharSequence text;// 实际文本

	private int textColor = Color.BLACK;// 文本的颜色，默认黑色
	/**
	 * Starts in dp-like units scaled by density, but onSizeChanged may overwrite it with a pixel
	 * size.
	 */
	private float textSize = 16;// 文本的大小，默认16

	private int textLength;// 文本长度
    private float charWidth;// 每个字符的宽度
    private float charGap;// 每个字符之间的空隙
    private float baselineY;// 每一行居中开始的Y位置
    private int strokeWidth = 2;

	public LJustifyTextView(Context context) {
		super(context);
		initPaint(context);
	}

	public LJustifyTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaint(context);
	}

	public LJustifyTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initPaint(context);
	}

	private void initPaint(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		density = metrics.density;

		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(textColor);
		paint.setStrokeWidth(strokeWidth);
		paint.setTextSize(textSize * density);
		paint.setStyle(Paint.Style.FILL);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		viewWidth = w;
		viewHeight = h;
		// textLength, charWidth, charGap and baselineY are computed here, from the size and the
		// text; setText runs this again once the size is known.
		if (text != null) {
			textLength = text.length();
			if (textLength > 0) {
                float totalTextLength = paint.measureText(String.valueOf(text));
                Paint.FontMetrics fontMetrics = paint.getFontMetrics();
                float topY = fontMetrics.ascent;
                float bottomY = fontMetrics.descent;
                // Centres the ascent-to-descent box: height 100, ascent −30, descent 8 gives (100
                // − 38) / 2 + 30 = 61.
                baselineY = (viewHeight - (bottomY - topY)) / 2 - topY;
				// 文本超出宽度时缩小字号
				if (totalTextLength > viewWidth) {
					// This is integer division in pixels, not scaled by density; a width of 300
					// with 7 characters gives 42, and getTextSize then returns that value.
					textSize = viewWidth / textLength;
					paint.setTextSize(textSize);
					totalTextLength = viewWidth;
				}
				charWidth = totalTextLength / textLength;
                // Width 300, measured text 200, 5 characters: charWidth 40, charGap (300 − 200) /
                // 4 = 25, so the characters sit at x = 0, 65, 130 and 195, and the last at 260.
                charGap = textLength > 1 ? (viewWidth - totalTextLength) / (textLength - 1) : 0;
			}
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (text == null) {
			return;
		}

		// textLength stays 0 until a size is known, so text set before the first layout draws
		// nothing.
		for (int i = 0; i < textLength; i++) {
			if (i == 0) {
                canvas.drawText(String.valueOf(text.charAt(i)), charGap * i, baselineY, paint);
            } else if (i == textLength - 1) {
                canvas.drawText(String.valueOf(text.charAt(i)), viewWidth - charWidth, baselineY, paint);
            } else {
                canvas.drawText(String.valueOf(text.charAt(i)), (charGap + charWidth) * i, baselineY, paint);
            }
		}
	}

	public CharSequence getText() {
		return text;
	}

	public void setText(CharSequence text) {
		this.text = text;
		// Without a size yet, the first onSizeChanged picks up the new text.
		if (viewWidth > 0) {
			onSizeChanged(viewWidth, viewHeight, viewWidth, viewHeight);
		}
		invalidate();
	}

	public int getTextColor() {
		return textColor;
	}

	public float getTextSize() {
		return textSize;
	}

	/**
	 * Colour and size changes reach the paint only; the spacing is recomputed just by
	 * onSizeChanged or setText.
	 */
	public void setTextColor(int color) {
		this.textColor = color;
		paint.setColor(color);
	}

	public void setTextSize(float size) {
		this.textSize = size;
		paint.setTextSize(density * size);
	}

}
