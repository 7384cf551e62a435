/*
 * Second registration step: the user enters a nickname and password, picks a gender and can set an
 * avatar, then submits. A shared text watcher limits field lengths, shows or hides the clear
 * buttons, and shows the mask layer while either field is blank. submitRegister checks the input,
 * then uses RxJava to call ApiClient.register on an IO thread. On success it stores the auth token
 * and removes any saved password, and on the main thread it either asks the activity to load user
 * info or shows the error. The result object is written on the IO thread and read in the
 * main-thread callbacks. setAvatar turns a bitmap into the Base64 string sent with the request,
 * and onDestroy cancels a request that is still running.
 */
package com.zenvivik.android.login;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvivik.android.R;
import com.zenvivik.android.activity.LoginOrRegister;
import com.zenvivik.android.activitys.BaseActivity;
import com.zenvivik.android.appwidget.ActivityNavigator;
import com.zenvivik.android.appwidget.ApiClient;
import com.zenvivik.android.appwidget.ApiException;
import com.zenvivik.android.bean.Mresult;
import com.zenvivik.android.util.BitmapUtil;
import com.zenvivik.android.util.EmojiInputFilter;
import com.zenvivik.android.util.ImageLoader2;
import com.zenvivik.android.util.InputChecker;
import com.zenvivik.android.view.CustomDialogToast;

import rx.Subscription;
import rx.schedulers.Schedulers;

import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Description:(注册碎片二)
 */
public class RegisterSecondFragment extends Fragment implements View.OnClickListener
{
    private LoginOrRegister loginActivity;
    //头像
    private ImageView avatarView;
    //用户昵称
    private EditText usernameInput;
    //密码输入框
    private EditText passwordInput;
    //保密
    private TextView secretTab;
    //女
    private TextView womanTab;
    //男
    private TextView manTab;
    //完成
    private RelativeLayout finishLayout;
    //加载中
    private ImageView loadingView;
    private ImageView menuButton;

    private ImageView clearUsername;
    private ImageView clearPwd;
    private ImageView bgImage;
    private ImageView animView;
    private View maskView;

