/*
 * Plain data holder for one course entry. It holds the publisher's avatar and name, the course's
 * description, cover and name, progress counts, two prices, a subscription flag, and the ids of
 * the course, its last-studied lesson and a user. Every field has a plain getter and setter with
 * no checks, so values are kept exactly as given.
 */
package com.zenvivik.android.bean.minemore;

/**
 * 功能：我收藏的课程信息   所学课程的信息
 *
 */

public class CoursesInfo {
    private String avatar;              //头像
    private String username;            //发布者用户名
    private String description;         //描述
    private int rank;                   //等级
    private String coverimg;            //封面图
    private String name;                //课程名称
    /**
     * Neither this nor finishnum is range-checked, so finishnum may exceed classnum, or both may
     * be 0.
     */
    private int classnum;               //课程总节数
    private int finishnum;              //已学节数
    /**
     * Both prices are doubles, so sums of them carry binary floating-point rounding; for example,
     * 0.1 + 0.2 does not equal 0.3 exactly.
     */
    private double kcoin;               //Kcoin总价格
    private double diamond;             //钻石价格
    /**
     * Kept as an int rather than a boolean. Nothing in this class maps its values to meanings, so
     * callers decide what each number stands for.
     */
    private int issubscribe;            //是否订阅了此课程
    private int newclassnum;            //是否存在最"新"课程节数 （可据此新课程节数 显示[new]标签）
    /**
     * Like every int field here, this is 0 until it is set. The class itself does not tell an
     * unset id from an id of 0.
     */
    private int lastclassid;            //最后学到的课节id
    private int coursesid;              //课程id
    private int uid;                    //用户id


    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    /**
     * The accessors follow a different order from the field declarations; each pair still maps to
     * the field of the same name.
     */
    public int getCoursesid() {
        return coursesid;
    }

    public void setCoursesid(int coursesid) {
        this.coursesid = coursesid;
    }

    public int getUid() {
        return uid;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public int getFinishnum() {
        return finishnum;
    }

    public void setFinishnum(int finishnum) {
        this.finishnum = finishnum;
    }

    public int getClassnum() {
        return classnum;
    }

    public void setClassnum(int classnum) {
        this.classnum = classnum;
    }

    public int getIssubscribe() {
        return issubscribe;
    }

    public void setIssubscribe(int issubscribe) {
        this.issubscribe = issubscribe;
    }

    public int getLastclassid() {
        return lastclassid;
    }

    public void setLastclassid(int lastclassid) {
        this.lastclassid = lastclassid;
    }

    public int getNewclassnum() {
        return newclassnum;
    }

    public void setNewclassnum(int newclassnum) {
        this.newclassnum = newclassnum;
    }

    public int getRank() {
        return rank;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public double getKcoin() {
        return kcoin;
    }

    public void setKcoin(double kcoin) {
        this.kcoin = kcoin;
    }

    public double getDiamond() {
        return diamond;
    }

    public void setDiamond(double diamond) {
        this.diamond = diamond;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCoverimg() {
        return coverimg;
    }

    public void setCoverimg(String coverimg) {
        this.coverimg = coverimg;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
