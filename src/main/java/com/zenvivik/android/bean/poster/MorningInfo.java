package com.zenvivik.android.bean.poster;

/**
 * What the morning and new-year posters show (Gson, from get_morning_info / get_newyear_info);
 * the user edits name, phone, qr code, greeting and category.
 */
public class MorningInfo {
    private String defaultimg;          //默认背景图
    private int imgid;                  //默认背景图id
    private String message;             //问候语
    private String avatar;              //头像
    private String qrcode;              //二维码
    private String username;            //名字
    private String telphone;            //电话
    private int cateid;                 //问候语分类id
    private String catename;            //问候语分类名称

    public String getDefaultimg() {
        return defaultimg;
    }

    public int getImgid() {
        return imgid;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getQrcode() {
        return qrcode;
    }

    public void setQrcode(String qrcode) {
        this.qrcode = qrcode;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getTelphone() {
        return telphone;
    }

    public void setTelphone(String telphone) {
        this.telphone = telphone;
    }

    public int getCateid() {
        return cateid;
    }

    public void setCateid(int cateid) {
        this.cateid = cateid;
    }

    public String getCatename() {
        return catename;
    }

    public void setCatename(String catename) {
        this.catename = catename;
    }
}
