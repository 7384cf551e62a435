/*
 * Shows a web page in a WebView and lets that page upload an image and get its URL back through a
 * script callback. pickImage stores the callback id, avatar flag, upload token and crop size, then
 * opens a picker once storage permission is held (request 2). onActivityResult then follows one of
 * three paths: the in-app CropView, the system crop activity (request 3), or a downsampled decode.
 * Each path can end in uploadImage. uploadImage sends the base64 bitmap on an IO thread and calls
 * callbackforuploadavatar or callbackforuploadimg in the page. All these steps share pickedBitmap
 * and the fields set by pickImage, so a new pickImage call overwrites the pending request's state.
 */
package com.zenvivik.android.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.pedant.SafeWebViewBridge.InjectedChromeClient;

import com.zenvivik.android.R;
import com.zenvivik.android.activitys.BaseActivity;
import com.zenvivik.android.appwidget.ApiClient;
import com.zenvivik.android.appwidget.HostJsScope;
import com.zenvivik.android.appwidget.StoragePaths;
import com.zenvivik.android.dialog.LoadingDialog;
import com.zenvivik.android.util.FileUtils;
import com.zenvivik.android.util.BitmapUtil;
import com.zenvivik.android.history.HistoryRecord;
import com.zenvivik.android.history.HistoryRecorder;
import com.zenvivik.android.materialloadingprogressbar.CircleProgressBar;
import com.zenvivik.android.view.CropView;
import com.zenvivik.android.view.CustomDialogToast;

import rx.Subscription;

import pub.devrel.easypermissions.EasyPermissions;

import java.io.File;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;

public class BusinessCardWebView extends BaseActivity implements EasyPermissions.PermissionCallbacks {


