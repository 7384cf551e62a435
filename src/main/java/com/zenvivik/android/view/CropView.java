package com.zenvivik.android.view;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;

/**
 * Image cropper: shows an image under a crop frame of a fixed aspect ratio, lets the user move it
 * with one finger and zoom it with two (it always covers the frame), and cuts out what lies inside
 * the frame. Used as of(uri).asSquare().withOutputSize(w, h).initialize(context), then getOutput().
 */
public class CropView extends View {
    Bitmap bitmap;
    int aspectX, aspectY, outputX, outputY;
    // withMaxSize: the output is only ever scaled down to the output size.
    boolean maxOutput;
    // The frame is a circle inscribed in the frame rectangle.
    boolean round;
    private Uri source;
    private final RectF frame = new RectF();
    private final Matrix matrix = new Matrix();
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint shadePaint = new Paint();
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path shade = new Path();
    private final ScaleGestureDetector zoom;
    private float scale, minScale, dx, dy, lastX, lastY;
    private boolean resetTouch;

    public CropView(Context context, AttributeSet attrs) {
        super(context, attrs);
        shadePaint.setColor(0x99000000);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setColor(Color.WHITE);
        linePaint.setStrokeWidth(getResources().getDisplayMetrics().density);
        zoom = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float f = Math.max(detector.getScaleFactor(), minScale / scale);
                scale *= f;
                dx = detector.getFocusX() - (detector.getFocusX() - dx) * f;
                dy = detector.getFocusY() - (detector.getFocusY() - dy) * f;
                clamp();
                invalidate();
                return true;
            }
        });
    }

    public CropView of(Uri source) {
        this.source = source;
        return this;
    }

    public CropView asSquare() {
        aspectX = aspectY = 1;
        return this;
    }

    /**
     * The output is scaled to fit this size, keeping the frame's aspect ratio.
     */
    public CropView withOutputSize(int width, int height) {
        outputX = width;
        outputY = height;
        maxOutput = false;
        return this;
    }

    /**
     * The output is scaled down, never up, to fit this size.
     */
    public CropView withMaxSize(int width, int height) {
        withOutputSize(width, height);
        maxOutput = true;
        return this;
    }

    /**
     * Loads the image of the Uri given to of(), decoded at most 2048 px a side.
     */
    public void initialize(Context context) {
        Bitmap loaded = null;
        try {
            ContentResolver resolver = context.getContentResolver();
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            InputStream in = resolver.openInputStream(source);
            BitmapFactory.decodeStream(in, null, options);
            in.close();
            options.inJustDecodeBounds = false;
            options.inSampleSize = 1;
            while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > 2048) {
                options.inSampleSize *= 2;
            }
            in = resolver.openInputStream(source);
            loaded = BitmapFactory.decodeStream(in, null, options);
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        setBitmap(loaded);
    }

    void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        fit();
        invalidate();
    }

    /**
     * Places the frame (90% of the view at most) in the middle and the image covering it.
     */
    private void fit() {
        if (bitmap == null || getWidth() == 0) {
            return;
        }
        float ax = aspectX > 0 ? aspectX : bitmap.getWidth();
        float ay = aspectY > 0 ? aspectY : bitmap.getHeight();
        float fw = getWidth() * 0.9f, fh = fw * ay / ax;
        if (fh > getHeight() * 0.9f) {
            fh = getHeight() * 0.9f;
            fw = fh * ax / ay;
        }
        frame.set((getWidth() - fw) / 2, (getHeight() - fh) / 2, (getWidth() + fw) / 2, (getHeight() + fh) / 2);
        scale = minScale = Math.max(fw / bitmap.getWidth(), fh / bitmap.getHeight());
        dx = frame.centerX() - bitmap.getWidth() * scale / 2;
        dy = frame.centerY() - bitmap.getHeight() * scale / 2;
    }

    private void clamp() {
        dx = Math.min(frame.left, Math.max(frame.right - bitmap.getWidth() * scale, dx));
        dy = Math.min(frame.top, Math.max(frame.bottom - bitmap.getHeight() * scale, dy));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fit();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null) {
            return super.onTouchEvent(event);
        }
        zoom.onTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            // A one-finger move drags the image; the first move after a finger comes or goes
            // only takes the new position.
            if (event.getPointerCount() == 1 && !resetTouch) {
                dx += event.getX() - lastX;
                dy += event.getY() - lastY;
                clamp();
                invalidate();
            }
            resetTouch = false;
            lastX = event.getX();
            lastY = event.getY();
        } else {
            resetTouch = true;
            invalidate();
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap == null) {
            return;
        }
        drawImage(canvas);
        shade.reset();
        shade.setFillType(Path.FillType.EVEN_ODD);
        shade.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        if (round) {
            shade.addOval(frame, Path.Direction.CW);
            canvas.drawPath(shade, shadePaint);
            canvas.drawOval(frame, linePaint);
        } else {
            shade.addRect(frame, Path.Direction.CW);
            canvas.drawPath(shade, shadePaint);
            canvas.drawRect(frame, linePaint);
        }
    }

    private void drawImage(Canvas canvas) {
        matrix.setScale(scale, scale);
        matrix.postTranslate(dx, dy);
        canvas.drawBitmap(bitmap, matrix, paint);
    }

    /**
     * The part of the image inside the frame, at the output size if one was given, else at the
     * image's own resolution. Null before an image is loaded.
     */
    public Bitmap getOutput() {
        if (bitmap == null || frame.isEmpty()) {
            return null;
        }
        float w = frame.width() / scale, h = frame.height() / scale, f = 1;
        if (outputX > 0 && outputY > 0) {
            f = Math.min(outputX / w, outputY / h);
            if (maxOutput) {
                f = Math.min(f, 1);
            }
        }
        Bitmap out = Bitmap.createBitmap(Math.max(1, Math.round(w * f)), Math.max(1, Math.round(h * f)), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        canvas.scale(f / scale, f / scale);
        canvas.translate(-frame.left, -frame.top);
        drawImage(canvas);
        return out;
    }
}
