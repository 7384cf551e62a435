/*
 * Hosts the login and registration fragments on a stack and runs the work around them. That work
 * is fetching the profile after login, picking and cropping an avatar, and requesting storage
 * permission. loadUserInfo fetches the profile on an IO thread, fills the shared
 * BaseActivity.account, caches avatar images, saves the profile to preferences and registers for
 * push. Then, on the main thread, it either opens MyHome or clears preferences. The avatar flow
 * goes openLocalImage, then request 2 in onActivityResult, then cropImage, then request 3, whose
 * bitmap goes to registerFragment.
 */
package com.zenvivik.android.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.zenvivik.android.R;
import com.zenvivik.android.activitys.BaseActivity;
import com.zenvivik.android.activitys.FragmentStackActivity;
import com.zenvivik.android.appwidget.ApiClient;
import com.zenvivik.android.appwidget.ApiException;
import com.zenvivik.android.appwidget.StoragePaths;
import com.zenvivik.android.bean.Mresult;
import com.zenvivik.android.dialog.LoadingDialog;
import com.zenvivik.android.login.CropAvatarFragment;
import com.zenvivik.android.login.LoginRegisterFragment;
import com.zenvivik.android.login.RegisterSecondFragment;
import com.zenvivik.android.mipush.ReflectionInvoker;
import com.zenvivik.android.util.BitmapUtil;
import com.zenvivik.android.util.FileUtils;
import com.zenvivik.android.view.CustomDialogToast;

import rx.Subscription;
import rx.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登陆注册容器类，以堆栈方式承载各个Fragment
 */
public class LoginOrRegister extends FragmentStackActivity implements pub.devrel.easypermissions.EasyPermissions.PermissionCallbacks{

    /**
     * Non-null only while a loading dialog exists; hideLoading resets it so that the next
     * showLoading builds a fresh dialog.
     */
    protected LoadingDialog loader = null;
    private LoginRegisterFragment loginFragment;
    public RegisterSecondFragment registerFragment;
    private FrameLayout registerContainer;

    /**
     * Set to the picked image in request 2. On API 20 and above, cropImage replaces it with the
     * crop output file, which request 3 decodes when no bitmap comes back in the intent.
     */
    private Uri imageUri;

    private Bitmap cachedBitmap;

