/*
 * Shows the business-cards layout as a dialog that closes when its root layout is tapped. The view
 * fields are filled only in onCreate, which the platform runs on the first show, so they are null
 * before then.
 */
package com.zenvivik.android.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.zenvivik.android.R;

public class CardListDialog extends Dialog {
	private ListView listView;
	private LinearLayout rootLayout;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.dialog_business_cards);
		rootLayout = (LinearLayout) findViewById(R.id.ll_root);
		listView = (ListView) findViewById(R.id.lv_list);
		rootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
	}
	
	/**
	 * Protected, so instances come only from subclasses or classes in this package.
	 */
	protected CardListDialog(Context context) {
		super(context);
	}
}
