/*
 * Sends 30 messages with arg1 0 to 29 to the given handler from a background thread, about 2 ms
 * apart, pacing the cover-height animation of ForumDetailActivity$14$3.
 */
package com.zenvivik.android.activitys;

import android.os.Handler;
import android.os.Message;

class ForumDetailActivity$14$4 implements Runnable {

	final Handler val$handler;
	final ForumDetailActivity$14 listener;

	ForumDetailActivity$14$4(ForumDetailActivity$14 onTouchListener, Handler handler) {
		super();
		listener = onTouchListener;
		val$handler = handler;
	}

	public void run() {
		for (int i = 0; i < 30; ++i) {
			try {
				Message msg = Message.obtain(val$handler);
				Thread.sleep(2L);
				msg.arg1 = i;
				msg.sendToTarget();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
