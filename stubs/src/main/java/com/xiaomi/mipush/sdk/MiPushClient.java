package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the Xiaomi MiPush SDK, which no registry serves. Push is Xiaomi's service, so no
 * message ever arrives. Every command is accepted: the registration id and the topics are kept
 * in the app's preferences, and each command's result (code 0) is broadcast to the app's
 * PushMessageReceiver as the SDK would.
 */
public class MiPushClient {

    public MiPushClient() {
    }

    public void setAwakeServiceEnabled(boolean enabled) {
        Logger.log("awake service enabled: " + enabled);
    }

    public static void registerPush(Context context, String appId, String appKey) {
        SharedPreferences prefs = prefs(context);
        String regId = prefs.getString("regId", null);
        if (regId == null) {
            regId = UUID.randomUUID().toString();
            prefs.edit().putString("regId", regId).apply();
        }
        report(context, "register", regId);
    }

    public static void unregisterPush(Context context) {
        prefs(context).edit().clear().apply();
        Logger.log("unregister");
    }

    public static void setAlias(Context context, String alias, String category) {
        report(context, "set-alias", alias);
    }

    public static void unsetAlias(Context context, String alias, String category) {
        report(context, "unset-alias", alias);
    }

    public static void subscribe(Context context, String topic, String category) {
        Set<String> topics = new HashSet<String>(getAllTopic(context));
        topics.add(topic);
        prefs(context).edit().putStringSet("topics", topics).apply();
        report(context, "subscribe-topic", topic);
    }

    public static void unsubscribe(Context context, String topic, String category) {
        Set<String> topics = new HashSet<String>(getAllTopic(context));
        topics.remove(topic);
        prefs(context).edit().putStringSet("topics", topics).apply();
        // The SDK's own spelling of this command.
        report(context, "unsubscibe-topic", topic);
    }

    public static List<String> getAllTopic(Context context) {
        return new ArrayList<String>(prefs(context).getStringSet("topics", new HashSet<String>()));
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("mipush", Context.MODE_PRIVATE);
    }

    private static void report(Context context, String command, String argument) {
        Logger.log(command + " " + argument);
        ArrayList<String> arguments = new ArrayList<String>();
        arguments.add(argument);
        Intent intent = new Intent("com.xiaomi.mipush.RECEIVE_MESSAGE");
        intent.setPackage(context.getPackageName());
        intent.putExtra("command", command);
        intent.putExtra("resultCode", 0L);
        intent.putStringArrayListExtra("commandArguments", arguments);
        context.sendBroadcast(intent);
    }
}
