package com.zenvivik.android.appwidget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * 接口回复与图片的本地缓存：每个键一个文件（应用缓存目录下），文件头是过期时间（毫秒，0 为不过期）。
 * 读取过期或不存在的键返回 null。
 */
public class DataCache {
    private static DataCache instance;
    private final Context app;
    private final File dir;

    private DataCache(Context app) {
        this.app = app;
        dir = new File(app.getCacheDir(), "data_cache");
    }

    // 每个 Application 一个实例
    public static synchronized DataCache getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.app != app) {
            instance = new DataCache(app);
        }
        return instance;
    }

    // saveTime 为保存秒数
    public void put(String key, JSONObject value, int saveTime) {
        put(key, value.toString(), saveTime);
    }

    public void put(String key, JSONObject value) {
        put(key, value.toString(), 0);
    }

    public void put(String key, JSONArray value, int saveTime) {
        put(key, value.toString(), saveTime);
    }

    public void put(String key, String value, int saveTime) {
        put(key, value.getBytes(StandardCharsets.UTF_8), saveTime);
    }

    public void put(String key, Bitmap value, int saveTime) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        value.compress(Bitmap.CompressFormat.PNG, 100, out);
        put(key, out.toByteArray(), saveTime);
    }

    public synchronized void put(String key, byte[] value, int saveTime) {
        dir.mkdirs();
        long expiry = saveTime > 0 ? System.currentTimeMillis() + saveTime * 1000L : 0;
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file(key)))) {
            out.writeLong(expiry);
            out.write(value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public synchronized byte[] getBytes(String key) {
        File f = file(key);
        if (!f.exists()) {
            return null;
        }
        try (DataInputStream in = new DataInputStream(new FileInputStream(f))) {
            long expiry = in.readLong();
            if (expiry != 0 && expiry < System.currentTimeMillis()) {
                in.close();
                f.delete();
                return null;
            }
            byte[] data = new byte[(int) f.length() - 8];
            in.readFully(data);
            return data;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public String get(String key) {
        byte[] data = getBytes(key);
        return data == null ? null : new String(data, StandardCharsets.UTF_8);
    }

    public JSONObject getJson(String key) {
        try {
            String text = get(key);
            return text == null ? null : new JSONObject(text);
        } catch (Exception e) {
            return null;
        }
    }

    public JSONArray getJsonArray(String key) {
        try {
            String text = get(key);
            return text == null ? null : new JSONArray(text);
        } catch (Exception e) {
            return null;
        }
    }

    public Bitmap getBitmap(String key) {
        byte[] data = getBytes(key);
        return data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    public synchronized void remove(String key) {
        file(key).delete();
    }

    public synchronized void clear() {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                f.delete();
            }
        }
    }

    // 键可含任意字符（如图片地址），文件名取其 MD5
    private File file(String key) {
        try {
            byte[] md5 = MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8));
            return new File(dir, String.format("%032x", new BigInteger(1, md5)));
        } catch (Exception e) {
            return new File(dir, String.valueOf(key.hashCode()));
        }
    }
}
