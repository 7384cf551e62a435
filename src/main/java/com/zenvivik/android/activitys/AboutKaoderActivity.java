package com.zenvivik.android.activitys;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.zenvivik.android.R;

/**
 * The "about" screen opened from the settings: title bar, app name and version.
 */
public class AboutKaoderActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about_kaoder);
		setMenuTitle("关于");
		initTitleBar();

		TextView versionView = (TextView) findViewById(R.id.tv_about_version);
		try {
			versionView.setText("版本 " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}
}
