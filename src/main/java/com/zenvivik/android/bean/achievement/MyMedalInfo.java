/*
 * Plain data holder for a user's medal summary: two counts and two lists of Medal, one pair for
 * medals already earned and one for medals not yet earned, each read and written through its own
 * accessor pair.
 */
package com.zenvivik.android.bean.achievement;

import java.util.List;

public class MyMedalInfo {
    /**
     * The counts are set apart from the lists, so nothing here keeps hadnum equal to the size of
     * hadmedallist, or nonum equal to the size of nomedallist.
     */
    private int hadnum;                     //已获得勋章数量
    private int nonum;                      //未获得勋章数量
    private List<Medal> hadmedallist;       //已获得勋章列表
    private List<Medal> nomedallist;        //未获得勋章列表

    public int getHadnum() {
        return hadnum;
    }

    public void setHadnum(int hadnum) {
        this.hadnum = hadnum;
    }

    public int getNonum() {
        return nonum;
    }

    public void setNonum(int nonum) {
        this.nonum = nonum;
    }

    public List<Medal> getHadmedallist() {
        // Returns the stored list itself, so a caller that changes it changes this object.
        return hadmedallist;
    }

    public void setHadmedallist(List<Medal> hadmedallist) {
        this.hadmedallist = hadmedallist;
    }

    public List<Medal> getNomedallist() {
        return nomedallist;
    }

    public void setNomedallist(List<Medal> nomedallist) {
        this.nomedallist = nomedallist;
    }
}
