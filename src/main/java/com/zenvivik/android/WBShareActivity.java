package com.zenvivik.android;

import com.umeng.socialize.media.WBShareCallBackActivity;

//微博分享本地回调
public class WBShareActivity extends WBShareCallBackActivity {
	
}
