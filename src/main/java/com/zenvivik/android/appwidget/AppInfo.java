package com.zenvivik.android.appwidget;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * 进程内共用的设备与应用信息：屏幕尺寸由启动页写入，版本号和渠道由 load 从安装包读取
 */
public class AppInfo {
    private static int screenWidth;
    private static int screenHeight;
    private static int statusBarHeight;
    private static float density;
    private static int versionCode;
    private static String channel = "";

    public static void setScreenWidth(int width) {
        screenWidth = width;
    }

    public static void setScreenHeight(int height) {
        screenHeight = height;
    }

    public static void setStatusBarHeight(int height) {
        statusBarHeight = height;
    }

    public static void setDensity(float value) {
        density = value;
    }

    // 版本号取自安装包，渠道取自 manifest 的 meta-data UMENG_CHANNEL（没有时为空）
    public static void load(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            versionCode = pm.getPackageInfo(context.getPackageName(), 0).versionCode;
            ApplicationInfo info = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null && info.metaData.get("UMENG_CHANNEL") != null) {
                channel = info.metaData.get("UMENG_CHANNEL").toString();
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    public static int getVersionCode() {
        return versionCode;
    }

    public static String getChannel() {
        return channel;
    }
}