    /**
     * The URL actually loaded, after the scheme is added; the history thread reads it.
     */
    String currentUrl;
    private Intent launchIntent;
    private WebView webView;
    private String initialUrl;
    private CircleProgressBar loadingBar;
    private LinearLayout cropLayout;
    private CropView cropView;
    private TextView cropYesButton;
    private TextView cropNoButton;
    private Bitmap pickedBitmap;
    private LoadingDialog loader;
    private Uri selectedUri;
    /**
     * Passed back as the first argument of the page's script callback.
     */
    private String callbackId;
    private Subscription uploadSubscription;
    private Uri outputUri;
    /**
     * True only when pickImage got a positive width and height; it selects one of the cropping
     * paths.
     */
    private boolean useCropView = false;
    private boolean isAvatarUpload = false;
    /**
     * Lets onStart skip the activation check on the activity's first start.
     */
    private boolean firstStart = true;
    private int cropWidth = 0;
    private int cropHeight = 0;
    /**
     * Sent only with non-avatar uploads.
     */
    private String uploadToken;
    private String pendingCallback = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_business_card_web_view);

        initTitleBar();
        launchIntent = getIntent();

        initWebView();
        cropView = (CropView) findViewById(R.id.crop_view);
        cropLayout = (LinearLayout) findViewById(R.id.ll_crop_view);
        cropYesButton = (TextView) findViewById(R.id.tv_crop_view_yes);
        cropNoButton = (TextView) findViewById(R.id.tv_crop_view_no);

    }

    @SuppressLint("NewApi")
    private void initWebView() {
        // If the extra is missing or empty, loadPage loads nothing and records no history.
        initialUrl = launchIntent.getStringExtra("url");
        webView = (WebView) findViewById(R.id.webView);
        loadingBar = (CircleProgressBar) findViewById(R.id.loadingImageView);
        loadingBar.setColorSchemeResources(R.color.newblue, R.color.newred);
        // Runs only below API 17. Both Exception and Error are caught so WebView setup goes on if
        // the removal fails.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                webView.removeJavascriptInterface("searchBoxJavaBridge_");//移除默认注册的js接口
            } catch (Exception e) {
                e.printStackTrace();
            } catch (Error e) {
                e.printStackTrace();
            }
        }
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The spinner is stopped both here and in onReceivedError, so it does not keep
                // spinning after a failed load.
                loadingBar.setVisibility(View.GONE);
                loadingBar.stop();
                setMenuTitle(view.getTitle());
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                loadingBar.setVisibility(View.GONE);
                loadingBar.stop();
            }

        });
        // Registers the page-side bridge under the name "native", with HostJsScope as its scope.
        webView.setWebChromeClient(new InjectedChromeClient("native", HostJsScope.class));
        loadPage();
    }

    private void loadPage() {
        currentUrl = initialUrl;
        if (currentUrl != null && !"".equals(currentUrl)) {
            if (currentUrl.startsWith("http://") || currentUrl.startsWith("https://")) {
                webView.loadUrl(currentUrl);
            } else {
                currentUrl = "http://" + currentUrl;
                webView.loadUrl(currentUrl);
            }
            loadingBar.setVisibility(View.VISIBLE);
            loadingBar.start();
            // Writes history on a separate thread so the insert stays off the main thread. The URL
            // is also used as the title, because the page title is not known yet.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    HistoryRecord history = new HistoryRecord();
                    history.setUrl(currentUrl);
                    history.setTitle(currentUrl);
                    HistoryRecorder recorder = new HistoryRecorder(BusinessCardWebView.this);
                    recorder.insert(history);
                }
            }).start();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 2 comes from the picker opened in onPermissionsGranted; code 3 comes from
        // the system crop started in cropImage.
        switch (requestCode) {
            case 2:
                // data is null when the picker is cancelled, so nothing is uploaded and the page
                // is not called back.
                if (data != null) {
                    selectedUri = data.getData();
                    // With a crop size, a non-avatar pick uses the in-app CropView and an avatar
                    // pick uses the system crop. Without a size, the image is decoded and uploaded
                    // directly.
                    if (useCropView) {
                        if (!isAvatarUpload) {
                            cropLayout.setVisibility(View.VISIBLE);
                            cropView.of(selectedUri).asSquare()
                                    .withOutputSize(cropWidth, cropHeight).initialize(this);
                            // One listener serves both buttons: only "yes" takes the cropped
                            // output and uploads it, and either button hides the crop panel.
                            View.OnClickListener onClickListener = new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    switch (v.getId()) {
                                        case R.id.tv_crop_view_yes:
                                            pickedBitmap = cropView.getOutput();
                                            uploadImage();
                                            break;
                                        default:
                                            break;
                                    }

                                    cropLayout.setVisibility(View.GONE);
                                }
                            };
                            cropYesButton.setOnClickListener(onClickListener);
                            cropNoButton.setOnClickListener(onClickListener);
                        } else {
                            // The system crop is given a file URI, so the content URI is resolved
                            // to a path first; if no path resolves, the pick is dropped.
                            String avatarPath = FileUtils.getPathFromUri(
                                    getApplicationContext(), selectedUri);
                            if (avatarPath != null && !avatarPath.equals("")) {
                                selectedUri = Uri.fromFile(new File(avatarPath));
                                cropImage(selectedUri, cropWidth, cropHeight);
                            }
                        }
                    } else {
                        decodeSampledBitmap(selectedUri);
                        uploadImage();
                    }
                }
                break;
            case 3:
                try {
                    // On older releases the crop returns the bitmap in the "data" extra. Otherwise
                    // it is decoded from the file written to outputUri.
                    pickedBitmap = data != null ? (Bitmap) data.getParcelableExtra("data") : null;
                    if (pickedBitmap == null) {
                        InputStream in = getContentResolver().openInputStream(outputUri);
                        try {
                            pickedBitmap = BitmapFactory.decodeStream(in);
                        } finally {
                            if (in != null) {
                                in.close();
                            }
                        }
                    }
                    // If anything above throws, for example when the output file cannot be opened,
                    // the upload is skipped and the page is not called back.
                    uploadImage();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            default:
                break;
        }
    }

    @SuppressLint("NewApi")
    private void cropImage(Uri uri, int outputX, int outputY) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", outputX);
        intent.putExtra("outputY", outputY);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("noFaceDetection", true);// 人脸检测
        // KITKAT_WATCH is API 20. From that level on, the crop result is written to a file instead
        // of being returned in the intent.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH) {
            intent.putExtra("return-data", true);
        } else {
            intent.putExtra("return-data", false);
            // The same file name is reused, so each crop overwrites the previous output.
            outputUri = Uri.parse("file:///" + StoragePaths.getAppDir(this) + "regist_login_avatar.jpg");
            intent.putExtra("output", outputUri);
        }
        startActivityForResult(intent, 3);
    }

    /**
     * Shows the loading dialog, then encodes pickedBitmap to base64 and calls ApiClient on an IO
     * thread. The result is delivered on the main thread, where the page is called back and the
     * bitmap is recycled in every branch.
     */
    private void uploadImage() {
        showLoading(this, this.getString(R.string.uploading_photos));
        // The subscription is kept so onDestroy can unsubscribe before the observer touches views.
        uploadSubscription = rx.Observable
                .fromCallable(new Callable<JSONObject>() {

                    public JSONObject call() {
                        return buildUploadResult();
                    }

                    public JSONObject buildUploadResult() {
                        JSONObject json;
                        if (isAvatarUpload) {
                            json = new ApiClient(getApplicationContext())
                                    .uploadAvatar(BitmapUtil.encodeBase64(pickedBitmap));
                        } else {
                            json = new ApiClient(getApplicationContext())
                                    .uploadQrcode(BitmapUtil.encodeBase64(pickedBitmap), uploadToken);
                        }
                        return json;
                    }
                })
                .subscribeOn(rx.schedulers.Schedulers.io())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new rx.Observer<JSONObject>() {
                    public void onCompleted() {
                    }

                    public void onError(Throwable e) {
                        dismissLoading();
                        showNetworkError(getApplicationContext());
                        if (webView != null) {
                            if (isAvatarUpload) {
                                // On failure the page still gets its callback, with an empty
                                // string in place of the URL.
                                webView.loadUrl("javascript:callbackforuploadavatar(\"" + callbackId + "\",\"\")");
                            } else {
                                webView.loadUrl("javascript:callbackforuploadimg(\"" + callbackId + "\",\"\")");
                            }
                        }
                        recycleBitmap();
                    }

                    public void onNext(JSONObject result) {
                        try {
                            dismissLoading();
                            // Success requires a non-null result with errno 0. If errno is
                            // anything else, only the error toast is shown and no script callback
                            // is made.
                            if (webView != null && result != null && result.getInt("errno") == 0) {
                                if (isAvatarUpload) {
                                    // Avatar uploads read data.avatar and other uploads read
                                    // data.fileurl. A missing key throws and falls into the catch
                                    // below.
                                    String url = result.getJSONObject("data").getString("avatar");
                                    webView.loadUrl("javascript:callbackforuploadavatar(\"" + callbackId + "\",\"" + url + "\")");
                                } else {
                                    String url = result.getJSONObject("data").getString("fileurl");
                                    webView.loadUrl("javascript:callbackforuploadimg(\"" + callbackId + "\",\"" + url + "\")");
                                }
                            } else {
                                showNetworkError(getApplicationContext());
                            }
                            recycleBitmap();
                        } catch (Exception e) {
                            if (webView != null) {
                                if (isAvatarUpload) {
                                    webView.loadUrl("javascript:callbackforuploadavatar(\"" + callbackId + "\",\"\")");
                                } else {
                                    webView.loadUrl("javascript:callbackforuploadimg(\"" + callbackId + "\",\"\")");
                                }
                            }

                            recycleBitmap();
                            showNetworkError(getApplicationContext());
                            e.printStackTrace();
                        }
                    }
                });
    }

    // HostJsScope 调用：记下回调与裁剪尺寸，取得存储权限后打开图库（onPermissionsGranted）
    public void pickImage(String callbackId, boolean avatar, String tempId, int width, int height) {
        // These fields are read later by onActivityResult and uploadImage. For example, width 300
        // and height 300 make useCropView true, while width 0 makes it false and the image is
        // uploaded uncropped.
        this.callbackId = callbackId;
        isAvatarUpload = avatar;
        uploadToken = tempId;
        cropWidth = width;
        cropHeight = height;
        useCropView = width > 0 && height > 0;
        if (EasyPermissions.hasPermissions(this, android.Manifest.permission.READ_EXTERNAL_STORAGE)) {
            // If the permission is already held, the granted callback is called directly; it
            // ignores its request code and list, so null is accepted.
            onPermissionsGranted(1, null);
        } else {
            // The answer comes back through onRequestPermissionsResult, which hands it to
            // EasyPermissions and reaches onPermissionsGranted or onPermissionsDenied.
            EasyPermissions.requestPermissions(this, getString(R.string.get_permission), 1, android.Manifest.permission.READ_EXTERNAL_STORAGE);
        }
    }

    /**
     * Nulls the field after recycling so the next decodeSampledBitmap call decodes a new image
     * instead of reusing a recycled one.
     */
    private void recycleBitmap() {
        if (pickedBitmap != null) {
            if (!pickedBitmap.isRecycled()) {
                pickedBitmap.recycle();
            }
            pickedBitmap = null;
        }
    }

    /**
     * Decodes only when no bitmap is held, in two passes: the first reads only the bounds and the
     * second decodes with a sample size chosen from them. The stream is reopened for the second
     * pass because the first one consumed it.
     */
    private void decodeSampledBitmap(Uri tempUri2) {
        try {
            if (pickedBitmap == null) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                options.inPurgeable = true;
                options.inInputShareable = true;

                InputStream cursor = getContentResolver().openInputStream(tempUri2);
                try {
                    BitmapFactory.decodeStream(cursor, null, options);
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                // Calculate inSampleSize
                if (options.outHeight > 1400 || options.outWidth > 1400) {
                    options.inSampleSize = 2;
                }
                if (options.outHeight > 2100 || options.outWidth > 2100) {
                    options.inSampleSize = 3;
                }
                if (options.outHeight > 3000 || options.outWidth > 3000) {
                    options.inSampleSize = 4;
                }
                if (options.outHeight > 5000 || options.outWidth > 5000) {
                    options.inSampleSize = 8;
                }

                options.inJustDecodeBounds = false;

                InputStream stream = getContentResolver().openInputStream(tempUri2);
                try {
                    pickedBitmap = BitmapFactory.decodeStream(stream, null, options);
                } finally {
                    if (stream != null) {
                        stream.close();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            CustomDialogToast.makeCustomToast(this, "图片太大", 0, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unsubscribing stops a pending upload from calling back into the WebView after the
        // activity is gone.
        if (uploadSubscription != null) {
            uploadSubscription.unsubscribe();
        }
        cropView = null;
        recycleBitmap();
        dismissLoading();
    }

    /**
     * The dialog is created once and reused; the message is applied only when it is created.
     * dismissLoading clears the field so the next call creates a new dialog.
     */
    public void showLoading(Context activity, String message) {
        try {
            if (loader == null) {
                loader = LoadingDialog.create(activity);
                message = message == null ? "" : message;
                loader.setMessage(message);
            }
            loader.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void dismissLoading() {
        if (loader != null) {
            loader.dismiss();
            loader = null;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // On later starts, if the stored "activation_success" flag is set, the flag is removed so
        // it takes effect only once, and the activity finishes.
        if (!firstStart) {
            if (appPrefs.getBoolean("activation_success", false)) {
                appPrefs.edit().remove("activation_success").apply();
                finish();
            }
        }
        firstStart = false;
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        try {
            // Below API 20, images are picked with ACTION_PICK on external media; otherwise
            // ACTION_OPEN_DOCUMENT is used. Both use request code 2, which onActivityResult
            // handles.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH) {
                Intent i = new Intent(Intent.ACTION_PICK,
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                i.setType("image/*");
                startActivityForResult(i, 2);
                overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
            } else {
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
                startActivityForResult(intent, 2);
            }
        } catch (Exception e) {
            CustomDialogToast.makeCustomToast(getApplicationContext(), "未能成功打开本地文件",
                    0, Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarding the result is what lets EasyPermissions call onPermissionsGranted or
        // onPermissionsDenied.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // WebView.onResume and onPause exist from API 11, which is why the check is "greater than
        // API 10".
        if (webView != null && Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1)
            webView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (webView != null && Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1)
            webView.onPause();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes an open in-app crop panel first, dropping the pick, instead of leaving the
        // page.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && cropLayout != null && cropLayout.isShown()) {
            cropLayout.setVisibility(View.GONE);
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

}
