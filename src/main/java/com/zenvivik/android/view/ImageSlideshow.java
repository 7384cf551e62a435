/*
 * Shows a looping, auto-advancing image carousel with a row of indicator bars under it. Callers
 * pass a list of maps whose "imgsrc" value Glide loads, may set the delay, then call
 * startSlideshow. That builds pageCount + 2 pages, with a copy of the last image first and a copy
 * of the first image last, and attaches the adapter. It then builds the indicator bars and starts
 * a Handler loop that steps currentPosition. The page listener keeps the bars in step and jumps
 * silently off the copy pages so the loop looks endless, while dragging pauses it; release() drops
 * pending callbacks.
 */
package com.zenvivik.android.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.zenvivik.android.R;
import com.zenvivik.android.appwidget.ActivityNavigator;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 
 * 图片轮播控件
 */
public class ImageSlideshow extends FrameLayout {
	/**
	 * Sizes are pixels; the constructor replaces them with 16dp wide and 2dp high and spaced bars.
	 */
	private int dotWidth = 32;// 指示点的长度和宽度
	private int dotHeight = 4;
	private int dotSpace = 4;
	/**
	 * Milliseconds between automatic page changes, passed straight to postDelayed.
	 */
	private int delay = 5000;
	/**
	 * Read by the runnable; the scroll listener sets it false while the user drags and true
	 * otherwise.
	 */
	private boolean autoPlayEnabled;
	private Handler autoPlayHandler;
	private int pendingPosition = -1;
	private DurationScroller scroller = null;
    private Context context;
    /**
     * Pager index (not data index) the loop advances from, kept in 1..pageCount + 1.
     */
    private int currentPosition;// 当前的位置
	private LinearLayout dotContainer;// 指示点的容器
	private ViewPager viewPager;
	private List<View> pageViews;// 轮播的布局
	private List<Map<String, Object>> imageBeans;// 数据List
    private int pageCount;// 轮播图片数量
	/**
	 * Key is a bar index; true marks the one bar shown at full alpha.
	 */
	private SparseBooleanArray dotStates;
    private ItemClickListener itemClickListener;

	public ImageSlideshow(Context context) {
		this(context, null);
	}

