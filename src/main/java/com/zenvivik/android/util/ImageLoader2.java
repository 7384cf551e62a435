package com.zenvivik.android.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

/**
 * Loads images into ImageViews through Glide. A source is a url, a resource id or the bytes of
 * an image. There is no cross-fade, so rounded image views stay round.
 */
public class ImageLoader2 {

    public static void loadImage(Object source, ImageView view, Context context) {
        request(context, source).dontAnimate().into(view);
    }

    /**
     * The placeholder shows while the image loads and stays when it fails.
     */
    public static void loadImage(Object source, ImageView view, Context context, int placeholder) {
        request(context, source).dontAnimate().placeholder(placeholder).error(placeholder).into(view);
    }

    /**
     * Decodes at a fraction of the view size, for small previews of big pictures.
     */
    public static void loadResourceScaled(Integer resId, ImageView view, Context context, float sizeMultiplier) {
        request(context, resId).dontAnimate().sizeMultiplier(sizeMultiplier).into(view);
    }

    public static void loadBlurImage(Object source, ImageView view, Context context) {
        request(context, source).dontAnimate().bitmapTransform(new Blur(context)).into(view);
    }

    /**
     * Shows a drawable at once and drops any load still pending for the view.
     */
    public static void showDrawable(Context context, ImageView view, int resId) {
        Glide.clear(view);
        view.setImageResource(resId);
    }

    private static DrawableTypeRequest<?> request(Context context, Object source) {
        RequestManager manager = Glide.with(context);
        // Bytes need their own overload: it keys the cache per load, not per (empty) model id.
        if (source instanceof byte[]) {
            return manager.load((byte[]) source);
        }
        return manager.load(source);
    }

    /**
     * Shrinks the picture to an eighth and box-blurs it; the view scales it back up.
     */
    private static class Blur extends BitmapTransformation {

        Blur(Context context) {
            super(context);
        }

        @Override
        protected Bitmap transform(BitmapPool pool, Bitmap source, int outWidth, int outHeight) {
            int w = Math.max(1, source.getWidth() / 8);
            int h = Math.max(1, source.getHeight() / 8);
            int[] in = new int[w * h];
            int[] out = new int[w * h];
            Bitmap.createScaledBitmap(source, w, h, true).getPixels(in, 0, w, 0, 0, w, h);
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    int a = 0, r = 0, g = 0, b = 0, n = 0;
                    for (int j = Math.max(0, y - 2); j <= Math.min(h - 1, y + 2); j++) {
                        for (int i = Math.max(0, x - 2); i <= Math.min(w - 1, x + 2); i++) {
                            int c = in[j * w + i];
                            a += c >>> 24;
                            r += (c >> 16) & 0xff;
                            g += (c >> 8) & 0xff;
                            b += c & 0xff;
                            n++;
                        }
                    }
                    out[y * w + x] = (a / n) << 24 | (r / n) << 16 | (g / n) << 8 | b / n;
                }
            }
            return Bitmap.createBitmap(out, w, h, Bitmap.Config.ARGB_8888);
        }

        @Override
        public String getId() {
            return "blur";
        }
    }
}
