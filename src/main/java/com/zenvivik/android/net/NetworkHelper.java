package com.zenvivik.android.net;

import android.content.Context;

import com.zenvivik.android.util.NetworkUtil;

/**
 * A screen's view of the connection: whether it is up, and the state it last settled on.
 */
public class NetworkHelper {
    private int state;                  //界面记下的网络状态

    public boolean isNetworkAvailable(Context context) {
        return NetworkUtil.getNetworkState(context) != 0;
    }

    public void setState(int state) {
        this.state = state;
    }
}
