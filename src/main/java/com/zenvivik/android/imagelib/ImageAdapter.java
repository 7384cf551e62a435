/*
 * Feeds a GridView with the images of one AlbumBean: position 0 shows a camera icon, and every
 * later position shows a thumbnail with a selection checkbox. Checkbox changes write back to each
 * ImageBean's checked flag, are capped through the selection tracker and PicConfig.maxSelect, and
 * are reported to the select listener. Thumbnails come from BitmapLoader, and each async result is
 * matched back to its cell by the path stored as the image view's tag.
 */
package com.zenvivik.android.imagelib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.nineoldandroids.animation.ObjectAnimator;
import com.zenvivik.android.R;

/**
 * 图片数据适配器
 */
public class ImageAdapter extends BaseAdapter {

    AlbumBean album;
	Context context;
	PicSelectActivity.OnSelectChangeListener selectListener;
	PicSelectActivity.SelectionTracker selectionTracker;
    /**
     * Shared by every cell: the last size any MyImageView reported, passed to BitmapLoader as the
     * decode target. It stays 0 by 0 until the first measure, which means full-size decodes.
     */
    private Point measuredSize = new Point(0,0);
	private GridView gridView;

	public ImageAdapter(Context context, GridView gridView,
			PicSelectActivity.SelectionTracker selectionTracker) {
		this.context = context;
		this.gridView = gridView;
		this.selectionTracker = selectionTracker;
	}

	/**
	 * Replacing the album redraws the grid.
	 */
	public void setAlbum(AlbumBean album) {
		this.album = album;
		notifyDataSetChanged();
	}
	
	public void setSelectListener(PicSelectActivity.OnSelectChangeListener selectListener) {
		this.selectListener = selectListener;
	}
	
	@Override
	public int getCount() {
		// album.count already counts the placeholder at index 0, so it matches sets.size() for
		// albums built by AlbumLoader.
		return album==null||album.count==0 ? 0 : album.count;
	}

	@Override
	public Object getItem(int position) {
		return album == null ? null : album.sets.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		// At position 0 this is the placeholder bean, whose path is null.
		final ImageBean bean = (ImageBean) getItem(position);
        final ViewHolder itemHolder;
		if (convertView == null) {
            itemHolder = new ViewHolder();
            convertView = View.inflate(context, R.layout.the_picture_selection_item, null);
            itemHolder.image = (MyImageView) convertView.findViewById(R.id.child_image);
			itemHolder.checkBox = (CheckBox) convertView.findViewById(R.id.child_checkbox);
            itemHolder.image.setOnMeasureListener(new MyImageView.OnMeasureListener() {
                @Override
                public void onMeasured(int width, int height) {
                    measuredSize.set(width,height);
                }
            });

            convertView.setTag(itemHolder);
        } else {
            itemHolder = (ViewHolder) convertView.getTag();
            // A recycled cell goes back to the default picture so its previous image does not show
            // while the new one loads.
            itemHolder.image.setImageResource(R.drawable.friends_sends_pictures_no);
		}

        // The async callback finds the view by this tag; once the cell is recycled for another
        // path the lookup no longer matches, and the late bitmap is dropped.
        itemHolder.image.setTag(bean.path);

		if(position == 0){
            itemHolder.image.setImageResource(R.drawable.tk_photo);
            itemHolder.checkBox.setVisibility(View.GONE);
		}else{
            itemHolder.checkBox.setVisibility(View.VISIBLE);
            // Removing the old listener first keeps setChecked from firing a handler bound to the
            // bean this recycled cell showed before.
            itemHolder.checkBox.setOnCheckedChangeListener(null);
            itemHolder.checkBox.setChecked(bean.checked);
            itemHolder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					
					// When the tracker reports maxSelect images already chosen, a new check is
					// reverted. That setChecked runs this listener again with isChecked false,
					// which takes the else branch.
					if(selectionTracker.getSelectedCount() == PicConfig.maxSelect && isChecked){
						Toast.makeText(context, "最多只能选" + PicConfig.maxSelect + "张图片", Toast.LENGTH_SHORT).show();
                        itemHolder.checkBox.setChecked(bean.checked);
					}else{
						// The pop animation plays only on a change from unchecked to checked.
						if(!bean.checked && isChecked){
                            animateScale(itemHolder.checkBox);
						}
						bean.checked = isChecked;
					}
					// setSelectListener must have been called before any checkbox is toggled.
					selectListener.onSelectChanged();
				}
			});

            // The state was already restored before the listener was attached, so this does not
            // run it.
            if (bean.checked) {
                itemHolder.checkBox.setChecked(true);
            } else {
                itemHolder.checkBox.setChecked(false);
            }
			Bitmap cached = BitmapLoader.getInstance().loadBitmap(bean.path, measuredSize, new BitmapLoader.OnBitmapLoadedListener() {
				@Override
				public void onBitmapLoaded(Bitmap bitmap, String path) {
					ImageView imageView = (ImageView) gridView.findViewWithTag(bean.path);
					if(bitmap != null && imageView != null){
						imageView.setImageBitmap(bitmap);
					}
				}
			});
			// A cache hit shows at once; a miss shows the default picture until the callback sets
			// the bitmap.
			if(cached != null){
                itemHolder.image.setImageBitmap(cached);
			}else{
                itemHolder.image.setImageResource(R.drawable.friends_sends_pictures_no);
			}
		}
		
		return convertView;
	}

	private void animateScale(View view) {
		// Scale keyframes over 150 ms: from half size up past full size to 1.3, then back down to
		// 1.0.
		float[] scales = { 0.5f, 0.6f, 0.7f, 0.8f, 0.9f, 1.0f, 1.1f, 1.2f, 1.3f, 1.25f, 1.2f, 1.15f, 1.1f,
				1.0f };
		com.nineoldandroids.animation.AnimatorSet set = new com.nineoldandroids.animation.AnimatorSet();
		set.playTogether(ObjectAnimator.ofFloat(view, "scaleX", scales),
				ObjectAnimator.ofFloat(view, "scaleY", scales));
		set.setDuration(150L);
		set.start();
	}
	
	/**
	 * Stored as the cell's tag, while the image view's own tag holds the path.
	 */
	public static class ViewHolder {
		public MyImageView image;
		public CheckBox checkBox;
	}

}
