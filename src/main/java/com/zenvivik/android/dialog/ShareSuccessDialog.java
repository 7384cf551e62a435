/*
 * Displays a share-success notice whose share button is forwarded to a ShareSuccessListener; the
 * dialog itself does not dismiss on that tap.
 */
package com.zenvivik.android.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.zenvivik.android.R;

public class ShareSuccessDialog extends Dialog implements android.view.View.OnClickListener{

	private Context context;
	private ShareSuccessListener listener;
	
	public ShareSuccessDialog(Context context,ShareSuccessListener listener)
	{
		super(context, R.style.ForumDetailDialog);
		this.context=context;
		this.listener=listener;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_post_share_success);
		
		// Only the share view gets this handler, so the listener always receives that view.
		findViewById(R.id.share).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		listener.onShareClick(v);
	}
	
	public interface ShareSuccessListener{
		public void onShareClick(View v);
	}
}
