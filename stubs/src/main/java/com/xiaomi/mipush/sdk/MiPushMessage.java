package com.xiaomi.mipush.sdk;

import android.os.Bundle;

/** Stand-in for the Xiaomi MiPush SDK, which no registry serves: a push message, read from a broadcast's extras. */
public class MiPushMessage {

    private final String content;
    private final String topic;
    private final String alias;
    private final boolean notified;

    MiPushMessage(Bundle extras) {
        content = extras.getString("content");
        topic = extras.getString("topic");
        alias = extras.getString("alias");
        notified = extras.getBoolean("isNotified");
    }

    public String getContent() {
        return content;
    }

    public String getTopic() {
        return topic;
    }

    public String getAlias() {
        return alias;
    }

    public boolean isNotified() {
        return notified;
    }
}
