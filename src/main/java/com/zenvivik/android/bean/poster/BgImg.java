/*
 * Data holder for one poster background image: its own id, the id of the tag it belongs to, a rank
 * and a cover image string, each read and written through unchecked accessors.
 */
package com.zenvivik.android.bean.poster;

/**
 *
 * 功能：海报哦<br/>
 *
 */

public class BgImg {
	private int tagsid;
	private int imgid;
	private int rank;
	private String coverimg;

	public int getImgid() {
		return imgid;
	}
	public void setImgid(int imgid) {
		this.imgid = imgid;
	}
	public String getCoverimg() {
		return coverimg;
	}
	public void setCoverimg(String coverimg) {
		this.coverimg = coverimg;
	}
	public int getTagsid() {
		return tagsid;
	}
	public void setTagsid(int tagsid) {
		this.tagsid = tagsid;
	}

	public int getRank() {
		return rank;
	}

	public void setRank(int rank) {
		this.rank = rank;
	}
}
