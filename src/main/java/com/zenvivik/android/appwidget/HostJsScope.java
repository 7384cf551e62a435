package com.zenvivik.android.appwidget;

import android.webkit.WebView;

import com.zenvivik.android.activity.Advertisement;
import com.zenvivik.android.activity.BusinessCardWebView;

/**
 * 网页可调用的本地方法（页面里以 native.xxx(...) 调用，第一个参数 WebView 由桥接自动传入）
 */
public class HostJsScope {

    // 设置当前页面的分享信息
    public static void setShareInfo(WebView webView, String title, String desc, String image, String url) {
        ((Advertisement) webView.getContext()).setShareInfo(title, desc, image, url);
    }

    // 弹出分享对话框
    public static void share(WebView webView, String title, String desc, String image, String url) {
        ((Advertisement) webView.getContext()).showShareDialog(title, desc, image, url);
    }

    // 选图上传头像（按 width x height 裁剪），结果回调 callbackforuploadavatar(callbackId, 头像地址)
    public static void uploadAvatar(WebView webView, String callbackId, int width, int height) {
        ((BusinessCardWebView) webView.getContext()).pickImage(callbackId, true, "", width, height);
    }

    // 选图上传名片模板图片（width、height 大于 0 时先裁剪），结果回调 callbackforuploadimg(callbackId, 图片地址)
    public static void uploadImage(WebView webView, String callbackId, String tempId, int width, int height) {
        ((BusinessCardWebView) webView.getContext()).pickImage(callbackId, false, tempId, width, height);
    }
}
