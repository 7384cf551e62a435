/*
 * Runs the first step of phone-based password recovery: the user enters a phone number, asks for a
 * code, then types the code they received. The send button checks the number and the network,
 * shows a spinner and calls forgotPasswordByPhone on a worker thread. That thread posts its result
 * to timerHandler on the main thread. On success the handler keeps the returned activation value
 * and starts a countdown that later re-enables the button. Next digests the typed code with a
 * fixed suffix and, if it matches that value, opens ForgetPwdPhoneNum3Activity with the phone and
 * code. A "fromForgetPwd" preference written by that later screen makes this one close when it
 * returns to the front.
 */
package com.zenvivik.android.activitys.forgetpwd;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvivik.android.R;
import com.zenvivik.android.activitys.BaseActivity;
import com.zenvivik.android.appwidget.ActivityNavigator;
import com.zenvivik.android.appwidget.ApiClient;
import com.zenvivik.android.bean.Mresult;
import com.zenvivik.android.util.InputChecker;
import com.zenvivik.android.util.InputFormatter;
import com.zenvivik.android.util.AppLog;
import com.zenvivik.android.view.CustomDialogToast;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgetPwdPhoneNum1Activity extends BaseActivity {
    private RelativeLayout nextLayout;
    private ImageView clearPhoneButton, clearCodeButton, sendCodeSpinner;
    private EditText phoneEdit, codeEdit;
    private Intent jumpIntent;
    private CountDownTimer countDownTimer;
    /**
     * Static, so the value persists across instances of this activity in the same process. A new
     * countdown is built from it each time a code is accepted. It starts at 60000 ms (60 s) and is
     * reassigned only from the saved bundle in onCreate.
     */
    private static long countdownMillis = 60000L;
    private Handler timerHandler;
    private String phoneNum, activationCode;
    private View nextHintView;
    /**
     * Used only to check connectivity before a code request is sent.
     */
    private Mresult netChecker = new Mresult();
    private TextView sendCodeText;
    private final String logTag = getClass().getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_pwd_phone_num);
        initTitleBar();
        // Only a recreated activity has a bundle. If getLastNonConfigurationInstance yields null,
        // cancel throws a NullPointerException, which the catch absorbs, so onCreate still reaches
        // initViews.
        if (savedInstanceState != null) {
            try {
                // 横竖屏切换回复计数器
                countdownMillis = savedInstanceState.getLong("timer_state");
                countDownTimer = (CountDownTimer) getLastNonConfigurationInstance();
                countDownTimer.cancel();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        initViews();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // ForgetPwdPhoneNum3Activity sets this flag after a successful reset. This screen then
        // finishes itself and removes the key so that later visits are not closed at once.
        // finish() does not return early, so the removal still runs.
        if (appPrefs.getBoolean("fromForgetPwd", false)) {
            finish();
            appPrefs.edit().remove("fromForgetPwd").apply();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores the static countdown length under the same key that onCreate reads back.
        outState.putLong("timer_state", countdownMillis);
        super.onSaveInstanceState(outState);
    }

    /**
     * 更新清除填写内容的按钮
     */
    public void updateClearButton(EditText editText, ImageView imageView) {
        // Hides the clear icon when the field is empty and shows it once the field has text. The
        // isShown checks skip a setVisibility call when the icon is already in the wanted state.
        if (editText.getText().length() == 0 && imageView.isShown()) {
            imageView.setVisibility(View.GONE);
        } else if (editText.getText().length() > 0 && !imageView.isShown()) {
            imageView.setVisibility(View.VISIBLE);
        }
    }

    private void initViews() {
        // One intent is reused for every jump to step 3, and its extras are overwritten on each
        // successful check.
        jumpIntent = new Intent();
        phoneEdit = (EditText) findViewById(R.id.et_phone_num_forget_pnum);
        codeEdit = (EditText) findViewById(R.id.et_phone_forget_checked_num);
        sendCodeSpinner = (ImageView) findViewById(R.id.iv_phone_forget_send_num_m);
        sendCodeText = (TextView) findViewById(R.id.tv_phone_forget_send_num_m);
        nextLayout = (RelativeLayout) findViewById(R.id.ll_phone_num_forget_next);
        nextHintView = findViewById(R.id.ll_phone_num_forget_next_hint);
        clearPhoneButton = (ImageView) findViewById(R.id.clear_phone);
        clearCodeButton = (ImageView) findViewById(R.id.clear_verification);
        phoneEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Formatting is handed to InputFormatter along with this watcher. Numbers read
                // later have all spaces stripped, so space separators never reach validation.
                InputFormatter.formatPhoneNumber(s, start, before, count, phoneEdit, this);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                updateClearButton(phoneEdit, clearPhoneButton);
            }
        });
        codeEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The hint shows while either field is blank after trimming. Only the code field's
                // watcher updates it, so typing in the phone field alone leaves it as it was.
                if (codeEdit.getText().toString().trim().equals("") || phoneEdit.getText().toString().trim().equals("")) {
                    nextHintView.setVisibility(View.VISIBLE);
                } else {
                    nextHintView.setVisibility(View.GONE);
                }
                updateClearButton(codeEdit, clearCodeButton);
            }
        });
        clearPhoneButton.setOnClickListener(clickListener);
        clearCodeButton.setOnClickListener(clickListener);
        sendCodeText.setOnClickListener(clickListener);
        nextLayout.setOnClickListener(clickListener);
        // Created with no Looper argument during onCreate, so it uses the main thread's looper and
        // the worker's result is handled on the UI thread. Messages use what 1; arg1 2 carries the
        // response JSON in obj, and arg1 4 means the request threw.
        timerHandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Whatever the outcome, the spinner is stopped and the text view comes back with
                // the gray countdown style and 31 dp side padding.
                if (msg.what == 1) {
                    sendCodeSpinner.clearAnimation();
                    sendCodeSpinner.setVisibility(View.GONE);
                    sendCodeText.setVisibility(View.VISIBLE);
                    sendCodeText.setBackgroundResource(R.drawable.gary_aaaaaa_radius_rectangle_line);
                    sendCodeText.setPadding(
                            ActivityNavigator.dpToPx(ForgetPwdPhoneNum1Activity.this, 31f),
                            ActivityNavigator.dpToPx(ForgetPwdPhoneNum1Activity.this, 6f),
                            ActivityNavigator.dpToPx(ForgetPwdPhoneNum1Activity.this, 31f),
                            ActivityNavigator.dpToPx(ForgetPwdPhoneNum1Activity.this, 6f));
                    if (msg.arg1 == 2) {
                        JSONObject jo = (JSONObject) msg.obj;
                        try {
                            // Success needs errno to be present and equal to 0. Any other errno
                            // shows errstr and calls resetSendButton so the user can ask again.
                            if (!jo.isNull("errno") && jo.getInt("errno") == 0) {
                                if (!jo.isNull("data")) {
                                    JSONObject resultData = jo.getJSONObject("data");
                                    // Kept for the comparison made when Next is pressed. It is
                                    // only set when the response carries data.
                                    activationCode = resultData.getString("activation");
                                    CustomDialogToast.makeBlackToast(ForgetPwdPhoneNum1Activity.this,
                                            jo.getString("errstr"),
                                            Toast.LENGTH_SHORT).show();
                                    // Ticks every 1000 ms, and integer division gives whole
                                    // seconds: 59400 ms remaining shows "59s". onFinish restores
                                    // the clickable blue button.
                                    countDownTimer = new CountDownTimer(countdownMillis, 1000) {

                                        public void onTick(long millisUntilFinished) {
                                            sendCodeText.setText((millisUntilFinished / 1000) + "s");
                                        }

                                        public void onFinish() {
                                            resetSendButton();
                                        }
                                    }.start();
                                    // Moves input focus to the code field so the user can type the
                                    // code straight away.
                                    codeEdit.setFocusableInTouchMode(true);
                                    codeEdit.setFocusable(true);
                                    codeEdit.requestFocus();
                                }
                            } else {
                                CustomDialogToast.makeCustomToast(ForgetPwdPhoneNum1Activity.this,
                                        jo.getString("errstr"),
                                        0, Toast.LENGTH_SHORT).show();
                                resetSendButton();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else if (msg.arg1 == 4) {//网络问题
                        showToast(getString(R.string.network_not_to_force));
                    }
                }
            }
        };
    }

    /**
     * Puts the send button back to its idle state: label, clickable, blue background and 10 dp
     * side padding. Called by the countdown's onFinish and after a server error.
     */
    private void resetSendButton() {
        sendCodeText.setText("获取验证码");
        sendCodeText.setClickable(true);
        sendCodeText.setBackgroundResource(R.drawable.blue_5fa3ee_radius_rectangle_line);
        sendCodeText.setPadding(ActivityNavigator.dpToPx(ForgetPwdPhoneNum1Activity.this, 10f),
                ActivityNavigator.dpToPx(ForgetPwdPhoneNum1Activity.this, 6f),
                ActivityNavigator.dpToPx(ForgetPwdPhoneNum1Activity.this, 10f),
                ActivityNavigator.dpToPx(ForgetPwdPhoneNum1Activity.this, 6f));
    }

    /**
     * One listener serves the two clear icons, the Next layout and the send text, and dispatches
     * on the view id.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {

        @SuppressLint("NewApi")
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.clear_phone:
                    phoneEdit.setText("");
                    break;
                case R.id.clear_verification:
                    codeEdit.setText("");
                    break;
                case R.id.ll_phone_num_forget_next:
                    // Spaces are removed before validation, so a formatted number such as one with
                    // separators still passes isMobileNumber.
                    phoneNum = phoneEdit.getText().toString()
                            .trim().replaceAll(" ", "");
                    if (!ActivityNavigator.isMobileNumber(phoneNum)) {
                        CustomDialogToast.makeCustomToast(ForgetPwdPhoneNum1Activity.this, "请输入手机号", 0,
                                Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (codeEdit.getText().toString().trim().equals("")) {
                        CustomDialogToast.makeCustomToast(ForgetPwdPhoneNum1Activity.this, "请输入验证码", 0,
                                Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // The trimmed code plus a fixed suffix is digested and compared with the
                    // activation value from the server. If no code was ever requested,
                    // activationCode is null, equals returns false, and the "wrong code" toast
                    // appears.
                    if (InputChecker.digest((codeEdit.getText().toString().trim() + "!@#$_a1")
                            .getBytes()).equals(activationCode)) {
                        jumpIntent.setClass(ForgetPwdPhoneNum1Activity.this,
                                ForgetPwdPhoneNum3Activity.class);
                        // Step 3 sends this plain code and the phone number together with the new
                        // password.
                        jumpIntent.putExtra("checkout", codeEdit.getText().toString().trim());
                        jumpIntent.putExtra("phoneNum", phoneNum);
                        startActivity(jumpIntent);
                        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                    } else {
                        CustomDialogToast.makeCustomToast(ForgetPwdPhoneNum1Activity.this, "验证码错误",
                                0, Toast.LENGTH_SHORT).show();
                    }
                    break;
                case R.id.tv_phone_forget_send_num_m:
                    phoneNum = phoneEdit.getText()
                            .toString().trim().replaceAll(" ", "");

                    if (!ActivityNavigator.isMobileNumber(phoneNum)) {
                        CustomDialogToast.makeCustomToast(ForgetPwdPhoneNum1Activity.this, "请输入手机号",
                                0, Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // The connectivity check runs before any UI change, so the button stays usable
                    // when it fails.
                    if (!netChecker.checkNetState(ForgetPwdPhoneNum1Activity.this)) {
                        AppLog.log(logTag, "检查网络 网路不给力...11111111111");
                        CustomDialogToast.makeCustomToast(
                                ForgetPwdPhoneNum1Activity.this,
                                "网络不给力"
                                , 0, Toast.LENGTH_SHORT)
                                .show();
                        return;
                    }
                    // The text is hidden and made unclickable, which blocks repeat requests until
                    // the handler answers. "60s" is preset so the label is not blank when it
                    // reappears.
                    sendCodeSpinner.setVisibility(View.VISIBLE);
                    sendCodeText.setText("60s");
                    sendCodeText.setVisibility(View.INVISIBLE);
                    sendCodeSpinner.startAnimation(createRotateAnimation());
                    sendCodeText.setClickable(false);
                    new Thread(new Runnable() {
                        // A field initializer, so the message is obtained on the main thread when
                        // the Runnable is built, before the worker starts.
                        Message message = timerHandler.obtainMessage();

                        @Override
                        public void run() {
                            try {
                                JSONObject jo = new ApiClient()
                                        .forgotPasswordByPhone(phoneNum);
                                message.obj = jo;
                                message.arg1 = 2;
                            } catch (Exception e) {
                                message.arg1 = 4;
                                e.printStackTrace();
                            } finally {
                                message.what = 1;
                                message.sendToTarget();
                            }
                        }
                    }).start();
                    break;
            }
        }
    };

}
