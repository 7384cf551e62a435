/*
 * Data holder for one poster background tag. It groups the tag's id and name with the list of
 * BgImg entries under it, plus an isshowmore flag.
 */
package com.zenvivik.android.bean.poster;

import java.util.List;

/**
 *
 * 功能：海报标签<br/>
 *
 */

public class BgTags {
    /**背景标签ID*/
    private int tagsid;

    /**背景标签名字*/
    private String name;

    /**
     * Starts at 0 unless a setter assigns another value; this class gives the number no further
     * meaning.
     */
    private int isshowmore=0;

    /**背景图*/
    private List<BgImg> imglist;

    public int getIsshowmore() {
        return isshowmore;
    }

    public void setIsshowmore(int isshowmore) {
        this.isshowmore = isshowmore;
    }

    public int getTagsid() {
        return tagsid;
    }
    public void setTagsid(int tagsid) {
        this.tagsid = tagsid;
    }
    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
    public List<BgImg> getImglist() {
        return imglist;
    }
    public void setImglist(List<BgImg> imglist) {
        this.imglist = imglist;
    }

}
