package com.zenvivik.android.appwidget;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * 应用在存储卡上的目录；返回的路径以 "/" 结尾，调用方直接在后面拼文件名
 */
public class StoragePaths {
    // 应用根目录
    public static String appDir = Environment.getExternalStorageDirectory().getPath() + "/zenvivik/";

    public static String getAppDir(Context context) {
        return dir(appDir);
    }

    // 图片目录
    public static String getImageDir(Context context) {
        return dir(appDir + "image/");
    }

    // 安装包下载目录
    public static String getDownloadDir(Context context) {
        return dir(appDir + "download/");
    }

    // 缓存目录：接口缓存（DataCache）和图片缓存都在应用缓存目录下
    public static String getCachePath(Context context) {
        return context.getCacheDir().getPath();
    }

    private static String dir(String path) {
        new File(path).mkdirs();
        return path;
    }
}
