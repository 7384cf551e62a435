/*
 * Lists the user's own posters in a three-column grid, one page per request, and opens a tapped
 * poster in the next screen. The host Poster activity decides which list is fetched through
 * isNewYear and posterType, and it receives the tapped poster's bitmap and fields before the next
 * fragment is shown. loadPosters reads a page on an I/O thread and passes it to the main thread,
 * where it is appended to posterItems and the adapter redraws the grid. Reaching the bottom of the
 * scroll view asks for the next page.
 */
package com.zenvivik.android.poster.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.zenvivik.android.R;
import com.zenvivik.android.activity.Poster;
import com.zenvivik.android.appwidget.ActivityNavigator;
import com.zenvivik.android.appwidget.ApiClient;
import com.zenvivik.android.fragment.BaseFragment;
import com.zenvivik.android.materialloadingprogressbar.CircleProgressBar;
import com.zenvivik.android.util.GsonUtils;
import com.zenvivik.android.util.ImageLoader2;
import com.zenvivik.android.view.MyGridView;
import com.zenvivik.android.view.ScrollBottomScrollView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

public class MyEventPosterFragment extends BaseFragment {

	/**
	 * Host activity; it holds the list kind and receives the data of the tapped poster.
	 */
	private Poster poster;
	private MyGridView gridView;
	private ScrollBottomScrollView scrollView;
	private LinearLayout loadingLayout;
	private CircleProgressBar progressBar;
	private PosterGridAdapter adapter;
	
	/**
	 * All pages loaded so far, in order. It is changed only in onNext on the main thread, where
	 * the adapter also reads it.
	 */
	private List<Map<String, Object>> posterItems = new ArrayList<Map<String, Object>>();
	
