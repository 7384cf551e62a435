/*
 * Keeps post draft state in static fields shared across the process: text content, a title, an
 * Editable draft and a list of Bitmaps. getInstance creates one object on its first call and
 * returns that same object afterwards, while the static accessors work without it.
 */
package com.zenvivik.android.bean;

import android.app.Activity;
import android.graphics.Bitmap;
import android.text.Editable;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class ThreadContent {
	private static ThreadContent instance;
	private List<Activity> threadList = new LinkedList<Activity>();
	private static String content;
	private static List<Bitmap> list = new ArrayList<Bitmap>();
	private static Editable draft;

	public static String getContent() {
		return content;
	}
	public static void setContent(String content) {
		ThreadContent.content = content;
	}
	/**
	 * Returns the stored list itself, so changes one caller makes to it are seen by every other
	 * caller.
	 */
	public static List<Bitmap> getList() {
		return list;
	}
	public static void setList(List<Bitmap> list) {
		ThreadContent.list = list;
	}
	public static Editable getDraft() {
		return draft;
	}
	public static void setDraft(Editable draft) {
		ThreadContent.draft = draft;
	}

	private static String title;

	public static String getTitle() {
		return title;
	}
	public static void setTitle(String title) {
		ThreadContent.title = title;
	}

	public static ThreadContent getInstance() {
        if (null == instance) {
        	instance = new ThreadContent();
        }
        return instance;
    }
}
