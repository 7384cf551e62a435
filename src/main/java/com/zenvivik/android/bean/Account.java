package com.zenvivik.android.bean;

/**
 * The logged-in user, kept as BaseActivity.account. Filled from the login profile and the
 * preferences; the *_id fields stay null until set.
 */
public class Account {
    private String uid;             //用户id
    private String username;        //昵称
    private String email;           //邮箱
    private String password;        //密码
    private String avatar;          //头像(大图url)
    private String bAvatar;         //大头像url
    private String sAvatar;         //小头像url
    private String kaoder_auth;     //登录凭证(cookie)
    private String phoneNum;        //手机号
    private String stage;           //年龄段
    private String sex;             //性别
    private String signature;       //签名
    private String industry;        //行业
    private String province;        //省份
    private Integer province_id;    //省份id
    private Integer industry_id;    //行业id
    private Integer stage_id;       //年龄段id
    private Integer sex_id;         //性别id (1 男, 0 女, 2 保密)

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public void setBAvatar(String bAvatar) {
        this.bAvatar = bAvatar;
    }

    public void setSAvatar(String sAvatar) {
        this.sAvatar = sAvatar;
    }

    public String getKaoder_auth() {
        return kaoder_auth;
    }

    public void setKaoder_auth(String kaoder_auth) {
        this.kaoder_auth = kaoder_auth;
    }

    public String getPhoneNum() {
        return phoneNum;
    }

    public void setPhoneNum(String phoneNum) {
        this.phoneNum = phoneNum;
    }

    public String getStage() {
        return stage;
    }

    public void setStage(String stage) {
        this.stage = stage;
    }

    public String getSex() {
        return sex;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public String getIndustry() {
        return industry;
    }

    public void setIndustry(String industry) {
        this.industry = industry;
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public Integer getProvince_id() {
        return province_id;
    }

    public void setProvince_id(int province_id) {
        this.province_id = province_id;
    }

    public Integer getIndustry_id() {
        return industry_id;
    }

    public void setIndustry_id(int industry_id) {
        this.industry_id = industry_id;
    }

    public Integer getStage_id() {
        return stage_id;
    }

    public void setStage_id(int stage_id) {
        this.stage_id = stage_id;
    }

    public Integer getSex_id() {
        return sex_id;
    }

    public void setSex_id(int sex_id) {
        this.sex_id = sex_id;
    }
}
