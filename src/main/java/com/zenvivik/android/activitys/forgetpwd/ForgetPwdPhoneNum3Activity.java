/*
 * Runs the last step of phone-based password recovery, using the phone number and code passed in
 * by ForgetPwdPhoneNum1Activity. Submit checks that both password fields are non-blank, 6 to 20
 * characters long and equal. It then calls changePassword on a worker thread, which posts a result
 * code to resultHandler on the main thread. arg1 1 is success, 2 is a server rejection carrying
 * errstr, and 3 is an API or JSON failure. Success opens a dialog whose button writes the
 * "fromForgetPwd" flag and finishes; that flag also makes step 1 close itself when it restarts.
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
import com.zenvivik.android.dialog.MessageDialog;
import com.zenvivik.android.view.CustomDialogToast;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgetPwdPhoneNum3Activity extends BaseActivity {
    private ImageView clearPwdButton, clearPwdConfirmButton, loadingIcon;
    private EditText pwdEdit, pwdConfirmEdit;
    private MessageDialog confirmDialog;
    private TextView submitText;
    private RelativeLayout submitLayout;
    private View maskView;
    private String phoneNum, checkCode;
    private Intent intent;
    private Handler resultHandler;
    /**
     * Holds errno and errstr from the response; its isRight result picks the success or rejection
     * branch.
     */
    private Mresult netResult = new Mresult();
    private final String logTag = getClass().getSimpleName();

    @SuppressLint("HandlerLeak")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_pwd_phone_num3);
        initTitleBar();
        intent = getIntent();
        // Both extras come from step 1: "checkout" is the code the user typed there.
        phoneNum = intent.getStringExtra("phoneNum");
        checkCode = intent.getStringExtra("checkout");
        // Created on the main thread in onCreate, so the worker's messages update views safely.
        // Every message uses what 1.
        resultHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 1) {
                    // obj holds errstr for arg1 1 and 2. It is never set for arg1 3, so the cast
                    // yields null there.
                    String resultHint = (String) msg.obj;
                    loadingIcon.clearAnimation();
                    loadingIcon.setVisibility(View.GONE);
                    if (msg.arg1 == 1) { //修改密码成功
                        confirmDialog = new MessageDialog(
                                ForgetPwdPhoneNum3Activity.this,
                                new MessageDialog.ButtonListener() {
                                    @Override
                                    public void onButtonClick(View view) {
                                        confirmDialog.dismiss();
                                        // commit writes synchronously and returns whether it
                                        // succeeded. The activity finishes only after the flag is
                                        // stored, so step 1's onStart sees it. If the write fails,
                                        // the dialog closes and this screen stays open.
                                        if (appPrefs.edit().putBoolean("fromForgetPwd", true)
                                                .commit()) {
                                            finish();
                                        }
                                    }
                                }, "修改密码成功"
                                , "请重新登录", "", "确定", 1);
                        // Not cancelable, so Back cannot close the dialog without going through
                        // the button that sets the flag.
                        confirmDialog.setCancelable(false);
                        confirmDialog.show();
                    } else if (msg.arg1 == 2) {
                        CustomDialogToast.makeCustomToast(ForgetPwdPhoneNum3Activity.this,
                                resultHint,
                                0, Toast.LENGTH_SHORT).show();
                    } else if (msg.arg1 == 3) {//网络问题
                        CustomDialogToast.makeCustomToast(ForgetPwdPhoneNum3Activity.this,
                                getString(R.string.network_not_to_force),
                                0, Toast.LENGTH_SHORT).show();

                    }
                }
            }
        };
        pwdEdit = (EditText) findViewById(R.id.et_forget_pwd_phone_num_pwd);
        pwdConfirmEdit = (EditText) findViewById(R.id.et_forget_pwd_phone_num_pwd2);
        clearPwdButton = (ImageView) findViewById(R.id.clear_pwd);
        clearPwdConfirmButton = (ImageView) findViewById(R.id.clear_pwd1);
        loadingIcon = (ImageView) findViewById(R.id.loading);
        maskView = findViewById(R.id.bt_login_foggy);
        submitText = (TextView) findViewById(R.id.bt_forget_pwd_phone_num_enter);
        View.OnClickListener clearClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.clear_pwd:
                        pwdEdit.setText("");
                        break;
                    case R.id.clear_pwd1:
                        pwdConfirmEdit.setText("");
                        break;
                }
            }
        };
        clearPwdButton.setOnClickListener(clearClickListener);
        clearPwdConfirmButton.setOnClickListener(clearClickListener);
        TextWatcher pwdWatcher = new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The mask shows while either field is blank after trimming and hides once both
                // have text.
                if (pwdEdit.getText().toString().trim().equals("")
                        || pwdConfirmEdit.getText().toString().trim().equals("")) {
                    if (!maskView.isShown()) {
                        maskView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (maskView.isShown()) {
                        maskView.setVisibility(View.GONE);
                    }
                }
                // Both clear icons are refreshed on every edit of either field; s is the text of
                // whichever field changed.
                updatePwdClearButton(pwdEdit, s, clearPwdButton);
                updatePwdClearButton(pwdConfirmEdit, s, clearPwdConfirmButton);
            }
        };
        pwdEdit.addTextChangedListener(pwdWatcher);
        pwdConfirmEdit.addTextChangedListener(pwdWatcher);
        //提交按钮
        submitLayout = (RelativeLayout) findViewById(R.id.rl_forget_pwd_phone_num_enter);
        submitLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (pwdEdit.getText().toString().trim().equals("")) {
                    CustomDialogToast.makeCustomToast(ForgetPwdPhoneNum3Activity.this, "请设置新密码",
                            0, Toast.LENGTH_SHORT).show();
                    pwdEdit.requestFocus();
                    return;
                }
                if (pwdConfirmEdit.getText().toString().trim().equals("")) {
                    CustomDialogToast.makeCustomToast(ForgetPwdPhoneNum3Activity.this, "请再次输入新密码",
                            0, Toast.LENGTH_SHORT).show();
                    pwdConfirmEdit.requestFocus();
                    return;
                }
                // The length checks use the untrimmed text while the blank checks trim. A value of
                // five spaces followed by one letter has length 6 and passes.
                if (pwdEdit.length() > 20) {
                    CustomDialogToast.makeCustomToast(ForgetPwdPhoneNum3Activity.this, "密码过长，最多20位",
                            0, Toast.LENGTH_SHORT).show();
                    return;
                }
                if (pwdEdit.length() < 6) {
                    CustomDialogToast.makeCustomToast(ForgetPwdPhoneNum3Activity.this, "密码过短，最少6位",
                            0, Toast.LENGTH_SHORT).show();
                    return;
                }
                // An exact, untrimmed comparison, so a trailing space in just one field fails it.
                if (!pwdEdit.getText().toString()
                        .equals(pwdConfirmEdit.getText().toString())) {
                    CustomDialogToast.makeCustomToast(ForgetPwdPhoneNum3Activity.this,
                            "两次密码输入不一致",
                            0, Toast.LENGTH_SHORT).show();
                    return;
                }
                loadingIcon.setVisibility(View.VISIBLE);
                loadingIcon.startAnimation(createRotateAnimation());
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // This message is obtained on the worker thread; each branch below sets
                        // what and arg1 and sends it once.
                        Message message = resultHandler.obtainMessage();
                        try {
                            // The password is sent untrimmed, exactly as it was length-checked and
                            // compared.
                            JSONObject jo = new ApiClient().changePassword(phoneNum
                                            , pwdEdit.getText().toString()
                                            , checkCode
                            );
                            // A missing errno or errstr throws JSONException, which lands in arg1
                            // 3 like a failed call.
                            netResult.setError(jo.getInt("errno"), jo.getString("errstr"));
                            if (netResult.isRight()) {
                                message.obj = jo.getString("errstr");
                                message.arg1 = 1;
                                message.what = 1;
                                message.sendToTarget();
                            } else {
                                message.obj = jo.getString("errstr");
                                message.arg1 = 2;
                                message.what = 1;
                                message.sendToTarget();
                            }
                        } catch (ApiException e) {
                            message.arg1 = 3;
                            message.what = 1;
                            message.sendToTarget();
                            e.printStackTrace();
                        } catch (JSONException e) {
                            message.arg1 = 3;
                            message.what = 1;
                            message.sendToTarget();
                            e.printStackTrace();
                        }
                    }

                }).start();
            }
        });
    }

    /**
     * 密码过长时截掉最后一位，并更新清除填写内容的按钮
     */
    public void updatePwdClearButton(EditText editText, Editable s, ImageView imageView) {
        // When the field exceeds 20 characters, the last character of s is dropped and the cursor
        // moves to the end. setText fires the watcher again, so a longer paste is cut one
        // character per pass: 23 characters become 20 after three passes, each with a toast.
        if (editText.getText().length() > 20) {
            editText.setText(s.toString().substring(0, s.length() - 1));
            editText.setSelection(editText.getText().length());
            CustomDialogToast.makeCustomToast(ForgetPwdPhoneNum3Activity.this, getString(R.string.register_pwd_too_long)
                    , 0, Toast.LENGTH_SHORT).show();
        }
        // The same show/hide rule for the clear icon as in step 1.
        if (editText.getText().length() == 0 && imageView.isShown()) {
            imageView.setVisibility(View.GONE);
        } else if (editText.getText().length() > 0 && !imageView.isShown()) {
            imageView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onDestroy() {
        // confirmDialog stays null unless a success message arrived; it is passed to
        // BaseActivity's dismissDialog before the superclass teardown either way.
        dismissDialog(confirmDialog);
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
