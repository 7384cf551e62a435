/*
 * Base screen for the app's activities. onCreate locks portrait orientation, shows the shared
 * title-bar layout, sets up the data cache, the share API and two preference files, loads the
 * signed-in account into a static field and measures the visible window. Subclasses replace the
 * content view, then call initTitleBar, and can use the helpers for loading dialogs, list empty
 * views, toasts, spinning icons and the soft keyboard. Clicks on views registered with this
 * activity go through onClick to a ClickHandler the subclass supplies. Lifecycle callbacks forward
 * analytics pause and resume and share results.
 */
package com.zenvivik.android.activitys;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvivik.android.R;
import com.zenvivik.android.appwidget.AppInfo;
import com.zenvivik.android.appwidget.DataCache;
import com.zenvivik.android.dialog.LoadingDialog;
import com.zenvivik.android.bean.Account;
import com.zenvivik.android.view.CustomDialogToast;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.UMShareAPI;

public class BaseActivity extends FragmentActivity implements View.OnClickListener {
    /**
     * Static, so one account object is shared by every activity instance and survives between
     * screens; loadAccount fills it from appPrefs.
     */
    public static Account account;
    public static SharedPreferences appPrefs;
    /**
     * True only when appPrefs holds a kaoder_auth value; each loadAccount call recomputes it.
     */
    protected static boolean loggedIn = false;
    protected TextView menuTextView;
    protected LinearLayout menuLayout;
    protected RelativeLayout titleBar;
    public ImageView menuButton;
    public DataCache appState;
    protected UMShareAPI shareApi;
    public SharedPreferences sharePrefs;
    protected LoadingDialog loadingDialog = null;
    protected int screenWidth;
    protected int screenHeight;
    protected LinearLayout searchLayout;
    protected View.OnClickListener finishListener;
    protected View emptyView;
    protected TextView emptyTitle;
    protected TextView emptyContent;
    protected ImageView emptyIcon;
    protected TextView retryView;
    /**
     * Supplied by subclasses; onClick forwards every click routed to this activity to it.
     */
    protected ClickHandler clickHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);//竖屏
        // Subclasses call setContentView again with their own layout, so the views found here
        // belong to this shared title-bar layout until initTitleBar or setMenuTitle look them up
        // again.
        this.setContentView(R.layout.common_title_bar);
        menuButton = (ImageView) findViewById(R.id.menu_button);
        menuTextView = (TextView) findViewById(R.id.menu_textview);
        menuLayout = (LinearLayout) findViewById(R.id.rl_menu);
        appState = DataCache.getInstance(getApplicationContext());
        shareApi = UMShareAPI.get(getApplicationContext());
        MobclickAgent.setCatchUncaughtExceptions(true);//友盟统计捕获未处理的异常
        // Reassigned on every onCreate; it has to be set before loadAccount below, which reads it.
        appPrefs = this.getSharedPreferences("zenvivik", MODE_PRIVATE);//创建一个配置文件，保存用户喜好的数据
        sharePrefs = this.getSharedPreferences("share", MODE_PRIVATE);
        loadAccount();
        // Measured during onCreate, before the first layout pass, so the visible frame can still
        // be empty; measureWindow falls back for that case.
        measureWindow(this);
        // Ready-made listener that subclasses can attach to views that should just close the
        // screen.
        finishListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        };
    }

    /**
     * Takes the window's visible frame. When its height is 0 it falls back to the display height
     * and does not record it; otherwise it stores the frame height in AppInfo. In both cases the
     * frame's top is then subtracted. Example: top 48 and bottom 1920 give a height of 1872, which
     * is stored, and screenHeight becomes 1872 − 48 = 1824.
     */
    protected void measureWindow(Activity activity) {
        Rect rectgle = new Rect();
        Window window = activity.getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rectgle);
        screenWidth = rectgle.width();
        screenHeight = rectgle.height();
        if (screenHeight == 0) {
            screenHeight = this.getWindowManager().getDefaultDisplay().getHeight();
        } else {
            AppInfo.setScreenHeight(screenHeight);
        }
        screenHeight = screenHeight - rectgle.top;
    }

    public int getScreenWidth() {
        return screenWidth;
    }

    public int getScreenHeight() {
        return screenHeight;
    }

    /**
     * Looks the view up again because a subclass's setContentView replaces the view found in
     * onCreate.
     */
    public void setMenuTitle(String title) {
        menuTextView = (TextView) findViewById(R.id.menu_textview);
        menuTextView.setText(title);
    }

    /**
     * When no kaoder_auth is stored, loggedIn becomes false and the shared account is left as it
     * was, not cleared. When it is present, every profile field is copied from appPrefs, with ""
     * or 0 for missing keys.
     */
    public void loadAccount() {
        if (account == null) {
            account = new Account();
        }
        loggedIn = (appPrefs.getString("kaoder_auth", null)) != null;
        if (loggedIn) {
            account.setEmail(appPrefs.getString("email", ""));
            account.setPassword(appPrefs.getString("password", ""));
            account.setAvatar(appPrefs.getString("avatar", ""));
            account.setUsername(appPrefs.getString("username", ""));
            account.setKaoder_auth(appPrefs.getString("kaoder_auth", ""));
            account.setPhoneNum(appPrefs.getString("phoneNum", ""));
            account.setStage(appPrefs.getString("stage", ""));
            account.setSex(appPrefs.getString("sex", ""));
            account.setSignature(appPrefs.getString("signature", ""));
            account.setIndustry(appPrefs.getString("industry", ""));
            account.setProvince(appPrefs.getString("province", ""));
            account.setUid(appPrefs.getString("uid", ""));
            account.setProvince_id(appPrefs.getInt("province_id", 0));
            account.setIndustry_id(appPrefs.getInt("industry_id", 0));
            account.setStage_id(appPrefs.getInt("stage_id", 0));
            account.setSex_id(appPrefs.getInt("sex_id", 0));
        }
    }

    /**
     * Call after the subclass's setContentView so the title bar and back button come from the new
     * layout; the button closes the screen with the slide-right transition.
     */
    public void initTitleBar() {
        titleBar = (RelativeLayout) findViewById(R.id.title_bar);
        menuButton = (ImageView) findViewById(R.id.menu_button);
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
            }
        });
    }

    /**
     * An existing dialog is reused, so width and height apply only when none has been created yet
     * or after dismissLoadingDialog. Failures while showing are printed and ignored.
     */
    public void showLoadingDialog(int width, int height) {
        try {
            if (loadingDialog == null) {
                loadingDialog = new LoadingDialog(this, width, height);
            }
            loadingDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same reuse rule as showLoadingDialog, but the dialog is built by LoadingDialog.create.
     */
    public void showDefaultLoadingDialog() {
        try {
            if (loadingDialog == null) {
                loadingDialog = LoadingDialog.create(this);
            }
            loadingDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clearing the field makes the next show call build a fresh dialog.
     */
    public void dismissLoadingDialog() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    /**
     * Inflates the empty layout at the measured screen size, appends it as the last child of the
     * list's parent and registers it as the list's empty view. type must not be null; "search"
     * also reveals the search block. Must run before showEmptyView and the show/hide content
     * methods, which use the fields set here.
     */
    public void setEmptyView(Activity activity, ListView listView, String type, String source) {
        emptyView = LayoutInflater.from(activity).inflate(R.layout.emptyview, null);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(getScreenWidth(), getScreenHeight());
        emptyView.setLayoutParams(params);
        ViewGroup vg = (ViewGroup) listView.getParent();
        vg.addView(emptyView, vg.getChildCount());

        emptyTitle = (TextView) emptyView.findViewById(R.id.title);
        emptyContent = (TextView) emptyView.findViewById(R.id.content);
        emptyIcon = (ImageView) emptyView.findViewById(R.id.icon);
        retryView = (TextView) emptyView.findViewById(R.id.retry);

        if (type.equals("search")) {
            searchLayout = (LinearLayout) emptyView.findViewById(R.id.search);
            searchLayout.setVisibility(View.VISIBLE);
        }
        listView.setEmptyView(emptyView);
    }

    @SuppressLint("NewApi")
    public void showEmptyView(String title, String content, int iconId) {
        emptyTitle.setText(title);
        emptyContent.setText(content);
        // An iconId of 0 removes the icon background instead of setting one.
        if (iconId != 0)
            emptyIcon.setBackgroundResource(iconId);
        else
            emptyIcon.setBackground(null);
        // searchLayout stays null unless setEmptyView was called with "search".
        if (searchLayout != null)
            searchLayout.setVisibility(View.GONE);
        // Taps on the empty view go to onClick and from there to clickHandler.
        emptyView.setOnClickListener(this);
    }

    /**
     * This method and showEmptyContent toggle only the title, content and icon; the empty view
     * itself and its retry view keep their current visibility.
     */
    public void hideEmptyContent() {
        emptyTitle.setVisibility(View.GONE);
        emptyContent.setVisibility(View.GONE);
        emptyIcon.setVisibility(View.GONE);
    }

    public void showEmptyContent() {
        emptyTitle.setVisibility(View.VISIBLE);
        emptyContent.setVisibility(View.VISIBLE);
        emptyIcon.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        // Passes a session continue window of 30 × 1000 = 30000 ms to the analytics agent.
        MobclickAgent.setSessionContinueMillis(30 * 1000);
        // The hook runs after the analytics resume, on every resume including the first.
        onSessionResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Reloads the shared account when returning to this screen, since another screen may have
        // changed the stored login data.
        loadAccount();
    }

    /**
     * Empty by default; subclasses override it to refresh on resume.
     */
    protected void onSessionResume() {
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        // Dismissed before super.onDestroy so the dialog is not left attached to a finishing
        // window.
        dismissLoadingDialog();
        super.onDestroy();
    }

    /***
     * 总管 Activity 各种结果返回，里面进行第三方分享回调
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is forwarded to the share API; an exception there is printed and does not
        // escape this callback.
        try {
            //友盟分享回调
            UMShareAPI.get(getApplicationContext()).onActivityResult(requestCode, resultCode, data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Any exception thrown while dispatching is printed, and the event is reported as not
        // handled (false).
        boolean handled = false;
        try {
            handled = super.dispatchTouchEvent(ev);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return handled;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the screen with the slide-right transition, and the key is still passed on
        // to super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v) {
        try {
            // Any exception, including when no clickHandler has been set, is printed and
            // swallowed.
            clickHandler.handleClick(v);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void dismissDialog(Dialog dialog) {
        // Accepts null and dialogs already closed; only a showing dialog is dismissed.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    public void showNetworkError(Context context) {
        CustomDialogToast.makeCustomToast(context, "网络不给力", 0, Toast.LENGTH_SHORT).show();
    }

    /**
     * Same toast as showNetworkError, but always built on the application context.
     */
    public void showDefaultNetworkError() {
        CustomDialogToast.makeCustomToast(getApplicationContext(), "网络不给力", 0, Toast.LENGTH_SHORT).show();
    }

    /**
     * 显示文字提示
     * @param message 文本
     */
    public void showToast(String message) {
        // Uses the custom toast style; showShortToast below uses the black style instead.
        Toast makeCustomToast = CustomDialogToast.makeCustomToast(
                getApplicationContext(), message, 0,Toast.LENGTH_SHORT);
        makeCustomToast.show();
    }

    /**
     * 显示文字提示
     * @param message 文本
     */
    public void showShortToast(String message) {
        CustomDialogToast.makeBlackToast(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
    }

    /**
     * 产生旋转的动画对象
     *
     * @return Animation object
     */
    public Animation createRotateAnimation() {
        Animation rotate = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.rotate_360);
        LinearInterpolator lin = new LinearInterpolator();
        // Linear interpolation makes the rotation run at a constant speed.
        rotate.setInterpolator(lin);
        return rotate;
    }

    /**
     * 执行旋转动画
     *
     * @param view ImageView object
     */
    public void showRotatingView(ImageView view) {
        view.setVisibility(View.VISIBLE);
        // A new animation is built on each call, so each call starts the spin from the beginning.
        Animation anim = createRotateAnimation();
        view.startAnimation(anim);
    }

    /**
     * 隐藏旋转动画
     *
     * @param rotatingView ImageView object
     */
    public void hideRotatingView(ImageView rotatingView) {
        rotatingView.setVisibility(View.GONE);
        rotatingView.clearAnimation();
    }

    /**
     * 主动隐藏输入法或者显示输入法
     *
     * @param show 是否需要显示输入法（false 隐藏）
     * @param view View对象
     */
    public void toggleSoftInput(final boolean show, final View view) {
        // The input method call is posted to the view's queue, so it runs after the current event
        // handling. Showing forces the keyboard for this view. Hiding uses the decor view's window
        // token, so it closes the keyboard whichever view has focus.
        view.post(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager)
                        getSystemService(Context.INPUT_METHOD_SERVICE);
                if (show) {
                    if (imm != null)
                        imm.showSoftInput(view, InputMethodManager.SHOW_FORCED);
                } else {
                    if (imm != null)
                        imm.hideSoftInputFromWindow(getWindow().getDecorView()
                                .getWindowToken(), 0);
                }
            }
        });
    }

    /**
     * Looks up the system status_bar_height dimension by name and returns it in pixels, or 0 when
     * the resource is not found.
     */
    public float getStatusBarHeight() {
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            return getResources().getDimension(resourceId);
        }
        return 0;
    }

    /**
     * Implemented by subclasses and assigned to clickHandler to receive clicks routed through
     * onClick.
     */
    public interface ClickHandler {
        public void handleClick(View target);
    }

}
