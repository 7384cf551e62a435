package com.zenvivik.android.bean.minemore;

/**
 * One lesson of a micro-course, an item of courses/get_class_list (Gson).
 */
public class CoursesClass {
    private int classid;                //课节id
    private String subject;             //课节标题
    private String videourl;            //视频地址
    private String coverimg;            //封面图
    private int mediatype;              //媒体类型 (2 音频)
    private String timelen;             //时长
    private int status;                 //状态 (0 未学, 1 已学, 2 新课, 3 学习中)
    private int lastlearntime;          //上次学到的位置(秒)

    public int getClassid() {
        return classid;
    }

    public String getSubject() {
        return subject;
    }

    public String getVideourl() {
        return videourl;
    }

    public String getCoverimg() {
        return coverimg;
    }

    public int getMediatype() {
        return mediatype;
    }

    public String getTimelen() {
        return timelen;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getLastlearntime() {
        return lastlearntime;
    }

    public void setLastlearntime(int lastlearntime) {
        this.lastlearntime = lastlearntime;
    }
}
