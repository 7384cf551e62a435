/*
 * Builds Toast objects with custom views that fill the screen. Each static factory inflates a
 * layout, fills its text views, may load an image, then sets full-screen gravity and a duration.
 * The caller still has to call show() on the returned Toast.
 */
package com.zenvivik.android.view;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.zenvivik.android.R;
import com.zenvivik.android.util.ImageLoader2;

public class BigToast extends Toast {

	public static Toast makeBigToast(Context context,
			CharSequence content1, CharSequence content2, int showTime) {

		// The returned object is a plain Toast, not a BigToast; this class only hosts the factory
		// methods.
		Toast toast = new Toast(context);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View bigToastView = inflater.inflate(R.layout.toast_big, null);
		TextView textView = (TextView) bigToastView
				.findViewById(R.id.TextView1);
		textView.setText(content1);
		TextView textView2 = (TextView) bigToastView
				.findViewById(R.id.TextView2);
		textView2.setText(content2);
		toast.setView(bigToastView);
		// Gravity.FILL with zero offsets stretches the toast view over the whole screen instead of
		// showing a small bubble.
		toast.setGravity(Gravity.FILL, 0,
				0);
		// showTime is passed straight to setDuration, so callers supply Toast.LENGTH_SHORT or
		// Toast.LENGTH_LONG.
		toast.setDuration(showTime);

		return toast;
	}
	
	public static Toast makeBigToastWithImage(Context context,
			CharSequence content1, CharSequence content2, int type, int showTime) {

		Toast toast = new Toast(context);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View bigToastView = inflater.inflate(R.layout.toast_big, null);
		TextView textView = (TextView) bigToastView
				.findViewById(R.id.TextView1);
		textView.setText(content1);
		TextView textView2 = (TextView) bigToastView
				.findViewById(R.id.TextView2);
		textView2.setText(content2);
		// Only type 0 loads the toast_miss drawable into the image view; any other type keeps
		// whatever image the layout itself declares.
		if(type == 0){
			ImageLoader2.loadImage(R.drawable.toast_miss, 
				(ImageView)bigToastView.findViewById(R.id.img), context);
		}
		toast.setView(bigToastView);
		toast.setGravity(Gravity.FILL, 0,
				0);
		toast.setDuration(showTime);

		return toast;
	}
	
	public static Toast makeRecommendToast(Context context,
			CharSequence score, CharSequence level, String avatar) {

		Toast toast = new Toast(context);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View recommendToastView = inflater.inflate(R.layout.toast_to_be_editor, null);
		TextView textView = (TextView) recommendToastView.findViewById(R.id.text);
		// The score is appended to a fixed label, so a score of "5" shows as that label followed
		// by 5.
		textView.setText("推荐值为 "+score);
		ImageView icon = (ImageView)recommendToastView.findViewById(R.id.icon);
		// level must be non-null. The strings "1" through "5" each pick one of five level icons;
		// any other value leaves the icon empty.
		if(level.equals("1")){
			Glide.with(context).load(R.drawable.sylv1).into(icon);
		}else if(level.equals("2")){
			Glide.with(context).load(R.drawable.sylv2).into(icon);
		}else if(level.equals("3")){
			Glide.with(context).load(R.drawable.sylv3).into(icon);
		}else if(level.equals("4")){
			Glide.with(context).load(R.drawable.sylv4).into(icon);
		}else if(level.equals("5")){
			Glide.with(context).load(R.drawable.sylv5).into(icon);
		}
		ImageView avatarImg = (ImageView)recommendToastView.findViewById(R.id.avatar);
		String avatarURL = avatar;
		// The same default user icon serves as the placeholder while the avatar loads and as the
		// fallback if the load fails.
		Glide.with(context).load(avatarURL)
		.placeholder(R.drawable.ic_launcher_user_icon_y)
		.error(R.drawable.ic_launcher_user_icon_y).into(avatarImg);
		
		toast.setView(recommendToastView);
		toast.setGravity(Gravity.FILL, 0,
				0);
		// Unlike the other two factories, this one takes no duration and always uses the short
		// length.
		toast.setDuration(Toast.LENGTH_SHORT);

		return toast;
	}
	
	protected BigToast() {
		super(null);
	}

}
