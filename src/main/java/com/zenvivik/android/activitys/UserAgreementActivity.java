/*
 * Shows the user agreement screen from its layout; the button with id menu_button closes it by
 * finishing the activity.
 */
package com.zenvivik.android.activitys;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zenvivik.android.R;

@SuppressLint("NewApi") public class UserAgreementActivity extends Activity {
	
	private Button backButton;	
	private TextView contentText;
	
	@SuppressLint("NewApi") @TargetApi(Build.VERSION_CODES.HONEYCOMB) @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_agreement);
		
		backButton = (Button) findViewById(R.id.menu_button);
		backButton.setOnClickListener(new View.OnClickListener( ) {			
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		
		// The content view is looked up, but nothing is set on it here.
		contentText = (TextView) findViewById(R.id.tv_user_agreenment_content);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}
