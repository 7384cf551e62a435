/*
 * Factories for full-screen custom toasts. Each one inflates a black layout, chosen by a type flag
 * where one is given, writes the text into it, and returns an unshown Toast with FILL gravity and
 * the caller's duration. makeCustomToast with any nonzero type builds the same view as
 * makeBlackToast.
 */
package com.zenvivik.android.view;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvivik.android.R;

/**
 * 自定义弹窗
 * 
 */
public class CustomDialogToast extends Toast {

	public static Toast makeTwoLineToast(Context context,
			CharSequence content1, CharSequence content2, int type, int showTime) {

		Toast toast = new Toast(context);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = null;
		// Type 0 selects the black3 layout and any other value selects black2; both layouts are
		// expected to contain TextView1 and TextView2 for the setText calls below.
		if(type == 0){
            view = inflater.inflate(R.layout.forum_detail_custom_dialog_black3,null);
        }else{
            view = inflater.inflate(R.layout.forum_detail_custom_dialog_black2, null);
        }
		TextView name = (TextView) view.findViewById(R.id.TextView1);
		name.setText(content1);
		TextView reason = (TextView) view.findViewById(R.id.TextView2);
		reason.setText(content2);
		toast.setView(view);
		toast.setGravity(Gravity.FILL, 0,
				0);
		// showTime is passed through unchanged and is expected to be one of the Toast length
		// constants.
		toast.setDuration(showTime);
		return toast;
	}

	public static Toast makeBlackToast(Context context,
			CharSequence content1, int showTime) {
		Toast toast = new Toast(context);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The only black layout with no type choice; it is the same layout makeCustomToast uses
		// for a nonzero type.
		View view = inflater.inflate(R.layout.forum_detail_custom_dialog_black_b,null);
			TextView name = (TextView) view.findViewById(R.id.id_forum_detail_content_black);
			name.setText(content1);
			toast.setView(view);
			toast.setGravity(Gravity.FILL, 0,0);
			toast.setDuration(showTime);
		return toast;
	}
	
	
	public static Toast makeCustomToast(Context context,
			CharSequence content1, int type, int showTime) {
		
		Toast toast = new Toast(context);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = null;
		// Type 0 uses forum_detail_custom_dialog_black; any other value falls back to the _b
		// layout, which gives the same view as makeBlackToast.
		if(type == 0){
			view = inflater.inflate(R.layout.forum_detail_custom_dialog_black,null);
		}else{
			view = inflater.inflate(R.layout.forum_detail_custom_dialog_black_b,null);
		}
		// Both layouts use this text view id, so one lookup works for either branch.
		TextView name = (TextView) view.findViewById(R.id.id_forum_detail_content_black);
		name.setText(content1);
		toast.setView(view);
		toast.setGravity(Gravity.FILL, 0,
				0);
		toast.setDuration(showTime);
		return toast;
	}

	protected CustomDialogToast() {
		super(null);
	}

}
