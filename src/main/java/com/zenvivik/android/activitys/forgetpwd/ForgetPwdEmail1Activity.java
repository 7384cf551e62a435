/*
 * First step of password reset by email: the user types an address, it is checked against a
 * pattern, and a background thread asks the server to start the reset. The worker reports back
 * through resultHandler on the main thread, which stops the spinner and either opens the second
 * step with the returned URL or shows the error text. onStart closes this screen once the second
 * step has set the fromForgetPwd preference.
 */
package com.zenvivik.android.activitys.forgetpwd;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvivik.android.R;
import com.zenvivik.android.activitys.BaseActivity;
import com.zenvivik.android.appwidget.ApiClient;
import com.zenvivik.android.appwidget.ApiException;
import com.zenvivik.android.bean.Mresult;
import com.zenvivik.android.view.CustomDialogToast;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgetPwdEmail1Activity extends BaseActivity {

    private EditText emailInput;
    private String email;
    private ImageView emailIcon;
    private ImageView loadingIcon;

    private Animation rotateAnimation;

    private RelativeLayout submitLayout;
    private View foggyView;
    private TextView submitText;

    /**
     * Built in onCreate on the main thread, so its messages run there and can touch views. what 1
     * marks a finished request; arg1 1 means success with the URL in obj, arg1 2 means failure
     * with the message in obj.
     */
    private Handler resultHandler;
    /**
     * Filled from the response's errno and errstr; isRight then chooses between success and
     * failure.
     */
    private Mresult result = new Mresult();
    private final String tag = getClass().getSimpleName();

    @Override
    @SuppressLint("HandlerLeak")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_pwd_email1);
        initTitleBar();

        resultHandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 1) {
                    String result = (String) msg.obj;
                    loadingIcon.clearAnimation();
                    loadingIcon.setVisibility(View.GONE);
                    if (msg.arg1 == 1) {
                        Intent intent = new Intent(ForgetPwdEmail1Activity.this, ForgetPwdEmail2Activity.class);
                        intent.putExtra("emailUrl",result);
                        startActivity(intent);
                        overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);
                } else if (msg.arg1 == 2) {
                    CustomDialogToast.makeBlackToast(ForgetPwdEmail1Activity.this, result, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        };
        foggyView = findViewById(R.id.bt_login_foggy);
        submitText = (TextView) findViewById(R.id.tv_forget_pwd_email_enter);
        submitLayout = (RelativeLayout) findViewById(R.id.bt_forget_pwd_email_enter);
        emailInput = (EditText) findViewById(R.id.et_forget_pwd_email_address);
        emailIcon = (ImageView) findViewById(R.id.iv_forget_pwd_email_address);
        loadingIcon = (ImageView) findViewById(R.id.iv_phone_register_send_num_m);

        // Highlights the input's icon while the field has focus and returns it to the line colour
        // when focus leaves.
        emailInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    emailIcon.setBackgroundColor(getResources().getColor(R.color.newblue));
                } else {
                    emailIcon.setBackgroundColor(getResources().getColor(R.color.textline));
                }
            }
        });

        emailInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Whitespace-only input counts as empty and dims the submit button with the foggy
                // overlay. The submit handler does not rely on this and still checks the address
                // with isValidEmail.
                if (emailInput.getText().toString().trim().equals("")) {
                    foggyView.setVisibility(View.VISIBLE);
                    submitText.setTextColor(getResources().getColor(R.color.foggytext));
                } else {
                    foggyView.setVisibility(View.GONE);
                    submitText.setTextColor(getResources().getColor(R.color.white));
                }

            }
        });

        submitLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read here on the main thread and then used by the worker thread below.
                email = emailInput.getText().toString();
                if (!isValidEmail(email)) {
                    CustomDialogToast.makeBlackToast(ForgetPwdEmail1Activity.this, "邮箱格式不正确!", Toast.LENGTH_SHORT).show();

                } else {
                    rotateAnimation = AnimationUtils.loadAnimation(ForgetPwdEmail1Activity.this,R.anim.rotate_360);
                    LinearInterpolator lin = new LinearInterpolator();
                    rotateAnimation.setInterpolator(lin);
                    loadingIcon.setVisibility(View.VISIBLE);
                    // The spinner keeps turning until resultHandler handles the reply.
                    loadingIcon.startAnimation(createRotateAnimation());

                    // The network call runs off the main thread, and each path caught below sends
                    // exactly one message, so the spinner is stopped for each of them.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            Message msg = resultHandler.obtainMessage();
                            try {
                                JSONObject json = new ApiClient().forgotPasswordByEmail(email);
                                // errno and errstr are required; if either is missing, the
                                // JSONException branch sends the generic failure message.
                                result.setError(json.getInt("errno"),json.getString("errstr"));
                                if (result.isRight()) {
                                    // On success the response must hold data.url, otherwise
                                    // JSONException is thrown and reported as a failure.
                                    msg.obj = json.getJSONObject("data").getString("url");
                                    msg.arg1 = 1;
                                    msg.what = 1;
                                    msg.sendToTarget();
                                } else {
                                    msg.obj = json.getString("errstr");
                                    msg.arg1 = 2;
                                    msg.what = 1;
                                    msg.sendToTarget();
                                }
                            } catch (ApiException e) {
                                // API errors and malformed JSON both end as the same generic retry
                                // message with arg1 2.
                                e.printStackTrace();
                                msg.obj = "请求失败，请稍后重试!";
                                msg.arg1 = 2;
                                msg.what = 1;
                                msg.sendToTarget();
                            } catch (JSONException e) {
                                e.printStackTrace();
                                msg.obj = "请求失败，请稍后重试!";
                                msg.arg1 = 2;
                                msg.what = 1;
                                msg.sendToTarget();
                            }
                        }
                    }).start();
                }
            }
        });

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Set by the second step when the user chooses to log in, so coming back here closes this
        // screen instead of showing the form again.
        if (appPrefs.getBoolean("fromForgetPwd", false)) {
            finish();
        }
    }

    /**
     * Compiles the pattern on each call and matches the whole string. The local part allows
     * letters, digits, underscore, hyphen and dot. The domain is either a bracketed three-number
     * prefix or one or more labels that each end in a dot, followed by 2 to 4 letters or 1 to 3
     * digits and an optional closing bracket. Text with no dot after the @ fails, since at least
     * one dot-ended label is required.
     */
    public boolean isValidEmail(String email) {
        boolean check;
        Pattern p;
        Matcher m;

        String EMAIL_STRING =
                "^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$";

        p = Pattern.compile(EMAIL_STRING);
        m = p.matcher(email);
        check = m.matches();

        return check;
    }
}
