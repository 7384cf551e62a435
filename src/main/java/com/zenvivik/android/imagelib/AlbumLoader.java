/*
 * Queries the device's external image store for JPEG and PNG files, groups the rows by the name of
 * each file's parent folder, and turns every group into an AlbumBean. loadAlbums runs the query,
 * hands the open cursor to groupByFolder, and closes it afterwards. The loader is a lazily created
 * process-wide singleton that keeps the first Context passed to it.
 */
package com.zenvivik.android.imagelib;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 获取图片数据
 *
 */
public class AlbumLoader {

	private static AlbumLoader instance;
	
	Context context;
	ContentResolver resolver;
	
	private AlbumLoader(Context context){
		this.context = context;
		resolver = context.getContentResolver();
	}
	
	public static AlbumLoader getInstance(Context context){
		if(instance == null){
			instance = new AlbumLoader(context);
		}
		return instance;
	}
	
	public List<AlbumBean> loadAlbums(){
		String mSelection = MediaStore.Images.Media.MIME_TYPE + "=? or "
				+ MediaStore.Images.Media.MIME_TYPE + "=?";
		String[] mSelectionArgs = { "image/jpeg", "image/png" };
		try{
			List<AlbumBean> albums = null;
			Uri cons = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
			// Sorting by DATE_MODIFIED with no direction gives ascending order, so each folder's
			// list runs from oldest to newest modified.
			Cursor cursor = context.getContentResolver().query(cons, null, mSelection, mSelectionArgs, MediaStore.Images.Media.DATE_MODIFIED);
			HashMap<String, List<ImageBean>> map;
			try{
				map = groupByFolder(cursor);
			}finally{
				// A null cursor throws and the catch returns null, so callers must
				// handle a null result.
				cursor.close();
			}
			
			albums = new ArrayList<AlbumBean>();
			// HashMap iteration order is unspecified, so the order of albums in the result is not
			// stable.
			for(Map.Entry<String, List<ImageBean>> entry : map.entrySet()){
				String folderName = entry.getKey();
				List<ImageBean> sets = entry.getValue();
				// The cover is read before the placeholder is inserted, so it is the first real
				// image, the oldest one in the folder by the sort above.
				ImageBean cover = sets.get(0);
				// count is the image count plus one for the placeholder; e.g. a folder with 5
				// photos gives count 6, matching sets.size() after the insert below. The album
				// holds the map's own list, so that insert changes it.
				AlbumBean album = new AlbumBean(folderName, entry.getValue().size() + 1, entry.getValue(), cover.path);
				album.sets.add(0, new ImageBean());
				albums.add(album);
			}
			
			return albums;
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * 根据所属文件夹分组
	 * @param cursor
	 * @return
	 */
	private HashMap<String, List<ImageBean>> groupByFolder(Cursor cursor){
		// Keyed by folder name alone, so folders with the same name in different directories merge
		// into one album.
		HashMap<String, List<ImageBean>> map = new HashMap<String, List<ImageBean>>();
		
		while(cursor.moveToNext()){
			String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
			long size = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.SIZE));
			String displayName = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME));
			File parent = new File(path).getParentFile();
			String parentName = parent.getName();//所属文件夹名称
			if(parentName.equals("Screenshots")){
				Log.e("TAG", "+++++++++++++______________++++++++++++++");
			}
			List<ImageBean> set = null;
			// A new list is created the first time a folder is seen; the put below stores it, and
			// for known folders it stores the same list again.
			if(map.containsKey(parentName)){
				set = map.get(parentName);
				set.add(new ImageBean(parentName, size, displayName, path, false));
			}else{
				set = new ArrayList<ImageBean>();
				set.add(new ImageBean(parentName, size, displayName, path, false));
			}
			map.put(parentName, set);
		}
		
		return map;
	}
	
}
