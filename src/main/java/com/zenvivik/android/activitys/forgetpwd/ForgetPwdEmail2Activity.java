/*
 * Second step of password reset by email: a button opens the URL received in the emailUrl extra
 * with an ACTION_VIEW intent, and a link leads back to login. Choosing login starts the login
 * screen, sets the fromForgetPwd preference so the first step finishes itself on its next onStart,
 * and closes this screen.
 */
package com.zenvivik.android.activitys.forgetpwd;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zenvivik.android.R;
import com.zenvivik.android.activity.LoginOrRegister;
import com.zenvivik.android.activitys.BaseActivity;

public class ForgetPwdEmail2Activity extends BaseActivity{

    private Button openEmailButton;
    private TextView loginLink;
    private Intent launchIntent;
    private String emailUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_pwd_email2);
        initTitleBar();
        launchIntent = getIntent();
        emailUrl = launchIntent.getStringExtra("emailUrl");

        openEmailButton = (Button) findViewById(R.id.bt_forget_pwd_email);
        loginLink = (TextView) findViewById(R.id.tv_forget_pwd_email);

        // One listener serves both views and picks the action by view id.
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.bt_forget_pwd_email:
                        String url = emailUrl;
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(url));
                        startActivity(i);
                        overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);
                        break;
                    case R.id.tv_forget_pwd_email:
                        Intent intent =new Intent(ForgetPwdEmail2Activity.this, LoginOrRegister.class);
                        startActivity(intent);
                        // The flag is saved with apply, which updates the in-memory preferences at
                        // once and writes to disk in the background, so the first step's onStart
                        // already sees it.
                        appPrefs.edit().putBoolean("fromForgetPwd", true).apply();
                        finish();
                        break;
                }
            }
        };
        openEmailButton.setOnClickListener(onClickListener);
        loginLink.setOnClickListener(onClickListener);

    }
}
