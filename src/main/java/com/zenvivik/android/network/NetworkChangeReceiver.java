/*
 * Reports each connectivity broadcast to a listener as "wifi", "mobile" or "disconnect", with
 * Wi-Fi taking priority when both are connected. Below Lollipop it looks up the Wi-Fi and mobile
 * NetworkInfo by fixed type; from Lollipop on it walks every network from getAllNetworks and
 * matches their type names.
 */
package com.zenvivik.android.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;

public class NetworkChangeReceiver extends BroadcastReceiver {
    private NetworkChangeListener networkChangeListener;


    @Override
    public void onReceive(Context context, Intent intent) {
        // getAllNetworks only exists from API 21, so older devices use the per-type lookup.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            NetworkInfo wifiInfo , mobileInfo;
            ConnectivityManager connectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            mobileInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            // getNetworkInfo returns null when the device has no network of that type, which
            // counts here as not connected.
            boolean mobileConnected = mobileInfo != null && mobileInfo.isConnected();
            if (wifiInfo.isConnected() && mobileConnected
                    || wifiInfo.isConnected() && !mobileConnected
                    || !wifiInfo.isConnected() && mobileConnected) {
            }
            if (networkChangeListener != null) {
                networkChangeListener.onNetworkChanged(context, intent,
                        wifiInfo.isConnected() ? "wifi" : mobileConnected ? "mobile" : "disconnect");
            }

        }else {

            ConnectivityManager connectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);

            Network[] networks = connectivityManager.getAllNetworks();// 获取多网络状态
            boolean mobileDataEnable = false;
            boolean wifiEnable = false;
            NetworkInfo networkInfo;
            // Each network only raises its own flag, so their order does not matter; entries whose
            // info is null are skipped.
            for (int i = 0; i < networks.length; i++){
                networkInfo = connectivityManager.getNetworkInfo(networks[i]);
                if (networkInfo == null) {
                    continue;
                }
                // A network counts only when both available and connected; any other type name
                // leaves both flags unchanged.
                if (networkInfo.getTypeName().equals("WIFI") && networkInfo.isAvailable()
                        && networkInfo.isConnected())
                {
                    wifiEnable = true;
                }
                else if (networkInfo.getTypeName().equals("MOBILE")
                        && networkInfo.isAvailable() && networkInfo.isConnected())
                {
                    mobileDataEnable = true;
                }
            }
            // The listener gets the connected network's type, or "disconnect" when neither is
            // connected.
            if (networkChangeListener != null) {
                networkChangeListener.onNetworkChanged(context, intent,
                        wifiEnable ? "wifi" : mobileDataEnable ? "mobile" : "disconnect");
            }
        }
    }

    /**
     * 网络变化监听器
     */
    public interface NetworkChangeListener {
        void onNetworkChanged(Context context, Intent intent, String network);
    }
}
