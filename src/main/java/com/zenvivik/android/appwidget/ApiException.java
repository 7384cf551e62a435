package com.zenvivik.android.appwidget;

/**
 * 接口请求失败（网络错误、服务器错误码、无法读取的回复）
 */
public class ApiException extends Exception {
    public ApiException(String message) {
        super(message);
    }
}