	public ImageSlideshow(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ImageSlideshow(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
        this.context = context;

        dotWidth = ActivityNavigator.dpToPx(context, 16.0F);
        // dotHeight and dotSpace share the same 2dp value.
        dotSpace = dotHeight = ActivityNavigator.dpToPx(context, 2.0F);
		initViews();
		initImageList();
	}

	private void initImageList() {// 初始化数据
		imageBeans = new ArrayList<>();
	}

	private void initViews() {
		contentView = LayoutInflater.from(context).inflate(R.layout.is_main_layout, this, true);
		viewPager = (ViewPager) findViewById(R.id.vp_image_title);
		dotContainer = (LinearLayout) findViewById(R.id.ll_dot);
		initScroller();

	}

	/**
	 * Read only by initDots, so it must be set before startSlideshow to show.
	 */
	public void setDotSpace(int dotSpace) {
        this.dotSpace = dotSpace;
    }

	public void setDelay(int delay) {// 设置图片轮播时间
		this.delay = delay;
	}

	/**
	 * Only the reference is kept; nothing is built until startSlideshow.
	 */
	public void setImageTitleBeanList(List<Map<String, Object>> data) {// 设置图片轮播数据
		imageBeans = data;
	}

	public void startSlideshow() {// 开始轮播
		// Null or empty data logs an error and leaves any earlier pages, bars and loop untouched.
		if (imageBeans != null && !imageBeans.isEmpty()) {
            pageCount = imageBeans.size();
			// The pages come before the bars; setCurrentItem(1) runs before the listener exists,
			// so initDots itself lights bar 0.
			setViewPager(imageBeans);
			initDots();
			startAutoPlay();
		} else {
			Log.e("ImageSlideshow", "数据为空");
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void initDots() {
		dotStates = new SparseBooleanArray();
		dotContainer.removeAllViews();
		for (int i = 0; i < pageCount; i++) {
			View view = new View(context);
			view.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
			view.setAlpha(0.5f);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dotWidth,dotHeight);
			params.leftMargin = dotSpace / 2;
            params.rightMargin = dotSpace / 2;
            params.topMargin = dotSpace / 2;
            params.bottomMargin = dotSpace / 2;
			dotContainer.addView(view, params);
			dotStates.put(i, false);
		}

		// Safe only because startSlideshow guarantees at least one page.
		dotContainer.getChildAt(0).setAlpha(1.0f);
		dotStates.put(0, true);
	}

	private void startAutoPlay() {// 自动开始播放
		if (pageCount < 2) {
            autoPlayEnabled = false;
		} else {
            autoPlayEnabled = true;
			// Removing the old runnable first stops repeated startSlideshow calls from running two
			// loops at once.
			if (autoPlayHandler != null) {
				autoPlayHandler.removeCallbacks(autoPlayRunnable);
			}
			// new Handler() binds to the calling thread's Looper, so this must run on a thread
			// that has one, such as the UI thread.
			autoPlayHandler = new Handler();
			autoPlayHandler.postDelayed(autoPlayRunnable, delay);
		}
	}

    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }
    public void setOnItemClickListener(ItemClickListener listener) {
        itemClickListener = listener;
    }


    private Runnable autoPlayRunnable = new Runnable() {// 自动轮播任务
        @Override
		public void run() {
			if (autoPlayEnabled) {
                // With 3 images (pages 0..4): 1→2, 2→3, 3→4; the listener then jumps from the copy
                // page 4 to 1, and if it has not, 4 % 4 + 1 gives 1.
                currentPosition = currentPosition % (pageCount + 1) + 1;
				viewPager.setCurrentItem(currentPosition);
                autoPlayHandler.postDelayed(autoPlayRunnable, delay);
			} else {
                // While paused it keeps polling every 5000 ms, whatever delay is set.
                autoPlayHandler.postDelayed(autoPlayRunnable, 5000);
			}
		}
	};

	private void setViewPager(List<Map<String, Object>> data) {
        setViewList(data);
        viewPager.setAdapter(new ImagePagerAdapter());
		currentPosition = 1;
        // Page 1 is the first real image; page 0 is the copy of the last.
        viewPager.setCurrentItem(1);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            @TargetApi(Build.VERSION_CODES.HONEYCOMB)
            public void onPageSelected(int position) {
                // Pages 1..pageCount light bar position - 1; the copy pages 0 and pageCount + 1
                // fall to the else branch, which lights bar 0.
                if (position > 0 && position <= dotContainer.getChildCount()) {
                    for (int i = 0; i < dotContainer.getChildCount(); i++) {
                        if (i == position - 1) {
                            dotContainer.getChildAt(i).setAlpha(1.0f);
                            if (!dotStates.get(i)) {
                                dotStates.put(i, true);
                            }
                        } else {
                            dotContainer.getChildAt(i).setAlpha(0.5f);
                            if (dotStates.get(i)) {
                                dotStates.put(i, false);
                            }
                        }
                    }
                } else {
                    for (int i = 0; i < dotContainer.getChildCount(); i++) {
                        if (i == 0) {
                            dotContainer.getChildAt(i).setAlpha(1.0f);
                            if (!dotStates.get(i)) {
                                dotStates.put(i, true);
                            }
                        } else {
                            dotContainer.getChildAt(i).setAlpha(0.5f);
                            if (dotStates.get(i)) {
                                dotStates.put(i, false);
                            }
                        }
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                switch (state) {
                    case ViewPager.SCROLL_STATE_IDLE:
                        if (viewPager.getCurrentItem() == 0) {
                            // Jumping without animation (false) from a copy to the real page it
                            // mirrors hides the wrap-around; with 3 images, page 0 goes to 3 and
                            // page 4 goes to 1.
                            viewPager.setCurrentItem(pageCount, false);
                        } else if (viewPager.getCurrentItem() == pageCount + 1) {
                            viewPager.setCurrentItem(1, false);
                        }
                        // Resyncs the loop's counter to the page the user actually ended on.
                        currentPosition = viewPager.getCurrentItem();
                        autoPlayEnabled = true;
                        break;
                    case ViewPager.SCROLL_STATE_DRAGGING:
                        autoPlayEnabled = false;
                        break;
                    case ViewPager.SCROLL_STATE_SETTLING:
                        autoPlayEnabled = true;
                        break;
                }
            }
        });
	}

	class ImagePagerAdapter extends PagerAdapter {

        @Override
		public int getCount() {
			// pageCount + 2, counting both copy pages.
			return pageViews.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, final int position) {
			// The adapter reuses the pre-built views rather than inflating new ones.
			final View view = pageViews.get(position);
			view.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
                    if (itemClickListener != null) {
                        // Subtracting one maps pages 1..pageCount to data indexes 0..pageCount -
                        // 1.
                        itemClickListener.onItemClick(v,position-1);
                    }
				}

			});
			container.addView(view);
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Removing the view lets the same instance be added again when the page comes back,
			// since a view can have only one parent.
			container.removeView(pageViews.get(position));
        }
	}

	private void setViewList(List<Map<String, Object>> data) {
		pageViews = new ArrayList<>();
		for (int i = 0; i < pageCount + 2; i++) {
			View inflate = LayoutInflater.from(context).inflate(R.layout.is_image_title_layout, null);
			ImageView iv_image = (ImageView) inflate.findViewById(R.id.iv_image);
			if (i == 0) {
				// With 3 images, page 0 gets data[2], pages 1–3 get data[0..2], page 4 gets
				// data[0]; each map needs a non-null "imgsrc" for toString.
				Glide.with(context).load(data.get(pageCount - 1).get("imgsrc").toString()).into(iv_image);
			} else if (i == pageCount + 1) {
				Glide.with(context).load(data.get(0).get("imgsrc").toString()).into(iv_image);
			} else {
				Glide.with(context).load(data.get(i - 1).get("imgsrc").toString()).into(iv_image);
			}
			pageViews.add(inflate);
		}
	}

	private View contentView;

	public void release() {
		if (autoPlayHandler != null) {
			autoPlayHandler.removeCallbacksAndMessages(null);
		}
        context = null;
	}

	/**
	 * 反射修改ViewPager滑动速度
	 */
	private void initScroller() {
		try {
			Field mScroller = ViewPager.class.getDeclaredField("mScroller");
			// Reflection replaces ViewPager's private mScroller with a DurationScroller driven by
			// an ease-out curve, (t − 1)^5 + 1; on any failure the stack trace is printed and the
			// default scroller stays.
			mScroller.setAccessible(true);
			Field interpolator = ViewPager.class.getDeclaredField("sInterpolator");
			interpolator.setAccessible(true);
			scroller = new DurationScroller(getContext(), new Interpolator() {
				@Override
				public float getInterpolation(float t) {
					t -= 1.0f;
					return t * t * t * t * t + 1.0f;
				}
			});
			mScroller.set(viewPager, scroller);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
