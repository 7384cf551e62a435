/*
 * Runs the launch screen: on the very first start it marks the guide as shown and opens
 * GuideActivity; otherwise it clears caches after a version change, records screen metrics, and
 * starts three worker threads that load splash-ad data, check for an app upgrade and refresh the
 * stored user profile. Each worker reports back by sending a Message to messageHandler, which runs
 * on the main thread and drives the UI: it shows the ad image, then routes to a push target, an
 * upgrade dialog, or, after a 2 second delay, home or login depending on the stored auth token.
 * The worker threads write upgradeInfo, splashBitmap, splashImagePath and hasSplashAd before
 * sending their message, and the handler reads them after receiving it. initHandlers must run
 * before the workers start, because each worker obtains its Message from messageHandler.
 */
package com.zenvivik.android.activitys;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.daimajia.androidanimations.library.YoYo;
import com.bumptech.glide.Glide;
import com.zenvivik.android.R;
import com.zenvivik.android.activity.LoginOrRegister;
import com.zenvivik.android.activity.MyHome;
import com.zenvivik.android.appwidget.ApiClient;
import com.zenvivik.android.appwidget.AppInfo;
import com.zenvivik.android.appwidget.DataCache;
import com.zenvivik.android.appwidget.StoragePaths;
import com.zenvivik.android.bean.Mresult;
import com.zenvivik.android.dialog.UpdateDialog;
import com.zenvivik.android.dialog.UpdateDialog2;
import com.zenvivik.android.mipush.ReflectionInvoker;
import com.zenvivik.android.util.FileUtils;
import com.zenvivik.android.util.ImageLoader2;
import com.zenvivik.android.view.CustomDialogToast;
import com.umeng.analytics.MobclickAgent;

import java.io.File;

import org.json.JSONObject;

/**
 * 应用程序启动类：用于显示启动界面并跳转到相应的Activity
 */
@SuppressLint("SimpleDateFormat")
public class SplashActivity extends Activity {
    
    /**
     * "isFirstStart" preferences: hold the guide-shown flag "isFirst2.3.5" and the one-time Glide
     * cache-clear flag "is_glide_clear".
     */
    private SharedPreferences firstStartPrefs;
    private ImageView splashImageView;
    private YoYo.YoYoString splashAnimator;
    /**
     * Version-check response written by the worker in requestStartupInfo; stays null when the
     * request throws.
     */
    private JSONObject upgradeInfo = null;
    private UpdateDialog2 updateDialog;
    private UpdateDialog upgradeDialog;
    /**
     * Set from "downurl" in checkUpgrade before startDownload passes it to UpdateDialog.
     */
    private String upgradeUrl;
    private SharedPreferences appPrefs;
    private AlertDialog alertDialog;
    private int screenWidth = 0;
    /**
     * Filled by loadSplashAd; the handler prefers splashBitmap and uses splashImagePath only when
     * the bitmap is null and the path is non-empty.
     */
    private Bitmap splashBitmap = null;
    private String splashImagePath = "";
    private boolean hasSplashAd = false;
    private DataCache dataCache;
    /**
     * Used here only for its network-state check in startDownload.
     */
    private Mresult serverResult = new Mresult();
    private SharedPreferences cardPrefs;
    private LinearLayout adLayout;
    /**
     * Main-thread handler created in initHandlers; every worker thread in this class obtains its
     * messages from it.
     */
    private Handler messageHandler;
    private Runnable pushJumpRunnable;
    private Runnable enterAppRunnable;
    
    @Override
    @SuppressLint("HandlerLeak")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        
        appPrefs = this.getSharedPreferences("zenvivik", MODE_PRIVATE);
        dataCache = DataCache.getInstance(this);
        firstStartPrefs = this.getSharedPreferences("isFirstStart", MODE_PRIVATE);
        cardPrefs = this.getSharedPreferences("card", MODE_PRIVATE);
        
        // handleVersionChange reads appPrefs and cardPrefs and clears dataCache, so the
        // assignments above must come first, or it would throw a NullPointerException.
        this.handleVersionChange();
        this.setupDisplayMetrics();
        