    //当前页面数据
    private Mresult result = new Mresult();
    /**
     * Handle for the running register request, kept so onDestroy can unsubscribe and no callback
     * touches the fragment after it is destroyed.
     */
    private Subscription registerTask;
    //头像编码集
    private String avatarData = "";
    //性别
    private String gender = "2";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_register_second, container, false);
        loginActivity = (LoginOrRegister) getActivity();
        //头像
        avatarView = (ImageView) view.findViewById(R.id.iv_register_avatar);
        //用户昵称
        usernameInput = (EditText) view.findViewById(R.id.tv_register_username);
        //密码输入框
        passwordInput = (EditText) view.findViewById(R.id.tv_register_pwd);
        //保密
        secretTab = (TextView) view.findViewById(R.id.tv_register_secret);
        //女
        womanTab = (TextView) view.findViewById(R.id.tv_register_woman);
        //男
        manTab = (TextView) view.findViewById(R.id.tv_register_man);
        //完成
        finishLayout = (RelativeLayout) view.findViewById(R.id.rl_register_over);
        //加载的圆环
        loadingView = (ImageView) view.findViewById(R.id.loading);

        menuButton = (ImageView) view.findViewById(R.id.menu_button);
        bgImage = (ImageView) view.findViewById(R.id.bg);
        clearPwd = (ImageView) view.findViewById(R.id.clear_pwd);
        clearUsername = (ImageView) view.findViewById(R.id.clear_username);

        animView = (ImageView) view.findViewById(R.id.anim);
        maskView = view.findViewById(R.id.v_register_foggy);

        ImageLoader2.loadImage(R.drawable.login_register_bjtq, bgImage, loginActivity);

        usernameInput.setFilters(new InputFilter[]{new EmojiInputFilter()});

        menuButton.setOnClickListener(this);
        avatarView.setOnClickListener(this);
        manTab.setOnClickListener(this);
        womanTab.setOnClickListener(this);
        secretTab.setOnClickListener(this);
        finishLayout.setOnClickListener(this);
        clearUsername.setOnClickListener(this);
        clearPwd.setOnClickListener(this);

        //默认选中保密
        selectTab(secretTab, womanTab, manTab);

        // Gives focus to the mask view, so neither EditText takes the first focus when the page
        // opens.
        maskView.setFocusableInTouchMode(true);
        maskView.setFocusable(true);
        maskView.requestFocus();

        bindTextWatchers();

        // After a 500 ms delay, plays a 400 ms scale from 1.27x down to normal size with an
        // anticipate-overshoot bounce. The pivot sits at half of 78dp on both axes.
        animView.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {

                Animation animation = new ScaleAnimation(1.27f, 1f,
                        1.27f, 1f, ActivityNavigator.dpToPx(loginActivity, 78) / 2,
                        ActivityNavigator.dpToPx(loginActivity, 78) / 2);

                animation.setDuration(400);
                animation.setInterpolator(new AnticipateOvershootInterpolator());
                animView.startAnimation(animation);
            }
        }, 500);


        // Adjust-pan mode moves the window when the keyboard opens instead of resizing the layout.
        loginActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        return view;
    }

    //监控文字改变的事件
    private void bindTextWatchers()
    {

        // One watcher is attached to both fields, so every run checks both values, whichever field
        // changed.
        TextWatcher textWatcher = new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                String username = usernameInput.getText().toString();
                String password = passwordInput.getText().toString();

                //昵称大于10个字符截取前面的10个字符
                if (usernameInput.getText().length() > 10)
                {
                    // Calling setText here starts afterTextChanged again, and that inner run sees
                    // the shortened text. Because of the else-if, only one field is cut per run.
                    usernameInput.setText(username.substring(0, 10));
                    usernameInput.setSelection(10);
                    //用户昵称超出限制
                    CustomDialogToast.makeCustomToast(loginActivity, getString(R.string.register_username_too_long), 0, Toast.LENGTH_SHORT).show();
                } else if (passwordInput.getText().length() > 20)
                {
                    //密码最大20个字符
                    passwordInput.setText(password.substring(0, 20));
                    passwordInput.setSelection(20);
                    //密码太长了
                    CustomDialogToast.makeCustomToast(loginActivity, getString(R.string.register_pwd_too_long), 0, Toast.LENGTH_SHORT).show();
                }

                //任一输入为空时显示遮罩层
                if (username.trim().equals("") || password.trim().equals(""))
                {
                    // The mask is shown while either trimmed field is blank and hidden once both
                    // have text. The isShown checks avoid setting a visibility that is already in
                    // place.
                    if (!maskView.isShown())
                        maskView.setVisibility(View.VISIBLE);
                } else
                {
                    if (maskView.isShown())
                        maskView.setVisibility(View.GONE);
                }

                //当没有输入用户昵称的时候要隐藏清除按钮
                if (username.length() == 0 && clearUsername.isShown())
                {
                    // Each clear button is visible only while its field has at least one
                    // character, spaces included.
                    clearUsername.setVisibility(View.GONE);
                } else if (username.length() > 0 && !clearUsername.isShown())
                {
                    clearUsername.setVisibility(View.VISIBLE);
                }
                if (password.length() == 0 && clearPwd.isShown())
                {
                    clearPwd.setVisibility(View.GONE);
                } else if (password.length() > 0 && !clearPwd.isShown())
                {
                    clearPwd.setVisibility(View.VISIBLE);
                }
            }
        };
        //用户昵称
        usernameInput.addTextChangedListener(textWatcher);
        //密码输入框
        passwordInput.addTextChangedListener(textWatcher);
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.tv_register_man:
                // Gender codes sent to the server: "1" for man, "0" for woman and "2" for secret,
                // which is also the default chosen in onCreateView.
                gender = "1";
                selectTab(manTab, womanTab, secretTab);
                break;
            case R.id.tv_register_woman:
                gender = "0";
                selectTab(womanTab, manTab, secretTab);
                break;
            case R.id.tv_register_secret:
                gender = "2";
                selectTab(secretTab, womanTab, manTab);
                break;
            case R.id.iv_register_avatar:
                // Opens image picking through the activity. The avatar only changes when setAvatar
                // is called with a bitmap.
                loginActivity.openLocalImage();
                break;
            case R.id.menu_button:
                loginActivity.popFragment();
                break;
            case R.id.rl_register_over:
                submitRegister();
                break;
            case R.id.clear_username:
                usernameInput.setText("");
                break;
            case R.id.clear_pwd:
                passwordInput.setText("");
                break;
        }
    }

    //提交注册
    private void submitRegister()
    {
        // Both values are trimmed before checking and sending, so a password with spaces around it
        // is counted and registered without them.
        final String username = usernameInput.getText().toString().trim();
        final String password = passwordInput.getText().toString().trim();

        //判断注册信息是否正确
        if (!InputChecker.isNotEmpty(username))
        {
            // Checks run in order, and only the first failing one shows a toast: empty nickname,
            // empty password, password under 6 characters, password over 20. The request is sent
            // only when the network check also returns true.
            loginActivity.showToast(getString(R.string.register_username_toast));
        } else if (!InputChecker.isNotEmpty(password))
        {
            loginActivity.showToast(getString(R.string.register_pwd_toast));
        } else if (password.length() < 6)
        {
            //密码长度至少6位
            loginActivity.showToast(getString(R.string.register_pwd_min_toast));
        } else if (password.length() > 20)
        {
            loginActivity.showToast(getString(R.string.register_pwd_max_toast));
        }
        //无网络提示
         else if (result.checkNetStateShowToast(loginActivity))
        {
            //显示加载中
            loginActivity.showRotatingView(loadingView);

            // fromCallable runs the blocking API call on the IO scheduler and passes its outcome
            // to the observer on the main thread, where views can be changed.
            registerTask = rx.Observable.fromCallable(new Callable<JSONObject>()
            {
                @Override
                public JSONObject call() throws ApiException, JSONException
                {
                    JSONObject json = new ApiClient().register(username, password, loginActivity.getPhoneNum(), gender, avatarData);
                    // The server's errno and errstr are stored in the shared result. The observer
                    // later reads isRight and getErrstr from it instead of from the JSON.
                    result.setError(json.getInt("errno"), json.getString("errstr"));
                    if (result.isRight())
                    {
                        //获取唯一标示
                        BaseActivity.account.setKaoder_auth(json.getString("kaoder_auth"));
                        // On success the new auth token is stored both on the account and in the
                        // preferences, and the saved password entry is removed in the same edit.
                        BaseActivity.appPrefs.edit().remove("password").putString("kaoder_auth", BaseActivity.account.getKaoder_auth()).apply();
                    }
                    return json;
                }

            }).subscribeOn(Schedulers.io()).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new rx.Observer<JSONObject>()
            {
                @Override
                public void onCompleted()
                {

                }

                @Override
                public void onError(Throwable e)
                {
                    // Reached when the API call or reading a JSON field throws. The spinner is
                    // stopped and whatever error text result holds at that point is shown.
                    loginActivity.hideRotatingView(loadingView);
                    loginActivity.showToast(result.getErrstr());
                    e.printStackTrace();
                }

                @Override
                public void onNext(JSONObject json)
                {
                    try
                    {
                        // On success the spinner stays running while the activity loads the user
                        // info. On a server error the message is shown and the spinner is stopped.
                        if (result.isRight())
                        {
                            //加载用户信息
                            loginActivity.loadUserInfo(loadingView);
                        } else
                        {
                            loginActivity.showToast(result.getErrstr());
                            loginActivity.hideRotatingView(loadingView);
                        }
                    } catch (Exception e)
                    {
                        //显示提示默认的网络错误
                        loginActivity.showDefaultNetworkError();
                        loginActivity.hideRotatingView(loadingView);
                        e.printStackTrace();
                    }
                }
            });

        }
    }

    /**
     * The first tab gets dark text and the dark outline, and the other two get grey text and the
     * grey outline, so exactly one tab looks selected.
     */
    private void selectTab(TextView selectTab, TextView unselectTab, TextView unselectTab1)
    {
        selectTab.setTextColor(0xff333333);
        unselectTab.setTextColor(0xffbbbbbb);

        unselectTab1.setTextColor(0xffbbbbbb);

        selectTab.setBackgroundResource(R.drawable.black_333333_radius_28px_rectangle_line);
        unselectTab.setBackgroundResource(R.drawable.gray_bbbbbb_radius_28px_rectangle_line);
        unselectTab1.setBackgroundResource(R.drawable.gray_bbbbbb_radius_28px_rectangle_line);
    }

    /**
     * 设置头像
     */
    public void setAvatar(Bitmap bitmap)
    {
        // The byte count uses getByteCount where it exists (API 12 and up) and rows times height
        // on older systems.
        avatarView.setImageBitmap(bitmap);
        loginActivity.hideLoading();
        int size;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1)
        {
            size = bitmap.getByteCount();
        } else
        {
            size = bitmap.getRowBytes() * bitmap.getHeight();
        }
        // Bitmaps over 1MB get quality 100 divided by the whole number of megabytes. Anything
        // below 50 becomes 25. Example: 3.5MB gives 3, then 33, then 25; 2.5MB gives 2, then 50;
        // 1.5MB gives 1, then 100. Bitmaps of 1MB or less are encoded at 100.
        if (size > 1024 * 1024)
        {
            int per = 100 / (size / (1024 * 1024));
            if (per < 50)
            {
                per = 25;
            }
            avatarData = BitmapUtil.encodeBase64WithQuality(bitmap, per);
        } else
        {
            avatarData = BitmapUtil.encodeBase64WithQuality(bitmap, 100);
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Cancels a request that has not finished yet, so its callbacks do not run against the
        // destroyed fragment and activity.
        if (registerTask != null)
        {
            registerTask.unsubscribe();
        }
    }
}
