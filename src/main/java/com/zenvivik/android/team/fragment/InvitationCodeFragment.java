/*
 * Shows a form for a team name, a phone number and a WeChat ID, and sends it as an invite-code
 * application. Each field's TextWatcher stores the trimmed text and calls updateSubmitState, which
 * turns the submit image gray or blue as the form becomes incomplete or complete. A tap on the
 * submit area runs submitForm, which validates in a fixed order and then calls
 * ApiClient.applyInviteCode on the io scheduler. The JSON reply is handled on the main thread. The
 * Subscription kept in requestHandle is cancelled before each new request and again in onDestroy.
 */
package com.zenvivik.android.team.fragment;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zenvivik.android.R;
import com.zenvivik.android.activity.TeamBase;
import com.zenvivik.android.appwidget.ApiClient;
import com.zenvivik.android.appwidget.ActivityNavigator;
import com.zenvivik.android.util.ByteLengthUtil;

import rx.Subscription;

import java.util.concurrent.Callable;

import org.json.JSONObject;

/**
 * Describe:邀请码输入界面
 */

public class InvitationCodeFragment extends android.support.v4.app.Fragment implements View.OnClickListener {

    //常用控件
    private ImageView backImage;
    private EditText nameInput;
    private EditText phoneInput;
    private EditText wechatInput;
    private RelativeLayout submitLayout;
    private ImageView submitImage;
    private ImageView loadingImage;
    /**
     * Cast from getActivity() in onCreateView, so the host activity must be a TeamBase or the cast
     * throws ClassCastException.
     */
    private TeamBase activity;
    //用户输入信息
    private String teamName = "";
    /**
     * Like teamName, these hold the trimmed text last seen by each field's watcher; they start
     * empty, so the form begins incomplete.
     */
    private String phoneNumber = "";
    private String wechatId = "";
    //创建订阅后返回的句柄，用于取消订阅
    private Subscription requestHandle;

    //用于标记是否可以提交
    private boolean canSubmit = false;

    @Override
    public View onCreateView(LayoutInflater inflater,
                  ViewGroup container,
                  Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_invitation_code, container, false);
        activity = (TeamBase) getActivity();
        backImage = (ImageView) view.findViewById(R.id.iv_back);
        nameInput = (EditText) view.findViewById(R.id.et_name);
        phoneInput = (EditText) view.findViewById(R.id.et_phonenum);
        wechatInput = (EditText) view.findViewById(R.id.et_wechat);
        submitLayout = (RelativeLayout) view.findViewById(R.id.rl_submit);
        submitImage = (ImageView) view.findViewById(R.id.iv_submit);
        loadingImage = (ImageView) view.findViewById(R.id.iv_loading);
        //初始化页面
        submitImage.setBackgroundResource(R.drawable.fragment_invitation_code_gary_bg);

        //监听输入是否为空（用于改变确定提交按钮的背景）
        nameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only afterTextChanged does work; because of the trim, a field holding only
                // spaces counts as empty.
                teamName = s.toString().trim();
                updateSubmitState(teamName, phoneNumber, wechatId);
            }
        });
        phoneInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                phoneNumber = s.toString().trim();
                updateSubmitState(teamName, phoneNumber, wechatId);
            }
        });
        wechatInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                wechatId = s.toString().trim();
                updateSubmitState(teamName, phoneNumber, wechatId);
            }
        });
        //设置软键盘与布局
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        return view;
    }

    /**
     * @param teamName    用户输入的团队名称
     * @param phoneNumber 用户输入的手机号
     * @param wechatId    用户输入的微信号
     */
    private void updateSubmitState(String teamName, String phoneNumber, String wechatId) {
        // The background changes only on a transition. When all three fields are filled, canSubmit
        // becomes true and the image turns blue; clearing the phone field turns it gray and false
        // again. Keystrokes that keep the same state make no call. canSubmit drives only this
        // image, and submitForm checks the fields on its own.
        if (canSubmit) {
            if (teamName.isEmpty() ||
                    phoneNumber.isEmpty() ||
                    wechatId.isEmpty()) {
                submitImage.setBackgroundResource(R.drawable.fragment_invitation_code_gary_bg);
                canSubmit = false;
            }
        } else {
            if (!teamName.isEmpty() &&
                    !phoneNumber.isEmpty() &&
                    !wechatId.isEmpty()) {
                submitImage.setBackgroundResource(R.drawable.fragment_invitation_code_blue_bg);
                canSubmit = true;
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Both views send clicks to onClick below, which tells them apart by id; any other id does
        // nothing.
        backImage.setOnClickListener(this);
        submitLayout.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                activity.popFragment();
                break;
            case R.id.rl_submit:
                submitForm();
                break;
        }
    }

    /**
     * 提交表单，请求网络接口
     */
    private void submitForm() {
        // Checks stop at the first failure, so only one toast appears: each trimmed field must be
        // non-empty, then the name length is checked, then the phone format.
        if (teamName.isEmpty()) {
            activity.showToast("请添加团队名称");
        } else if (phoneNumber.isEmpty()) {
            activity.showToast("请添加手机号");
        } else if (wechatId.isEmpty()) {
            activity.showToast("请添加微信号");
        } else {
            // The length is measured on the untrimmed nameInput text, while the emptiness check
            // used the trimmed teamName; above 30 is rejected, and the toast states the limit as
            // 15 characters.
            if (ByteLengthUtil.getGbkLength(nameInput.getText()) > 30) {
                activity.showToast("名称不能超过15字");
            } else {
                if (!ActivityNavigator.isMobileNumber(phoneNumber)) {
                    activity.showToast("手机号输入错误");
                } else {
                    // Cancelling the earlier subscription drops its pending result, so a second
                    // tap lets only the latest reply reach the observer.
                    if (requestHandle != null) {
                        requestHandle.unsubscribe();
                    }
                    activity.showRotatingView(loadingImage);
                    requestHandle = rx.Observable.fromCallable(new Callable<JSONObject>() {
                        @Override
                        public JSONObject call() {
                            return requestInvite();
                        }

                        public JSONObject requestInvite() {
                            // Re-reads and trims the three EditTexts rather than using the stored
                            // fields.
                            return new ApiClient(activity).applyInviteCode(nameInput.getText().toString().trim(),
                                    phoneInput.getText().toString().trim(),
                                    wechatInput.getText().toString().trim());
                        }
                    }).subscribeOn(rx.schedulers.Schedulers.io())
                            .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                            .subscribe(new rx.Observer<JSONObject>() {
                                @Override
                                public void onCompleted() {

                                }

                                @Override
                                public void onError(Throwable e) {
                                    activity.showDefaultNetworkError();
                                    activity.hideRotatingView(loadingImage);
                                }

                                @Override
                                public void onNext(JSONObject jsonObject) {
                                    try {
                                        // The spinner is hidden before parsing, so it stops even
                                        // when getInt or getString throws and the catch only
                                        // prints the trace.
                                        activity.hideRotatingView(loadingImage);
                                        if (jsonObject != null) {
                                            // errno 0 pops the fragment and briefly shows the
                                            // server's errstr; any other errno keeps the form open
                                            // and shows errstr.
                                            if (jsonObject.getInt("errno") == 0) {
                                                activity.popFragment();
                                                activity.showShortToast(jsonObject.getString("errstr"));
                                            } else {
                                                activity.showToast(jsonObject.getString("errstr"));
                                            }
                                        } else {
                                            activity.showDefaultNetworkError();
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops delivery of a pending reply, so neither callback runs after the fragment is
        // destroyed.
        if (requestHandle != null) {
            requestHandle.unsubscribe();
        }
    }
}
