/*
 * Lets the user pick an image through the system content picker, crop it in a fixed frame, and
 * save the result for the hosting Poster activity. initContent sends the pick request as soon as
 * the views are found. onActivityResult either configures the crop view with the returned Uri or
 * pops the fragment. Confirming stores PNG bytes in poster.appState under a fresh key, which is
 * also kept in poster.avatarUrl. Cancelling, an empty pick result or any other request code only
 * pops the fragment.
 */
package com.zenvivik.android.poster.fragment;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvivik.android.R;
import com.zenvivik.android.activity.Poster;
import com.zenvivik.android.util.BitmapUtil;
import com.zenvivik.android.view.CropViewInMorningPoster;

public class CropImageFragment extends com.zenvivik.android.fragment.BaseFragment implements View.OnClickListener
{

    private Poster poster;
    private CropViewInMorningPoster cropView;
    private TextView cancelButton;
    private LinearLayout confirmButton;

    private ImageView loadingView;
    private View topView;
    private View bottomView;

    @Override
    protected int getLayoutId()
    {
        return R.layout.fragment_crop_image;
    }

    @Override
    protected void initContent(View root, Bundle savedInstanceState)
    {
        poster = (Poster) getActivity();
        cropView = (CropViewInMorningPoster) root.findViewById(R.id.crop_view);
        cancelButton = (TextView) root.findViewById(R.id.cancel);
        confirmButton = (LinearLayout) root.findViewById(R.id.yes);
        loadingView = (ImageView) root.findViewById(R.id.loading);
        topView = root.findViewById(R.id.top);
        bottomView = root.findViewById(R.id.bottom);
        // The top spacer is resized to the status bar height only on KitKat and later; on older
        // releases it keeps the height from the layout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            // Posted so it runs after the view is attached. The height is the status bar height
            // truncated to int.
            topView.post(new Runnable() {
                @Override
                public void run()
                {
                    ViewGroup.LayoutParams params = topView.getLayoutParams();
                    params.height = (int) poster.getStatusBarHeight();
                    topView.setLayoutParams(params);
                }
            });
        }
        // pick the image to crop; the result arrives with request code 1
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        startActivityForResult(intent, 1);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        cancelButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode)
        {
            case 1:
                // A null Intent means the picker returned nothing, so there is nothing to crop and
                // the fragment closes.
                if (data != null)
                {
                    // The crop frame is 25:39 and the output is 500 by 758 pixels; the chain
                    // relies on each setter returning the crop view.
                    cropView.setImageUri(data.getData())
                            .initCrop()
                            .setAspectRatio(25, 39)
                            .setOutputSize(500, 758)
                            .setPoster(poster);
                }
                else
                {
                    goBack();
                }
                break;
            default:
                goBack();
                break;
        }
    }

    @Override
    protected void goBack()
    {
        if (poster != null)
        {
            poster.popFragment();
        }
    }

    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.cancel:
                goBack();
                break;
            case R.id.yes:
                // The key is "poster_" followed by the current epoch milliseconds, so each confirm
                // makes a new key. Keeping it in poster.avatarUrl lets the activity find the saved
                // bytes later.
                poster.avatarUrl = new StringBuffer("poster_").append(System.currentTimeMillis()).toString();
                // 365 * 24 * 3600 is 31,536,000, the number of seconds in 365 days. It is passed
                // with the PNG bytes of the cropped output.
                poster.appState.put(poster.avatarUrl, BitmapUtil.toPngBytes(cropView.getOutput(), false), 365 * 24 * 3600);
                goBack();
                break;
            default:
                break;
        }
    }
}
