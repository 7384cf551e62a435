/*
 * Builds an unshown full-screen toast from the toast_right layout, with one line of text and the
 * caller's duration.
 */
package com.zenvivik.android.view;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvivik.android.R;

public class RightToast extends Toast {

	public static Toast makeRightToast(Context context,
			CharSequence content1, int showTime) {

		Toast toast = new Toast(context);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rightToastView = inflater.inflate(R.layout.toast_right, null);
		TextView textView = (TextView) rightToastView
				.findViewById(R.id.TextView1);
		textView.setText(content1);
		toast.setView(rightToastView);
		// FILL gravity with zero offsets makes the toast view cover the screen.
		toast.setGravity(Gravity.FILL, 0,
				0);
		toast.setDuration(showTime);

		return toast;
	}
	
	protected RightToast() {
		super(null);
	}

}
