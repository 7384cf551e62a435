/*
 * Receives push SDK callbacks and turns each one into a status string that it posts to the handler
 * from DemoApplication. Pass-through messages are also rebroadcast with action
 * myhome.action.updateUI. A clicked notification is parsed as JSON, and openTargetActivity routes
 * it to a post, forum or messages screen, or to SplashActivity when no task of this app is
 * running. Successful command results store the confirmed alias, account, topic, accept window or
 * registration id in instance fields. Each callback needs DemoApplication.onCreate to have created
 * the handler first.
 */
package com.zenvivik.android.mipush;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.zenvivik.android.R;
import com.zenvivik.android.activity.MyMessages;
import com.zenvivik.android.activitys.ForumDetailActivity;
import com.zenvivik.android.activitys.PostDetailActivity;
import com.zenvivik.android.activitys.SplashActivity;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageReceiver extends PushMessageReceiver {

    /**
     * These fields are overwritten by whichever callback ran last; only onCommandResult reads
     * alias and topic back, to format its text.
     */
    private String alias; //别名
    private String topic; //主题
    private String account; //用户账号
    private String acceptStartTime; //接受消息的开始时间
    private String acceptEndTime; //接受消息的结束时间
    /**
     * Set from a successful register result and not read elsewhere in this class.
     */
    private String regId;
    private long lastMessageTime = -1;

    @Override
    public void onReceivePassThroughMessage(Context context, MiPushMessage messageModel) {
        Log.v("com.kaoder.android",
                "onReceivePassThroughMessage is called. " + messageModel.toString());

        // The handler receives this formatted recv_passthrough_message text, not the raw content.
        String log = context.getString(R.string.recv_passthrough_message, messageModel.getContent());

        // A non-empty getTopic() wins; getAlias() is stored as alias only when getTopic() is empty.
        if (!TextUtils.isEmpty(messageModel.getTopic())) {
            topic = messageModel.getTopic();
        } else if (!TextUtils.isEmpty(messageModel.getAlias())) {
            alias = messageModel.getAlias();
        }

        Message message = Message.obtain();
        message.obj = log;
        DemoApplication.getMessageHandler().sendMessage(message);

        // Broadcasts the raw getContent() value under "message" with action myhome.action.updateUI.
        Intent intent = new Intent();
        intent.putExtra("message", messageModel.getContent());
        intent.setAction("myhome.action.updateUI");
        context.sendBroadcast(intent);
    }

    @Override
    public void onNotificationMessageClicked(Context context, MiPushMessage messageModel) {
        Log.v("com.kaoder.android", "onNotificationMessageClicked is called. " +
                messageModel.toString());
        String log = context.getString(R.string.click_notification_message,
                messageModel.getContent());

        if (!TextUtils.isEmpty(messageModel.getTopic())) {
            topic = messageModel.getTopic();
        } else if (!TextUtils.isEmpty(messageModel.getAlias())) {
            alias = messageModel.getAlias();
        }
        Message message = Message.obtain();
        // When isNotified() is false, obj stays null and the handler treats it as empty.
        if (messageModel.isNotified()) {
            message.obj = log;
        }
        DemoApplication.getMessageHandler().sendMessage(message);
        try {
            // These keep their defaults, empty and false, unless a task belonging to this app is
            // found.
            String topActivityName = "";
            boolean inTopApp = false;
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // Scans up to 100 tasks. The first one whose top or base activity is in this app's
            // package decides, and its top activity's class name is kept even when only the base
            // matched.
            List<ActivityManager.RunningTaskInfo> topActivity = am.getRunningTasks(100);
            for (ActivityManager.RunningTaskInfo info : topActivity) {
                if (info.topActivity.getPackageName().equals("com.zenvivik.android") || (info.baseActivity.getPackageName().equals("com.zenvivik.android"))) {
                    topActivityName = info.topActivity.getClassName();
                    Log.i("TAG", info.topActivity.getPackageName() + " info.baseActivity.getPackageName()=" + info.baseActivity.getPackageName());
                    inTopApp = true;
                    break;
                }
            }
            // The content must be a JSON object. A parse error, a missing key or a non-numeric id
            // thrown from openTargetActivity lands in the catch below, so no screen opens.
            JSONObject jsonObject = new JSONObject(messageModel.getContent());
            openTargetActivity(context, jsonObject, inTopApp, topActivityName);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Routes by "type": thread goes to PostDetailActivity, pm/reply/notice go to MyMessages, and
     * forumnotice and topic go to ForumDetailActivity. Throws JSONException when a key that type
     * needs is missing.
     */
    public void openTargetActivity(Context context, JSONObject jsonObject, boolean inTopApp, String topActivityName) throws JSONException {
        // Builds one intent in passes over type; each pass adds extras or sets the target class,
        // and later passes win. Example: {"type":"thread","fid":"5","tid":"99"} gives
        // PostDetailActivity with fid 5 and tid 99 when inTopApp, or otherwise SplashActivity with
        // the same extras plus push_type "thread".
        SharedPreferences sharedPreferences = context.getSharedPreferences("zenvivik", Context.MODE_PRIVATE);
        Intent intent = new Intent();
        // NEW_TASK is required because the context comes from a receiver, not from an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        String type = jsonObject.getString("type");
        if (type.equals("thread") || type.equals("topic") || type.equals("forumnotice")) {
            // Ids arrive as strings; non-numeric text makes parseInt throw NumberFormatException,
            // which is unchecked and not the declared JSONException.
            intent.putExtra("fid", Integer.parseInt(jsonObject.getString("fid")));
        }
        if (type.equals("thread")) {
            intent.putExtra("tid", Integer.parseInt(jsonObject.getString("tid")));
            intent.setClass(context, PostDetailActivity.class);
        }
        if (type.equals("pm")) {
            Map<String, String> stringMap = new HashMap<String, String>();
            // pm needs pmid, fromuid and fromusername; the map also carries the stored uid of the
            // current user, "" when none is saved.
            stringMap.put("pmid", jsonObject.getString("pmid"));
            stringMap.put("fromuid", jsonObject.getString("fromuid"));
            stringMap.put("username", jsonObject.getString("fromusername"));
            stringMap.put("uid", sharedPreferences.getString("uid", ""));
            intent.putExtra("fromItem", (Serializable) stringMap);
            intent.putExtra("from", "MessagePrivateActivity");
            intent.putExtra("tabNum", 1);
            intent.setClass(context, MyMessages.class);
        }
        // pm also passes through here, so it ends with fromItem, tabNum 1 and an all-false
        // msgType; notice gets tabNum 2, and reply gets no tabNum.
        if (type.equals("reply") || type.equals("notice") || type.equals("pm")) {
            boolean[] msgType = {false, false, false, false};
            intent.putExtra("msgType", msgType);
            if (type.equals("notice")) {
                intent.putExtra("tabNum", 2);
            }
            intent.setClass(context, MyMessages.class);
        }
        if (type.equals("forumnotice") || type.equals("topic")) {
            intent.setClass(context, ForumDetailActivity.class);
        }
        // Outside the app, every type goes to SplashActivity with the extras already set plus
        // push_type and forum_name. Inside it, the chosen screen opens and receives the current
        // top activity name. A type that no block matches sets no class unless this redirect
        // applies.
        if (!inTopApp) {
            intent.putExtra("push_type", type);
            intent.putExtra("forum_name", "push");
            intent.setClass(context, SplashActivity.class);
        } else {
            intent.putExtra("topActivity", topActivityName);
        }
        context.startActivity(intent);
    }

    @Override
    public void onNotificationMessageArrived(Context context, MiPushMessage messageModel) {

        Log.v("com.kaoder.android", "onNotificationMessageArrived is called. " +
                messageModel.toString());
        String log = context.getString(R.string.arrive_notification_message,
                messageModel.getContent());


        if (!TextUtils.isEmpty(messageModel.getTopic())) {
            topic = messageModel.getTopic();
        } else if (!TextUtils.isEmpty(messageModel.getAlias())) {
            alias = messageModel.getAlias();
        }

        // Arrival only reports status text; unlike a click, it opens nothing.
        Message message = Message.obtain();
        message.obj = log;
        DemoApplication.getMessageHandler().sendMessage(message);

    }

    @Override
    public void onCommandResult(Context context, MiPushCommandMessage messageModel) {
        Log.v("com.kaoder.android", "onCommandResult is called. " + messageModel.toString());
        String command = messageModel.getCommand();
        List<String> arguments = messageModel.getCommandArguments();
        // A missing argument leaves cmdArg1 or cmdArg2 null, and a success with no arguments then
        // stores null.
        String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments.get(0) : null);
        String cmdArg2 = ((arguments != null && arguments.size() > 1) ? arguments.get(1) : null);
        String log = "";
        // Result code 0 means success. On success the command's first argument is recorded and the
        // success text is formatted; otherwise the failure text uses getReason(). Unknown commands log getReason()
        // unchanged.
        if ("register".equals(command)) {
            if (messageModel.getResultCode() == 0) {
                // For register, the first argument is the registration id; the failure text
                // carries no reason.
                regId = cmdArg1;
                log = context.getString(R.string.register_success);
            } else {
                log = context.getString(R.string.register_fail);
            }
        }else if("set-alias".equals(command)){
            // Example: set-alias with arguments ["42"] and result 0 stores alias "42" and formats
            // set_alias_success with it.
            if (messageModel.getResultCode() == 0) {
                alias = cmdArg1;
                log = context.getString(R.string.set_alias_success, alias);
            } else {
                log = context.getString(R.string.set_alias_fail, messageModel.getReason());
            }
        }else if("unset-alias".equals(command)){
            if (messageModel.getResultCode() == 0) {
                // Unset also writes its argument into alias, so afterwards the field holds the
                // alias that was removed.
                alias = cmdArg1;
                log = context.getString(R.string.unset_alias_success, alias);
            } else {
                log = context.getString(R.string.unset_alias_fail, messageModel.getReason());
            }
        }else if("set-account".equals(command)){
            if (messageModel.getResultCode() == 0) {
                account = cmdArg1;
                log = context.getString(R.string.set_account_success, account);
            } else {
                log = context.getString(R.string.set_account_fail, messageModel.getReason());
            }
        }else if("unset-account".equals(command)){
            if (messageModel.getResultCode() == 0) {
                account = cmdArg1;
                log = context.getString(R.string.unset_account_success, account);
            } else {
                log = context.getString(R.string.unset_account_fail, messageModel.getReason());
            }
        } else if ("subscribe-topic".equals(command)) {
            if (messageModel.getResultCode() == 0) {
                topic = cmdArg1;
                log = context.getString(R.string.subscribe_topic_success, topic);
            } else {
                log = context.getString(R.string.subscribe_topic_fail, messageModel.getReason());
            }

        }else if("unsubscibe-topic".equals(command)){
            // This branch ignores its arguments; the success text shows the topic this instance
            // stored last, which may be null.
            if (messageModel.getResultCode() == 0) {
                log = context.getString(R.string.unsubscribe_topic_success, topic);
            } else {
                log = context.getString(R.string.unsubscribe_topic_fail, messageModel.getReason());
            }

        }else if("accept-time".equals(command)){
            if (messageModel.getResultCode() == 0) {
                // The two arguments are the start and end of the accepted window, in that order.
                acceptStartTime = cmdArg1;
                acceptEndTime = cmdArg2;
                log = context.getString(R.string.set_accept_time_success,
                        acceptStartTime, acceptEndTime);
            } else {
                log = context.getString(R.string.set_accept_time_fail, messageModel.getReason());
            }
        } else {
            log = messageModel.getReason();
        }
        Message message = Message.obtain();
        message.obj = log;
        DemoApplication.getMessageHandler().sendMessage(message);
    }

    @Override
    public void onReceiveRegisterResult(Context context, MiPushCommandMessage messageModel) {
        Log.v("com.kaoder.android", "onReceiveRegisterResult is called. " + messageModel.toString());
        // Handles results the same way as the register branch of onCommandResult; any other
        // command posts getReason().
        String command = messageModel.getCommand();
        List<String> arguments = messageModel.getCommandArguments();
        String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments.get(0) : null);
        String log = "";
        if ("register".equals(command)) {
            if (messageModel.getResultCode() == 0) {
                regId = cmdArg1;
                log = context.getString(R.string.register_success);
            } else {
                log = context.getString(R.string.register_fail);
            }
        } else {
            log = messageModel.getReason();
        }
        Message message = Message.obtain();
        message.obj = log;
        DemoApplication.getMessageHandler().sendMessage(message);
    }

    /**
     * Takes the status strings posted by the callbacks above; obj is cast straight to String, so
     * only a String or null may be posted.
     */
    public static class MessageHandler extends Handler {
        private Context context;

        public MessageHandler(Context context) {
            this.context = context;
        }

        @Override
        public void handleMessage(Message msg) {
            String s = (String) msg.obj;
            if (!TextUtils.isEmpty(s)) {
            }

        }
    }

}
