/*
 * Shows a four-page swipeable introduction, then sends the user to MyHome or to LoginOrRegister
 * depending on whether a saved auth value exists. onCreate inflates the pages and finds the dot
 * indicators first. setupViews then decodes the page images on a background thread, attaches the
 * pager adapter, and wires a tap, a leftward swipe on the last page and the enter button to
 * enterApp. onPageSelected keeps the dots in step with the pager, and onResume and onPause report
 * the screen to the analytics agent.
 */
package com.zenvivik.android.activitys;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.zenvivik.android.R;
import com.zenvivik.android.adapter.ViewListPagerAdapter;
import com.zenvivik.android.activity.LoginOrRegister;
import com.zenvivik.android.activity.MyHome;
import com.zenvivik.android.appwidget.ActivityNavigator;
import com.zenvivik.android.appwidget.StoragePaths;
import com.zenvivik.android.util.FileUtils;
import com.zenvivik.android.view.SwipeGestureListener;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;

public class GuideActivity extends Activity implements ViewPager.OnPageChangeListener {

    private ViewPager viewPager;
    private ViewListPagerAdapter adapter;
    private ArrayList<View> pageViews;
    private View guideView1;
    private View guideView2;
    private View guideView3;
    private View guideView4;
    private RelativeLayout rootLayout;
    private ImageView adv01;
    private ImageView adv02;
    private ImageView adv03;
    private ImageView adv04;
    private ImageView enterButton;
    private YoYo.YoYoString pageAnimator;
    private SharedPreferences prefs;
    private ImageView dot1;
    private ImageView dot2;
    private ImageView dot3;
    private ImageView dot4;
    private LinearLayout dotsLayout;
    /**
     * Set in setupViews before any page can be selected; highlightPage relies on them.
     */
    private int selectedDotSize;
    private int dotSize;
    float offsetX = 0.0F;
    float offsetY = 0.0F;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_guide);
        this.initViews();
        this.setupViews();
    }

    /**
     * Must run before setupViews, which uses the views created here. The pages are inflated
     * without a parent, the dots are looked up in the activity layout, and rootLayout comes from
     * the fourth page.
     */
    private void initViews() {
        // enterApp reads "kaoder_auth" from this file.
        this.prefs = this.getSharedPreferences("zenvivik", MODE_PRIVATE);
        LayoutInflater inflater = LayoutInflater.from(this);
        this.guideView1 = inflater.inflate(R.layout.guide_view01, null);
        this.guideView2 = inflater.inflate(R.layout.guide_view02, null);
        this.guideView3 = inflater.inflate(R.layout.guide_view03, null);
        this.guideView4 = inflater.inflate(R.layout.guide_view04, null);
        this.viewPager = (ViewPager) this.findViewById(R.id.viewpager);
        this.pageViews = new ArrayList<>();
        // The adapter shares pageViews, so pages added later in setupViews appear once
        // notifyDataSetChanged is called.
        this.adapter = new ViewListPagerAdapter(this.pageViews);
        this.rootLayout = (RelativeLayout) this.guideView4.findViewById(R.id.root);
        this.dot1 = (ImageView) this.findViewById(R.id.page1);
        this.dot2 = (ImageView) this.findViewById(R.id.page2);
        this.dot3 = (ImageView) this.findViewById(R.id.page3);
        this.dot4 = (ImageView) this.findViewById(R.id.page4);
        this.dotsLayout = (LinearLayout) this.findViewById(R.id.page);
    }

    /**
     * Creates the app directory only when external storage is mounted; mkdir makes just the last
     * level, and any exception is logged rather than thrown.
     */
    private void createCacheDir() {
        try {
            if (FileUtils.isExternalStorageMounted()) {
                File dir = new File(StoragePaths.getAppDir(this));
                if (!dir.exists()) {
                    dir.mkdir();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void setupViews() {
        this.selectedDotSize = ActivityNavigator.dpToPx(this, 8.0F);
        this.dotSize = ActivityNavigator.dpToPx(this, 6.0F);
        this.createCacheDir();
        // Fades the pager in over 500 ms; the returned handle is kept in pageAnimator.
        this.pageAnimator = YoYo.with(Techniques.FadeIn).duration(500L).playOn(this.viewPager);
        this.adv01 = (ImageView) this.guideView1.findViewById(R.id.adv01);
        this.adv02 = (ImageView) this.guideView2.findViewById(R.id.adv02);
        this.adv03 = (ImageView) this.guideView3.findViewById(R.id.adv03);
        this.adv04 = (ImageView) this.guideView4.findViewById(R.id.adv04);
        this.enterButton = (ImageView) this.guideView4.findViewById(R.id.enter);
        // Started before the pages are attached; the images arrive later through the main-thread
        // handler.
        this.loadGuideImages();
        this.viewPager.setOnPageChangeListener(this);
        // The adapter is set while the list is still empty; the four pages are added afterwards
        // and announced with notifyDataSetChanged.
        this.viewPager.setAdapter(this.adapter);
        this.pageViews.add(this.guideView1);
        this.pageViews.add(this.guideView2);
        this.pageViews.add(this.guideView3);
        this.pageViews.add(this.guideView4);
        this.adapter.notifyDataSetChanged();
        this.rootLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                enterApp();
            }
        });
        // a leftward swipe of more than 30px on the last page also enters the app
        this.rootLayout.setOnTouchListener(new View.OnTouchListener() {
            // Start x of the current gesture on the last page.
            int downX = 0;

            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        this.downX = (int) event.getX();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Compares against downX rather than the previous move, so the 30 px is
                        // counted from the touch start.
                        if (this.downX - event.getX() > 30.0F) {
                            enterApp();
                        }
                }

                // Returning false lets the view's own handling continue, so the click listener on
                // rootLayout still fires for taps.
                return false;
            }
        });
        // GuidePagerView returns SwipeGestureListener's own results, so the pager gets only that
        // class's default swipe handling.
        this.viewPager.setOnTouchListener(new GuideActivity.GuidePagerView(this));
        this.enterButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                enterApp();
            }
        });
    }

    private void loadGuideImages() {
        // Created on the main thread, so handleMessage runs there and may set image views; arg1
        // picks the page whose image receives the bitmap in obj.
        Handler handler = new Handler() {
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.arg1 == 1) {
                    Bitmap imgBytes = (Bitmap) msg.obj;
                    adv01.setImageBitmap(imgBytes);
                } else if (msg.arg1 == 2) {
                    Bitmap imgBytes = (Bitmap) msg.obj;
                    adv02.setImageBitmap(imgBytes);
                } else if (msg.arg1 == 3) {
                    Bitmap imgBytes = (Bitmap) msg.obj;
                    adv03.setImageBitmap(imgBytes);
                } else if (msg.arg1 == 4) {
                    Bitmap imgBytes = (Bitmap) msg.obj;
                    adv04.setImageBitmap(imgBytes);
                }

            }
        };
        (new Thread(new Runnable() {
            public void run() {
                // Each image gets its own message, so a page shows its picture as soon as that
                // bitmap is decoded, in page order.
                Message msg = Message.obtain(handler);
                Bitmap imgBytes = this.decodeBitmap(R.drawable.anyindao1);
                msg.arg1 = 1;
                msg.obj = imgBytes;
                msg.sendToTarget();
                msg = Message.obtain(handler);
                imgBytes = this.decodeBitmap(R.drawable.anyindao2);
                msg.arg1 = 2;
                msg.obj = imgBytes;
                msg.sendToTarget();
                msg = Message.obtain(handler);
                imgBytes = this.decodeBitmap(R.drawable.anyindao3);
                msg.arg1 = 3;
                msg.obj = imgBytes;
                msg.sendToTarget();
                msg = Message.obtain(handler);
                imgBytes = this.decodeBitmap(R.drawable.anyindao4);
                msg.arg1 = 4;
                msg.obj = imgBytes;
                msg.sendToTarget();
            }

            // Decodes a raw resource as RGB_565, two bytes per pixel, with the purgeable and
            // input-shareable options set.
            public Bitmap decodeBitmap(int resid) {
                BitmapFactory.Options opt = new BitmapFactory.Options();
                opt.inPreferredConfig = Bitmap.Config.RGB_565;
                opt.inPurgeable = true;
                opt.inInputShareable = true;
                InputStream is = GuideActivity.this.getResources().openRawResource(resid);
                return BitmapFactory.decodeStream(is, null, opt);
            }
        })).start();
    }

    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    public void onPageSelected(int position) {
        // Only the dots beside the new page are reset, as the pager moves one page at a time. The
        // dots are hidden (INVISIBLE) on the last page and shown (VISIBLE) elsewhere.
        if (position == 0) {
            // Page 0 has only a right-hand neighbour, so the third dot argument is null.
            this.highlightPage(this.dot1, this.dot2, null);
            this.dotsLayout.setVisibility(View.VISIBLE);
        } else if (position == 1) {
            this.highlightPage(this.dot2, this.dot1, this.dot3);
            this.dotsLayout.setVisibility(View.VISIBLE);
        } else if (position == 2) {
            this.highlightPage(this.dot3, this.dot2, this.dot4);
            this.dotsLayout.setVisibility(View.VISIBLE);
        } else if (position == 3) {
            this.highlightPage(this.dot4, this.dot3, null);
            this.dotsLayout.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * Enlarges hightlightPage to selectedDotSize with the selected background. It resets page2
     * and, when not null, page3 to dotSize with the normal background. Moving from page 2 to page
     * 3 passes dot3, dot2 and dot4.
     */
    private void highlightPage(ImageView hightlightPage, ImageView page2, ImageView page3) {
        hightlightPage.getLayoutParams().height = this.selectedDotSize;
        hightlightPage.getLayoutParams().width = this.selectedDotSize;
        page2.getLayoutParams().height = this.dotSize;
        page2.getLayoutParams().width = this.dotSize;
        hightlightPage.requestLayout();
        page2.requestLayout();
        hightlightPage.setBackgroundResource(R.drawable.guide_circle_bg_s);
        page2.setBackgroundResource(R.drawable.guide_circle_bg);
        if (page3 != null) {
            page3.getLayoutParams().height = this.dotSize;
            page3.getLayoutParams().width = this.dotSize;
            page3.setBackgroundResource(R.drawable.guide_circle_bg);
        }

    }

    public void onPageScrollStateChanged(int state) {
    }

    /**
     * Chooses the next screen by the "kaoder_auth" preference: when it is absent it goes to
     * LoginOrRegister, otherwise to MyHome. The guide finishes in both cases, so Back does not
     * return to it.
     */
    private void enterApp() {
        Intent intent = new Intent();
        String auth = this.prefs.getString("kaoder_auth", null);
        if (auth == null) {
            this.startActivity(new Intent(this, LoginOrRegister.class));
            this.finish();
        } else {
            this.startActivity(new Intent(this, MyHome.class));
            this.finish();
        }

    }

    /**
     * Reports the screen's resume to the analytics agent, matched by the pause report in onPause.
     */
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    /**
     * Swipe listener for the pager whose overrides return SwipeGestureListener's results
     * unchanged.
     */
    private class GuidePagerView extends SwipeGestureListener {
        public GuidePagerView(Context ctx) {
            super(ctx);
        }

        @Override
        public boolean onSwipeLeft() {
            if (2 == viewPager.getCurrentItem()) {
                ;
            }

            return super.onSwipeLeft();
        }

        @Override
        public boolean onSwipeRight() {
            return super.onSwipeRight();
        }
    }
}