        // Only showGuide writes 1 here; the default 0 means the guide has not been shown yet, so
        // the else branch opens it and finishes this activity.
        if(firstStartPrefs.getInt("isFirst2.3.5", 0) == 1) {
            splashImageView = (ImageView) findViewById(R.id.iv_splash_ad);
            adLayout = (LinearLayout) findViewById(R.id.ll_splash_ad);
            adLayout.setVisibility(View.GONE);
            
            // Must come before the three thread starters, since each calls
            // Message.obtain(messageHandler); with a null handler, sendToTarget would fail.
            this.initHandlers();
            this.loadSplashAd();
            this.requestStartupInfo();
            
            // The profile is synced only when a non-empty auth token is stored.
            if(!appPrefs.getString("kaoder_auth", "").equals(""))
            {
                this.syncUserInfo();
            }
            
            // One-time clear of Glide's disk cache and dataCache. The flag is written at once on
            // the main thread, so a failed clear is not retried on later launches.
            if(firstStartPrefs.getInt("is_glide_clear", 0) == 0)
            {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Glide requires clearDiskCache to run off the main thread, hence the
                        // worker thread.
                        Glide.get(getApplicationContext()).clearDiskCache();
                        dataCache.clear();
                    }
                }).start();
                
                firstStartPrefs.edit().putInt("is_glide_clear", 1).apply();
            }
        }
        else
        {
            showGuide();
        }
    }
    
    private void handleVersionChange() {
        // Fallback value kept when the package lookup throws.
        String versionName = "3.0.4";
        
        try
        {
            versionName = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }
        
        // The version name itself is the preference key. A version that has never been stored
        // reads the default true, so its first launch writes false and wipes "card" preferences
        // and dataCache; later launches of that version read false and skip the wipe.
        boolean isNewVersion = this.appPrefs.getBoolean(versionName, true);
        if(isNewVersion)
        {
            this.appPrefs.edit().putBoolean(versionName, false).apply();
            this.cardPrefs.edit().clear().apply();
            dataCache.clear();
        }
    }
    
    private void requestStartupInfo() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Obtained up front so the result message always targets messageHandler.
                Message message = Message.obtain(messageHandler);
                
                JSONObject result = null;
                try
                {
                    // A NameNotFoundException from getVersionName is caught here as well, leaving
                    // result null.
                    result = (new ApiClient(SplashActivity.this)).checkVersion(getVersionName());
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                
                // Assigned before sendToTarget, so the handler sees it; a null value makes the
                // handler take the plain 2 second entry path.
                upgradeInfo = result;
                message.arg1 = 101;
                message.what = 1;
                message.sendToTarget();
            }
        }).start();
    }
    
    private void syncUserInfo() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try
                {
                    ApiClient apiClient = new ApiClient(getApplicationContext());
                    JSONObject result = apiClient.getProfile();
                    // errno 0 updates the stored profile; errno 101 sends arg1 1001 to force the
                    // login screen; any other errno is ignored.
                    if(result.getInt("errno") == 0)
                    {
                        JSONObject userInfo = result.getJSONObject("data").getJSONObject("user_info");
                        // Maps the three known sex strings to 1, 0 and 2; any other value falls
                        // back to 0, the same as the second case.
                        int sexId;
                        if(userInfo.getString("sex").equals("男"))
                        {
                            sexId = 1;
                        }
                        else if(userInfo.getString("sex").equals("女"))
                        {
                            sexId = 0;
                        }
                        else if(userInfo.getString("sex").equals("保密"))
                        {
                            sexId = 2;
                        }
                        else
                        {
                            sexId = 0;
                        }
                        
                        // Every get runs before apply, so one missing or mistyped key throws a
                        // JSONException and nothing from this block is stored.
                        appPrefs.edit()
                                .putString("avatar", userInfo.getString("avatar"))
                                .putString("stage", userInfo.getString("stage"))
                                .putString("sex", userInfo.getString("sex"))
                                .putString("signature", userInfo.getString("signature"))
                                .putString("industry", userInfo.getString("industry"))
                                .putString("username", userInfo.getString("username"))
                                .putString("province", userInfo.getString("province"))
                                .putString("uid", userInfo.getString("uid"))
                                .putInt("province_id", userInfo.getInt("province_id"))
                                .putInt("industry_id", userInfo.getInt("industry_id"))
                                .putInt("stage_id", userInfo.getInt("stage_id"))
                                .putInt("sex_id", sexId)
                                .apply();
                        
                        // Runs while "isnewcardfirstopen" is absent or true, resetting isnewcard
                        // to 1 and isnewcard1 through isnewcard5 to 0.
                        if(appPrefs.getBoolean("isnewcardfirstopen", true))
                        {
                            appPrefs.edit()
                                    .putInt("isnewcard", 1)
                                    .putInt("isnewcard1", 0)
                                    .putInt("isnewcard2", 0)
                                    .putInt("isnewcard3", 0)
                                    .putInt("isnewcard4", 0)
                                    .putInt("isnewcard5", 0)
                                    .apply();
                        }
                        
                        // 屏蔽MiPush保活模块
                        ReflectionInvoker invoker = new ReflectionInvoker();
                        // Calls setAwakeServiceEnabled by reflection with false before registering
                        // the user's uid as the push alias.
                        invoker.invokeMethod("com.xiaomi.mipush.sdk.MiPushClient", "setAwakeServiceEnabled", new String[] {"boolean"}, new String[] {"false"});
                        com.xiaomi.mipush.sdk.MiPushClient.setAlias(getApplicationContext(), userInfo.getString("uid"), null);
                    }
                    else if((result.getInt("errno") == 101))
                    {
                        // The message keeps what 0; the handler's arg1 1001 check does not look at
                        // what.
                        Message message = Message.obtain(messageHandler);
                        message.arg1 = 1001;
                        message.sendToTarget();
                    }
                }
                catch (Exception e)
                {
                    // Network and JSON failures end here without sending a message, so the splash
                    // flow continues through the version-check path alone.
                    e.printStackTrace();
                }
                
            }
        }).start();
    }
    
    @SuppressLint("HandlerLeak")
    private void initHandlers() {
        messageHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // The what 18 check is independent of the arg1-based branches below, which are
                // tested afterwards.
                if(msg.what == 18)
                {
                    goToNextScreen();
                }
                else if((msg.what == 1) && (msg.arg1 == 1))
                {
                }
                // Separate if chain: arg1 100 comes from loadSplashAd, arg1 101 from
                // requestStartupInfo.
                if((msg.what == 1) && (msg.arg1 == 100))
                {
                    try
                    {
                        if(hasSplashAd)
                        {
                            adLayout.setVisibility(View.GONE);
                            // A cached bitmap wins; the stored image path is loaded only when no
                            // bitmap was decoded and the path is non-empty.
                            if(splashBitmap != null)
                            {
                                splashImageView.setImageBitmap(splashBitmap);
                            }
                            else if(!splashImagePath.equals(""))
                            {
                                ImageLoader2.loadImage(splashImagePath, splashImageView, SplashActivity.this);
                            }
                            splashImageView.setVisibility(View.VISIBLE);
                            // 200 ms fade-in of the ad image.
                            splashAnimator = YoYo.with(com.daimajia.androidanimations.library.Techniques.FadeIn)
                                                 .duration(200L).playOn(splashImageView);
                        }
                        else
                        {
                            adLayout.setVisibility(View.GONE);
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
                else if((msg.what == 1) && (msg.arg1 == 101))
                {
                    // A launch carrying "forum_name" with an auth token stored goes to the push
                    // target and skips the upgrade check. This tests only whether the key exists,
                    // while goToNextScreen tests for a non-empty value.
                    if(getIntent().getStringExtra("forum_name") != null && appPrefs.getString("kaoder_auth", null) != null)
                    {
                        this.postDelayed(pushJumpRunnable, 2000);
                    }
                    else
                    {
                        try
                        {
                            // A null response or upgradecode 0 enters the app after 2 seconds. A
                            // nonzero code hands control to checkUpgrade, which posts no delayed
                            // entry itself.
                            if((upgradeInfo != null) && (upgradeInfo.getInt("upgradecode") != 0))
                            {
                                checkUpgrade(upgradeInfo);
                            }
                            else
                            {
                                this.postDelayed(enterAppRunnable, 2000);
                            }
                        }
                        catch (Exception e)
                        {
                            // A response without an integer "upgradecode" falls back to the normal
                            // delayed entry.
                            this.postDelayed(enterAppRunnable, 2000);
                            e.printStackTrace();
                        }
                    }
                }
                // Checked for every message whatever its what value, so syncUserInfo's errno 101
                // report always reaches it.
                if(msg.arg1 == 1001)
                {
                    Intent loginIntent = new Intent(SplashActivity.this, LoginOrRegister.class);
                    startActivity(loginIntent);
                    overridePendingTransition(R.anim.enter_alpha, R.anim.out_alpha);
                    finish();
                }
            }
        };
        
        pushJumpRunnable = new Runnable() {
            @Override
            public void run() {
                // The check at the arg1 101 branch makes sure "forum_name" is non-null before this
                // runs.
                Intent sourceIntent = getIntent();
                Intent targetIntent = new Intent();
                targetIntent.setClass(SplashActivity.this, MyHome.class);
                String pushType;
                // 如果是推送消息
                if(sourceIntent.getStringExtra("forum_name").equals("push"))
                {
                    pushType = sourceIntent.getStringExtra("push_type");
                    targetIntent.putExtra("push_type", pushType);
                    
                    if(pushType.equals("thread"))
                    {
                        // Missing tid or topicid extras are forwarded as 0.
                        targetIntent.putExtra("tid", sourceIntent.getIntExtra("tid", 0));
                    }
                    
                    if(pushType.equals("topic"))
                    {
                        targetIntent.putExtra("topicid", sourceIntent.getIntExtra("topicid", 0));
                    }
                    
                    if(pushType.equals("pm"))
                    {
                        targetIntent.putExtra("fromItem", sourceIntent.getSerializableExtra("fromItem"));
                        targetIntent.putExtra("from", "MessagePrivateActivity");
                        // Private-message pushes open tab 1; notice pushes open tab 2.
                        targetIntent.putExtra("tabNum", 1);
                        targetIntent.putExtra("msgType", sourceIntent.getBooleanArrayExtra("msgType"));
                    }
                    
                    if(pushType.equals("reply"))
                    {
                        targetIntent.putExtra("msgType", sourceIntent.getBooleanArrayExtra("msgType"));
                        targetIntent.setClass(SplashActivity.this, MyHome.class);
                    }
                    
                    if(pushType.equals("notice"))
                    {
                        targetIntent.putExtra("msgType", sourceIntent.getBooleanArrayExtra("msgType"));
                        targetIntent.putExtra("tabNum", 2);
                        targetIntent.setClass(SplashActivity.this, MyHome.class);
                    }
                }
                
                // Forwarded for both push and non-push launches; fid defaults to 0, and
                // is_from_splash lets MyHome tell this entry apart.
                targetIntent.putExtra("forum_name", sourceIntent.getStringExtra("forum_name"));
                targetIntent.putExtra("fid", sourceIntent.getIntExtra("fid", 0));
                targetIntent.putExtra("is_from_splash", true);
                startActivity(targetIntent);
                finish();
            }
        };
        
        // Wraps goToNextScreen so it can be posted with a delay and removed in onDestroy.
        enterAppRunnable = new Runnable() {
            @Override
            public void run() {
                SplashActivity.this.goToNextScreen();
            }
        };
    }
    
    private void setupDisplayMetrics() {
        Class<?> dimenClass;
        int statusBarHeight;
        try
        {
            // 通过反射读取系统状态栏高度
            dimenClass = Class.forName("com.android.internal.R$dimen");
            Object dimenInstance = dimenClass.newInstance();
            // The field holds an int resource id, read through toString and parsed back to int.
            int resourceId = Integer.parseInt(dimenClass.getField("status_bar_height").get(dimenInstance).toString());
            statusBarHeight = this.getResources().getDimensionPixelSize(resourceId);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            statusBarHeight = 0;
        }
        
        // Screen values are stored through AppInfo's static setters.
        AppInfo.setStatusBarHeight(statusBarHeight);
        DisplayMetrics metrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        AppInfo.setScreenWidth(metrics.widthPixels);
        screenWidth = metrics.widthPixels;
        AppInfo.setDensity(metrics.density);
        AppInfo.setScreenHeight(metrics.heightPixels);
        // Missing external storage only shows a toast; startup carries on.
        if(!this.prepareSdCardDirs())
        {
            CustomDialogToast.makeCustomToast(this, "SD卡不可用", 0, Toast.LENGTH_SHORT).show();
        }
        
    }
    
    private void loadSplashAd() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Message message = Message.obtain(messageHandler);
                JSONObject splashJson = null;
                
                try
                {
                    // A failed cache read leaves splashJson null, so the preferences copy below is
                    // tried instead.
                    splashJson = dataCache.getJson("SplashImgJSON");
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                
                try
                {
                    // 优先使用缓存的启动图，否则使用配置中的图片地址
                    long now = System.currentTimeMillis() / 1000L;
                    if(splashJson != null)
                    {
                        if((splashJson.getLong("endtime") > now) && (splashJson.getLong("starttime") < now))
                        {
                            // If getBitmap returns null, hasSplashAd is still true, and the
                            // handler falls back to splashImagePath, which this branch leaves
                            // empty.
                            splashBitmap = dataCache.getBitmap("SplashImgBitmap");
                            hasSplashAd = true;
                        }
                    }
                    // The preferences copy is used only when the cache returned no JSON; a cached
                    // JSON outside its window does not fall through to it.
                    if((splashJson == null) && (!appPrefs.getString("SplashImgJSON", "").equals("")))
                    {
                        splashJson = new JSONObject(appPrefs.getString("SplashImgJSON", ""));
                        if((splashJson.getLong("endtime") > now) && (splashJson.getLong("starttime") < now))
                        {
                            splashImagePath = splashJson.getString("imagepath_android");
                            hasSplashAd = true;
                        }
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                catch (OutOfMemoryError e)
                {
                }
                finally
                {
                    // The finally block makes sure the handler always gets arg1 100, even after
                    // any exception above.
                    message.arg1 = 100;
                    message.what = 1;
                    message.sendToTarget();
                }
            }
        }).start();
    }
    
    private boolean prepareSdCardDirs() {
        boolean available = false;
        // Returns true whenever storage is mounted, whatever the mkdir calls return.
        if(FileUtils.isExternalStorageMounted())
        {
            available = true;
            String appDirPath = StoragePaths.appDir;
            File appDir = new File(appDirPath);
            // temp and cache are created only when appDir is missing or is a file; if appDir
            // already exists they are not checked.
            if(!appDir.exists() || !appDir.isDirectory())
            {
                if(appDir.exists() && appDir.isFile())
                {
                    appDir.delete();
                }
                
                appDir.mkdir();
                // The suffix is appended with no separator, so the resulting path depends on
                // whether appDir ends with one.
                String tempPath = appDirPath + "temp";
                (new File(tempPath)).mkdir();
                String cachePath = StoragePaths.appDir + "cache";
                (new File(cachePath)).mkdir();
            }
        }
        return available;
    }
    
    /**
     * 跳转到主页面或登录页面
     */
    public void goToNextScreen() {
        // An absent or empty auth token sends the user to login; either way this activity
        // finishes.
        if(!appPrefs.getString("kaoder_auth", "").equals(""))
        {
            Intent homeIntent = new Intent(this, MyHome.class);
            this.startActivity(homeIntent);
            this.finish();
        }
        else
        {
            Intent loginIntent = new Intent(this, LoginOrRegister.class);
            this.startActivity(loginIntent);
            this.finish();
        }
        
    }
    
    /**
     * 获取应用当前版本号
     * @throws android.content.pm.PackageManager.NameNotFoundException
     */
    private String getVersionName() throws PackageManager.NameNotFoundException {
        PackageInfo packageInfo = getPackageManager().getPackageInfo(this.getPackageName(), 0);
        return packageInfo.versionName;
    }
    
    /**
     * 显示引导页面
     */
    public void showGuide() {
        // The clear also wipes "is_glide_clear", then the guide flag is set to 1 so the next
        // launch takes the normal path.
        firstStartPrefs.edit().clear().apply();
        firstStartPrefs.edit().putInt("isFirst2.3.5", 1).apply();
        Intent guideIntent = new Intent(this, GuideActivity.class);
        this.startActivity(guideIntent);
        this.overridePendingTransition(R.anim.enter_alpha, R.anim.out_alpha);
        this.finish();
    }
    
    /**
     * 监测是否需要升级
     * 需要就处理
     */
    public void checkUpgrade(JSONObject upgradeJson) {
        try
        {
            // Code 1 shows the optional upgrade dialog, code 2 starts the download at once with no
            // dialog, and other codes do nothing. A missing "downurl" throws and is caught below.
            switch (upgradeJson.getInt("upgradecode"))
            {
                case 1:
                    this.upgradeUrl = upgradeJson.getString("downurl");
                    try
                    {
                        this.showUpgradeDialog(upgradeJson);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    break;
                case 2:
                    this.upgradeUrl = upgradeJson.getString("downurl");
                    this.startDownload();
                    break;
                default:
                    break;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    public void showUpgradeDialog(JSONObject upgradeJson) {
        // The back button dismisses the dialog and enters the app, the download button starts the
        // download and then dismisses it, and any other id enters the app.
        this.updateDialog = new UpdateDialog2(this, R.style.ForumDetailDialog, upgradeJson, new UpdateDialog2.UpdateListener() {
            @Override
            public void onUpdateAction(View view) {
                switch (view.getId())
                {
                    case R.id.bt_update_back:
                        updateDialog.dismiss();
                        goToNextScreen();
                        break;
                    case R.id.bt_update_download:
                        startDownload();
                        updateDialog.dismiss();
                        break;
                    default:
                        goToNextScreen();
                }
            }
        });
        
        // Not cancelable, so the dialog closes only through its buttons.
        this.updateDialog.setCancelable(false);
        this.updateDialog.show();
    }
    
    @SuppressLint("NewApi")
    protected void startDownload() {
        // When offline, only a toast is shown and nothing moves the flow to the next screen.
        if(!this.serverResult.checkNetState(this))
        {
            CustomDialogToast.makeCustomToast(this.getApplicationContext(), "网络不给力", 0, Toast.LENGTH_SHORT).show();
        }
        else
        {
            this.upgradeDialog = new UpdateDialog(this, this.upgradeUrl, R.style.ForumDetailDialog, true);
            this.upgradeDialog.show();
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        // A session continues if the app returns within 30000 ms, that is 30 seconds.
        MobclickAgent.setSessionContinueMillis(30000);
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        try
        {
            // Dismisses any open dialog so that no window stays attached to the destroyed
            // activity.
            if(updateDialog != null)
            {
                updateDialog.dismiss();
                updateDialog = null;
            }
            
            if(upgradeDialog != null)
            {
                upgradeDialog.dismiss();
                upgradeDialog = null;
            }
            
            if(alertDialog != null)
            {
                alertDialog.dismiss();
                alertDialog = null;
            }
            
            if(messageHandler != null)
            {
                // Drops pending messages and the 2 second delayed runnables so they cannot start
                // an activity after destruction.
                messageHandler.removeCallbacksAndMessages(null);
            }
            
            splashImageView = null;
            
            if(splashBitmap != null)
            {
                // Recycled only after splashImageView is released, so the bitmap is no longer
                // drawn.
                splashBitmap.recycle();
                splashBitmap = null;
            }
            
            // Swaps in an empty layout so the old view hierarchy is no longer held by the window.
            this.setContentView(R.layout.view_null);
            System.gc();
            
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        
    }
}
