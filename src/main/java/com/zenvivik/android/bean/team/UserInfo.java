package com.zenvivik.android.bean.team;

/**
 * Another user's profile on the team personal page, d.userinfo of ta/personal_center (Gson).
 */
public class UserInfo {
    private String avatar;              //头像
    private String username;            //昵称
    private String province;            //省份
    private String city;                //城市
    private String industry;            //行业
    private String stage;               //年龄段
    private String sex;                 //性别
    private String signature;           //签名

    public String getAvatar() {
        return avatar;
    }

    public String getUsername() {
        return username;
    }

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }

    public String getIndustry() {
        return industry;
    }

    public String getStage() {
        return stage;
    }

    public String getSex() {
        return sex;
    }

    public String getSignature() {
        return signature;
    }
}
