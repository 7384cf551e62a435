package com.xiaomi.mipush.sdk;

import android.os.Bundle;

import java.util.List;

/** Stand-in for the Xiaomi MiPush SDK, which no registry serves: a command's result, read from a broadcast's extras. */
public class MiPushCommandMessage {

    private final String command;
    private final List<String> commandArguments;
    private final long resultCode;
    private final String reason;

    MiPushCommandMessage(Bundle extras) {
        command = extras.getString("command");
        commandArguments = extras.getStringArrayList("commandArguments");
        resultCode = extras.getLong("resultCode");
        reason = extras.getString("reason");
    }

    public String getCommand() {
        return command;
    }

    public List<String> getCommandArguments() {
        return commandArguments;
    }

    public long getResultCode() {
        return resultCode;
    }

    public String getReason() {
        return reason;
    }
}
