/*
 * Sets up the whole process when the app starts. onCreate first initializes hot patching. In the
 * main process only, it then registers for push, sets the stored uid as the alias, subscribes to
 * the saved forum topics and watches activity starts so that MyCardInfoService restarts when the
 * app comes back to the foreground. Every process then routes push SDK logging to Logcat, creates
 * the static handler that MessageReceiver posts to, configures the share platforms and resets the
 * resource configuration.
 */
package com.zenvivik.android.mipush;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.multidex.MultiDexApplication;
import android.util.Log;

import com.zenvivik.android.service.MyCardInfoService;
import com.taobao.sophix.SophixManager;
import com.taobao.sophix.listener.PatchLoadStatusListener;
import com.umeng.commonsdk.UMConfigure;
import com.umeng.socialize.PlatformConfig;
import com.umeng.socialize.UMShareAPI;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.util.List;

import org.json.JSONArray;

public class DemoApplication extends MultiDexApplication {
    /**
     * Counts activities between onActivityStarted and onActivityStopped; 0 means none of them is
     * visible.
     */
    private int startedCount = 0;
    /**
     * Stays true until the first activity start, so the initial launch does not start
     * MyCardInfoService.
     */
    private boolean isFirstLaunch = true;

    @Override
    public void onCreate() {

        // Fallback, kept only if the package lookup below throws.
        String appVersion = "3.0.4";
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            appVersion = pInfo.versionName;
        } catch (Exception e) {
        }

        // Patch setup and initialize() run before super.onCreate(), ahead of every other step in
        // this method.
        SophixManager.getInstance().setContext(this)
                .setAppVersion(appVersion)
                .setAesKey(null)
                .setEnableDebug(false)
                .setPatchLoadStatusStub(new PatchLoadStatusListener() {
                    @Override
                    public void onLoad(int mode, int code, String info, int handlePatchVersion){
                        // 补丁加载回调通知
                        if (code != 1 && code != 9 && code != 12 && code == 13) {
                            // 结果码为13时清空本地所有补丁
                            SophixManager.getInstance().cleanPatches();
                        }
                    }
                }).initialize();

        super.onCreate();

        // Push setup and activity tracking run only in the process whose name equals the package
        // name.
        if (isMainProcess()){


            try {
                SharedPreferences sharedPreferences=getSharedPreferences("zenvivik", Context.MODE_PRIVATE);
                // uid defaults to "" when none is saved; it serves both as the push alias and as
                // part of the forum preference keys.
                String uid = sharedPreferences.getString("uid", "");
                MiPushClient.registerPush(this, "YOUR_MIPUSH_APP_ID",
                        "YOUR_MIPUSH_APP_KEY");
                MiPushClient.setAlias(getApplicationContext(), uid, null);
                ReflectionInvoker reflectionInvoker= new ReflectionInvoker();
                // ReflectionInvoker maps "boolean" to the primitive type and "false" to
                // Boolean.FALSE; it prints any lookup failure and returns null instead of throwing
                // here.
                reflectionInvoker.invokeMethod("com.xiaomi.mipush.sdk.MiPushClient",
                        "setAwakeServiceEnabled",new String[]{"boolean"},new String[]{String.valueOf(false)});
                JSONArray jsonArray = new JSONArray();
                // Forum ids are stored as a JSON array in file "push_setting"+uid+"0" under key
                // uid+"forumpush"; an empty or missing value leaves the array empty.
                if (!getSharedPreferences("push_setting" + uid + "0", Context.MODE_PRIVATE).getString(uid + "forumpush", "").equals("")) {
                    jsonArray = new JSONArray(getSharedPreferences("push_setting" + uid + "0", Context.MODE_PRIVATE).getString(uid + "forumpush", ""));
                }
                if (jsonArray != null && jsonArray.length() > 0) {
                    for (int j = 0; j < jsonArray.length(); j++) {
                        // For example, uid "42" with ["7","12"] stored subscribes topics
                        // forumclassic7 and forumclassic12.
                        MiPushClient.subscribe(getApplicationContext(), "forumclassic" + jsonArray.getString(j), null);
                    }
                }
            } catch (Exception e) {
                // Any failure, such as invalid stored JSON, skips the rest of this block and is
                // only printed.
                e.printStackTrace();
            }
            // Activity lifecycle callbacks exist from API 14, which is what this check allows.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
                registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                    @Override
                    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                    }

