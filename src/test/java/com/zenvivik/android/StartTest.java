package com.zenvivik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.zenvivik.android.activity.LoginOrRegister;
import com.zenvivik.android.activity.MyHome;
import com.zenvivik.android.activitys.GuideActivity;
import com.zenvivik.android.activitys.SplashActivity;
import com.zenvivik.android.appwidget.ApiClient;
import com.zenvivik.android.dialog.UpdateDialog2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The program's start: the application, then the splash screen and where it leads. */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends ServerTestBase {

    private static void notFirstRun() {
        app().getSharedPreferences("isFirstStart", Context.MODE_PRIVATE).edit().putInt("isFirst2.3.5", 1).commit();
    }

    @Test
    public void firstRunShowsTheGuidePagesThenLogin() {
        Robolectric.buildActivity(SplashActivity.class).setup();
        Intent guide = waitForStarted(GuideActivity.class);
        Activity activity = Robolectric.buildActivity(GuideActivity.class, guide).setup().get();
        ViewPager pager = activity.findViewById(R.id.viewpager);
        assertEquals(4, pager.getAdapter().getCount());
        for (int page = 1; page < 4; page++) {
            pager.setCurrentItem(page, false);
        }
        activity.findViewById(R.id.enter).performClick();
        waitForStarted(LoginOrRegister.class);
    }

    @Test
    public void withoutTokenTheSplashLeadsToLogin() {
        notFirstRun();
        Robolectric.buildActivity(SplashActivity.class).setup();
        waitForStarted(LoginOrRegister.class);
    }

    @Test
    public void withTokenTheSplashLoadsTheProfileAndOpensHome() throws Exception {
        notFirstRun();
        String token = new ApiClient().login("13800000000", "123456").getString("kaoder_auth");
        app().getSharedPreferences("zenvivik", Context.MODE_PRIVATE).edit().putString("kaoder_auth", token).commit();
        Robolectric.buildActivity(SplashActivity.class).setup();
        waitFor("profile", () -> "测试用户".equals(app().getSharedPreferences("zenvivik", Context.MODE_PRIVATE).getString("username", "")));
        waitForStarted(MyHome.class);
    }

    @Test
    public void theSplashPictureShowsOnlyInsideItsWindow() throws Exception {
        notFirstRun();
        SharedPreferences prefs = app().getSharedPreferences("zenvivik", Context.MODE_PRIVATE);
        // what the home screen keeps of getStartupPic for the next start
        prefs.edit().putString("SplashImgJSON", new ApiClient(app()).getStartupPic().toString()).commit();
        Activity inside = Robolectric.buildActivity(SplashActivity.class).setup().get();
        waitFor("splash picture", () -> inside.findViewById(R.id.iv_splash_ad).isShown());

        long ended = System.currentTimeMillis() / 1000 - 60;
        long end = server.store().splash.endtime;
        server.store().splash.endtime = ended;
        try {
            prefs.edit().putString("SplashImgJSON", new ApiClient(app()).getStartupPic().toString()).commit();
        } finally {
            server.store().splash.endtime = end;
        }
        Activity after = Robolectric.buildActivity(SplashActivity.class).setup().get();
        waitFor("splash without picture", () -> after.findViewById(R.id.ll_splash_ad).getVisibility() == View.GONE);
        assertFalse(after.findViewById(R.id.iv_splash_ad).isShown());
    }

    @Test
    public void aNewerVersionOnTheServerShowsTheUpgradeDialog() {
        notFirstRun();
        String current = server.store().version.vname;
        server.store().version.vname = "2.4.0";
        try {
            Robolectric.buildActivity(SplashActivity.class).setup();
            waitFor("upgrade dialog", () -> ShadowDialog.getLatestDialog() instanceof UpdateDialog2);
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
        } finally {
            server.store().version.vname = current;
        }
    }
}
