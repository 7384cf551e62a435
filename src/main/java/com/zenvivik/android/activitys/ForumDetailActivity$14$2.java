/*
 * Background Runnable that drives ForumDetailActivity$14$1: it sends steps messages with indexes 0
 * to steps - 1 and sleeps before each send, so the frames arrive paced on the handler's thread.
 */
package com.zenvivik.android.activitys;

import android.os.Handler;
import android.os.Message;

class ForumDetailActivity$14$2 implements Runnable {

	final int steps;
	final Handler val$handler;
	final ForumDetailActivity$14 listener;

	ForumDetailActivity$14$2(ForumDetailActivity$14 onTouchListener, int steps, Handler handler) {
		super();
		listener = onTouchListener;
		this.steps = steps;
		val$handler = handler;
	}

	public void run() {
		for (int i = 0; i < steps; ++i) {
			try {
				Message msg = Message.obtain(val$handler);
				// The 60 ms total is split evenly across the steps, down to the nanosecond.
				long pauseNanos = 60000000L / steps;
				Thread.sleep(pauseNanos / 1000000L, (int) (pauseNanos % 1000000L));
				msg.arg1 = i;
				msg.sendToTarget();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
