/*
 * Lets the user edit the poster's name, phone number, greeting text and QR code image, pre-filled
 * from the host Poster activity's morningInfo. The fragment shares state with that activity: it
 * reads and writes morningInfo, and it reads the cropBitmap that the activity holds for a newly
 * chosen image. Views are bound in initContent, and the listeners added in onActivityCreated rely
 * on those bindings. On save, submit validates the inputs and sends them on an IO thread. When the
 * server accepts them, the new values are written back to morningInfo and the screen closes after
 * a short delay.
 */
package com.zenvivik.android.poster.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zenvivik.android.R;
import com.zenvivik.android.activity.Poster;
import com.zenvivik.android.appwidget.ActivityNavigator;
import com.zenvivik.android.appwidget.ApiClient;
import com.zenvivik.android.fragment.BaseFragment;
import com.zenvivik.android.util.BitmapUtil;
import com.zenvivik.android.util.ByteLengthUtil;
import com.zenvivik.android.util.EmojiInputFilter;
import com.zenvivik.android.util.ImageLoader2;
import rx.Observable;
import rx.Observer;
import rx.schedulers.Schedulers;
import rx.android.schedulers.AndroidSchedulers;

import java.util.concurrent.Callable;

import org.json.JSONObject;

/**
 * Serves as the click listener for the open, QR code and confirm views and dispatches on the view
 * id.
 */
