package com.zenvivik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zenvivik.android.activity.LoginOrRegister;
import com.zenvivik.android.activity.MyHome;
import com.zenvivik.android.activitys.SplashActivity;
import com.zenvivik.android.activitys.UserAgreementActivity;
import com.zenvivik.android.activitys.UserHomeSettingActivity;
import com.zenvivik.android.activitys.forgetpwd.ForgetPwdEmail1Activity;
import com.zenvivik.android.activitys.forgetpwd.ForgetPwdEmail2Activity;
import com.zenvivik.android.activitys.forgetpwd.ForgetPwdPhoneNum1Activity;
import com.zenvivik.android.activitys.forgetpwd.ForgetPwdPhoneNum3Activity;
import com.zenvivik.android.appwidget.ApiClient;
import com.zenvivik.android.appwidget.StoragePaths;
import com.zenvivik.android.login.RegisterSecondFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

/** The account jobs: log in, register, forgot password, log out, the user agreement. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest extends ServerTestBase {

    private static SharedPreferences prefs() {
        return app().getSharedPreferences("zenvivik", Context.MODE_PRIVATE);
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    private static void logIn(Activity login, String phone, String password) {
        type(login, R.id.tv_login_phone_num, phone);
        type(login, R.id.tv_login_pwd, password);
        click(login, R.id.rl_login_enter);
    }

    @Test
    public void aWrongPasswordShowsTheServersMessage() {
        Activity login = Robolectric.buildActivity(LoginOrRegister.class).setup().get();
        logIn(login, "13900000001", "wrong-one");
        waitFor("error toast", () -> latestToastText().contains("密码错误"));
        assertEquals("", prefs().getString("kaoder_auth", ""));
    }

    @Test
    public void logInStoresTheTokenAndProfileAndOpensHome() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Activity login = Robolectric.buildActivity(LoginOrRegister.class).setup().get();
        logIn(login, "13900000001", "abc12345");
        waitForStarted(MyHome.class);
        assertNotEquals("", prefs().getString("kaoder_auth", ""));
        // the token stands for the password, which is not kept on the device
        assertFalse(prefs().contains("password"));
        assertEquals("小王", prefs().getString("username", ""));
        assertTrue(new File(StoragePaths.getAppDir(app()) + "avatar_2_middle").exists());
    }

    @Test
    public void registerWithTheSmsCodeThenProfileOpensHome() throws Exception {
        String phone = "13600000009";
        LoginOrRegister login = Robolectric.buildActivity(LoginOrRegister.class).setup().get();
        click(login, R.id.tv_register_text);
        type(login, R.id.tv_register_phone_num, phone);
        click(login, R.id.tv_register_time);
        // the app holds the code's digest once its button shows again
        waitFor("SMS code", () -> smsCode(phone) != null && login.findViewById(R.id.tv_register_time).getVisibility() == View.VISIBLE);
        String code = smsCode(phone);

        type(login, R.id.tv_register_verification, code.equals("000000") ? "111111" : "000000");
        click(login, R.id.rl_register_next);
        waitFor("wrong code refused", () -> latestToastText().contains(login.getString(R.string.register_verification_code_error)));

        type(login, R.id.tv_register_verification, code);
        click(login, R.id.rl_register_next);
        waitFor("second step", () -> login.findViewById(R.id.tv_register_username) != null);
        RegisterSecondFragment second = null;
        for (android.support.v4.app.Fragment f : login.getSupportFragmentManager().getFragments()) {
            if (f instanceof RegisterSecondFragment) {
                second = (RegisterSecondFragment) f;
            }
        }
        type(login, R.id.tv_register_username, "新用户");
        type(login, R.id.tv_register_pwd, "secret88");
        click(login, R.id.tv_register_woman);
        second.setAvatar(Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888));
        click(login, R.id.rl_register_over);
        waitForStarted(MyHome.class);
        assertEquals("新用户", prefs().getString("username", ""));
        assertFalse(prefs().contains("password"));

        JSONObject again = new ApiClient().login(phone, "secret88");
        assertEquals(0, again.getInt("errno"));
    }

    @Test
    public void registerWithoutTappingAGenderKeepsItSecret() {
        String phone = "13600000010";
        LoginOrRegister login = Robolectric.buildActivity(LoginOrRegister.class).setup().get();
        click(login, R.id.tv_register_text);
        type(login, R.id.tv_register_phone_num, phone);
        click(login, R.id.tv_register_time);
        waitFor("SMS code", () -> smsCode(phone) != null && login.findViewById(R.id.tv_register_time).getVisibility() == View.VISIBLE);
        type(login, R.id.tv_register_verification, smsCode(phone));
        click(login, R.id.rl_register_next);
        waitFor("second step", () -> login.findViewById(R.id.tv_register_username) != null);
        // the secret tab shows selected, and no gender is tapped
        assertEquals(0xff333333, ((TextView) login.findViewById(R.id.tv_register_secret)).getCurrentTextColor());
        type(login, R.id.tv_register_username, "不说性别");
        type(login, R.id.tv_register_pwd, "secret88");
        click(login, R.id.rl_register_over);
        waitForStarted(MyHome.class);
        assertEquals("保密", server.store().byPhone(phone).sex());
    }

    @Test
    public void forgotPasswordByPhoneSetsANewPasswordThatLogsIn() throws Exception {
        String phone = "13700000002";
        Activity first = Robolectric.buildActivity(ForgetPwdPhoneNum1Activity.class).setup().get();
        type(first, R.id.et_phone_num_forget_pnum, phone);
        click(first, R.id.tv_phone_forget_send_num_m);
        // the code the server logged, once the app has its answer (it checks the code against it)
        waitFor("SMS code", () -> smsCode(phone) != null && latestToastText().contains("验证码已发送"));
        type(first, R.id.et_phone_forget_checked_num, smsCode(phone));
        click(first, R.id.ll_phone_num_forget_next);
        Intent next = waitForStarted(ForgetPwdPhoneNum3Activity.class);

        Activity third = Robolectric.buildActivity(ForgetPwdPhoneNum3Activity.class, next).setup().get();
        // a pasted password of 30 characters is cut to the 20 allowed
        type(third, R.id.et_forget_pwd_phone_num_pwd, "abcdefghij0123456789abcdefghij");
        assertEquals("abcdefghij0123456789", ((EditText) third.findViewById(R.id.et_forget_pwd_phone_num_pwd)).getText().toString());
        type(third, R.id.et_forget_pwd_phone_num_pwd, "newpass77");
        type(third, R.id.et_forget_pwd_phone_num_pwd2, "newpass77");
        click(third, R.id.rl_forget_pwd_phone_num_enter);
        waitFor("password changed", () -> {
            try {
                return new ApiClient().login(phone, "newpass77").getInt("errno") == 0;
            } catch (Exception e) {
                return false;
            }
        });
        assertNotEquals(0, new ApiClient().login(phone, "pass6666").getInt("errno"));
    }

    @Test
    public void forgotPasswordByEmailOpensTheMailPage() {
        Activity first = Robolectric.buildActivity(ForgetPwdEmail1Activity.class).setup().get();
        type(first, R.id.et_forget_pwd_email_address, "wang@example.com");
        click(first, R.id.bt_forget_pwd_email_enter);
        Intent next = waitForStarted(ForgetPwdEmail2Activity.class);
        assertEquals("http://mail.example.com", next.getStringExtra("emailUrl"));
    }

    @Test
    public void logOutEndsTheTokenAndTheNextStartShowsLogin() throws Exception {
        String token = new ApiClient().login("13800000000", "123456").getString("kaoder_auth");
        prefs().edit().putString("kaoder_auth", token).commit();
        Activity settings = Robolectric.buildActivity(UserHomeSettingActivity.class).setup().get();
        click(settings, R.id.ll_setting_logout);
        ShadowDialog.getLatestDialog().findViewById(R.id.right).performClick();
        waitFor("logged out", () -> !prefs().contains("kaoder_auth"));
        assertEquals(101, new ApiClient(app()).getProfile().getInt("errno"));

        app().getSharedPreferences("isFirstStart", Context.MODE_PRIVATE).edit().putInt("isFirst2.3.5", 1).commit();
        Robolectric.buildActivity(SplashActivity.class).setup();
        waitForStarted(LoginOrRegister.class);
    }

    @Test
    public void theUserAgreementPageShowsTheAgreement() {
        Activity login = Robolectric.buildActivity(LoginOrRegister.class).setup().get();
        click(login, R.id.tv_register_text);
        click(login, R.id.ll_service_agreement);
        Intent intent = waitForStarted(UserAgreementActivity.class);
        Activity page = Robolectric.buildActivity(UserAgreementActivity.class, intent).setup().get();
        TextView content = page.findViewById(R.id.tv_user_agreenment_content);
        assertTrue(content.getText().toString().startsWith("用户协议"));
        assertTrue(content.isShown());
    }
}
