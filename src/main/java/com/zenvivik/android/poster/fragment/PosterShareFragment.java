/*
 * Shows a finished poster image beside a shadow view and a second image from shareUrl, and lets
 * the user copy the poster's message text, save the image, or share it, all through the hosting
 * Poster activity, whose fields supply every piece of data used here. initContent binds the views,
 * installs layout listeners that hold the poster and its shadow to a 9:16 width, and picks the
 * title and the back or close control. onActivityCreated then sends all four clicks to onClick.
 * Saving first checks storage permission, and when a runtime request is needed the save waits for
 * the EasyPermissions callback with request code 1.
 */
package com.zenvivik.android.poster.fragment;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zenvivik.android.R;
import com.zenvivik.android.activity.Poster;
import com.zenvivik.android.appwidget.ActivityNavigator;
import com.zenvivik.android.fragment.BaseFragment;
import com.zenvivik.android.util.ImageLoader2;

import pub.devrel.easypermissions.EasyPermissions;

import java.util.List;

public class PosterShareFragment extends BaseFragment implements View.OnClickListener, EasyPermissions.PermissionCallbacks {
    /**
     * Host activity, set only in initContent; until then it is null, which is why goBack checks
     * it.
     */
    private Poster poster;
    private LinearLayout downloadButton, shareButton, copyButton;
    private ImageView closeButton, posterImage, blurImage;
    private View shadowView;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_share_or_down_morning;
    }

    @Override
    protected void initContent(View contentView, Bundle bundle) {
        // The cast means this fragment can only be attached to a Poster activity; any other host
        // throws ClassCastException here.
        poster = (Poster) getActivity();

        downloadButton = (LinearLayout) contentView.findViewById(R.id.download);
        shareButton = (LinearLayout) contentView.findViewById(R.id.share);
        copyButton = (LinearLayout) contentView.findViewById(R.id.copy);
        closeButton = (ImageView) contentView.findViewById(R.id.close);
        shadowView = contentView.findViewById(R.id.shadow);
        posterImage = (ImageView) contentView.findViewById(R.id.img);
        blurImage = (ImageView) contentView.findViewById(R.id.blur);

        // the shadow keeps the poster's 9:16 ratio plus a 7dp margin
        shadowView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int offset = ActivityNavigator.dpToPx(poster, 7.0F);
                // 0.562 approximates 9/16. Example: a 1600 px tall shadow gets (int)(1600 × 0.562)
                // = 899 px, plus 7dp. The listener stays registered, so the width is recomputed
                // after every layout pass; only a changed width asks for another pass.
                int width = (int) (shadowView.getHeight() * 0.562) + offset;
                if (shadowView.getLayoutParams().width != width) {
                    shadowView.getLayoutParams().width = width;
                    shadowView.requestLayout();
                }
            }
        });

        // keep the poster at a 9:16 width-to-height ratio
        posterImage.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Same 0.562 factor as the shadow but with no dp margin added, so at equal heights
                // the shadow comes out 7dp wider than the poster.
                int width = (int) (posterImage.getHeight() * 0.562);
                // requestLayout triggers another layout pass, which calls this listener again; the
                // comparison ends that cycle once the width already matches.
                if (posterImage.getLayoutParams().width != width) {
                    posterImage.getLayoutParams().width = width;
                    posterImage.requestLayout();
                }
            }
        });

        // set bitmap
        posterImage.setImageBitmap(poster.posterBitmap);

        // A paid poster shows only the close icon, handled in onClick; otherwise only the
        // inherited back button is shown.
        if (poster.paid) {
            backButton.setVisibility(View.GONE);
            closeButton.setVisibility(View.VISIBLE);
        } else {
            backButton.setVisibility(View.VISIBLE);
            closeButton.setVisibility(View.GONE);
        }

        if (poster.isNewYear) {
            titleText.setText("今日春节海报");
        } else {
            titleText.setText("今日早安海报");
        }

        // Anything starting with "http" (which includes "https") counts as a full URL. Other
        // values are keys into the byte cache.
        if (poster.shareUrl.startsWith("http")) {
            ImageLoader2.loadImage(poster.shareUrl, blurImage, poster);
        } else {
            // The same loader is given cached bytes instead of a URL, looked up by shareUrl in the
            // activity's appState.
            ImageLoader2.loadImage(poster.appState.getBytes(poster.shareUrl), blurImage, poster);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // All four controls share this fragment as listener, and onClick tells them apart by view
        // id.
        super.onActivityCreated(savedInstanceState);

        downloadButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        copyButton.setOnClickListener(this);
    }

    @Override
    protected void goBack() {
        // popFragment runs before paid is cleared, so the next time this screen opens it shows the
        // back button unless paid is set again.
        if (poster != null) {
            poster.popFragment();
            poster.paid = false;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.close:
                goBack();
                break;
            case R.id.copy:
                // On API 11 and later the text goes in through ClipData; older versions fall back
                // to ClipboardManager.setText.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    ClipboardManager clipboard = (ClipboardManager) poster.getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("text", poster.messageContent);
                    clipboard.setPrimaryClip(clip);
                } else {
                    ClipboardManager clipboard = (ClipboardManager) poster.getSystemService(
                            Context.CLIPBOARD_SERVICE);
                    clipboard.setText(poster.messageContent);
                }
                // The success toast is shown after either branch without checking any result.
                poster.showToast("复制成功");
                break;
            case R.id.download:
                // If storage access is missing, a request starts and nothing is saved now. The
                // save happens in onPermissionsGranted() once it is called with request code 1.
                if (checkStoragePermission()) {
                    poster.savePosterImage(poster.relativeCropBg, "weimingpianhaibao_");
                }
                break;
            case R.id.share:
                // Sharing uses the same relativeCropBg as saving but does not go through the
                // storage permission check.
                poster.shareDialog(poster.relativeCropBg);
                break;
        }
    }

    /**
     * Returns true on pre-M devices, where permissions are granted at install, or when both read
     * and write storage are already held. Otherwise it starts a request with code 1 and the
     * get_permission rationale, and returns false.
     */
    public boolean checkStoragePermission() {
        boolean value = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && !EasyPermissions.hasPermissions(
                poster, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE})) {
            EasyPermissions.requestPermissions(this, getString(R.string.get_permission), 1,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE});
            value = false;
        }
        return value;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Handing the result to EasyPermissions.onRequestPermissionsResult with this listener is what leads to onPermissionsGranted() or onPermissionsDenied() being called.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // Code 1 matches the request made in checkStoragePermission; other codes are ignored.
        if (requestCode == 1) {
            poster.savePosterImage(poster.relativeCropBg, "weimingpianhaibao_");
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // On denial nothing is saved, and the toast tells the user to enable the permission in
        // settings.
        if (requestCode == 1) {
            poster.showToast("无法下载,请在设置中开启权限");
        }
    }
}
