/*
 * Runs the screen for writing a new post or editing an existing one, as a small state machine kept
 * in params under thread_type and from_type. A new post starts at the link step (0,0), moves to
 * the text step (1) once a pasted link has been read, and submits from there. An edited post loads
 * into the editor (2,1), turns its text into HTML on Next, then shows the cover choice (2,2) and
 * submits. Every network or decoding step runs on its own Thread as a Task and reports back
 * through the static uiHandler as a message with what 1 and a result code in arg1. Pictures are
 * uploaded as soon as they are added, and urlMap links each local tag or file path to its uploaded
 * URL so the editor step can swap them into the HTML.
 */
package com.zenvivik.android.activity;

import android.annotation.TargetApi;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.zenvivik.android.R;
import com.zenvivik.android.activitys.DraftsActivity;
import com.zenvivik.android.activitys.fragment.EditFragment;
import com.zenvivik.android.activitys.fragment.ImageFragment;
import com.zenvivik.android.activitys.fragment.LinkFragment;
import com.zenvivik.android.activitys.fragment.TextFragment;
import com.zenvivik.android.appwidget.ApiClient;
import com.zenvivik.android.bean.ThreadContent;
import com.zenvivik.android.net.NetworkHelper;
import com.zenvivik.android.dialog.LoadingDialog;
import com.zenvivik.android.dialog.ProgressDialog;
import com.zenvivik.android.util.BitmapUtil;
import com.zenvivik.android.util.FileUtils;
import com.zenvivik.android.view.CustomDialogToast;
import com.umeng.analytics.MobclickAgent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 新建一个帖子,编辑一个帖子的界面
 */