                    @Override
                    public void onActivityStarted(Activity activity) {
                        // Moving between activities starts the new one before the old one stops,
                        // so the count goes from 0 to 1 only on a return from the background.
                        // Example: first launch 0→1 with isFirstLaunch true, so no service starts;
                        // backgrounding 1→0; returning 0→1 starts MyCardInfoService.
                        startedCount++;
                        if (startedCount == 1 && !isFirstLaunch) {
                            Intent intent = new Intent(activity, MyCardInfoService.class);
                            startService(intent);
                        }
                        isFirstLaunch = false;
                    }

                    @Override
                    public void onActivityResumed(Activity activity) {
                    }

                    @Override
                    public void onActivityPaused(Activity activity) {
                    }

                    @Override
                    public void onActivityStopped(Activity activity) {
                        startedCount--;
                    }

                    @Override
                    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                    }

                    @Override
                    public void onActivityDestroyed(Activity activity) {
                    }
                });
            }
        }

        // Sits outside the main-process check, so every process sends push SDK logs to Logcat
        // under one fixed tag.
        com.xiaomi.mipush.sdk.Logger.setLogger(this, new com.xiaomi.channel.commonutils.logger.LoggerInterface() {
            @Override
            public void log(String s, Throwable throwable) {
                Log.d("com.kaoder.android", s, throwable);
            }

            @Override
            public void log(String s) {
                Log.d("com.kaoder.android", s);
            }
        });
        // 注册消息接收处理器
        if (messageHandler == null) {
            // The implicit Handler() binds to the Looper of the thread running onCreate;
            // MessageReceiver calls sendMessage on it without a null check.
            messageHandler = new MessageReceiver.MessageHandler(getApplicationContext());
        }

        /*微信*/
        PlatformConfig.setWeixin("YOUR_WEIXIN_APP_ID", "YOUR_WEIXIN_APP_SECRET");
        PlatformConfig.setSinaWeibo("YOUR_WEIBO_APP_KEY", "YOUR_WEIBO_APP_SECRET","https://api.weibo.com/oauth2/default.html");
        PlatformConfig.setQQZone("YOUR_QQ_APP_ID", "YOUR_QQ_APP_KEY");
        //重新设置一个默认配置，无视系统字体大小
        Resources appResources = super.getResources();
        Configuration configuration = new Configuration();
        configuration.setToDefaults();
        // From API 17 the defaults pass through createConfigurationContext and that context's
        // configuration is applied; older versions apply the default Configuration directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            appResources.updateConfiguration(createConfigurationContext(configuration).getResources().getConfiguration(), appResources.getDisplayMetrics());
        }else{
            appResources.updateConfiguration(configuration,appResources.getDisplayMetrics());
        }
        UMShareAPI.get(this);
        UMConfigure.init(this, 1, null);
    }

    /**
     * Returns true only when the running-process entry with this pid has exactly the package name;
     * returns false when no entry matches.
     */
    private boolean isMainProcess() {
        ActivityManager am = ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE));
        List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
        String mainProcessName = getPackageName();
        int myPid = android.os.Process.myPid();
        for (ActivityManager.RunningAppProcessInfo info : processInfos) {
            if (info.pid == myPid && mainProcessName.equals(info.processName)) {
                return true;
            }
        }
        return false;


    }


    /**
     * Static, so the one handler created in onCreate is shared by every receiver in the process;
     * it is null until then.
     */
    private static MessageReceiver.MessageHandler messageHandler = null;

    public static MessageReceiver.MessageHandler getMessageHandler() {
        return messageHandler;
    }

    @Override
    public void onTerminate() {
        // 程序终止的时候执行
        super.onTerminate();
    }

}
