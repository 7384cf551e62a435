package com.zenvivik.android.service;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.Service;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ClipboardManager.OnPrimaryClipChangedListener;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.widget.Toast;

import com.zenvivik.android.view.CustomDialogToast;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Watches the primary clipboard while the service exists and reacts to links copied while a
 * matching app is in front.
 */
public class ClipboardService extends Service {
	
	private String simpleName = getClass().getSimpleName();
	private String cookie;
	String lastClipText = null;
	private ClipboardManager clipboardManager;
	protected static SharedPreferences clipboardPrefs;
	
	private Handler messageHandler;
	
	@Override
	public IBinder onBind(Intent intent) {
		// The cookie comes only from the bind intent. Returning null means binding clients get no
		// interface back.
		cookie = intent.getStringExtra("cookie");
		return null;
	}

	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void onCreate() {
		// 获取首选项对象
		clipboardPrefs = this.getApplicationContext().getSharedPreferences("zenvivik", MODE_PRIVATE);
		
		// Created in onCreate, so this handler runs on the main thread, where toasts may be shown.
		messageHandler = new Handler(){
			@Override
            public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// Messages without a JSON object in obj are ignored. A missing errno or errstr is
				// only logged and shows no toast.
				if(msg.what == 1 && msg.obj != null){
					JSONObject rootData = (JSONObject) msg.obj;
					int errno;
	                String errstr;
					try {
						errno = rootData.getInt("errno");
						errstr = rootData.getString("errstr");
						if(errno == 0){
							CustomDialogToast.makeCustomToast(getApplicationContext(), errstr,1,Toast.LENGTH_SHORT).show();
						}else{
							CustomDialogToast.makeCustomToast(getApplicationContext(), errstr,0,Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		};
		
		clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
		clipboardManager.addPrimaryClipChangedListener(new OnPrimaryClipChangedListener() {
			public void onPrimaryClipChanged() {
				ClipData primaryClipData = clipboardManager.getPrimaryClip();
		        try {
		        	// If the clip is neither plain text nor HTML, or reading it throws,
		        	// lastClipText keeps the previous clip's text and the checks below act on
		        	// that.
		        	if(clipboardManager.getPrimaryClipDescription().hasMimeType("text/plain")){
		        		lastClipText = primaryClipData.getItemAt(0).getText().toString().trim().toString();
		        	}else if(clipboardManager.getPrimaryClipDescription().hasMimeType("text/html")){
		        		// fromHtml reduces the markup to plain text before the link check.
		        		lastClipText = Html.fromHtml(primaryClipData.getItemAt(0).getText().toString().trim().toString()).toString();
		        	}
		        } catch (Exception e) {
		        	e.printStackTrace();
		        }
		        
		        // 获取当前顶层Activity
		        ActivityManager am = (ActivityManager) ClipboardService.this.getSystemService(ACTIVITY_SERVICE);
		        RunningTaskInfo runningTaskInfo = am.getRunningTasks(1).get(0);
		        ComponentName componentInfo = runningTaskInfo.topActivity;
		        // 获取当前顶层Activity
		        String className = componentInfo.getClassName();
		        
		        if(lastClipText != null && ! lastClipText.equals("")){
			        if(! lastClipText.startsWith("http")){
			        	Log.e("MonitorClipboardService", className.substring(0, 14));
			        	// The compared prefix is 14 characters long, so substring(0, 14) takes
			        	// exactly that many leading characters of the class name.
			        	if(className.substring(0, 14).equals("com.tencent.mm")){
			        		if(!clipboardPrefs.getString("copy_thread", "").equals(lastClipText)){
			        			// 暂不处理
			        		}
			        	}
			        }else{
			        	if(lastClipText.startsWith("http") && className.substring(0, 14).equals("com.tencent.mm")){
			        		Log.e("MonitorClipboardService", "发现网络连接..." + lastClipText);
			        		new Thread(new Runnable() {
			    				@Override
			    				public void run() {
			    					// Obtaining the message with the handler sets its target, so
			    					// sendToTarget delivers it to messageHandler on the main
			    					// thread.
			    					Message message = Message.obtain(messageHandler);
			    	                message.what = 1;
			    	                message.sendToTarget();
			    				}
			    			}).start();
	                	}
			        }
		        }
			}
		});
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
}
