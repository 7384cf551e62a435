package com.umeng.socialize.media;

import android.app.Activity;

/**
 * Stand-in for the Umeng share SDK, which no registry serves: the activity the Weibo client
 * returns to after a share. No Weibo client is here, so nothing ever returns to it.
 */
public class WBShareCallBackActivity extends Activity {
}
