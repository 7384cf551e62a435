/*
 * Describes one image file found by AlbumLoader, with a checked flag that the adapter flips as the
 * user selects it; it is Serializable, so it can go into an Intent or Bundle.
 */
package com.zenvivik.android.imagelib;

import java.io.Serializable;

/**
 * 图片Bean
 */
public class ImageBean implements Serializable{
	
	/** 图片所属父文件夹名称 */
	public String parentName;
	
	/** 图片大小 */
	public long size;
	
	/** 图片显示名称（无路径地址） */
	public String displayName;
	
	/** 图片绝对路径 */
	public String path;
	
	/** 是否被选中 */
	public boolean checked;

	public String getPath() {
		return path;
	}

	public ImageBean(String parentName, long size, String displayName, String path,
			boolean checked) {
		this.parentName = parentName;
		this.size = size;
		this.displayName = displayName;
		this.path = path;
		this.checked = checked;
	}

	/**
	 * Used for the camera placeholder at index 0 of every album; all its fields stay null, 0 or
	 * false.
	 */
	public ImageBean() {

	}

	@Override
	public String toString() {
		return "ImageBean [parentName=" + parentName + ", size=" + size + ", displayName=" + displayName + ", path=" + path + ", isChecked=" + checked + "]";
	}
	
}
