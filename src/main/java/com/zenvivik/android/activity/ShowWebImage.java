/*
 * Full-screen pager over a list of image URLs passed in the intent's bundle, opening at the given
 * index. PhotoPagerAdapter builds one zoomable PhotoView per page and loads it with Glide; tapping
 * an image closes the screen. onPageSelected keeps currentIndex and the page counter in step. The
 * download button reloads the image at currentIndex as a bitmap, writes it as a JPEG to external
 * storage, then asks the media scanner to index the file.
 */
package com.zenvivik.android.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bm.library.PhotoView;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.Glide;
import com.zenvivik.android.R;
import com.zenvivik.android.activitys.BaseActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class ShowWebImage extends BaseActivity {

    private ArrayList<String> imageUrls;
    private int currentIndex = 0;
    private TextView select;
    /**
     * Set by instantiateItem to the last page it built; because neighbouring pages are built
     * ahead, this need not be the page on screen, so downloads use currentIndex instead.
     */
    private String currentUrl;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_web_image);
        ViewPager vp = (ViewPager) findViewById(R.id.view_pager);

        // The bundle must carry list_image and index; a missing bundle or list throws here or at
        // the size call below.
        Bundle bundle = getIntent().getBundleExtra("bundle");
        // 获取照片的url集合及index
        imageUrls = bundle.getStringArrayList("list_image");
        currentIndex = bundle.getInt("index");


        vp.setAdapter(new PhotoPagerAdapter());
        // This runs before the listener is attached, so the starting counter is written directly
        // below; select is looked up after the listener is set, since callbacks only arrive on
        // later swipes.
        vp.setCurrentItem(currentIndex);
        ViewPager.OnPageChangeListener mychange = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            @Override
            public void onPageSelected(int i) {
                // Pages are zero-based and the counter is one-based, so page 0 shows 1.
                select.setText(String.valueOf(i + 1));
                currentIndex = i;
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        };
        vp.setOnPageChangeListener(mychange);
        select = (TextView) findViewById(R.id.select_matrix);
        select.setText(String.valueOf(currentIndex+1));
        TextView all = (TextView) findViewById(R.id.all_matrix);
        all.setText(String.valueOf(imageUrls.size()));
        ImageView download = (ImageView) findViewById(R.id.download);

        download.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Fetches the current page's URL again as a Bitmap; the file is written inside
                // onResourceReady.
                Glide.with(ShowWebImage.this).load(imageUrls.get(currentIndex))
                        .asBitmap()
                        .into(new SimpleTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(Bitmap resource,
                                          GlideAnimation<? super Bitmap> glideAnimation) {

                                // When external storage is not mounted, nothing is written and no
                                // message is shown.
                                if (Environment.getExternalStorageState().equals(
                                        Environment.MEDIA_MOUNTED)) {
                                    String fileName = Environment
                                            .getExternalStorageDirectory()
                                            + "/appweimingpian/";
                                    File fileParent = new File(fileName);
                                    // 创建目录
                                    if (!fileParent.exists())
                                        fileParent.mkdirs();
                                    // The current time in milliseconds gives each save its own
                                    // file name.
                                    File outFile = new File(fileName,
                                            String.valueOf(new StringBuffer(
                                                    "img_").append(
                                                    System.currentTimeMillis()).append(".jpg")));
                                    FileOutputStream out = null;
                                    try {
                                        out = new FileOutputStream(outFile);
                                        // Quality is 96 below a screen width of 1080 px, and 90 at
                                        // or above it.
                                        if (getScreenWidth() < 1080) {
                                            resource.compress(Bitmap.CompressFormat.JPEG, 96, out);
                                        } else {
                                            resource.compress(Bitmap.CompressFormat.JPEG, 90, out);
                                        }

                                    } catch (FileNotFoundException e) {
                                        e.printStackTrace();
                                        showShortToast("保存失败");
                                        return;
                                    }

                                    // The toast appears only after a successful close. If the file
                                    // could not be opened, a failure message is shown instead.
                                    if (out != null) {
                                        try {
                                            out.flush();
                                            out.close();
                                            showShortToast("已保存到手机");
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                            try {
                                                out.close();
                                            } catch (IOException ignored) {
                                            }
                                        }
                                    }
                                    // Sent after writing so the gallery lists the new file; it is
                                    // also sent when flush or close threw an IOException.
                                    Intent mediaScanIntent = new Intent(
                                            Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                                    Uri contentUri = Uri.fromFile(outFile);
                                    mediaScanIntent.setData(contentUri);
                                    ShowWebImage.this.sendBroadcast(mediaScanIntent);

                                }
                            }
                        });
            }
        });

    }

    /**
     * 适配器
     */
    class PhotoPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return imageUrls.size();
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            // instantiateItem returns the page view itself as the key, so an identity check is
            // enough.
            return arg0 == arg1;
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            View view = View.inflate(ShowWebImage.this,
                    R.layout.activity_team_base_matrix, null);
            PhotoView photoView = (PhotoView) view.findViewById(R.id.photo);

            currentUrl = imageUrls.get(position);

            // Loads with the application context; the launcher icon shows while loading and on
            // failure.
            Glide.with(getApplicationContext())
                    .load(currentUrl)
                    .placeholder(R.drawable.ic_launcher_big)
                    .error(R.drawable.ic_launcher_big)
                    .dontAnimate()
                    .into(photoView);
            // Turns on PhotoView's zoom gestures.
            photoView.enable();
            // 设置图片点击事件
            photoView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    finish();
                }
            });
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
