/*
 * Hosts three embedded activities, MyHome, MyTeam and MyNews, as swipeable pages and keeps a
 * three-item footer bar in step with the pager. onCreate starts each activity through a
 * LocalActivityManager, takes its decor view as a page and gives the three views to the pager
 * adapter. The manager then receives every lifecycle callback that this activity gets. A swipe or
 * a footer tap changes the page, and the page-change listener restyles the footer icon and label
 * of both the new page and the previous one. The back key is intercepted so that a second press
 * within two seconds exits the whole process.
 */
package com.zenvivik.android.activity;

import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvivik.android.R;
import com.zenvivik.android.activitys.BaseActivity;
import com.zenvivik.android.adapter.ViewListPagerAdapter;
import com.zenvivik.android.util.ImageLoader2;

import java.util.ArrayList;

public class HomeBase extends BaseActivity {
    private ViewPager viewPager;
    private LocalActivityManager activityManager;
    private Intent myHomeIntent;//首页
    private Intent myTeamIntent;//我的团队
    private Intent myNewsIntent;//我的消息

    private LinearLayout homeFootLayout;//首页显示区域
    private ImageView homeFootImage;//我的图标
    private TextView homeFootText;//我的图标描述

    private LinearLayout teamFootLayout;//我的团队显示区域
    private ImageView teamFootImage;//我的团队图标
    private TextView teamFootText;//我的团队图标描述

    private LinearLayout messageFootLayout;//我的消息显示区域
    private ImageView messageFootImage;//我的消息图标
    private TextView messageFootText;//我的消息图标描述


    private ArrayList<View> pageViews = new ArrayList<View>();
    /**
     * Holds the index of the footer item that is currently highlighted, so onPageSelected can
     * restyle it before moving on.
     */
    private int currentPage = 0; //当前的页码 默认为0

    private ViewListPagerAdapter pagerAdapter;

    private LinearLayout footView;//底部导航栏

