/*
 * Static picker settings; maxSelect, 4 by default, caps how many images ImageAdapter lets the user
 * check.
 */
package com.zenvivik.android.imagelib;

public class PicConfig {


	static int maxSelect = 4;
	static String tempPath = "/temp";

	public static void setMaxSelect(int max){
		maxSelect = max;
	}

	public static String getTempPath(){
		return tempPath;
	}

}
