/*
 * Static bitmap helpers. Two methods fetch an image over HTTP, either decoding the stream directly
 * or first copying it to a cache file. Others scale, cap or crop a bitmap, or encode it as Base64
 * JPEG text or PNG bytes. Failures are printed, and the method returns null or the bitmap it has
 * so far.
 */
package com.zenvivik.android.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class BitmapUtil {

    /**
     * Decodes straight from the response stream, returning null if any exception occurs or the
     * data is not an image.
     */
    public static Bitmap downloadBitmap(String url) {
        Bitmap bitmap = null;
        HttpURLConnection urlConnection = null;
        InputStream in = null;
        try {
            URL u = new URL(url);
            urlConnection = (HttpURLConnection) u.openConnection();
            urlConnection.setDoInput(true);
            urlConnection.connect();
            in = urlConnection.getInputStream();
            BitmapFactory.Options options = new BitmapFactory.Options();
            // RGB_565 stores two bytes per pixel with no alpha, half of ARGB_8888.
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            options.inPurgeable = true;
            options.inInputShareable = true;
            bitmap = BitmapFactory.decodeStream(in,null,options);
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs even after a failure, so the stream is closed and the connection released in
            // every case.
            closeQuietly(in);
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return bitmap;
    }

    /**
     * Copies the response into the cache file that FileUtils maps this URL to, then decodes the
     * bitmap from that file, so the image stays on disk.
     */
    public static Bitmap downloadAndSave(String url) {
        Bitmap bmp = null;
        HttpURLConnection urlConnection = null;
        InputStream input = null;
        BufferedOutputStream bos = null;
        InputStream in = null;
        try {
            URL u = new URL(url);
            urlConnection = (HttpURLConnection) u.openConnection();
            urlConnection.setDoInput(true);
            urlConnection.connect();
            input = urlConnection.getInputStream();
            File file = FileUtils.getCacheFile(url);

            bos = new BufferedOutputStream(new FileOutputStream(file));

            Log.i("PicUtil", "write file to " + file.getCanonicalPath());
            byte[] buffer = new byte[1024];
            int length;
            // Copies in 1 KB chunks until read returns -1 at end of stream.
            while ((length = input.read(buffer)) > 0) {
                bos.write(buffer, 0, length);
            }
            input.close();
            // The file must be flushed and closed before it is read back, or the decoder could see
            // a partial image.
            bos.close();
            in = new FileInputStream(file);
            bmp = BitmapFactory.decodeStream(in);
            in.close();

        } catch (IOException e) {
            e.printStackTrace();
            System.out.println("Picture getbitmapAndwrite IOException: " + e.getMessage());
        } finally {
            closeQuietly(in);
            closeQuietly(bos);
            closeQuietly(input);
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return bmp;
    }

    private static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Stretches each axis on its own, so the aspect ratio can change: 200x100 to 100x100 gives
     * scales of 0.5 and 1.0.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int width, int height) {
        int widthOrg = bitmap.getWidth();
        int heightOrg = bitmap.getHeight();

        float scaleWidth = ((float) width)/widthOrg;
        float scaleHeight = ((float) height)/heightOrg;

        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, widthOrg, heightOrg, matrix, false);
        return bitmap;
    }

    /**
     * Compresses as JPEG at quality 100; Base64.DEFAULT wraps the output with line breaks, and a
     * null bitmap gives null.
     */
    public static String encodeBase64(Bitmap bitmap) {
        ByteArrayOutputStream stream = null;
        String base64 = null;
        try {
            if (bitmap != null) {
                stream = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                byte[] bytes = stream.toByteArray();
                base64 = Base64.encodeToString(bytes, Base64.DEFAULT);
                stream.flush();
                stream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (stream != null) {
                try {
                    stream.flush();
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return base64;
    }

    /**
     * Same as encodeBase64, but with a caller-chosen JPEG quality from 0 to 100.
     */
    public static String encodeBase64WithQuality(Bitmap bitmap, int quality) {
        ByteArrayOutputStream stream = null;
        String base64 = null;
        try {
            if (bitmap != null) {
                stream = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream);
                byte[] bytes = stream.toByteArray();
                base64 = Base64.encodeToString(bytes, Base64.DEFAULT);
                stream.flush();
                stream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (stream != null) {
                try {
                    stream.flush();
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return base64;
    }

    /**
     * Caps the width at 600 px, keeping the aspect ratio: 1200x800 becomes 600x400, while any
     * bitmap 600 px wide or narrower comes back as the same instance.
     */
    public static Bitmap limitWidth(Bitmap orgin) {
        Bitmap bitmap = orgin;
        int width = orgin.getWidth();
        int height = orgin.getHeight();
        final int MAX_WIDTH = 600;
        if (width > MAX_WIDTH) {
            float scale = (float) MAX_WIDTH / width;
            Matrix matrix = new Matrix();
            matrix.postScale(scale, scale);
            bitmap = Bitmap.createBitmap(orgin, 0, 0, width, height, matrix, true);
        }
        return bitmap;
    }

    /**
     * Scales to reqWidth keeping the aspect ratio, then crops the top-left reqWidth by reqHeight
     * area: 1000x500 to 500x200 scales to 500x250 and then cuts off the bottom 50 rows.
     */
    public static Bitmap resizeBitmap(Bitmap orgin, int reqWidth, int reqHeight) {
        Bitmap bitmap = orgin;
        try {
            int width = orgin.getWidth();
            int height = orgin.getHeight();
            float scale = (float) reqWidth / width;
            Matrix matrix = new Matrix();
            matrix.postScale(scale, scale);
            bitmap = Bitmap.createBitmap(orgin, 0, 0, width, height, matrix, true);
            // If the scaled height is below reqHeight this call throws and is caught, so the
            // scaled but uncropped bitmap is returned; 1000x300 asked for 500x200 yields 500x150.
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, reqWidth, reqHeight, null, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }


    /**
     * Encodes as PNG; with autoreleaseOrgin the source is recycled right after compressing and
     * must not be used again. Any failure gives null.
     */
    public static byte[] toPngBytes(Bitmap orgin, boolean autoreleaseOrgin) {
        byte[] result = null;
        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            orgin.compress(Bitmap.CompressFormat.PNG, 100, stream);
            if (autoreleaseOrgin) {
                orgin.recycle();
            }
            result = stream.toByteArray();
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
}