public class NewThread extends android.support.v4.app.FragmentActivity implements pub.devrel.easypermissions.EasyPermissions.PermissionCallbacks {
    /**
     * Request codes matched in onActivityResult to tell a camera shot from a gallery pick.
     */
    private final static int TAKE_CAMERA = 2;
    private final static int TAKE_ALBUM = 1;
    /**
     * Static, so worker tasks reach it without holding the activity. onCreate points it at the
     * newest instance's handler, and onDestroy sets it to null, after which Task.send drops
     * results.
     */
    static NewThread.UiHandler uiHandler;
    public SharedPreferences prefs;
    public Html.ImageGetter imageGetter;
    /**
     * Holds the fields that SubmitTask sends (fid, title, message, pid, link, coversrc, imglist
     * and the defaults set in onCreate). It also holds the step flags thread_type and from_type,
     * which onKeyDown and NextClickListener read.
     */
    Map<String, Object> params; //用来存放各个变量
    LinkFragment linkFragment; //引用碎片
    ScrollView scrollView; //滚动条
    TextFragment textFragment;
    EditFragment editFragment;
    boolean fromForum;
    int threadId;
    /**
     * True exactly when the intent carried a nonzero id; SubmitTask then adds that id to the form
     * as tid.
     */
    boolean editMode;
    protected LoadingDialog loadingDialog = null;
    protected ProgressDialog progressDialog = null;
    /**
     * Up to nine 100-pixel-wide thumbnails of camera photos, filled by handleCameraResult.
     */
    List<Bitmap> bitmaps = new ArrayList<>();
    private boolean backToForum;
    private TextView exitButton;
    private TextView nextButton;
    private ImageView loadingIcon;
    private ImageFragment imageFragment;
    private Animation rotateAnimation;
    private List<String> imagePaths;
    private TextView draftCountText;
    private LinearLayout draftCountLayout;
    /**
     * Maps each picture's tag (a camera tag or a picked file path) to the URL its upload returned.
     * It is filled by the 102 handler on the UI thread and read by NextStepTask on a worker
     * thread.
     */
    private Map<String, String> urlMap = new android.support.v4.util.ArrayMap<>();
    /**
     * Kept from the gallery pick so that onPermissionsGranted can carry on with it once storage
     * access is allowed.
     */
    private Uri photoUri;
    private List<String> localImageTags = new ArrayList<>(); //这里的本地照片标记是通过手机相册或摄影照片
    /**
     * Concurrent because PathUploadTask writes it from a worker thread while the handler removes
     * entries on the UI thread.
     */
    private Map<String, Runnable> pendingRunnables = new java.util.concurrent.ConcurrentHashMap<>(); // 各上传线程按标记存入
    public RelativeLayout draftCountBar;
    private NetworkHelper networkHelper = new NetworkHelper();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_new_thread);

        exitButton = (TextView) findViewById(R.id.tv_new_thread_exit);
        nextButton = (TextView) findViewById(R.id.tv_new_thread_next);
        loadingIcon = (ImageView) findViewById(R.id.iv_new_thread_next_loading);
        scrollView = (ScrollView) findViewById(R.id.sv_new_thread_scroll);

        draftCountBar = (RelativeLayout) findViewById(R.id.rl_thread_draft_count);
        draftCountText = (TextView) findViewById(R.id.tv_thread_draft_count);
        draftCountLayout = (LinearLayout) findViewById(R.id.ll_thread_draft_count);
        params = new android.support.v4.util.ArrayMap<>();

        imagePaths = new ArrayList<>();

        fromForum = getIntent().getBooleanExtra("isFromForum", false);
        backToForum = getIntent().getBooleanExtra("isBackToForum", true);
        // An id of 0, which is the default when the extra is absent, means a new post; any other
        // id opens that post for editing.
        threadId = getIntent().getIntExtra("id", 0);
        if (threadId != 0) editMode = true;
        else editMode = false;
        // fid defaults to -1 when the intent has none; LoadThreadTask later converts this value
        // back to an int through its text.
        params.put("fid", getIntent().getIntExtra("fid", -1));
        // Empty defaults, so that the 105 handler's coversrc check and the submitted form have
        // these keys even when no link was read.
        params.put("coversrc", "");
        params.put("reason", "");
        params.put("onePicUrl", "");
        // onStart reads prefs and runs after onCreate, so prefs is set before its first use.
        prefs = getSharedPreferences("zenvivik", MODE_PRIVATE);
        // The handler is created here on the UI thread, so its messages and posted runnables run
        // on that thread.
        uiHandler = new NewThread.UiHandler(NewThread.this);

        //取消按钮的点击事件
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel closes the screen at any step. Threads already running keep going and
                // drop their results once onDestroy has cleared the handler.
                finish();
            }
        });

        //注意这里的按钮的逻辑控制
        nextButton.setOnClickListener(new NextClickListener(this));

        // A new post starts at the link step and asks how many drafts exist; an edit goes straight
        // to the editor and loads the post.
        if (!editMode) {
            showLinkFragment();
            fetchDraftCount();
        } else {
            showEditFragment();
            loadThreadContent();
        }
    }

    /**
     * isShown is false if the bar or any of its ancestors is hidden, so this hides the bar only
     * when it is on screen.
     */
    public void hideDraftCount() {
        if (draftCountBar.isShown()) draftCountBar.setVisibility(View.GONE);
    }

    /**
     * Last step of an edit: it puts the reused cover-choice fragment into the single container and
     * sets the state to (2,2), so the next click on Next submits. commitAllowingStateLoss lets the
     * switch happen after the activity state was saved, where commit would throw.
     */
    final void showImageFragment() {
        android.support.v4.app.FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        if (imageFragment == null) {
            imageFragment = new ImageFragment();
        }
        fragmentTransaction.replace(R.id.fg_new_thread_link_1, imageFragment);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            fragmentTransaction.commitAllowingStateLoss();
        } else {
            fragmentTransaction.commit();
        }
        params.put("thread_type", 2);
        params.put("from_type", 2);
    }

    /**
     * Stored here under its tag and run by the handler once the upload URL for that tag arrives
     * (code 102).
     */
    public void setPendingImage(Bitmap bitmap, String tag) {
        // The task is stored before its upload starts, so it is in the map by the time the 102 for
        // the same tag is handled. A second picture with the same path replaces the first
        // picture's task.
        pendingRunnables.put(tag, new PendingImageTask(this, bitmap, tag));
    }

    //在子线程中运行
    public void runInBackground(String ids, String threadname) {
        // BackgroundTask's constructor writes ids and threadname into params on this thread before
        // the new thread starts. The thread then submits without showing the spinner.
        Thread backgroundThread = new Thread(new BackgroundTask(this, ids, threadname));
        backgroundThread.start();
    }

    public Map<String, String> getUrlMap() {
        return urlMap;
    }

    public List<String> getImagePaths() {
        return imagePaths;
    }

    public void addImagePath(String imgPath) {
        imagePaths.add(imgPath);
    }

    public void setImageList(List<String> imagePaths) {
        // The old list is emptied before the field takes the caller's list, so anyone still
        // holding the old list sees it empty. Passing the list from getImagePaths back in empties
        // it, since both are the same object.
        this.imagePaths.clear();
        this.imagePaths = imagePaths;
    }

    /**
     * 添加新的参数
     */
    public void putParam(String key, Object value) {
        params.put(key, value);
    }

    public void postToUiHandler() {
        // Called from NextStepTask's worker thread; posting moves the switch to the cover step
        // onto the UI thread.
        uiHandler.post(new HandlerPostTask(this));
    }

    /**
     * 显示链接输入框
     */
    public void showLinkFragment() {
        android.support.v4.app.FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        if (linkFragment == null) {
            linkFragment = new LinkFragment();
        }
        // The link box is cleared each time this step is shown, including when the fragment is
        // reused. The state (0,0) makes Next do nothing and makes back close the screen.
        linkFragment.resetInput();
        fragmentTransaction.replace(R.id.fg_new_thread_link_1, linkFragment);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            fragmentTransaction.commitAllowingStateLoss();
        } else {
            fragmentTransaction.commit();
        }

        this.params.put("thread_type", 0);//使用0来表示从0开始的发帖状态
        this.params.put("from_type", 0);
    }

    /**
     * 显示文本输入框
     */
    public void showTextFragment() {
        // Only thread_type changes here, so from_type keeps the 0 from the link step. Any click on
        // Next at this step submits directly.
        android.support.v4.app.FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        if (textFragment == null) {
            textFragment = new TextFragment();
        }
        fragmentTransaction.replace(R.id.fg_new_thread_link_1, textFragment);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            fragmentTransaction.commitAllowingStateLoss();
        } else {
            fragmentTransaction.commit();
        }
        nextButton.setVisibility(View.VISIBLE);
        this.params.put("thread_type", 1);//使用1来表示以1开始的状态
    }

    /**
     * The state (2,1) makes Next run NextStepTask. The grey next-step label marks this step until
     * HandlerPostTask renames the button.
     */
    public void showEditFragment() {
        android.support.v4.app.FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        if (editFragment == null) {
            editFragment = new EditFragment();
        }
        fragmentTransaction.replace(R.id.fg_new_thread_link_1, editFragment);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            fragmentTransaction.commitAllowingStateLoss();
        } else {
            fragmentTransaction.commit();
        }
        nextButton.setVisibility(View.VISIBLE);
        nextButton.setText("下一步");
        nextButton.setTextColor(Color.GRAY);
        this.params.put("thread_type", 2);//使用2来表示以2开始的状态
        this.params.put("from_type", 1);

    }

    public void fetchLinks(String url) {
        // Input stays disabled until the 105 or 106 handler enables it again; that handler also
        // closes the loading dialog.
        linkFragment.setInputEnabled(false);
        showLoadingDialog(this, getString(R.string.reading_links));
        new Thread(new FetchLinksTask(this, url)).start();
    }

    /**
     * The running spinner animation doubles as the busy flag: NextClickListener ignores clicks
     * while it is set, and HandlerPostTask or the 109 handler clears it.
     */
    public void startLoadingSpinner() {
        loadingIcon.setVisibility(View.VISIBLE);
        loadingIcon.startAnimation(getRotateAnimation());
        new Thread(new NextStepTask(this)).start();
    }

    /**
     * Same busy flag as the editor step; the 107 or 109 handler clears it when the answer arrives.
     */
    final void startSubmitSpinner() {
        loadingIcon.setVisibility(View.VISIBLE);
        loadingIcon.startAnimation(getRotateAnimation());
        new Thread(new SubmitTask(this)).start();
    }

    /**
     * Reads the image sources from the HTML stored under message, so it must run after
     * NextStepTask has stored message.
     */
    final void runBackgroundTask() {
        Thread backgroundThread = new Thread(new FetchImageListTask(this));
        backgroundThread.start();
    }


    /**
     * 返回请求参数
     */
    public Map<String, Object> getThreadParams() {
        return params;
    }

    /**
     * 添加本地标签引用
     */
    public void addLocalTag(String path) {
        // UploadPhotoTask and handleCameraResult read the last entry and the size of this list, so
        // a picture's tag must be added just before the task for that picture is made.
        this.localImageTags.add(path);
    }

    /**
     * 上传图片
     */
    public void uploadPhoto(final Bitmap bm) {
        // Relies on the caller having added this picture's tag with addLocalTag first, because
        // UploadPhotoTask takes the last tag when it is constructed below.
        if (!networkHelper.isNetworkAvailable(this)) {
            CustomDialogToast.makeCustomToast(this, "网络不给力", 0, Toast.LENGTH_SHORT).show();
            return;
        }
        showLoadingDialog(this, getString(R.string.uploading_photos));
        Thread t = new Thread(new UploadPhotoTask(this, bm));
        t.start();


    }

    /**
     * Scales both sides by width divided by the current width, keeping the aspect. A 1200×900
     * bitmap with width 600 gets factor 0.5 and comes out 600×450; smaller inputs are enlarged.
     */
    private Bitmap scaleBitmap(Bitmap bitmap, int width) {
        int imageWidth = bitmap.getWidth();
        int imageHeight = bitmap.getHeight();
        Matrix matrix = new Matrix();
        float scaleWidth = ((float) width / imageWidth);
        matrix.postScale(scaleWidth, scaleWidth);
        Bitmap bm = Bitmap.createBitmap(bitmap, 0, 0, imageWidth, imageHeight, matrix, true);
        return bm;
    }

    /**
     * 处理拍照返回
     */
    public void handleCameraResult(Intent data) {
        Bitmap bm = (Bitmap) data.getExtras().get("data");
        bm = scaleBitmap(bm, 600);

        // The tag index is the number of local tags added before this photo: with two already in
        // localImageTags, the tag is "[local]2[/local]". That list only grows, so every photo
        // gets its own tag.
        String tag = "[local]" + localImageTags.size() + "[/local]";
        editFragment.insertImage(bm, tag);
        // The tag is appended before the upload task is made, so the task takes it as the last
        // entry.
        localImageTags.add(tag);
        // Only the first nine photos keep a thumbnail; later photos are still inserted and
        // uploaded.
        if (bitmaps.size() < 9) bitmaps.add(scaleBitmap(bm, 100));
        // The photo is already in the editor, so its 102 result only records the URL in urlMap for
        // this tag.
        new Thread(new UploadCameraPhotoTask(this, bm)).start();
    }

    public void loadThreadContent() {
        // The getter is set before the network check, so it exists whenever LoadThreadTask renders
        // the post.
        imageGetter = new ThreadImageGetter(this);
        if (!networkHelper.isNetworkAvailable(this)) {
            CustomDialogToast.makeCustomToast(this, "网络不给力", 0, Toast.LENGTH_SHORT).show();
            return;
        }
        // The handler's next message, 104 or 106, closes this dialog.
        showProgressDialog();
        Thread thread = new Thread(new LoadThreadTask(this));
        thread.start();
    }

    /**
     * 获得剪贴板内容
     *
     * @return 剪贴板
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public String getClipboardText() {
        ClipboardManager clip = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        String clipText = "";
        ClipData clipData = clip.getPrimaryClip();
        // Only the first clip item's text counts. With no clip, no items or non-text content, the
        // result is the empty string.
        if (clipData != null && clipData.getItemCount() > 0 && clipData.getItemAt(0).getText() != null) {
            clipText += clipData.getItemAt(0).getText();
        }
        return clipText;
    }

    /**
     * 下面是Android 6.0的运行时权限控制
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // EasyPermissions matches the result and calls onPermissionsGranted or onPermissionsDenied
        // on this activity.
        pub.devrel.easypermissions.EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }


    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // Code 1 is the storage request made by resolveImagePath for a gallery pick. The pick
        // resumes here with the saved photoUri, using the same path-as-tag route as
        // onActivityResult.
        if (requestCode == 1) {
            String imagePath = FileUtils.getPathFromUri(getApplicationContext(), photoUri);
            addLocalTag(imagePath);
            final PathCompressTask compressAndUpload = new PathCompressTask(this, imagePath);
            showLoadingDialog(this, getString(R.string.uploading_photos));
            Thread task = new Thread(new PathUploadTask(this, compressAndUpload, imagePath));
            task.start();
        }

    }

    /**
     * There is nothing to undo: when the permission was requested, the pick was dropped and its
     * loading dialog was closed.
     */
    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {

    }

    /**
     * 友盟事件
     */
    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        MobclickAgent.setSessionContinueMillis(30000); //设置30秒以后才记为新的会话

    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    /**
     * Decodes a file to a bitmap 600 pixels wide, keeping the file's aspect. The bounds-only pass
     * reads the size without pixels; for example, 3000×2000 gives a 600×400 target. Glide's get
     * blocks until the picture is loaded, so callers run this on a worker thread, as
     * PathUploadTask does. Any exception returns null.
     */
    public Bitmap decodeThumbnail(String picPath) {
        Bitmap bmp = null;
        try {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            opts.inPreferredConfig = Bitmap.Config.RGB_565; //默认是 Bitmap.Config.ARGB_8888
            opts.inPurgeable = true; // 设置让decodeFile()可以创建可清除的Bitmap
            opts.inInputShareable = true; // 和inPurgeable同时使用才有效 当系统内存不够时候图片自动被回收
            BitmapFactory.decodeFile(picPath, opts);

            final float originalWidth = opts.outWidth;
            final float originalHeight = opts.outHeight;
            int targetWidth;
            int targetHeight;
            targetWidth = 600;
            targetHeight = (int) (originalHeight * ((float) targetWidth / originalWidth));

            bmp = Glide.with(this).load(picPath).asBitmap().into(targetWidth, targetHeight).get();
            // Crops and scales Glide's result to exactly the target size; the recycle option frees
            // the input bitmap.
            bmp = ThumbnailUtils.extractThumbnail(bmp, targetWidth, targetHeight, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);

        } catch (Exception e) {
            e.printStackTrace();
            bmp = null;
        }

        return bmp;
    }

    private void fetchDraftCount() {
        // Without a network no count is fetched, and the bar keeps whatever visibility the layout
        // gives it.
        if (!networkHelper.isNetworkAvailable(this)) {
            CustomDialogToast.makeCustomToast(this, "网络不给力", 0, Toast.LENGTH_SHORT).show();
            return;
        }
        Thread t = new Thread(new FetchDraftCountTask(this));
        t.start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);


        // A cancelled shot or pick comes back with another result code and is ignored.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case TAKE_CAMERA: {
                    if (data != null) {
                        // The loading dialog stays until this photo's upload result (102 or 106)
                        // reaches the handler.
                        showLoadingDialog(this, getString(R.string.uploading_photos));
                        handleCameraResult(data);
                    }
                    break;
                }
                case TAKE_ALBUM: {
                    if (data != null) {
                        try {
                            showLoadingDialog(this, getString(R.string.uploading_photos));
                            photoUri = data.getData();
                            String imagePath = "";
                            // From API 23 the storage permission is checked first. Without it,
                            // resolveImagePath returns "" and requests the permission with code 1,
                            // and the pick goes on in onPermissionsGranted.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                imagePath = resolveImagePath(photoUri);
                                if (!pub.devrel.easypermissions.EasyPermissions.hasPermissions(this, android.Manifest.permission.READ_EXTERNAL_STORAGE)) {
                                    dismissLoadingDialog();
                                    break;
                                }
                            }
                            else{
                                imagePath = FileUtils.getPathFromUri(getApplicationContext(), photoUri);
                            }

                            // The picked file's path serves as its tag, and it reaches the
                            // compress and upload tasks as the imgPath extra.
                            addLocalTag(imagePath);
                            data.putExtra("imgPath", imagePath);
                            final IntentCompressTask compressAndUpload = new IntentCompressTask(this, data);
                            Thread task = new Thread(new IntentUploadTask(this, compressAndUpload, data));
                            task.start();
                        } catch (Exception e) {
                            dismissLoadingDialog();
                            e.printStackTrace();
                        } catch (Error error) {
                            dismissLoadingDialog();
                            CustomDialogToast.makeCustomToast(this, "图片太大", 0, Toast.LENGTH_SHORT).show();
                            error.printStackTrace();
                        }
                    }
                    break;
                }


            }
        }
    }

    /**
     * Returns the file path when storage access is held. Otherwise it starts the permission
     * request with code 1 and returns the empty string, leaving the rest to onPermissionsGranted.
     */
    private String resolveImagePath(Uri photoUri) {
        String imagePath="";
        boolean hasPermission= pub.devrel.easypermissions.EasyPermissions.hasPermissions(this, android.Manifest.permission.READ_EXTERNAL_STORAGE);
        if(hasPermission==true) {
            imagePath = FileUtils.getPathFromUri(getApplicationContext(), photoUri);
        }
        else{
            pub.devrel.easypermissions.EasyPermissions.requestPermissions(this, this.getString(R.string.get_permission), 1,
                    new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE});
        }
        return imagePath;
    }

    /**
     * The message is applied only when a dialog is created, so a second call while one exists
     * keeps the first message. dismissLoadingDialog drops the dialog so the next call builds a new
     * one. A null message shows as empty.
     */
    public void showLoadingDialog(Context context, String message) {
        try {
            if (loadingDialog == null) {
                loadingDialog = LoadingDialog.create(context);
                //设置dialog的属性
                if (message == null)  message = "";
                loadingDialog.setMessage(message);
            }
            loadingDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //停止加载动画
    public void dismissLoadingDialog() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            dismissLoadingDialog();
            dismissProgressDialog();
            bitmaps=null;
            localImageTags = null;
            params=null;
            urlMap=null;
            imagePaths=null;
            // Clearing the static handler and its queue makes later Task.send calls from threads
            // still running do nothing. It also drops any pending picture runnables already queued
            // on it.
            uiHandler.removeCallbacksAndMessages(null);
            uiHandler = null;
            // Swaps in an empty layout so the old view tree is let go.
            setContentView(R.layout.view_null);
            dismissLoadingDialog();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    protected void onStart() {
        super.onStart();
        // Once a submission has stored thread_success, any start of this screen closes it for as
        // long as that flag stays true.
        if (prefs.getBoolean("thread_success", false)) finish();
        if (prefs.getBoolean("isBackToForum", false)) {
            // isBackToForum is consumed: it is reset to false before closing, so one setting
            // closes one start.
            prefs.edit().putBoolean("isBackToForum", false).commit();
            finish();
        }

    }

    /**
     * Collects the src values of img tags in order of appearance. The first pattern finds a tag,
     * and the second takes the value after src= up to a quote, > or whitespace. For <img
     * src="a.jpg"> the list gets a.jpg; HTML without an img tag gives an empty list.
     */
    public List extractImageSrcs(String html) {
        List list = new ArrayList();
        Pattern pattern = Pattern.compile("<img.*src\\s*=\\s*(.*?)[^>]*?>", Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(html);
        while (matcher.find()) {
            String group = matcher.group();
            Pattern pattern2 = Pattern.compile("src\\s*=\\s*\"?(.*?)(\"|>|\\s+)");
            Matcher matcher2 = pattern2.matcher(group);
            while (matcher2.find()) {
                list.add(matcher2.group(1));
            }
        }
        return list;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {//点击返回按钮进行的响应
        // Back follows the state pair. The link step, and the text step reached from it (from_type
        // 0), close the screen. The editor and cover steps hand the key to EditFragment.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (params.get("thread_type").toString().equals("0")) finish();
            else if (params.get("thread_type").toString().equals("1")) {
                if (params.get("from_type").toString().equals("0")) finish();
                else editFragment.handleBack();
            } else if (params.get("thread_type").toString().equals("2")) editFragment.handleBack();
            return false;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * One dialog is reused until dismissProgressDialog drops it; any result message the handler
     * receives closes it.
     */
    public void showProgressDialog() {
        try {
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(this);
            }
            progressDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    public void setNextText(String text) {
        nextButton.setText(text);
    }

    /**
     * Built once and reused; the linear interpolator keeps the spin at a constant speed.
     */
    public Animation getRotateAnimation() {
        if (rotateAnimation == null) {
            rotateAnimation = AnimationUtils.loadAnimation(this, R.anim.rotate_360);
            LinearInterpolator lin = new LinearInterpolator();
            rotateAnimation.setInterpolator(lin);
        }
        return rotateAnimation;
    }

    /**
     * Holds the activity weakly so that queued messages do not keep a finished activity alive; a
     * message that arrives after the activity is gone is ignored.
     */
    static class UiHandler extends Handler {

        WeakReference<NewThread> threadRef;

        UiHandler(NewThread fragment) {
            threadRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message message) {
            NewThread thread = threadRef.get();
            if (thread == null) return;
            if (message.what == 1) {
                // Every result message first closes both dialogs, whichever step opened them.
                thread.dismissLoadingDialog();
                thread.dismissProgressDialog();
                if (message.arg1 == 101) {
                    JSONObject response = (JSONObject) message.obj;
                    try {
                        // errno 0 shows the server text and closes the screen; any other errno
                        // shows the text as an error.
                        if (response.getInt("errno") == 0) {
                            Toast.makeText(thread, response.getString("errstr"), Toast.LENGTH_SHORT).show();
                            thread.finish();
                        } else {
                            CustomDialogToast.makeCustomToast(thread, response.getString("errstr"), 0, Toast.LENGTH_SHORT).show();

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (message.arg1 == 102) { //上传图片
                    String imgUrl = ((String[]) message.obj)[1];
                    // Each upload hands back its own picture's tag, so uploads may end in any
                    // order.
                    String tag = ((String[]) message.obj)[0];
                    thread.urlMap.put(tag, imgUrl);
                    // A zero delay still queues the tag's pending picture after this message, so
                    // urlMap already holds the tag when it runs.
                    this.postDelayed(thread.pendingRunnables.remove(tag), 0);

                } else if (message.arg1 == 103) { //提取草稿箱数目
                    int count = (int) message.obj;
                    // The -1 from a failed count matches neither branch, so the bar keeps its
                    // current state.
                    if (count > 0) {
                        thread.draftCountBar.setVisibility(View.VISIBLE);
                        thread.draftCountText.setText("草稿箱中还有" + count + "篇文章,点击打开草稿箱");
                        DraftClickListener openDraft = new DraftClickListener(this, thread);
                        thread.draftCountText.setOnClickListener(openDraft);
                        thread.draftCountLayout.setOnClickListener(openDraft);
                    } else if (count == 0) {
                        thread.draftCountBar.setVisibility(View.GONE);
                    }
                } else if (message.arg1 == 104) {
                    // LoadThreadTask has stored the rendered post in ThreadContent; the editor is
                    // asked to refresh from it.
                    thread.editFragment.refreshContent();
                } else if (message.arg1 == 105) { //读取链接的结果
                    try {
                        thread.linkFragment.setInputEnabled(true);
                        JSONObject response = (JSONObject) message.obj;
                        if (response.get("errno").toString().equals("0")) {
                            thread.params.put("pid", response.getJSONObject("data").get("pid").toString());
                            thread.params.put("title", response.getJSONObject("data").get("title").toString());
                            thread.params.put("link", response.getJSONObject("data").get("url").toString());
                            thread.params.put("coversrc", response.getJSONObject("data").get("coversrc").toString());
                            // imglist is stored only when the link yielded a cover, so a link
                            // without one leaves imglist unset.
                            if (!thread.params.get("coversrc").equals(""))
                                thread.params.put("imglist", response.getJSONObject("data").get("imglist").toString());
                            // Moving to the text step and renaming Next to submit means the next
                            // click sends the link post.
                            thread.linkFragment.resetInput();
                            thread.showTextFragment();
                            thread.setNextText("提交");
                        } else
                            CustomDialogToast.makeCustomToast(thread, response.get("errstr").toString(), 0, Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (message.arg1 == 106) { //显示失败
                    // 106 also reports upload and load failures, where the link fragment may never
                    // have been created.
                    if (thread.linkFragment != null) {
                        thread.linkFragment.setInputEnabled(true);
                    }
                    CustomDialogToast.makeCustomToast(thread, (String) message.obj, 0, Toast.LENGTH_SHORT).show();
                } else if (message.arg1 == 107) {
                    thread.loadingIcon.clearAnimation();
                    thread.loadingIcon.setVisibility(View.GONE);
                    JSONObject response = (JSONObject) message.obj;
                    try {
                        if (response.get("errno").toString().equals("0")) {
                            // Success is stored in prefs together with the server text under
                            // thread_success_message, and onStart closes this screen on any later
                            // start.
                            thread.prefs.edit()
                                    .putBoolean("thread_success", true)
                                    .putString("thread_success_message", response.get("errstr").toString())
                                    .commit();
                            thread.finish();
                        } else {
                            CustomDialogToast.makeCustomToast(thread, response.get("errstr").toString(), 0, Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (message.arg1 == 108) {
                    try {
                        // showImageFragment creates the ImageFragment before FetchImageListTask
                        // starts, so the fragment exists when 108 arrives.
                        thread.imageFragment.setImages((JSONArray) message.obj);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (message.arg1 == 109) {
                    // 109 ends a spinner step with an error toast and leaves the step unchanged,
                    // so Next can be pressed again.
                    thread.loadingIcon.clearAnimation();
                    thread.loadingIcon.setVisibility(View.GONE);
                    CustomDialogToast.makeCustomToast(thread, (String) message.obj, 0, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /** A step run off the UI thread; it reports to uiHandler as what 1 with its result code in arg1. */
    abstract static class Task implements Runnable {
        final NewThread activity;

        Task(NewThread activity) {
            this.activity = activity;
        }

        /**
         * Reads the static handler once into a local, so the null check and the send see the same
         * value even if onDestroy clears the field in between.
         */
        void send(int code, Object obj) {
            Handler handler = uiHandler;
            if (handler != null) handler.obtainMessage(1, code, 0, obj).sendToTarget();
        }

        /** 102 hands the picture's tag and URL to the handler; 106 reports a failure. */
        void upload(Bitmap bm, String tag) {
            try {
                // The bitmap is sent base64-encoded. Any exception, including an answer without
                // the expected fields, is reported as a generic upload failure.
                JSONObject json = new ApiClient(activity).uploadThreadImg(BitmapUtil.encodeBase64(bm));
                if (json.getInt("errno") == 0) send(102, new String[] {tag, json.getJSONObject("data").getString("img_src")});
                else send(106, json.getString("errstr"));
            } catch (Exception e) {
                send(106, "图片上传失败");
            }
        }
    }

    /** "Next": the editor step goes on to the cover choice; the link text and cover steps submit. */
    static class NextClickListener implements View.OnClickListener {
        final NewThread activity;

        NextClickListener(NewThread activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            // A running step keeps its spinner animation until the handler stops it.
            if (activity.loadingIcon.getAnimation() != null) return;
            Object type = activity.params.get("thread_type");
            // Integers are boxed in params, so equals(2) matches the values stored by the show
            // methods. The state (2,1) runs the editor step, every other nonzero type, (1,x) or
            // (2,2), submits, and type 0 ignores the click.
            if (type.equals(2) && activity.params.get("from_type").equals(1)) activity.startLoadingSpinner();
            else if (!type.equals(0)) activity.startSubmitSpinner();
        }
    }

    /** Shows a picked picture in the editor once its upload URL has arrived (run by the handler on 102). */
    static class PendingImageTask extends Task {
        final Bitmap bitmap;
        final String tag;

        PendingImageTask(NewThread activity, Bitmap bitmap, String tag) {
            super(activity);
            this.bitmap = bitmap;
            this.tag = tag;
        }

        @Override
        public void run() {
            // In the link flow no editor exists, so the picture is not shown, but its URL is
            // already in urlMap.
            if (activity.editFragment != null) activity.editFragment.insertImage(bitmap, tag);
        }
    }

    /** Sends the post with the current parameters (107 with the answer, 109 on failure). */
    static class SubmitTask extends Task {
        SubmitTask(NewThread activity) {
            super(activity);
        }

        @Override
        public void run() {
            try {
                // The copy is taken when the thread starts, and tid is added only to the copy, so
                // the shared params never carry it.
                Map<String, Object> form = new HashMap<>(activity.params);
                if (activity.editMode) form.put("tid", activity.threadId);
                send(107, new ApiClient(activity).newThread(form));
            } catch (Exception e) {
                send(109, "网络不给力");
            }
        }
    }

    /** Submits into the forum(s) ids under the subject threadname. */
    static class BackgroundTask extends SubmitTask {
        /**
         * The constructor runs on the caller's thread, so fid and title are in params before
         * SubmitTask copies them.
         */
        BackgroundTask(NewThread activity, String ids, String threadname) {
            super(activity);
            activity.putParam("fid", ids);
            activity.putParam("title", threadname);
        }
    }

    /** After the editor step, on the UI thread: stop the spinner and let the user choose a cover. */
    static class HandlerPostTask extends Task {
        HandlerPostTask(NewThread activity) {
            super(activity);
        }

        @Override
        public void run() {
            // Runs on the UI thread through postToUiHandler; clearing the animation also lets
            // NextClickListener accept clicks again.
            activity.loadingIcon.clearAnimation();
            activity.loadingIcon.setVisibility(View.GONE);
            activity.showImageFragment();
            activity.setNextText("提交");
            activity.runBackgroundTask();
        }
    }

    /** Reads the pasted link: 105 with the answer (pid, title, url, coversrc, imglist), 106 on failure. */
    static class FetchLinksTask extends Task {
        final String url;

        FetchLinksTask(NewThread activity, String url) {
            super(activity);
            this.url = url;
        }

        @Override
        public void run() {
            try {
                // fid is passed as text, for example "-1" when the intent had none.
                send(105, new ApiClient(activity).readLink(url, String.valueOf(activity.params.get("fid"))));
            } catch (Exception e) {
                send(106, "链接读取失败");
            }
        }
    }

    /**
     * Editor step: needs a title and text, and every picture uploaded. The text becomes HTML with
     * each local picture replaced by its URL (param message), then the cover choice follows.
     */
    static class NextStepTask extends Task {
        NextStepTask(NewThread activity) {
            super(activity);
        }

        @Override
        public void run() {
            Object title = activity.params.get("title");
            Editable content = ThreadContent.getDraft();
            // The title comes from params and the text from ThreadContent's shared draft; a null
            // or blank value in either stops the step with 109.
            if (title == null || title.toString().trim().equals("") || content == null || content.toString().trim().equals("")) {
                send(109, "请填写标题和正文");
                return;
            }
            String html = Html.toHtml(content);
            // Each picture span is looked up in urlMap by its source. A camera tag or picked path
            // with a URL has its img tag rewritten, so <img src="[local]0[/local]"> gets the
            // uploaded URL. A source starting with http, as the pictures of a loaded post have, is
            // kept. Any other source means an upload has not yet succeeded, and the step stops.
            for (ImageSpan span : content.getSpans(0, content.length(), ImageSpan.class)) {
                String src = span.getSource();
                String url = activity.urlMap.get(src);
                if (url != null) {
                    html = html.replace("<img src=\"" + src + "\">", "<img src=\"" + url + "\">");
                } else if (!src.startsWith("http")) {
                    send(109, "还有图片没有上传成功");
                    return;
                }
            }
            // message is stored before the switch to the cover step, which reads it.
            activity.putParam("message", html);
            activity.postToUiHandler();
        }
    }

    /** The pictures of the message, for the cover choice (108). */
    static class FetchImageListTask extends Task {
        FetchImageListTask(NewThread activity) {
            super(activity);
        }

        @Override
        public void run() {
            // String.valueOf turns an absent message into "null", which contains no img tag, so
            // the list is empty.
            send(108, new JSONArray(activity.extractImageSrcs(String.valueOf(activity.params.get("message")))));
        }
    }

    /** Uploads the picture under the newest local tag, the one added for it. */
    static class UploadPhotoTask extends Task {
        final Bitmap bm;
        final String tag;

        UploadPhotoTask(NewThread activity, Bitmap bm) {
            super(activity);
            this.bm = bm;
            // Read on the constructing thread, so the tag is the one added just before this task
            // was made.
            this.tag = activity.localImageTags.get(activity.localImageTags.size() - 1);
        }

        @Override
        public void run() {
            upload(bm, tag);
        }
    }

    /** The camera photo is already in the editor, so its tag has no pending picture to run on its 102. */
    static class UploadCameraPhotoTask extends UploadPhotoTask {
        UploadCameraPhotoTask(NewThread activity, Bitmap bm) {
            super(activity, bm);
        }
    }

    /** Decodes the picked picture at path to a 600-wide bitmap. */
    static class PathCompressTask {
        final NewThread activity;
        final String path;

        PathCompressTask(NewThread activity, String path) {
            this.activity = activity;
            this.path = path;
        }

        Bitmap compress() {
            // Runs on the calling thread; PathUploadTask calls it from its worker thread, as
            // decodeThumbnail requires.
            return activity.decodeThumbnail(path);
        }
    }

    static class IntentCompressTask extends PathCompressTask {
        IntentCompressTask(NewThread activity, Intent data) {
            // The path comes from the imgPath extra that onActivityResult put on the result
            // Intent.
            super(activity, data.getStringExtra("imgPath"));
        }
    }

    /** Compresses the picture, keeps it to show once its URL arrives (tag = its path), and uploads it. */
    static class PathUploadTask extends Task {
        final PathCompressTask compressTask;
        final String path;

        PathUploadTask(NewThread activity, PathCompressTask compressTask, String path) {
            super(activity);
            this.compressTask = compressTask;
            this.path = path;
        }

        @Override
        public void run() {
            Bitmap bm = compressTask.compress();
            // A null bitmap, from an unreadable file or an empty path, ends with 106 and no
            // upload.
            if (bm == null) {
                send(106, "图片读取失败");
                return;
            }
            // Stored before uploading so that the 102 handler finds it; the picture enters the
            // editor only after its URL has arrived.
            activity.setPendingImage(bm, path);
            upload(bm, path);
        }
    }

    static class IntentUploadTask extends PathUploadTask {
        IntentUploadTask(NewThread activity, IntentCompressTask compressTask, Intent data) {
            super(activity, compressTask, data.getStringExtra("imgPath"));
        }
    }

    /** Counts the saved drafts over all pages (103; -1 when unknown). */
    static class FetchDraftCountTask extends Task {
        FetchDraftCountTask(NewThread activity) {
            super(activity);
        }

        @Override
        public void run() {
            int count = 0;
            try {
                // maxPage is refreshed from each page and defaults to 1, so the loop reads up to
                // the last page reported. With max_page 3 and lists of 10, 10 and 4, count is 24.
                // Any failure turns the whole count into -1.
                for (int page = 1, maxPage = 1; page <= maxPage; page++) {
                    JSONObject data = new ApiClient(activity).getDraftList(page).getJSONObject("data");
                    maxPage = data.optInt("max_page", 1);
                    count += data.getJSONArray("draft_list").length();
                }
            } catch (Exception e) {
                count = -1;
            }
            send(103, count);
        }
    }

    /** Edit mode: loads the post and renders its HTML, pictures included, into ThreadContent for the editor (104). */
    static class LoadThreadTask extends Task {
        LoadThreadTask(NewThread activity) {
            super(activity);
        }

        @Override
        public void run() {
            try {
                // fid is converted through its text to an int; a failure here ends in 106 like any
                // other exception.
                JSONObject json = new ApiClient(activity).getThreadView(Integer.parseInt(activity.params.get("fid").toString()), activity.threadId, false);
                if (json.getInt("errno") != 0) {
                    send(106, json.getString("errstr"));
                    return;
                }
                JSONObject data = json.getJSONObject("data");
                activity.putParam("title", data.getJSONObject("threadinfo").getString("subject"));
                // Html.fromHtml calls the image getter for each img tag on this worker thread,
                // which keeps the blocking downloads off the UI thread. The result goes into
                // ThreadContent, from which the editor refreshes on 104.
                ThreadContent.setDraft(new SpannableStringBuilder(Html.fromHtml(data.getString("message"), activity.imageGetter, null)));
                send(104, null);
            } catch (Exception e) {
                send(106, "网络不给力");
            }
        }
    }

    /** Pictures of the loaded post, downloaded on the loading thread; the span keeps the URL as its source. */
    static class ThreadImageGetter implements Html.ImageGetter {
        final NewThread activity;

        ThreadImageGetter(NewThread activity) {
            this.activity = activity;
        }

        @Override
        public Drawable getDrawable(String source) {
            Bitmap bm = BitmapUtil.downloadBitmap(source);
            // A failed download returns null to Html, so that picture gets no downloaded image.
            if (bm == null) return null;
            Drawable drawable = new BitmapDrawable(activity.getResources(), bm);
            // The bounds are the bitmap's pixel size, so the picture is laid out at that size
            // without scaling.
            drawable.setBounds(0, 0, bm.getWidth(), bm.getHeight());
            return drawable;
        }
    }

    /** Opens the drafts of this forum. */
    static class DraftClickListener implements View.OnClickListener {
        final NewThread activity;

        DraftClickListener(UiHandler handler, NewThread activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            // fid goes along as text, together with the flag saying whether this screen was opened
            // from the forum.
            activity.startActivity(new Intent(activity, DraftsActivity.class)
                    .putExtra("fid", String.valueOf(activity.params.get("fid"))).putExtra("isFromForum", activity.fromForum));
        }
    }
}