	/**
	 * Incremented before every request, so the first call asks for page 1 and each later call asks
	 * for the next page, whether or not the previous reply succeeded.
	 */
	private int pageIndex = 0;
	/**
	 * Copied from the reply's max_page. Both the scroll listener and onNext treat a value of 1 as
	 * meaning another page can still be fetched.
	 */
	private int maxPage = 0;

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_my_event_poster;
	}

	@Override
	protected void initContent(View view, Bundle savedInstanceState) {
		poster = (Poster) getActivity();

		gridView = (MyGridView) view.findViewById(R.id.grid);
		scrollView = (ScrollBottomScrollView) view.findViewById(R.id.scroll);
		loadingLayout = (LinearLayout) view.findViewById(R.id.loading);
		progressBar = (CircleProgressBar) view.findViewById(R.id.loadingImageView);
		
		scrollView.setScrollBottomListener(new ScrollBottomScrollView.OnScrollBottomListener() {
			@Override
			public void onScrollBottom() {
				// Loads only when another page is expected and no load is running, so hitting the
				// bottom twice during one request starts just one fetch.
				if (maxPage == 1 && (subscription == null || subscription.isUnsubscribed()))
					loadPosters();
			}
		});

		// isNewYear is checked before posterType, so a New Year list gets its own title whatever
		// posterType holds; fetchData and onNext use the same order.
		if (poster.isNewYear) {
			titleText.setText("我的春节海报");
		} else if (poster.posterType.equals("event")) {
			titleText.setText("我的活动海报");
		} else {
			titleText.setText("我的早安海报");
		}
		
		// The adapter's field initializers read poster, so the adapter must be created after
		// poster is assigned above.
		adapter = new PosterGridAdapter();
		gridView.setAdapter(adapter);
		
		initViews(view);
		// emptyImage is touched only after initViews(view) has run; its 63 by 56 dp size is
		// converted to pixels for the screen density.
		emptyImage.getLayoutParams().width = ActivityNavigator.dpToPx(poster, 63.0F);
		emptyImage.getLayoutParams().height = ActivityNavigator.dpToPx(poster, 56.0F);
		emptyImage.requestLayout();
		loadPosters();
		
		poster.paid = false;
	}

	private void loadPosters() {
		// The page's items are read here and put into posterItems in onNext, on the main thread,
		// where the grid reads them.
		final List<Map<String, Object>> pageItems = new ArrayList<Map<String, Object>>();
		subscription = rx.Observable.fromCallable(new Callable() {
			@Override
			public Object call() throws JSONException {
				return fetchData();
			}

			public JSONObject fetchData() throws JSONException {
				JSONObject json;
				if (poster.isNewYear) {
					json = new ApiClient(poster).getMyNewYearPosterList(++pageIndex);
				} else if (poster.posterType.equals("event")) {
					json = new ApiClient(poster).getMyActivityList(++pageIndex);
				} else {
					json = new ApiClient(poster).getMyPosterList(++pageIndex);
				}
				// A non-zero errno leaves maxPage and pageItems unchanged; onNext then shows
				// errstr as a toast instead of adding items.
				if (json.getInt("errno") == 0) {
					maxPage = json.getJSONObject("data").getInt("max_page");
					if (poster.isNewYear) {
						pageItems.addAll(GsonUtils.fromJsonToListOfMaps(json.getJSONObject("data").getString("posterlist")));
					} else if (poster.posterType.equals("event")) {
						pageItems.addAll(GsonUtils.fromJsonToListOfMaps(json.getJSONObject("data").getString("activitylist")));
					} else {
						pageItems.addAll(GsonUtils.fromJsonToListOfMaps(json.getJSONObject("data").getString("posterlist")));
					}
				}
				return json;
			}
		}).subscribeOn(rx.schedulers.Schedulers.io()).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new rx.Observer<JSONObject>() {

			@Override
			public void onCompleted() {

			}

			@Override
			public void onError(Throwable e) {
				// Both network failures and JSONExceptions thrown in fetchData end here.
				loadingLayout.setVisibility(View.INVISIBLE);
				poster.showDefaultNetworkError();
				e.printStackTrace();
			}

			@Override
			public void onNext(JSONObject json) {
				try {
					if (json.getInt("errno") == 0) {
						posterItems.addAll(pageItems);
						// A max_page of 1 keeps the loading footer and its spinner showing because
						// another page is expected. Any other value hides the footer, and if no
						// posters were loaded at all, the empty state for the current list kind is
						// shown.
						if (maxPage == 1) {
							loadingLayout.setVisibility(View.VISIBLE);
							progressBar.setVisibility(View.VISIBLE);
							progressBar.start();
							progressBar.setColorSchemeResources(R.color.newblue, R.color.newred);
						} else {
							loadingLayout.setVisibility(View.INVISIBLE);
							if (posterItems.size() == 0) {
								emptyView.setVisibility(View.VISIBLE);
								if (poster.isNewYear) {
									showEmpty(poster, R.drawable.my_new_year_poster_empty, "你还没有制作春节海报", "");
								} else if (poster.posterType.equals("event")) {
									showEmpty(poster, R.drawable.my_event_poster_empty, "你还没有制作活动海报", "");
								} else {
									showEmpty(poster, R.drawable.my_morning_poster_empty, "你还没有制作早安海报", "");
								}
							} else {
								emptyView.setVisibility(View.GONE);
							}
						}
						adapter.notifyDataSetChanged();
					} else {
						poster.showToast(json.getString("errstr"));
					}
				} catch (Exception e) {
					poster.showDefaultNetworkError();
					e.printStackTrace();
				}
			}
		});
	}
	
	@Override
	protected void goBack() {
		if (poster != null)
			poster.popFragment();
	}

	private class PosterGridAdapter extends BaseAdapter {

		/**
		 * Three equal columns after 42 dp of total padding. For example, a 1080 px screen at
		 * density 3 gives (1080 - 126) / 3 = 318 px, and itemHeight becomes (int) (318 * 1.79) =
		 * 569 px.
		 */
		private int columnWidth = (poster.getScreenWidth() - ActivityNavigator.dpToPx(poster, 42.0F))
				/ 3;
		private int itemHeight = (int) (columnWidth * 1.79);

		@Override
		public int getCount() {
			return posterItems.size();
		}

		@Override
		public Object getItem(int position) {
			return posterItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final Map<String, Object> item = posterItems.get(position);
			final PosterViewHolder holder;
			if (convertView == null) {
				holder = new PosterViewHolder();
				convertView = LayoutInflater.from(poster).inflate(
						R.layout.fragment_my_event_poster_item, parent, false);
				holder.image = convertView.findViewById(R.id.img);
				holder.title = convertView.findViewById(R.id.text);
				convertView.setTag(holder);
			} else {
				holder = (PosterViewHolder) convertView.getTag();
			}

			// The size is reapplied on every bind, including recycled rows; all cells share the
			// same size.
			holder.image.getLayoutParams().width = columnWidth;
			holder.image.getLayoutParams().height = itemHeight;
			
			ImageLoader2.loadImage(item.get("thumbimg").toString(), holder.image, poster);
			
			// Event posters show their name, other kinds show their dateline.
			if (poster.posterType.equals("event")) {
				holder.title.setText(item.get("name").toString());
			} else {
				holder.title.setText(item.get("dateline").toString());
			}
			holder.title.setSingleLine();
			
			// A new listener is attached on each bind and captures this row's item, so a recycled
			// view opens the poster it now shows.
			holder.image.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!poster.posterType.equals("event")) {
						poster.shareUrl = item.get("bgimg").toString();
					} else {
						// For events, bgimg holds a 1-based number that is stored 0-based, so "3"
						// becomes bgIndex 2.
						poster.bgIndex = Integer.parseInt(item.get("bgimg").toString()) - 1;
					}
					// The next fragment opens only after the full-size orgimg bitmap has loaded,
					// so poster.posterBitmap is set before that fragment is created.
					Glide.with(poster).load(item.get("orgimg").toString()).asBitmap().into(new SimpleTarget<Bitmap>() {
						@Override
						public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> transition) {
							poster.posterBitmap = resource;
							
							if (poster.posterType.equals("event")) {
								poster.showFragment(new PosterEventFragment());
							} else {
								poster.messageContent = item.get("message").toString();
								poster.showFragment(new PosterShareFragment());
							}
						}
					});
				}
			});
			return convertView;
		}

		private class PosterViewHolder {
			private ImageView image;
			private TextView title;
		}
	}
}