    private Toast exitToast = null;
    private long lastBackPressTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_base);

        // With singleMode set to true, the manager keeps at most one embedded activity resumed.
        // dispatchCreate hands it the saved state, so the embedded activities started below can
        // restore from it.
        activityManager = new LocalActivityManager(this, true);
        activityManager.dispatchCreate(savedInstanceState);

        // initViews must run before the pager setup and setupListeners, because both use the views
        // it looks up.
        initViews();

        //首页
        myHomeIntent = new Intent(this, MyHome.class);
        // The string is the manager's id for this embedded activity, and the decor view of the
        // returned Window becomes page 0.
        View myHomeView = activityManager.startActivity("activity_my_home",
                myHomeIntent).getDecorView();

        //我的团队
        myTeamIntent = new Intent(this, MyTeam.class);
        View myTeamView = activityManager.startActivity("activity_my_team",
                myTeamIntent).getDecorView();

        //我的消息
        myNewsIntent = new Intent(this, MyNews.class);
        View myNewsView = activityManager.startActivity("activity_my_news",
                myNewsIntent).getDecorView();


        // The order here fixes the page indices 0, 1 and 2 that the footer click handlers and
        // updateFootIcons rely on.
        pageViews.add(myHomeView);
        pageViews.add(myTeamView);
        pageViews.add(myNewsView);

        pagerAdapter = new ViewListPagerAdapter(pageViews);
        viewPager.setAdapter(pagerAdapter);
        pagerAdapter.notifyDataSetChanged();

        setupListeners();

    }

    private void setupListeners() {

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {


            @Override
            public void onPageScrollStateChanged(int arg0) {

            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            @Override
            public void onPageSelected(int currentIndex) {
                // The new page gets the _b drawables and the blue559be9 label colour first, then
                // the previous page, still held in currentPage, gets _g and replygary. currentPage
                // is updated only at the end so that both indices are available. Example: a swipe
                // from page 0 to page 2 loads message_foot_b at child 2 and home_foot_g at child
                // 0.
                updateFootIcons(currentIndex, R.drawable.home_foot_b, R.drawable.team_foot_b, R.drawable.message_foot_b);
                updateFootIcons(currentPage, R.drawable.home_foot_g, R.drawable.team_foot_g, R.drawable.message_foot_g);
                ((TextView) ((LinearLayout)footView.getChildAt(currentIndex)).getChildAt(1)).setTextColor(android.support.v4.content.ContextCompat.getColor(getApplicationContext(), R.color.blue559be9));
                ((TextView) ((LinearLayout)footView.getChildAt(currentPage)).getChildAt(1)).setTextColor(android.support.v4.content.ContextCompat.getColor(getApplicationContext(), R.color.replygary));
                currentPage = currentIndex;
            }
        });

        // Footer taps only move the pager; the restyling happens in onPageSelected, so taps and
        // swipes share one path.
        homeFootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                viewPager.setCurrentItem(0);
            }
        });

        teamFootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                viewPager.setCurrentItem(1);
            }
        });
        messageFootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                viewPager.setCurrentItem(2);
            }
        });
    }

    /**
     * 根据页码设置底部导航栏对应位置的图标
     * @param position
     */
    public void updateFootIcons(int position, int homeIcon, int teamIcon, int messageIcon) {
        // homeIcon, teamIcon and messageIcon are the drawables for positions 0, 1 and 2; any other
        // position loads nothing.
        if (position == 0) {
            // Each child of footView is cast to a LinearLayout whose child 0 is the icon ImageView
            // and child 1 the label TextView. footView's child order must therefore follow pages
            // 0, 1 and 2.
            ImageLoader2.loadImage(homeIcon, (ImageView)((LinearLayout)footView.getChildAt(position)).getChildAt(0), getApplicationContext());
        }else if (position == 1) {
            ImageLoader2.loadImage(teamIcon, (ImageView)((LinearLayout)footView.getChildAt(position)).getChildAt(0), getApplicationContext());
        }else if (position == 2) {
            ImageLoader2.loadImage(messageIcon, (ImageView)((LinearLayout)footView.getChildAt(position)).getChildAt(0), getApplicationContext());
        }
    }

     /**
     * 初始化viewpager以及底部导航栏的控件
     */
    private void initViews() {
        viewPager = (ViewPager) findViewById(R.id.vp_view_pager);
        footView = (LinearLayout)findViewById(R.id.ll_foot_view);

        //首页
        homeFootLayout = (LinearLayout)findViewById(R.id.ll_home_foot);
        homeFootImage = (ImageView)findViewById(R.id.iv_home_foot);
        homeFootText = (TextView)findViewById(R.id.tv_home_foot);

        //我的团队
        teamFootLayout = (LinearLayout)findViewById(R.id.ll_team_foot);
        teamFootImage = (ImageView)findViewById(R.id.iv_team_foot);
        teamFootText = (TextView)findViewById(R.id.tv_team_foot);



        //我的消息
        messageFootLayout = (LinearLayout)findViewById(R.id.ll_message_foot);
        messageFootImage = (ImageView)findViewById(R.id.iv_message_foot);
        messageFootText = (TextView)findViewById(R.id.tv_message_foot);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each lifecycle step is forwarded so the embedded activities resume, pause, stop and are
        // destroyed along with this one. isFinishing tells the manager whether they are finishing
        // too.
        activityManager.dispatchResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        activityManager.dispatchPause(isFinishing());
    }

    @Override
    protected void onStop() {
        super.onStop();
        activityManager.dispatchStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        activityManager.dispatchDestroy(isFinishing());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = false;
        // The back key never reaches the superclass, so exitOnDoubleBack replaces the default back
        // handling and ret stays false. Any other key returns the superclass result.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exitOnDoubleBack();
        }else {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }

    private void exitOnDoubleBack() {
        long current = System.currentTimeMillis();
        // The window is 2 * 1000 = 2000 ms. lastBackPressTime starts at 0, so the first press
        // always takes this branch and exitToast is set before the else branch cancels it.
        // Example: a press at 10000 ms shows the toast. A press at 11500 (gap 1500) exits, while
        // one at 12500 (gap 2500) shows the toast again and restarts the window.
        if (current - lastBackPressTime > 2 * 1000) {
            exitToast = Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT);
            exitToast.show();
            lastBackPressTime = System.currentTimeMillis();
        }else {
            // commit writes synchronously, so all_kill is stored before System.exit ends the
            // process; an apply could still be pending at that point.
            appPrefs.edit().putBoolean("all_kill", true).commit();
            exitToast.cancel();
            System.exit(0);
        }
    }
}
