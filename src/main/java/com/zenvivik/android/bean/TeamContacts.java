package com.zenvivik.android.bean;

import com.zenvivik.android.util.PinyinUtil;

/**
 * A phone-book contact to invite into a team. Contacts sort by the pinyin of their names. A blank row (the
 * no-argument constructor) has an empty name and number, which its callers test for.
 */
public class TeamContacts implements Comparable<TeamContacts> {
    private String name = "";           //姓名
    private String phoneNum = "";       //手机号
    private int select;                 //是否选中 (0 否, 1 是)

    public TeamContacts() {
    }

    public TeamContacts(String name, String phoneNum) {
        this.name = name;
        this.phoneNum = phoneNum;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhoneNum() {
        return phoneNum;
    }

    public void setPhoneNum(String phoneNum) {
        this.phoneNum = phoneNum;
    }

    public int getSelect() {
        return select;
    }

    public void setSelect(int select) {
        this.select = select;
    }

    @Override
    public int compareTo(TeamContacts other) {
        return PinyinUtil.toPinyin(name).compareTo(PinyinUtil.toPinyin(other.name));
    }
}
