/*
 * Drives a sticky-header list of poster background groups. Each row in items is one group map with
 * "name", a numeric "tagsid" and an "imglist" JSON array, shown as a header plus a grid of image
 * cells. Each row's grid has its own ImageGridAdapter that renders the parsed images, and group
 * "0" adds an add cell and per-image delete. The header toggle and deletes write back into the
 * shared group maps, then call notifyDataSetChanged to re-render. Tapping an image stores the
 * choice on the Poster and in its prefs, then pops the fragment.
 */
package com.zenvivik.android.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.zenvivik.android.R;
import com.zenvivik.android.activity.Poster;
import com.zenvivik.android.dialog.MessageDialog;
import com.zenvivik.android.poster.fragment.CropImageFragment;
import com.zenvivik.android.util.ImageLoader2;
import com.zenvivik.android.util.JsonUtils;
import com.zenvivik.android.view.MyGridView;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class SelectPosterBgAdapter extends BaseAdapter implements StickyListHeadersAdapter {
	private LayoutInflater inflater;
	private List<Map<String, Object>> items;
	private MessageDialog dialog;
	private Poster poster;
	private int itemHeight = 0;

	public SelectPosterBgAdapter(Poster poster,
			List<Map<String, Object>> items, MessageDialog dialog) {
		inflater = LayoutInflater.from(poster);
		this.poster = poster;
		this.items = items;
		this.dialog = dialog;
		// Cell height derived from screen width once, at construction. For a 1080-pixel-wide
		// screen: 1080 × 0.292 = 315.36, × 1.51 = 476.19, truncated to 476.
		itemHeight = (int) (poster.getScreenWidth() * 0.292 * 1.51);
	}

	public List<Map<String, Object>> getItems() {
		return items;
	}

	/**
	 * Appends to the list held by reference and does not notify, so the caller must call
	 * notifyDataSetChanged afterwards.
	 */
	public void appendItems(List<Map<String, Object>> items) {
		this.items.addAll(items);
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		final Map<String, Object> item = items.get(position);
		PosterHeadHolder holder = null;
		if (convertView == null) {
			holder = new PosterHeadHolder();
			convertView = inflater.inflate(
					R.layout.fragment_select_poster_bg_head, parent, false);
			holder.title = (TextView) convertView.findViewById(R.id.title);
			holder.showMore = (TextView) convertView
					.findViewById(R.id.tv_show_more);
			holder.showMoreIcon = (ImageView) convertView
					.findViewById(R.id.iv_show_more);
			convertView.setTag(holder);
		} else {
			holder = (PosterHeadHolder) convertView.getTag();
		}
		try {
			// In new-year mode the toggle is never shown, and getView shows every image.
			if (!poster.isNewYear) {
				// The toggle appears only for groups of 4 or more images. With 3 images getView
				// already shows all three. With 5 and no "isshowmore" key, the grid shows 3 until
				// the toggle is tapped.
				if (new JSONArray(item.get("imglist").toString()).length() < 4) {
					holder.showMore.setVisibility(View.GONE);
					holder.showMoreIcon.setVisibility(View.GONE);
				} else {
					holder.showMore.setVisibility(View.VISIBLE);
					holder.showMoreIcon.setVisibility(View.VISIBLE);
					// The flag is the presence of the "isshowmore" key, not its value. Key present
					// means expanded, so the text offers to collapse, with an up arrow.
					if (item.containsKey("isshowmore")) {
						holder.showMore.setText("收起全部");
						ImageLoader2.loadImage(R.drawable.select_poster_bg_up_arrow,
								holder.showMoreIcon, poster);
					} else {
						holder.showMore.setText("查看全部");
						ImageLoader2.loadImage(
								R.drawable.select_poster_bg_down_arrow,
								holder.showMoreIcon, poster);
					}
					holder.showMore.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							// Flips the key on the same map the row holds; notifyDataSetChanged
							// then rebinds header and grid with the new image count.
							if (item.containsKey("isshowmore")) {
								item.remove("isshowmore");
							} else {
								item.put("isshowmore", "");
							}
							items.set(position, item);
							notifyDataSetChanged();
						}
					});
				}
			} else {
				holder.showMore.setVisibility(View.GONE);
				holder.showMoreIcon.setVisibility(View.GONE);
			}
			// Any failure above, such as an imglist that will not parse, jumps to the catch and
			// leaves the title unset.
			holder.title.setText(item.get("name").toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return convertView;
	}

	@Override
	public long getHeaderId(int position) {
		// Rows with equal tagsid share one header. A non-numeric tagsid throws
		// NumberFormatException, which is not caught here.
		return Long.valueOf(items.get(position).get("tagsid").toString());
	}

	private class PosterHeadHolder {
		TextView title;
		TextView showMore;
		ImageView showMoreIcon;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final Map<String, Object> item = items.get(position);
		GridHolder holder = null;
		if (convertView == null) {
			convertView = inflater.inflate(
					R.layout.fragment_select_poster_bg_body, parent, false);
			// The GridHolder constructor attaches its own grid adapter and stores itself as the
			// tag, so later binds only swap that adapter's items.
			holder = new GridHolder(convertView);
		} else {
			holder = (GridHolder) convertView.getTag();
		}
		try {
			// imglist is parsed fresh on every bind, so changes that removeImage or the toggle
			// write back appear on the next notifyDataSetChanged.
			List<Map<String, Object>> list = JsonUtils.jsonArrayToList(poster,
					new JSONArray(item.get("imglist").toString()));
			if (poster.isNewYear) {
				holder.adapter.setItems(list);
			} else {
				// A collapsed group shows its first 3 images; subList is a view of the freshly
				// parsed list, used only for display.
				if (!item.containsKey("isshowmore") && list.size() >= 3) {
					holder.adapter.setItems(list.subList(0, 3));
				} else {
					holder.adapter.setItems(list);
				}
			}
			// The grid keeps its group's row index so a delete confirmed in a cell knows which
			// group's imglist to edit.
			holder.adapter.setSelectedIndex(position);
			holder.adapter.notifyDataSetChanged();
			// The separator line is hidden only below the last group.
			if (position == items.size() - 1) {
				holder.line.setVisibility(View.GONE);
			} else {
				holder.line.setVisibility(View.VISIBLE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return convertView;
	}

	private class GridHolder {
		MyGridView grid;
		ImageGridAdapter adapter;
		View line;

		public GridHolder(View view) {
			grid = (MyGridView) view.findViewById(R.id.grid);
			line = view.findViewById(R.id.line);
			adapter = new ImageGridAdapter();
			grid.setAdapter(adapter);
			view.setTag(this);
		}
	}

	private class ImageGridAdapter extends BaseAdapter {
		/**
		 * Starts empty, so getCount returns 0 until the outer getView supplies a group's images.
		 */
		private List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
		private int selectedIndex = 0;

		public void setSelectedIndex(int selectedIndex) {
			this.selectedIndex = selectedIndex;
		}

		public void setItems(List<Map<String, Object>> items) {
			this.items = items;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final Map<String, Object> item = items.get(position);
			ImageItemHolder holder;
			if (convertView == null) {
				holder = new ImageItemHolder();
				convertView = inflater.inflate(
						R.layout.fragment_select_poster_bg_body_item, parent,
						false);
				holder.image = (ImageView) convertView.findViewById(R.id.img);
				holder.selectImage = (RoundedImageView) convertView
						.findViewById(R.id.select_img);
				holder.imageLine = (ImageView) convertView
						.findViewById(R.id.img_line);
				holder.selectLine = (ImageView) convertView
						.findViewById(R.id.select_line);
				holder.selectIcon = (ImageView) convertView
						.findViewById(R.id.select_icon);
				holder.addLayout = (LinearLayout) convertView
						.findViewById(R.id.add);
				holder.deleteIcon = (ImageView) convertView
						.findViewById(R.id.del);
				convertView.setTag(holder);
			} else {
				holder = (ImageItemHolder) convertView.getTag();
			}
			// Heights are reapplied on every bind, so recycled cells always match itemHeight.
			holder.imageLine.getLayoutParams().height = itemHeight;
			holder.image.getLayoutParams().height = itemHeight;
			holder.selectImage.getLayoutParams().height = itemHeight;
			holder.selectLine.getLayoutParams().height = itemHeight;
			// Group "0" holds the user's own images: its first cell adds a new one, the others can be deleted
			if (item.get("tagsid").toString().equals("0") && position == 0) {
				holder.addLayout.setVisibility(View.VISIBLE);
				holder.addLayout.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						poster.showFragment(new CropImageFragment());
					}
				});
				holder.deleteIcon.setVisibility(View.INVISIBLE);
				holder.imageLine.setVisibility(View.INVISIBLE);
				holder.selectLine.setVisibility(View.GONE);
				holder.selectIcon.setVisibility(View.GONE);
				holder.addLayout.getLayoutParams().height = itemHeight;
				holder.image.setVisibility(View.VISIBLE);
				holder.selectImage.setVisibility(View.GONE);
			} else {
				holder.addLayout.setVisibility(View.GONE);
				// The cell whose "imgid" equals poster.qrCodeUrl is drawn as the current
				// selection: the rounded selectImage with its line and icon, with the plain image
				// hidden.
				if (poster.qrCodeUrl.equals(item.get("imgid").toString())) {
					holder.deleteIcon.setVisibility(View.INVISIBLE);
					holder.imageLine.setVisibility(View.INVISIBLE);
					holder.selectLine.setVisibility(View.VISIBLE);
					holder.selectIcon.setVisibility(View.VISIBLE);
					holder.selectImage.setVisibility(View.VISIBLE);
					holder.image.setVisibility(View.GONE);
				} else {
					holder.selectImage.setVisibility(View.GONE);
					holder.image.setVisibility(View.VISIBLE);
					if (item.get("tagsid").toString().equals("0")) {
						holder.deleteIcon.setVisibility(View.VISIBLE);
						holder.deleteIcon
								.setOnClickListener(new OnClickListener() {
									@Override
									public void onClick(View v) {
										dialog = new MessageDialog(
												poster,
												new MessageDialog.ButtonListener() {
													@Override
													public void onButtonClick(
															View view) {
														// Only the button with id R.id.right removes the
														// image; either button dismisses the dialog.
														if (view.getId() == R.id.right) {
															// position is this cell's index within the group,
															// and selectedIndex is the group's row, set by the
															// outer getView.
															removeImage(
																	position,
																	selectedIndex);
														}
														dialog.dismiss();
													}
												}, "删除图片", "", "取消", "确定");
										dialog.show();
									}
								});
					} else {
						holder.deleteIcon.setVisibility(View.INVISIBLE);
					}
					holder.imageLine.setVisibility(View.VISIBLE);
					holder.selectLine.setVisibility(View.GONE);
					holder.selectIcon.setVisibility(View.GONE);
				}
			}
			// Images in group "0" load from poster.appState.getBytes. Other groups load
			// "coverimg" as given, with a placeholder.
			if (item.get("tagsid").toString().equals("0")) {
				// The selected image goes through ImageLoader2; the others go through Glide, so a
				// failed load reaches onException.
				if (poster.qrCodeUrl.equals(item.get("imgid").toString())) {
					ImageLoader2.loadImage(
							poster.appState.getBytes(item.get("coverimg").toString()),
							holder.selectImage, poster);
				} else {
					Glide.with(poster)
                            .load(poster.appState.getBytes(item.get("coverimg").toString())).dontAnimate()
							.listener(new RequestListener<byte[], GlideDrawable>() {

										@Override
										public boolean onException(Exception arg0, byte[] arg1,
														 Target<GlideDrawable> arg2, boolean arg3) {
											// An image that can no longer be loaded is dropped from the list
											try {
												// Removes this cell's index from the group at row 0
												// unless its "coverimg" is "first". Returning false
												// lets Glide continue its default failure handling.
												if (!item.get("coverimg").toString()
														.equals("first")) {
													removeImage(position, 0);
												}
											} catch (Exception e) {
												e.printStackTrace();
											}
											return false;
										}

										@Override
										public boolean onResourceReady(GlideDrawable arg0, byte[] arg1,
														 Target<GlideDrawable> arg2, boolean arg3,
														 boolean arg4) {
											return false;
										}
									}).into(holder.image);
				}
			} else {
				if (poster.qrCodeUrl.equals(item.get("imgid").toString())) {
					ImageLoader2.loadImage(item.get("coverimg").toString(),
							holder.selectImage, poster,
							R.drawable.ic_launcher_vertical);
				} else {
					ImageLoader2.loadImage(item.get("coverimg").toString(),
							holder.image, poster,
							R.drawable.ic_launcher_vertical);
				}
			}
			// Stores the tapped image's "imgid", "tagsid" and "coverimg" on Poster fields. imgid
			// and tagsid are saved under prefs keys that depend on isNewYear, so the two modes
			// keep separate choices.
			holder.image.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					poster.qrCodeUrl = item.get("imgid").toString();
					poster.userPhone = item.get("tagsid").toString();
					poster.shareUrl = item.get("coverimg").toString();
					if (poster.isNewYear) {
						poster.prefs
								.edit()
								.putString("newyearselectimgid",
										poster.qrCodeUrl)
								.putString("newyearselecttagsid",
										poster.userPhone).apply();
					} else {
						poster.prefs
								.edit()
								.putString("selectimgid", poster.qrCodeUrl)
								.putString("selecttagsid", poster.userPhone)
								.apply();
					}
					// With -1 arguments, removeImage edits nothing and only calls
					// notifyDataSetChanged before the fragment is popped.
					removeImage(-1, -1);
					poster.popFragment();
				}
			});
			return convertView;
		}

		private class ImageItemHolder {
			ImageView image;
			RoundedImageView selectImage;
			ImageView imageLine;
			ImageView selectLine;
			ImageView selectIcon;
			ImageView deleteIcon;
			LinearLayout addLayout;
		}
	}

	// Removes image imgIndex from group tagIndex; with -1 it only refreshes the list
	private void removeImage(int imgIndex, int tagIndex) {
		// An out-of-range index or an imglist that will not parse is caught and printed.
		// notifyDataSetChanged is then skipped, because it sits inside the same try.
		try {
			if (imgIndex != -1 && tagIndex != -1) {
				Map<String, Object> item = items.get(tagIndex);
				List<Map<String, Object>> list = JsonUtils.jsonArrayToList(
						poster, new JSONArray(item.get("imglist").toString()));
				list.remove(imgIndex);
				// The shortened list is written back as JSON into the same map, so the next parse
				// in getView sees it.
				item.put("imglist", JsonUtils.listToJsonArray(poster, list));
				items.set(tagIndex, item);
			}
			notifyDataSetChanged();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Replaces the list without notifying; the caller must call notifyDataSetChanged.
	 */
	public void setItems(List<Map<String, Object>> items) {
		this.items = items;
	}
}
