/*
 * Shows share choices (wechat, qq, cancel) and forwards every tap to
 * InviteRegisterListener.onShareAction with the tapped view. When built with source "朋友圈",
 * onCreate reuses the qq slot: it loads another image into it and changes two labels, while the
 * click wiring stays the same.
 */
package com.zenvivik.android.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvivik.android.R;
import com.zenvivik.android.util.ImageLoader2;

public class InviteRegisterDialog extends Dialog implements android.view.View.OnClickListener {
	
	private Context context;
	private InviteRegisterListener listener;
	/**
	 * Defaults to "" so that the two-argument constructor skips the "朋友圈" branch; source must not
	 * be null, because onCreate calls equals on it.
	 */
	private String source = "";
	
	public interface InviteRegisterListener {
		public void onShareAction(View v);
	}

	public InviteRegisterDialog(Context context, InviteRegisterListener listener){
		super(context, R.style.GuideMicroCardDialog);
		this.context = context;
		this.listener = listener;
	}
	
	public InviteRegisterDialog(Context context, InviteRegisterListener listener, String source){
		super(context, R.style.GuideMicroCardDialog);
		this.context = context;
		this.listener = listener;
		this.source = source;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_invitation_to_register);
		findViewById(R.id.wechat).setOnClickListener(this);
		findViewById(R.id.qq).setOnClickListener(this);
		findViewById(R.id.cancel).setOnClickListener(this);
		if(source.equals("朋友圈")){
			// The qq view keeps its id, so after this image change its taps still reach the
			// listener as R.id.qq.
			ImageView image = (ImageView) findViewById(R.id.qq);
			ImageLoader2.loadImage(R.drawable.invitation_to_register_wechatcircle, image, context);
			TextView textView = (TextView) findViewById(R.id.textView2);
			textView.setText("朋友圈");
			TextView textView2 = (TextView) findViewById(R.id.textView3);
			textView2.setText("分享海报");
		}
	}
	
	@Override
	public void onClick(View v) {
		listener.onShareAction(v);
	}
}
