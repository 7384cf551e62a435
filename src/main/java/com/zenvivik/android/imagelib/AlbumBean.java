/*
 * Describes one image folder built by AlbumLoader: its name, an item count that includes the
 * camera placeholder, the image list with that placeholder first, and the path of the first real
 * image as cover.
 */
package com.zenvivik.android.imagelib;

import java.util.ArrayList;
import java.util.List;

/**
 * 相册实体类
 */
public class AlbumBean {
	
	/** 相册名字 */
	public String folderName;
	
	/** 相册图片数量 */
	public int count;
	
	/** 相册中图片集（第一张为拍照占位） */
	public List<ImageBean> sets = new ArrayList<>();
	
	/** 相册封面 */
	public String thumbnail;

	/**
	 * Stores the list reference itself, so later inserts into sets also change the caller's list.
	 */
	public AlbumBean(String folderName, int count, List<ImageBean> sets, String thumbnail) {
		super();
		this.folderName = folderName;
		this.count = count;
		this.sets = sets;
		this.thumbnail = thumbnail;
	}

	public AlbumBean() {
		super();
	}

	@Override
	public String toString() {
		return "AlbumBean [folderName=" + folderName + ", count=" + count + ", sets=" + sets + ", thumbnail=" + thumbnail + "]";
	}
	
}
