package com.zenvivik.android.bean.achievement;

/**
 * One medal of medal/get_my_medalinfo (Gson); also passed between screens as its JSON.
 */
public class Medal {
    private int medalid;                //勋章id
    private String name;                //勋章名称
    private String icon;                //勋章图标url
    private int stage;                  //已达到的等级 (1 铜, 2 银, 3 金)

    public int getMedalid() {
        return medalid;
    }

    public String getName() {
        return name;
    }

    public String getIcon() {
        return icon;
    }

    public int getStage() {
        return stage;
    }
}
