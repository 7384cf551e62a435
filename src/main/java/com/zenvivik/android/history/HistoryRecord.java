package com.zenvivik.android.history;

/**
 * A visited web page.
 */
public class HistoryRecord {
    private String url;                 //网址
    private String title;               //标题

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
