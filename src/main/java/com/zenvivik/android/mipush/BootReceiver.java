/*
 * Starts MipushService once the device has finished booting: onReceive checks for the
 * BOOT_COMPLETED action and only then launches the service, and any exception, including one from
 * a null action, is caught and printed.
 */
package com.zenvivik.android.mipush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zenvivik.android.service.MipushService;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            if (intent.getAction().toString().equals("android.intent.action.BOOT_COMPLETED")) {
                Intent mipushstart = new Intent(context, MipushService.class);
                mipushstart.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startService(mipushstart);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
