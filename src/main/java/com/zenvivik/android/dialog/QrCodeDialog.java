/*
 * Shows a QR code card and closes when the close text or the backdrop view is tapped; nothing is
 * reported to the caller.
 */
package com.zenvivik.android.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zenvivik.android.R;

public class QrCodeDialog extends Dialog implements View.OnClickListener
{

	public QrCodeDialog(Context context)
	{
		super(context, R.style.GuideMicroCardDialog);

	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_business_card_info_qr_code);
		TextView closeButton = (TextView) findViewById(R.id.iv_close);
		View backView = findViewById(R.id.v_close_view);
		closeButton.setOnClickListener(this);
		backView.setOnClickListener(this);
	}

	/**
	 * Both registered views only close the dialog, so the tapped view is not checked.
	 */
	@Override
	public void onClick(View v)
	{
		this.dismiss();
	}
}
