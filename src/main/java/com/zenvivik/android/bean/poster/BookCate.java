package com.zenvivik.android.bean.poster;

/**
 * A greeting-text category for the morning poster, an item of morning/get_catelist (Gson).
 */
public class BookCate {
    private int cateid;                 //分类id
    private String catename;            //分类名称
    private String message;             //问候语
    private String coverimg;            //封面图
    private String description;         //描述

    public int getCateid() {
        return cateid;
    }

    public String getCatename() {
        return catename;
    }

    public String getMessage() {
        return message;
    }

    public String getCoverimg() {
        return coverimg;
    }

    public String getDescription() {
        return description;
    }
}
