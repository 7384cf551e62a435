package com.zenvivik.android.jude95;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

/**
 * The arc of CircleProgressBar, between two trim points given as fractions of a turn. Running, it
 * grows, shrinks and turns by the clock, taking the next colour each cycle; stopped, it keeps its
 * last trim.
 */
public class ProgressDrawable extends Drawable implements Animatable {
    private static final int CYCLE_MS = 1332;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arc = new RectF();
    private final int size;
    private int[] colors = {Color.BLACK};
    private int cycle;
    private long startTime;
    private boolean running;
    private float start, end, rotation;

    public ProgressDrawable(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        size = (int) (40 * density);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(3 * density);
    }

    private static float ease(float x) {
        return (float) (Math.cos((x + 1) * Math.PI) / 2 + 0.5);
    }

    public void setColorSchemeColors(int... colors) {
        this.colors = colors;
        invalidateSelf();
    }

    public void setTrim(float start, float end) {
        this.start = start;
        this.end = end;
        invalidateSelf();
    }

    @Override
    public void start() {
        if (!running) {
            running = true;
            startTime = SystemClock.uptimeMillis();
            invalidateSelf();
        }
    }

    @Override
    public void stop() {
        running = false;
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public void draw(Canvas canvas) {
        if (running) {
            long elapsed = SystemClock.uptimeMillis() - startTime;
            cycle = (int) (elapsed / CYCLE_MS);
            float t = elapsed % CYCLE_MS / (float) CYCLE_MS;
            // Each cycle starts where the last one left the head. First half: the head runs
            // ahead; second half: the tail catches up.
            float base = cycle * 0.76f % 1f;
            if (t < 0.5f) {
                start = base;
                end = base + 0.02f + 0.76f * ease(t * 2);
            } else {
                start = base + 0.76f * ease(t * 2 - 1);
                end = base + 0.78f;
            }
            rotation = (cycle + t) * 0.2f;
        }
        paint.setColor(colors[cycle % colors.length]);
        Rect b = getBounds();
        float r = Math.min(b.width(), b.height()) / 2f - paint.getStrokeWidth();
        arc.set(b.exactCenterX() - r, b.exactCenterY() - r, b.exactCenterX() + r, b.exactCenterY() + r);
        canvas.drawArc(arc, (start + rotation) * 360 - 90, (end - start) * 360, false, paint);
        if (running) {
            invalidateSelf();
        }
    }

    @Override
    public int getIntrinsicWidth() {
        return size;
    }

    @Override
    public int getIntrinsicHeight() {
        return size;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
