/*
 * Applies one frame of a shrink animation per message, on the thread that created the handler,
 * with arg1 as the frame index sent by ForumDetailActivity$14$2. Earlier frames subtract distance
 * from the view's height and width and from the optional smaller layout's height. The last frame
 * sets the resting sizes outright, so rounding in distance leaves no leftover size.
 */
package com.zenvivik.android.activitys;

import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.zenvivik.android.appwidget.ActivityNavigator;

class ForumDetailActivity$14$1 extends Handler {

	final int steps;
	final View view;
	final View val$smallerLayout;
	final int distance;
	final ForumDetailActivity$14 listener;

	ForumDetailActivity$14$1(ForumDetailActivity$14 onTouchListener, int steps, View view, View smallerLayout, int distance) {
		super();
		listener = onTouchListener;
		this.steps = steps;
		this.view = view;
		val$smallerLayout = smallerLayout;
		this.distance = distance;
	}

	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		if (msg.arg1 == steps - 1) {
			// A cover goes back to screen width by half width, then restoreDefaultHeight settles
			// its height; an icon snaps to minSize.
			if (listener.activity.hasCover) {
				view.getLayoutParams().height = listener.halfWidth;
				view.getLayoutParams().width = listener.activity.getScreenWidth();
				listener.restoreDefaultHeight();
			} else {
				view.getLayoutParams().height = listener.minSize;
				view.getLayoutParams().width = listener.minSize;
				if (val$smallerLayout != null) {
					val$smallerLayout.getLayoutParams().height = ActivityNavigator.dpToPx(this.listener.activity, 139.0F);
				}
			}
		} else {
			if (val$smallerLayout != null) {
				val$smallerLayout.getLayoutParams().height = val$smallerLayout.getLayoutParams().height - distance;
			}
			view.getLayoutParams().height = view.getLayoutParams().height - distance;
			view.getLayoutParams().width = view.getLayoutParams().width - distance;
		}
		view.requestLayout();
	}
}
