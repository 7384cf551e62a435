package com.zenvivik.android.appwidget;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import org.json.JSONObject;

import java.util.concurrent.TimeUnit;

/**
 * ApiClient 的网络传输：无请求体为 GET，表单请求体为 POST，返回回复正文
 */
public class HttpUtil {
    private static final OkHttpClient client = new OkHttpClient();

    static {
        client.setConnectTimeout(15, TimeUnit.SECONDS);
        client.setReadTimeout(30, TimeUnit.SECONDS);
        client.setWriteTimeout(30, TimeUnit.SECONDS);
    }

    // GET（json 未使用，调用方都传 null）
    public static String request(String url, JSONObject json) throws ApiException {
        return execute(new Request.Builder().url(url).get().build());
    }

    // 表单 POST
    public static String request(String url, RequestBody body) throws ApiException {
        return execute(new Request.Builder().url(url).post(body).build());
    }

    private static String execute(Request request) throws ApiException {
        try {
            Response response = client.newCall(request).execute();
            String body = response.body().string();
            if (!response.isSuccessful()) {
                throw new ApiException("HTTP " + response.code() + " " + request.urlString());
            }
            return body;
        } catch (ApiException e) {
            throw e;
        } catch (Exception e) {
            throw new ApiException(e.toString());
        }
    }
}
