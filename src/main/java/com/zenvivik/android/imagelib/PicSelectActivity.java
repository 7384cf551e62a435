package com.zenvivik.android.imagelib;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvivik.android.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 图片选择: 按相册列出本机图片 (MediaStore), 最多选 PicConfig.maxSelect 张, 选中的 ImageBean 列表作为
 * "images" 返回给调用者。第一格拍照, 照片存到缓存目录后和已选图片一起返回。
 */
public class PicSelectActivity extends Activity {

	/** 勾选变化时由 ImageAdapter 通知 */
	public interface OnSelectChangeListener {
		void onSelectChanged();
	}

	/** 所有相册里已勾选的张数, ImageAdapter 据此限制最多张数 */
	class SelectionTracker {
		int getSelectedCount() {
			return selected().size();
		}
	}

	private static final int TAKE_PHOTO = 1;
	private List<AlbumBean> albums = new ArrayList<>();
	private ImageAdapter adapter;
	private TextView albumText;
	private TextView doneText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pic_select);
		albumText = (TextView) findViewById(R.id.tv_pic_select_album);
		doneText = (TextView) findViewById(R.id.tv_pic_select_done);
		GridView grid = (GridView) findViewById(R.id.gv_pic_select);
		adapter = new ImageAdapter(this, grid, new SelectionTracker());
		adapter.setSelectListener(new OnSelectChangeListener() {
			@Override
			public void onSelectChanged() {
				showCount();
			}
		});
		grid.setAdapter(adapter);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// 第一格是拍照占位
				if (position != 0) return;
				if (selected().size() >= PicConfig.maxSelect) {
					Toast.makeText(PicSelectActivity.this, "最多只能选" + PicConfig.maxSelect + "张图片", Toast.LENGTH_SHORT).show();
				} else {
					startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), TAKE_PHOTO);
				}
			}
		});
		findViewById(R.id.tv_pic_select_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		albumText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				chooseAlbum();
			}
		});
		doneText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finishWith(selected());
			}
		});
		showCount();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
				&& checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
		} else {
			loadAlbums();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		loadAlbums();
	}

	/** 读取相册, 先显示图片最多的一个 */
	private void loadAlbums() {
		List<AlbumBean> loaded = AlbumLoader.getInstance(this).loadAlbums();
		if (loaded == null || loaded.isEmpty()) {
			albumText.setText("没有图片");
			return;
		}
		albums = loaded;
		AlbumBean largest = albums.get(0);
		for (AlbumBean album : albums) {
			if (album.count > largest.count) largest = album;
		}
		showAlbum(largest);
	}

	private void showAlbum(AlbumBean album) {
		albumText.setText(album.folderName + " ▾");
		adapter.setAlbum(album);
	}

	private void chooseAlbum() {
		if (albums.isEmpty()) return;
		String[] names = new String[albums.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = albums.get(i).folderName + " (" + (albums.get(i).count - 1) + ")";
		}
		new AlertDialog.Builder(this).setItems(names, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				showAlbum(albums.get(which));
			}
		}).show();
	}

	private ArrayList<ImageBean> selected() {
		ArrayList<ImageBean> list = new ArrayList<>();
		for (AlbumBean album : albums) {
			for (ImageBean bean : album.sets) {
				if (bean.checked) list.add(bean);
			}
		}
		return list;
	}

	private void showCount() {
		doneText.setText("完成(" + selected().size() + "/" + PicConfig.maxSelect + ")");
	}

	/** 没选图片时按取消处理 */
	private void finishWith(ArrayList<ImageBean> images) {
		if (!images.isEmpty()) {
			setResult(RESULT_OK, new Intent().putExtra("images", images));
		}
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode != TAKE_PHOTO || resultCode != RESULT_OK || data == null || data.getExtras() == null) return;
		Bitmap photo = (Bitmap) data.getExtras().get("data");
		File dir = new File(getCacheDir(), PicConfig.getTempPath());
		File file = new File(dir, System.currentTimeMillis() + ".jpg");
		FileOutputStream out = null;
		try {
			dir.mkdirs();
			out = new FileOutputStream(file);
			photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
			if (out != null) {
				try {
					out.close();
				} catch (Exception ignored) {
				}
			}
			Toast.makeText(this, "照片保存失败", Toast.LENGTH_SHORT).show();
			return;
		}
		ArrayList<ImageBean> images = selected();
		images.add(new ImageBean(dir.getName(), file.length(), file.getName(), file.getPath(), true));
		finishWith(images);
	}
}