    /**
     * Per-user push settings, opened in loadUserInfo under a name built from the uid.
     */
    private SharedPreferences pushSettings;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_or_register);
        registerContainer = (FrameLayout) findViewById(R.id.fl_register_second);
        fragmentContainer = (FrameLayout) findViewById(R.id.fl_fragment_view);

        // These extras only set flags. The login fragment is shown only in the final else, so when
        // either source extra is present no fragment is added here. isLost is read only when
        // isFromMyHomePage is set.
        if(getIntent().getBooleanExtra("isFromMyHomePage",false)){
            isFromHomePage = true;
            if (getIntent().getBooleanExtra("isLost",false)) {
                isLost = true;
            }

        }else if (getIntent().getBooleanExtra("isFromBusinessCard",false)) {
            isFromBusinessCard = true;
        } else {
            showLoginFragment();
        }

    }
     /**
     * @param num 注册用户的手机号
     */
    public void setPhoneNum(String num){
        // Held until loadUserInfo copies it into account and preferences; it stays an empty string
        // if never set.
        this.phoneNum= num;
    }

    public String getPhoneNum(){
        return this.phoneNum;
    }


      /**
     * 让登陆 Fragment 以堆栈的方式放出 Activity里面
      */
    private void showLoginFragment() {
        // One instance is created lazily and reused, so each later call shows the same fragment
        // object; showRegisterFragment works the same way.
        if(loginFragment == null) {
            loginFragment = new LoginRegisterFragment();
        }
        showFragment(loginFragment);
    }

      /**
     * 让注册 Fragment 以堆栈的方式放出 Activity里面
      */
    public void showRegisterFragment() {
        if(registerFragment == null) {
            registerFragment = new RegisterSecondFragment();
        }
        showFragment(registerFragment);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Held so that onDestroy can unsubscribe and stop results from reaching a destroyed activity.
     */
    private Subscription loginTask;

    public void loadUserInfo(final ImageView avatarView) {

        // The callable runs on an IO thread because of subscribeOn, and onNext and onError run on
        // the main thread because of observeOn. An ApiException or JSONException thrown here,
        // including one for a key missing from user_info, ends in onError.
        loginTask = rx.Observable.fromCallable(new Callable<JSONObject>() {
            @Override
            public JSONObject call() throws ApiException, JSONException {
                JSONObject object = new ApiClient(LoginOrRegister.this).getProfile();
                // errno and errstr go into the shared result field, which onNext reads later to
                // choose between going home and showing the failure.
                result.setError(object.getInt("errno"), object.getString("errstr"));
                if (result.isRight()) {
                    JSONObject dataObject = object.getJSONObject("data");
                    JSONObject userinfoObject = dataObject.getJSONObject("user_info");

                    BaseActivity.account.setBAvatar(userinfoObject.getString("avatar"));
                    // String.replace swaps every occurrence of "big". For example,
                    // .../big/a_big.jpg becomes .../small/a_small.jpg.
                    BaseActivity.account.setSAvatar(userinfoObject.getString("avatar").replace("big", "small"));
                    BaseActivity.account.setAvatar(userinfoObject.getString("avatar"));
                    BaseActivity.account.setStage(userinfoObject.getString("stage"));
                    BaseActivity.account.setSex(userinfoObject.getString("sex"));
                    BaseActivity.account.setSignature(userinfoObject.getString("signature"));
                    BaseActivity.account.setIndustry(userinfoObject.getString("industry"));
                    BaseActivity.account.setProvince(userinfoObject.getString("province"));
                    BaseActivity.account.setUsername(userinfoObject.getString("username"));
                    BaseActivity.account.setUid(userinfoObject.getString("uid"));
                    BaseActivity.account.setProvince_id(userinfoObject.getInt("province_id"));
                    BaseActivity.account.setIndustry_id(userinfoObject.getInt("industry_id"));
                    BaseActivity.account.setStage_id(userinfoObject.getInt("stage_id"));
                    BaseActivity.account.setPhoneNum(phoneNum);

                    // The sex text maps to an id: 男 → 1, 女 → 0, 保密 → 2. Any other value leaves
                    // sex_id as it already was on account.
                    if (userinfoObject.getString("sex").equals("男")) {
                        BaseActivity.account.setSex_id(1);
                    } else if (userinfoObject.getString("sex").equals("女")) {
                        BaseActivity.account.setSex_id(0);
                    } else if (userinfoObject.getString("sex").equals("保密")) {
                        BaseActivity.account.setSex_id(2);
                    }


                    // All three downloads share one try block. A failure in one skips the ones
                    // after it, but the exception is only logged, so the profile is still saved
                    // and push is still set up.
                    try {
                        Bitmap bitmap = BitmapUtil.downloadBitmap(userinfoObject.getString("avatar"));
                        // The cache names derive from the big URL. The small and middle paths
                        // replace every "big" in the full local path, directory part included.
                        String path = getAvatarCachePath(userinfoObject.getString("avatar"));
                        saveBitmap(path, bitmap);

                        Bitmap bitmap1 = BitmapUtil.downloadBitmap(userinfoObject.getString("avatar").replace("big", "small"));
                        String path1 = path.replace("big", "small");
                        saveBitmap(path1, bitmap1);

                        Bitmap bitmap2 = BitmapUtil.downloadBitmap(userinfoObject.getString("avatar").replace("big", "middle"));
                        String path2 = path.replace("big", "middle");

                        saveBitmap(path2, bitmap2);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // apply writes asynchronously; account already holds the same values for this
                    // session.
                    BaseActivity.appPrefs.edit()
                            .putString("avatar", BaseActivity.account.getAvatar())
                            .putString("stage", BaseActivity.account.getStage())
                            .putString("sex", BaseActivity.account.getSex())
                            .putString("signature", BaseActivity.account.getSignature())
                            .putString("industry", BaseActivity.account.getIndustry())
                            .putString("username", BaseActivity.account.getUsername())
                            .putString("province", BaseActivity.account.getProvince())
                            .putString("phoneNum", BaseActivity.account.getPhoneNum())
                            .putString("uid", BaseActivity.account.getUid())
                            .putInt("province_id", BaseActivity.account.getProvince_id())
                            .putInt("province_id", BaseActivity.account.getProvince_id())
                            .putInt("industry_id", BaseActivity.account.getIndustry_id())
                            .putInt("stage_id", BaseActivity.account.getStage_id())
                            .putInt("sex_id", BaseActivity.account.getSex_id())
                            .apply();

                    // The name is the prefix, the uid and the int 0 concatenated, so uid "42"
                    // opens push_setting420.
                    pushSettings = LoginOrRegister.this.getSharedPreferences("push_setting"+ userinfoObject.getString("uid")+0, Context.MODE_PRIVATE);
                    //开启服务器推送
                    ReflectionInvoker invoker = new ReflectionInvoker();
                    // setAwakeServiceEnabled(false) is called through ReflectionInvoker, with the
                    // parameter type and value given as strings, before registerPush. The uid then
                    // becomes the push alias.
                    invoker.invokeMethod("com.xiaomi.mipush.sdk.MiPushClient", "setAwakeServiceEnabled",new String[]{ "boolean"}, new String[]{"false"});
                    com.xiaomi.mipush.sdk.MiPushClient.registerPush(LoginOrRegister.this, "YOUR_MIPUSH_APP_ID", "YOUR_MIPUSH_APP_KEY");
                    com.xiaomi.mipush.sdk.MiPushClient.setAlias(LoginOrRegister.this, userinfoObject.getString("uid"), null);
                    JSONArray forumset = new JSONArray();
                    // Forum ids are stored as a JSON array string under uid + "forumpush". A
                    // missing or empty value leaves forumset empty, so no topic is subscribed.
                    // Example: ["3","7"] subscribes to forumclassic3 and forumclassic7.
                    if(!pushSettings.getString(BaseActivity.account.getUid()+"forumpush", "").equals("")){
                        forumset = new JSONArray(pushSettings.getString(BaseActivity.account.getUid()+"forumpush", ""));
                    }
                    if (forumset!=null && forumset.length()>0) {
                        for (int i =0;i<forumset.length(); i++) {
                            com.xiaomi.mipush.sdk.MiPushClient.subscribe(LoginOrRegister.this, "forumclassic"+forumset.getString(i), null);
                        }
                    }
                    //删除缓存的 user_icon50 图片
                    FileUtils.deleteFileIfExists(StoragePaths.getAppDir(LoginOrRegister.this)+"user_icon50");
                }
                return object;
            }
        }).subscribeOn(Schedulers.io()).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new rx.Observer<JSONObject>() {
            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
                // Hides the same rotating view that onNext hides, so the spinner stops on either
                // outcome.
                hideRotatingView(avatarView);
                CustomDialogToast.makeCustomToast(LoginOrRegister.this, "登录失败，请重试",
                        0, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCompleted() {

            }

            @Override
            public void onNext(JSONObject jsonObject) {
                hideRotatingView(avatarView);
                // When result is not right, every entry in appPrefs is cleared, not only the
                // profile keys, and the server's errstr is shown.
                if (result.isRight()) {
                    goToHome();
                } else {
                    BaseActivity.appPrefs.edit().clear().apply();
                    CustomDialogToast.makeCustomToast(LoginOrRegister.this, result.getErrstr(),
                            0, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    public void goToHome() {
        // overridePendingTransition follows startActivity so the slide applies to this switch, and
        // finish removes this activity so that back from MyHome does not return to login.
        startActivity(new Intent(LoginOrRegister.this, MyHome.class));
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
        finish();
    }

    /**
     * 返回通过图片路径取回图片的保存路径
     * @param path
     * @return
     */
    private String getAvatarCachePath(String path){
        // The query string is cut at the last '?'. Example: .../u/a_big.png?v=2 becomes
        // .../u/a_big.png, giving the app dir plus a_big. Without mounted external storage the
        // method returns an empty string.
        if (path.indexOf("?")!=-1) {
            path = path.substring(0, path.lastIndexOf("?"));
        }
        String result = "";
        if(FileUtils.isExternalStorageMounted()) {
            result = StoragePaths.getAppDir(this) + FileUtils.getFileNameWithoutExtension(path);
        }
        return result;
    }

    /**
     * 保存Bitmap对象到指定路径
     * @param path
     * @param bitmap
     */
    public void saveBitmap(String path,Bitmap bitmap){
        // createNewFile returns false for an existing file, and FileOutputStream then overwrites
        // it, so each call replaces the earlier cache. PNG is lossless, so the quality value 100
        // has no effect. Any failure is only logged, and the stream is closed in finally.
        File file = new File(path);
        FileOutputStream out = null;
        try {
            file.createNewFile();
            out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally{
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 检查是否获得存储权限
     *
     * @return boolean 是否获得权限
     */
    private boolean checkStoragePermission() {
        // 高版本动态权限获取
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // On API 23 and above, a missing read permission triggers a request for both read and
            // write with code 1 and returns false; the override onPermissionsGranted(int, List) below calls
            // openLocalImage again.
            if (!pub.devrel.easypermissions.EasyPermissions.hasPermissions(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                pub.devrel.easypermissions.EasyPermissions.requestPermissions(this,
                        getString(R.string.get_permission),
                        1,
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE});
                return false;
            }
        }
        return true;
    }

    public void openLocalImage(){
        if(checkStoragePermission()){
            try {
                // An exception while showing the crop fragment only shows a toast; the activity
                // stays as it was.
                showFragment(new CropAvatarFragment());
            } catch(Exception e){
                CustomDialogToast.makeCustomToast(this, "未能成功打开本地文件",
                        0, Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request 2 carries a picked image in data, and request 3 carries the crop result. A null
        // data skips either case.
        switch (requestCode) {
            //打开本地图片
            case 2:
                if (data != null) {
                    try {
                        // A content URI becomes a file URI when its path resolves to a non-empty
                        // string; otherwise the original URI goes to cropImage. OutOfMemoryError
                        // is an Error rather than an Exception, so it needs its own catch to show
                        // the too-large toast.
                        imageUri = data.getData();
                        String localPath = FileUtils.getPathFromUri(getApplicationContext(), imageUri);
                        if(localPath!=null && !localPath.equals("")){
                            imageUri = Uri.fromFile(new File(localPath));
                        }
                        cropImage(imageUri);
                    } catch(Exception e){
                        e.printStackTrace();
                    } catch (OutOfMemoryError e) {
                        CustomDialogToast.makeCustomToast(this, "图片太大",
                                0, Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            //裁剪图片返回数据
            case 3:
                Bitmap bitmap;
                if (data != null) {
                    try {
                        // Here the loading dialog is hidden only on failure; on success it is left
                        // showing.
                        showLoading(this, getString(R.string.uploading_photos));
                        // 获取到裁剪后的图像
                        bitmap = data.getParcelableExtra("data");
                        // Below API 20 the crop activity returns the bitmap in the data extra.
                        // Otherwise that extra is null and the image is decoded from imageUri, the
                        // output file that cropImage set.
                        if (bitmap ==null) {
                            InputStream in = getContentResolver().openInputStream(imageUri);
                            try {
                                bitmap = BitmapFactory.decodeStream(in);
                            } finally {
                                if (in != null) {
                                    in.close();
                                }
                            }
                        }
                        registerFragment.setAvatar(bitmap);
                    } catch (Exception e) {
                        hideLoading();
                        showToast(getString(R.string.register_img_error));
                        e.printStackTrace();
                    } catch (Error e){
                        hideLoading();
                        showToast(getString(R.string.register_img_error));
                        e.printStackTrace();
                    }
                }
                break;
            default:
                break;
        }

    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // EasyPermissions calls this for any granted request, and it retries openLocalImage
        // whatever the request code.
        openLocalImage();
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the result to EasyPermissions, which then invokes onPermissionsGranted or
        // onPermissionsDenied on this activity.
        pub.devrel.easypermissions.EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * 裁剪图片方法实现
     *
     * @param uri
     */

    private void cropImage(Uri uri) {

        // The result of the system crop intent comes back to onActivityResult as request 3.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        // aspectX aspectY 是宽高的比例
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);

        // outputX outputY 是裁剪图片宽高
        intent.putExtra("outputX", 250);
        intent.putExtra("outputY", 250);

        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("noFaceDetection", true);
        // KITKAT_WATCH is API 20. From that level on imageUri is replaced, so request 3 reads the
        // crop file rather than the picked image.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH) {
            // 低版本直接返回裁剪后的图像数据
            intent.putExtra("return-data", true);
        } else {
            // 高版本将裁剪结果保存到本地文件
            intent.putExtra("return-data", false);
            imageUri = Uri.parse("file:///" + StoragePaths.getAppDir(this) + "regist_login_avatar.jpg");
            intent.putExtra("output", imageUri);
        }
        startActivityForResult(intent, 3);
    }


    /**
     * 显示风火轮
     *
     * @param context
     * @param Msg
     */
    public void showLoading(Context context, String Msg) {
        try {
            // The message is set only when the dialog is created, so a second call while loader
            // exists shows the dialog again with the old message.
            if (loader == null) {
                loader = LoadingDialog.create(context);
                Msg = Msg == null ? "" : Msg;
                loader.setMessage(Msg);
            }
            loader.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 隐藏风火轮图标
     */
    public void hideLoading() {
        if (loader != null) {
            loader.dismiss();
            loader = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unsubscribing drops any pending delivery so that onNext does not run after destroy.
        // Dismissing a showing dialog avoids a window leaked past the activity.
        if(loginTask!=null){
            loginTask.unsubscribe();
        }
        if(cachedBitmap!=null&&!cachedBitmap.isRecycled()){
            cachedBitmap.recycle();
            cachedBitmap =null;
        }
        if(loader!=null&&loader.isShowing()){
            loader.dismiss();
        }
    }

    /**
     * Written by the background callable and read by onNext on the main thread, which runs only
     * after the callable has returned.
     */
    private Mresult result = new Mresult();
    public String statusText = "";
    public boolean isReady = false;
    /**
     * isLost, isFromHomePage and isFromBusinessCard are set from intent extras in onCreate and are
     * otherwise false.
     */
    public boolean isLost = false;
    public boolean isFromHomePage = false;
    public boolean isFromBusinessCard = false;
    private String phoneNum = "";
}
