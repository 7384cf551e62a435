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
				// Integer division: 30 steps sleep 2 ms each, while 100 steps sleep 0 ms.
				Thread.sleep((long) (60 / steps));
				// arg1 runs 0 to steps - 1, and the handler treats steps - 1 as the final step.
				msg.arg1 = i;
				msg.sendToTarget();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
