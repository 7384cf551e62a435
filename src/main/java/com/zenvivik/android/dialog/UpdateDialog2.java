/*
 * Shows an update prompt built from a JSONObject with vname, description and appsize, and forwards
 * taps on its back and download buttons to UpdateListener.onUpdateAction.
 */
package com.zenvivik.android.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zenvivik.android.R;

import java.text.DecimalFormat;

import org.json.JSONObject;

public class UpdateDialog2 extends Dialog implements
		android.view.View.OnClickListener {
	private UpdateListener listener;
	private Context context;
	private JSONObject data;

	public interface UpdateListener {
		public void onUpdateAction(View v);
	}

	public UpdateDialog2(Context context, int theme, JSONObject data,
			UpdateListener listener) {
		super(context, theme);
		this.context = context;
		this.data = data;
		this.listener = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The setters run in order inside one try. A missing or mistyped key throws JSONException,
		// the rest of onCreate is skipped, and the buttons get no click listener.
		try {
			setContentView(R.layout.dialog_found_new);
			TextView nameText = (TextView) findViewById(R.id.vname);
			TextView sizeText = (TextView) findViewById(R.id.appsize);
			TextView desText = (TextView) findViewById(R.id.description);
			// The ".0" pattern gives one decimal and no forced integer digit. For example, appsize
			// 15360 gives 15360 / 1024.00 = 15.0, shown as "15.0M", and 512 gives 0.5, shown as
			// ".5M".
			DecimalFormat df = new DecimalFormat(".0");
			nameText.setText("最新版本：" + this.data.getString("vname"));
			desText.setText(this.data.getString("description"));
			sizeText.setText("新版本大小：" + df.format(this.data.getInt("appsize") / 1024.00) + "M");
			findViewById(R.id.bt_update_back).setOnClickListener(this);
			findViewById(R.id.bt_update_download).setOnClickListener(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View view) {
		this.listener.onUpdateAction(view);
	}
}