public class PosterTextFragment extends BaseFragment implements View.OnClickListener {
    private Poster poster;
    private ScrollView scrollView;
    public EditText descriptionInput;
    private TextView openButton;
    private ImageView qrCodeView;
    private TextView confirmButton;
    private EditText usernameInput;
    private EditText telephoneInput;
    private TextView limitView;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_new_year_select_poster_text;
    }

    @Override
    protected void initContent(View view, Bundle savedInstanceState) {
        // The host activity must be a Poster, otherwise this cast throws.
        poster = (Poster) getActivity();

        scrollView = (ScrollView) view.findViewById(R.id.scroll);
        descriptionInput = (EditText) view.findViewById(R.id.description);
        openButton = (TextView) view.findViewById(R.id.open);
        usernameInput = (EditText) view.findViewById(R.id.username);
        telephoneInput = (EditText) view.findViewById(R.id.telphone);
        qrCodeView = (ImageView) view.findViewById(R.id.qr_code);
        confirmButton = (TextView) view.findViewById(R.id.yes);
        limitView = (TextView) view.findViewById(R.id.limit);
        confirmButton.setText("保存");

        // Both inputs share one filter array instance.
        InputFilter[] filters = {new EmojiInputFilter()};
        usernameInput.setFilters(filters);
        telephoneInput.setFilters(filters);

        usernameInput.setText(poster.morningInfo.getUsername());
        telephoneInput.setText(poster.morningInfo.getTelphone());

        // The QR image is only loaded when the stored value is non-empty, so an empty value leaves
        // the view as it is.
        if (!poster.morningInfo.getQrcode().equals("")) {
            ImageLoader2.loadImage(poster.morningInfo.getQrcode(), qrCodeView, poster);
        }

        titleText.setText("修改海报内容");

        //让标题获取焦点，清除输入框焦点
        titleText.setFocusable(true);
        titleText.setFocusableInTouchMode(true);
        titleText.requestFocus();

        // ADJUST_RESIZE shrinks the window while the keyboard is open, so the scroll view can
        // still reach the fields below it.
        poster.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        openButton.setOnClickListener(this);
        qrCodeView.setOnClickListener(this);
        confirmButton.setOnClickListener(this);

        descriptionInput.setFilters(new InputFilter[]{new EmojiInputFilter()});
        descriptionInput.addTextChangedListener(new TextWatcher() {
            // Remembers which colour the counter currently shows, so the colour is only reset when
            // the length crosses the 176-byte limit.
            boolean overLimit = false;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                //按字节计数，两个字节算一个字
                int length = ByteLengthUtil.getGbkLength(s);

                // 176 bytes is the 88-character limit, so a length of 177 turns the counter red
                // and dropping back to 176 restores the grey colour.
                if (!overLimit && length > 176) {
                    limitView.setTextColor(ContextCompat.getColor(poster, R.color.newred));
                    overLimit = true;
                } else if (overLimit && length <= 176) {
                    limitView.setTextColor(ContextCompat.getColor(poster, R.color.c2c2c2));
                    overLimit = false;
                }

                // An odd byte count rounds up to whole characters, so 7 bytes shows as (7+1)/2 =
                // 4, and 176 bytes shows as 88/88.
                if (length % 2 != 0) {
                    limitView.setText((length + 1) / 2 + "/88字");
                } else if (length == 0) {
                    limitView.setText("0/88字");
                } else {
                    limitView.setText(length / 2 + "/88字");
                }
            }
        });

        // The text is set after the watcher is attached so that the watcher fires once and the
        // counter and colour match the pre-filled message.
        descriptionInput.setText(poster.morningInfo.getMessage());
    }

    @Override
    protected void goBack() {
        // Dropping cropBitmap on leaving keeps a picked but unsaved image from being sent by a
        // later save.
        poster.cropBitmap = null;
        poster.toggleSoftInput(false, titleText);
        super.goBack();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.qr_code:
                poster.openImagePicker();
                break;
            case R.id.yes:
                submit();
                break;
            case R.id.open:
                poster.toggleSoftInput(false, titleText);
                // Opens the greeting picker with this fragment as its callback, after hiding the
                // keyboard.
                NewYearGreetingsFragment fragment = new NewYearGreetingsFragment();
                fragment.setCallback(this);
                poster.showFragment(fragment);
                break;
        }
    }

    private void submit() {
        final String username = usernameInput.getText().toString();
        final String telephone = telephoneInput.getText().toString();

        // The checks run in order, and the first one that fails shows its message and stops the
        // submit.
        if (username.length() == 0) {
            poster.showToast("请输入用户名");
            return;
        }

        if (telephone.length() == 0) {
            poster.showToast("请输入手机号");
            return;
        }

        if (descriptionInput.getText().length() == 0) {
            poster.showToast("请添加祝福语");
            return;
        }

        // Usernames over 20 GBK bytes are rejected, so 10 two-byte characters pass and 11 (22
        // bytes) fail.
        if (ByteLengthUtil.getGbkLength(usernameInput.getText()) > 20) {
            poster.showToast("用户名应少于10个字");
            return;
        }

        if (ByteLengthUtil.getGbkLength(descriptionInput.getText()) > 176) {
            poster.showToast("祝福语过长，限88个字");
            return;
        }

        if (!ActivityNavigator.isMobileNumber(telephone)) {
            poster.showToast("手机号错误");
            return;
        }

        // Every value is read into a final on the main thread before the callable runs on the IO
        // thread, so the background work never touches the views.
        final String message = descriptionInput.getText().toString();
        final Bitmap cropBitmap = poster.cropBitmap;
        final String qrcode = poster.morningInfo.getQrcode();
        Observable<JSONObject> observable = Observable.fromCallable(new Callable<JSONObject>() {
            @Override
            public JSONObject call() {
                ApiClient api = new ApiClient(poster);
                // A newly cropped image is sent Base64-encoded. Otherwise the existing qrcode
                // value is sent again unchanged.
                return api.updateNewYearUserInfo(username, telephone, message,
                        cropBitmap == null ? qrcode : BitmapUtil.encodeBase64(cropBitmap));
            }
        });

        // The request runs on the IO scheduler and the result is delivered on the main thread,
        // where the views and toasts can be updated.
        subscription = observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<JSONObject>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        poster.showDefaultNetworkError();
                    }

                    @Override
                    public void onNext(JSONObject value) {
                        try {
                            // An errno of 0 means success. Any other value shows the server's
                            // errstr and leaves morningInfo unchanged.
                            int error = value.getInt("errno");
                            if (error == 0) {
                                poster.morningInfo.setUsername(username);
                                poster.morningInfo.setTelphone(telephone);
                                // The QR code is taken from the response's data.qrcode, not from
                                // the local bitmap, so later saves resend the value the server
                                // returned.
                                poster.morningInfo.setQrcode(value.getJSONObject("data").getString("qrcode"));
                                poster.morningInfo.setMessage(message);
                                poster.extraParams.put("NewYearSelectPosterTextFragment", "1");
                                poster.toggleSoftInput(false, titleText);

                                // Waits 300 ms after hiding the keyboard before goBack, and skips
                                // goBack if poster has become null.
                                titleText.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (poster != null) {
                                            goBack();
                                        }
                                    }
                                }, 300);
                            } else {
                                poster.showToast(value.getString("errstr"));
                            }
                        } catch (Exception e) {
                            // A missing key or malformed response ends up here and is reported the
                            // same way as a network failure.
                            poster.showDefaultNetworkError();
                            e.printStackTrace();
                        }
                    }
                });
    }

    private int lastSelection = -1;


    /**
     * Shows whatever bitmap the activity currently holds in cropBitmap. If that is null, the image
     * view is cleared.
     */
    public void refreshQrCode() {
        qrCodeView.setImageBitmap(poster.cropBitmap);
    }

}
