package com.zenvivik.android.view.wheel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

/**
 * Vertical wheel of text items, dragged and flung with a finger. It settles on the item between
 * its two divider lines and reports each change of that item to its OnWheelChangedListeners.
 */
public class WheelView extends View {
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint();
    private final Scroller scroller;
    private final GestureDetector gestures;
    private final List<OnWheelChangedListener> listeners = new ArrayList<OnWheelChangedListener>();
    private ArrayWheelAdapter2 adapter;
    private int visibleItems = 5, currentItem, lastScrollY, centerColor = 0xFF333333, outerColor = 0xFF999999;
    // How far the items are dragged off their places, downwards positive, at most half an item.
    private float offset, lastY;
    private final Runnable spin = new Runnable() {
        @Override
        public void run() {
            if (scroller.computeScrollOffset()) {
                doScroll(scroller.getCurrY() - lastScrollY);
                lastScrollY = scroller.getCurrY();
                if (scroller.isFinished()) {
                    justify();
                } else {
                    postOnAnimation(this);
                }
            }
        }
    };

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(17 * getResources().getDisplayMetrics().scaledDensity);
        linePaint.setColor(0xFFE5E5E5);
        linePaint.setStrokeWidth(getResources().getDisplayMetrics().density);
        scroller = new Scroller(context);
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                int h = itemHeight();
                lastScrollY = 0;
                if (adapter.cyclic) {
                    scroller.fling(0, 0, 0, (int) velocityY, 0, 0, -1 << 20, 1 << 20);
                } else {
                    scroller.fling(0, 0, 0, (int) velocityY, 0, 0,
                            (int) (-(adapter.getItemsCount() - 1 - currentItem) * h - offset), (int) (currentItem * h - offset));
                }
                animateScroll();
                return true;
            }
        });
    }

    public void setVisibleItems(int count) {
        visibleItems = count;
        invalidate();
    }

    public void setAdapter(ArrayWheelAdapter2 adapter) {
        this.adapter = adapter;
        scroller.forceFinished(true);
        currentItem = Math.max(0, Math.min(currentItem, adapter.getItemsCount() - 1));
        offset = 0;
        invalidate();
    }

    /**
     * Text size in px, colours of the centre and outer items and of the divider lines.
     */
    public void setStyle(float textSize, int centerColor, int outerColor, int dividerColor) {
        textPaint.setTextSize(textSize);
        this.centerColor = centerColor;
        this.outerColor = outerColor;
        linePaint.setColor(dividerColor);
        rebuild();
    }

    public void setCurrentItem(int index) {
        int count = adapter == null ? 0 : adapter.getItemsCount();
        if (count == 0) {
            return;
        }
        index = adapter.cyclic ? (index % count + count) % count : Math.max(0, Math.min(index, count - 1));
        scroller.forceFinished(true);
        offset = 0;
        select(index);
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void addChangeListener(OnWheelChangedListener listener) {
        listeners.add(listener);
    }

    /**
     * Measures and draws the wheel again after its items or settings changed.
     */
    public void rebuild() {
        requestLayout();
        invalidate();
    }

    private void select(int index) {
        int old = currentItem;
        currentItem = index;
        invalidate();
        if (old != index) {
            for (OnWheelChangedListener listener : listeners) {
                listener.onChanged(this, old, index);
            }
        }
    }

    private int itemHeight() {
        return getHeight() > 0 ? getHeight() / visibleItems : (int) (textPaint.getFontSpacing() * 2);
    }

    private void doScroll(float delta) {
        int count = adapter.getItemsCount(), h = itemHeight();
        offset += delta;
        int steps = Math.round(offset / h);
        if (!adapter.cyclic) {
            steps = Math.max(currentItem - (count - 1), Math.min(currentItem, steps));
        }
        offset -= steps * h;
        int index = adapter.cyclic ? ((currentItem - steps) % count + count) % count : currentItem - steps;
        // No dragging past the first or last item.
        if (!adapter.cyclic && (index == 0 && offset > 0 || index == count - 1 && offset < 0)) {
            offset = 0;
        }
        select(index);
    }

    /**
     * Slides the nearest item into the centre.
     */
    private void justify() {
        lastScrollY = 0;
        if (Math.round(offset) != 0) {
            scroller.startScroll(0, 0, 0, -Math.round(offset), 200);
            animateScroll();
        } else {
            offset = 0;
        }
        invalidate();
    }

    private void animateScroll() {
        removeCallbacks(spin);
        postOnAnimation(spin);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (adapter == null || adapter.getItemsCount() == 0) {
            return true;
        }
        gestures.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                scroller.forceFinished(true);
                lastY = event.getY();
                getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_MOVE:
                doScroll(event.getY() - lastY);
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (scroller.isFinished()) {
                    justify();
                }
                break;
        }
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = (int) (textPaint.getFontSpacing() * 2) * visibleItems + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int count = adapter == null ? 0 : adapter.getItemsCount(), h = itemHeight();
        float center = getHeight() / 2f;
        for (int k = -visibleItems / 2 - 1; k <= visibleItems / 2 + 1 && count > 0; k++) {
            int index = currentItem + k;
            if (adapter.cyclic) {
                index = (index % count + count) % count;
            } else if (index < 0 || index >= count) {
                continue;
            }
            float y = center + k * h + offset;
            textPaint.setColor(Math.abs(y - center) < h / 2f ? centerColor : outerColor);
            canvas.drawText(adapter.getItem(index), getWidth() / 2f, y - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
        }
        canvas.drawLine(0, center - h / 2f, getWidth(), center - h / 2f, linePaint);
        canvas.drawLine(0, center + h / 2f, getWidth(), center + h / 2f, linePaint);
    }
}
