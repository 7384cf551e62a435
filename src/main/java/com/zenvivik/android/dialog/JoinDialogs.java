/*
 * Shows a confirmation dialog for joining a forum and, if the user confirms, fetches data for that
 * forum on a background thread and reports the result to the caller's Handler. The dialog lives in
 * a static field shared by every call, and dismissAll closes and clears it together with the
 * loading dialog.
 */
package com.zenvivik.android.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.zenvivik.android.R;
import com.zenvivik.android.appwidget.ApiClient;

import org.json.JSONObject;

public class JoinDialogs {
    private static JoinForumDialog confirmDialog;
    private static ForumMenuDialog loadingDialog;
    private static SharedPreferences prefs;

    @SuppressLint("HandlerLeak")
    public static void showJoinDialog(final Activity activity, final int forumId,
                                      final String forumName, final String cardNum, final Handler handler) {
        // cardNum must not be null. Unless it already starts with the first literal, the second
        // literal is prepended, and the result fills the dialog's message text.
        String shareId = cardNum;
        if (!shareId.startsWith("设置")) {
            shareId = "参与" + shareId;
        }
        prefs = activity.getSharedPreferences("zenvivik", Context.MODE_PRIVATE);
        confirmDialog=new JoinForumDialog(activity, R.style.ForumDetailDialog, new JoinForumDialog.JoinForumListener() {
            @Override
            public void onJoinAction(View v) {
                // confirmDialog here is the static field read at click time, so it is whichever
                // dialog the latest showJoinDialog call created.
                switch (v.getId()) {
                    case R.id.bt_left:
                        confirmDialog.dismiss();
                        break;
                    case R.id.bt_right:
                        // The request runs on its own thread, so the dialog is dismissed at once
                        // without waiting for the reply.
                        joinRequest();
                        confirmDialog.dismiss();
                        break;
                }
            }

            /**
             * 网络请求
             */
            private void joinRequest() {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {

                            ApiClient aClient = new ApiClient(activity);
                            JSONObject json = aClient.getEditor(forumId);

                            // Success and failure both send what 1 and arg1 1001; only failure
                            // sets arg2 to 1 with a null obj, and an obtained Message starts with
                            // arg2 at 0, so the handler can tell the two apart.
                            Message msg = Message.obtain(handler);
                            msg.arg1 = 1001;
                            msg.what = 1;
                            msg.obj = json;
                            msg.sendToTarget();
                        } catch (Exception e) {
                            Message msg = Message.obtain(handler);
                            msg.arg1 = 1001;
                            msg.arg2 = 1;
                            msg.what = 1;
                            msg.obj = null;
                            msg.sendToTarget();
                        }
                    }
                }).start();
            }
        }, "加入" + forumName, "即可" + shareId, "我再想想", "加入");
        confirmDialog.show();
    }

    public static void dismissAll() {
        // Each dialog is nulled after dismissal, so a second call finds nothing to close.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
        if (confirmDialog != null) {
            confirmDialog.dismiss();
            confirmDialog = null;
        }
    }

}
