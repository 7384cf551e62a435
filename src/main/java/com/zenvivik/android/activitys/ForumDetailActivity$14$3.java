/*
 * Shrinks the activity's cover height by stepHeight for each message; the message with arg1 29,
 * the last of the 30 that ForumDetailActivity$14$4 sends, sets the height to defaultHeight
 * outright.
 */
package com.zenvivik.android.activitys;

import android.os.Handler;
import android.os.Message;

class ForumDetailActivity$14$3 extends Handler {

	final int stepHeight;
	final ForumDetailActivity$14 listener;

	ForumDetailActivity$14$3(ForumDetailActivity$14 onTouchListener, int stepHeight) {
		super();
		listener = onTouchListener;
		this.stepHeight = stepHeight;
	}

	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		if (msg.arg1 == 29) {
			listener.activity.coverLayout.getLayoutParams().height = listener.defaultHeight;
		} else {
			listener.activity.coverLayout.getLayoutParams().height = listener.activity.coverLayout.getLayoutParams().height
					- stepHeight;
		}
		listener.activity.coverLayout.requestLayout();
	}
}
