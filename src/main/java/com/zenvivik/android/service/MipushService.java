package com.zenvivik.android.service;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

import com.zenvivik.android.mipush.MessageReceiver;
import com.zenvivik.android.mipush.ReflectionInvoker;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.util.List;

/**
 * Sets up push registration when the service is created and again when it is destroyed.
 */
public class MipushService extends Service{
	private static MessageReceiver.MessageHandler pushHandler = null;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Setup failures are only logged, so creating the service never fails on them.
		try {
			initPush();
        } catch (Exception e) {
	    	e.printStackTrace();
	    }
	}
	
	private void initPush(){
		// Setup runs only in the process named after the package. Other processes of the app skip
		// it.
		if (isMainProcess(this)) {
			// 通过反射关闭 MiPush 的唤醒服务
	        new ReflectionInvoker().invokeMethod("com.xiaomi.mipush.sdk.MiPushClient",
	                "setAwakeServiceEnabled", new String[]{"boolean"}, new String[]{"false"});
	    	MiPushClient.registerPush(this, "MIPUSH_APP_ID", "MIPUSH_APP_KEY");
		    SharedPreferences prefs = this.getSharedPreferences("zenvivik", MODE_PRIVATE);
		    // An empty string is passed when no uid has been stored.
		    MiPushClient.setAlias(MipushService.this, prefs.getString("uid", ""), null);
		}
	}
	
	private boolean isMainProcess(Context context) {
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<RunningAppProcessInfo> processInfoList = activityManager.getRunningAppProcesses();
		String mainProcessName = context.getPackageName();
		int myPid = android.os.Process.myPid();
		for (RunningAppProcessInfo info : processInfoList) {
			// Both the pid and the process name must match. A process whose name carries a suffix
			// such as ":push" yields false.
			if (info.pid == myPid && mainProcessName.equals(info.processName)) {
				return true;
			}
		}
		return false;
	}
	
	@Override
	public void onDestroy() {
		try {
			initPush();
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}

}
