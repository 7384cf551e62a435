/*
 * Shows an editable form for the user's card (name, description, phone, QQ, WeChat, link, company,
 * position, province, avatar and QR image) and sends it to the server through ApiClient.
 * onCreateView binds the views and picks how to fill them: a background fetch of an existing card,
 * or the avatar, name and phone of the signed-in account. onActivityCreated then attaches the
 * click handlers and text watchers, which keep the per-field filled flags, the dirty flag, the
 * overlay and the description counter current. submit() runs its checks in a fixed order and hands
 * off to saveCardInfo(), which gathers the views into formData through collectCardInfo(). It then
 * posts the form on an io thread, writes the reply into the host activity and its preferences, and
 * navigates on the main thread. The host's isNoCardMode() and loading flags choose between fetch
 * and prefill, and between update and add.
 */
package com.zenvivik.android.businesscard;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvivik.android.R;
import com.zenvivik.android.activity.BusinessCardSetting;
import com.zenvivik.android.activitys.BaseActivity;
import com.zenvivik.android.appwidget.ActivityNavigator;
import com.zenvivik.android.appwidget.ApiClient;
import com.zenvivik.android.bean.Mresult;
import com.zenvivik.android.dialog.MessageDialog;
import com.zenvivik.android.util.BitmapUtil;
import com.zenvivik.android.util.GsonUtils;
import com.zenvivik.android.util.ImageLoader2;
import com.zenvivik.android.util.JsonUtils;
import com.zenvivik.android.util.ProvinceReader;
import com.zenvivik.android.service.LoopService;
import com.zenvivik.android.view.CustomDialogToast;
import com.zenvivik.android.view.wheel.ArrayWheelAdapter2;
import com.zenvivik.android.view.wheel.OnWheelChangedListener;
import com.zenvivik.android.view.wheel.WheelView;
import com.makeramen.roundedimageview.RoundedImageView;

import rx.Subscription;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 显示和修改微名片信息的界面.
 */
public class BusinessCardInfoFragment extends Fragment implements View.OnClickListener {

    /**
     * Host activity, cast in onCreateView, so any other host throws ClassCastException there. Its
     * public fields (infoId, infoListMap, myCardInfo, accountCost, prefs) are read and written by
     * both the fetch and the save paths.
     */
    private BusinessCardSetting activity;

    private ScrollView scrollView;
    private ImageView backButton;
    private LinearLayout avatarLayout;
    private LinearLayout refuseReasonLayout;
    private TextView refuseReasonText;
    private RoundedImageView avatarImage;
    private EditText usernameEdit;
    private EditText descriptionEdit;
    private TextView limitText;
    private EditText telephoneEdit;
    private EditText qqEdit;
    private EditText wechatEdit;
    private EditText urlNameEdit;
    private EditText cardUrlEdit;
    private EditText companyEdit;
    private EditText positionEdit;
    private LinearLayout provinceLayout;
    private TextView provinceText;
    private ImageView qrCodeImage;
    private TextView makeButton;
    private RelativeLayout commitLayout;
    private ImageView loadingImage;

    private View foggyView;

    /**
     * One result object is shared by fetch and save: the callable sets errno and errstr on the io
     * thread, and onNext reads isRight() and getErrstr() from it on the main thread.
     */
    private Mresult result;
    private Dialog pickerDialog;
    /**
     * Filled from ProvinceReader each time the picker opens. Each entry carries a "pid" id and a
     * "key" display name, which the wheel listener and the confirm button both read.
     */
    private List<Map<String, Object>> provinces;
    private MessageDialog confirmDialog;

    /**
     * Set only by setAvatarBitmap. It decides whether collectCardInfo encodes the avatar view or
     * sends an empty string, and whether a successful save stores the new avatar URL in appPrefs
     * and the account.
     */
    private boolean avatarChanged = false;
    /**
     * Set only by setQrCodeBitmap. It decides whether collectCardInfo encodes the QR view into
     * "qrcode".
     */
    private boolean qrChanged = false;

    /**
     * provinceName stays empty until the wheel turns or the picker is confirmed, so it is sent as
     * empty "provincestr" when the picker is never used. provinceId is replaced by the fetched
     * "province" value in edit mode.
     */
    private String provinceName = "";
    private int provinceId = 0;

    /**
     * Keys match the field names the server uses ("telphone", "qqnumber" and so on). The fetch
     * puts "showname" and "qrcode" here, and collectCardInfo overwrites the rest just before each
     * save; buildCardJson later reads from it.
     */
    private Map<String, Object> formData = new HashMap<>();

    /**
     * Copies taken from the views' drawing caches when encoding. They are kept in fields so that
     * onDestroy can recycle them.
     */
    private Bitmap avatarBitmap;
    private Bitmap qrBitmap;

    /**
     * usernameFilled is tracked by its watcher, but updateFoggyOverlay reads only the description
     * and contact flags.
     */
    private boolean usernameFilled = true; // 预先填充
    /**
     * Flipped by the text watchers on each empty/non-empty transition. updateFoggyOverlay combines
     * them: description plus any one of phone, QQ or WeChat hides the overlay.
     */
    private boolean descriptionFilled = false;
    private boolean telephoneFilled = false;
    private boolean qqFilled = false;
    private boolean wechatFilled = false;
    /**
     * True when the fetched card has a non-empty "qrcode" or when a QR image is picked. When it is
     * false, submit asks for confirmation before saving.
     */
    private boolean hasQrCode = false;
    /**
     * Set by every text watcher, the province confirm, and both image setters. submit refuses to
     * save while it is false.
     */
    private boolean dirty = false;

    /**
     * Each request overwrites this field, so onDestroy() only releases the most recent one.
     */
    private Subscription subscription;

    /**
     * Runs before onActivityCreated, so no text watcher exists yet. In the prefill branch setText
     * therefore changes no flags, which is why telephoneFilled is set by hand. In edit mode the
     * fetch starts and the overlay is shown until the watchers report a description and a contact.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_business_card_info, container, false);
        activity = (BusinessCardSetting) getActivity();
        activity.valueX = "BusinessCardInfoFragment";
        result = new Mresult();
        bindViews(view);
        // Edit mode means the host is neither in no-card mode nor loading. Only this mode fetches
        // an existing card by activity.infoId; every other case starts from the account's own
        // avatar, name and phone.
        if (!activity.isNoCardMode() && !activity.loading) {
            loadCardInfo();
            foggyView.setVisibility(View.VISIBLE);
        } else {
            ImageLoader2.loadImage(BaseActivity.account.getAvatar(), avatarImage, activity);
            usernameEdit.setText(BaseActivity.account.getUsername());
            telephoneEdit.setText(BaseActivity.account.getPhoneNum());
            telephoneFilled = true;
            // Puts the cursor after the prefilled name so typing continues at the end instead of
            // the start.
            Editable etext = usernameEdit.getText();
            Selection.setSelection(etext, etext.length());
        }
        dirty = false; // 重置dirty标识
        return view;
    }

    /**
     * Listeners are attached only here, after onCreateView has bound every view. A fetch reply
     * that arrives later does fire the watchers, which is why onNext resets dirty at its end.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        backButton.setOnClickListener(this);
        avatarLayout.setOnClickListener(this);
        provinceLayout.setOnClickListener(this);
        makeButton.setOnClickListener(this);
        commitLayout.setOnClickListener(this);
        qrCodeImage.setOnClickListener(this);
        setupListeners();
    }

    // 加载微名片信息
    private void loadCardInfo() {
        activity.showLoadingDialog(activity, "正在加载");
        subscription = rx.Observable.fromCallable(new Callable<JSONObject>() {
            @Override
            public JSONObject call() throws JSONException {
                return fetchCard();
            }

            public JSONObject fetchCard() throws JSONException {
                JSONObject jObject = new ApiClient(activity).getCardInfo(activity.infoId);
                // getInt and getString throw when "errno" or "errstr" is missing, so such a reply
                // ends in onError with the default network error.
                result.setError(jObject.getInt("errno"), jObject.getString("errstr"));
                return jObject;
            }
        }).subscribeOn(rx.schedulers.Schedulers.io())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new rx.Observer<JSONObject>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        activity.dismissLoadingDialog2();
                        activity.showDefaultNetworkError();
                    }

                    @Override
                    public void onNext(JSONObject jObject) {
                        try {
                            activity.dismissLoadingDialog2();
                            // On success every view is filled from "data". A missing key throws
                            // JSONException, which the catch below turns into the network-error
                            // message after the dialog is already dismissed.
                            if (result.isRight()) {
                                JSONObject data = jObject.getJSONObject("data");
                                // An empty reason hides the reason row and leaves refuseReasonText
                                // empty. submit later reads that text to choose its "not changed"
                                // message.
                                if (data.getString("refusereason").equals("")) {
                                    refuseReasonLayout.setVisibility(View.GONE);
                                } else {
                                    refuseReasonLayout.setVisibility(View.VISIBLE);
                                    refuseReasonText.setText(data.getString("refusereason"));
                                }
                                ImageLoader2.loadImage(data.getString("avatar"), avatarImage,
                                        activity, R.drawable.ic_launcher_user_icon_y);
                                usernameEdit.setText(data.getString("showname"));
                                // Stored right away so formData holds the server's name even
                                // before collectCardInfo runs.
                                formData.put("showname", data.getString("showname"));
                                descriptionEdit.setText(data.getString("description"));
                                // The counter shows half the GBK byte count, rounded up. For
                                // example, "abc" is 3 bytes and shows 2, and two Chinese
                                // characters are 4 bytes and show 2.
                                limitText.setText(BusinessCardInfoFragment.this.getString(R.string.fragment_business_card_info_limit,
                                        String.valueOf((calcByteLength(descriptionEdit.getText()) + 1) / 2)));
                                telephoneEdit.setText(data.getString("telphone"));
                                qqEdit.setText(data.getString("qqnumber"));
                                wechatEdit.setText(data.getString("wechat"));
                                urlNameEdit.setText(data.getString("urlname"));
                                cardUrlEdit.setText(data.getString("cardurl"));
                                companyEdit.setText(data.getString("companyname"));
                                positionEdit.setText(data.getString("position"));
                                // The fetched QR URL stays in formData. In edit mode
                                // collectCardInfo leaves "qrcode" alone unless a new image was
                                // picked, so the existing URL is sent back unchanged.
                                formData.put("qrcode", data.getString("qrcode"));
                                if (!data.getString("provincestr").equals("")) {
                                    provinceText.setText(data.getString("provincestr"));
                                    provinceText.setTextColor(ContextCompat.getColor(activity, R.color.new3black));
                                }
                                // The fetched id is later used by the picker as a one-based wheel
                                // position.
                                provinceId = data.getInt("province");
                                if (!data.getString("qrcode").equals("")) {
                                    hasQrCode = true;
                                    ImageLoader2.loadImage(data.getString("qrcode"), qrCodeImage, activity);
                                } else {
                                    hasQrCode = false;
                                }
                                // The watchers are attached by the time this reply arrives, and
                                // each setText above marked the form dirty. Resetting here means
                                // only user edits count.
                                dirty = false;
                                Editable etext = usernameEdit.getText();
                                Selection.setSelection(etext, etext.length());
                            } else {
                                CustomDialogToast.makeCustomToast(activity, result.getErrstr(),
                                        0, Toast.LENGTH_SHORT).show();
                                activity.popFragment(0);
                            }
                        } catch (Exception e) {
                            activity.showDefaultNetworkError();
                            e.printStackTrace();
                        }
                    }
                });
    }

    // 收集表单信息
    private void collectCardInfo() {
        if (!avatarChanged) {
            // An empty string signals an unchanged avatar. Otherwise the current image of the
            // avatar view is sent as base64.
            formData.put("avatar", "");
        } else {
            // The drawing cache is copied before it is turned off, and the copy is kept in
            // avatarBitmap so that onDestroy() can recycle it.
            avatarImage.setDrawingCacheEnabled(true);
            avatarBitmap = Bitmap.createBitmap(avatarImage.getDrawingCache());
            formData.put("avatar", BitmapUtil.encodeBase64(avatarBitmap));
            avatarImage.setDrawingCacheEnabled(false);
        }
        formData.put("showname", usernameEdit.getText().toString());
        formData.put("description", descriptionEdit.getText().toString());
        formData.put("telphone", telephoneEdit.getText().toString());
        formData.put("qqnumber", qqEdit.getText().toString());
        formData.put("wechat", wechatEdit.getText().toString());
        formData.put("urlname", urlNameEdit.getText().toString());
        formData.put("cardurl", cardUrlEdit.getText().toString());
        formData.put("companyname", companyEdit.getText().toString());
        formData.put("position", positionEdit.getText().toString());
        // The id goes as a string, and the name comes from provinceName. In edit mode with the
        // picker unused, the fetched id is sent with an empty "provincestr".
        formData.put("province", String.valueOf(provinceId));
        formData.put("provincestr", provinceName);
        // "rid" and "infoid" come from the host activity, not from the form.
        formData.put("rid", activity.extraString);
        formData.put("infoid", activity.infoId);
        // There are three cases. An unchanged QR in no-card or loading mode sends an empty string,
        // and a newly picked QR sends the view's image as base64. An unchanged QR in edit mode
        // keeps the URL the fetch stored.
        if (!qrChanged && (activity.isNoCardMode() || activity.loading)) {
            formData.put("qrcode", "");
        } else if (qrChanged) {
            qrCodeImage.setDrawingCacheEnabled(true);
            qrBitmap = Bitmap.createBitmap(qrCodeImage.getDrawingCache());
            formData.put("qrcode", BitmapUtil.encodeBase64(qrBitmap));
            qrCodeImage.setDrawingCacheEnabled(false);
        }
    }

    /**
     * Each cast must match the widget type in fragment_business_card_info, or it throws
     * ClassCastException when the view is inflated.
     */
    private void bindViews(View view) {
        scrollView = (ScrollView) view.findViewById(R.id.sv_scroll_view);
        backButton = (ImageView) view.findViewById(R.id.iv_back);
        avatarLayout = (LinearLayout) view.findViewById(R.id.ll_bc_info_avatar);
        refuseReasonLayout = (LinearLayout) view.findViewById(R.id.ll_refuse_reason);
        refuseReasonText = (TextView) view.findViewById(R.id.tv_refuse_reason);
        avatarImage = (RoundedImageView) view.findViewById(R.id.iv_bc_info_avatar);
        usernameEdit = (EditText) view.findViewById(R.id.et_bc_info_username);
        descriptionEdit = (EditText) view.findViewById(R.id.et_bc_info_description);
        limitText = (TextView) view.findViewById(R.id.tv_bc_info_limit);
        telephoneEdit = (EditText) view.findViewById(R.id.et_bc_info_telephone);
        qqEdit = (EditText) view.findViewById(R.id.et_bc_info_qq);
        wechatEdit = (EditText) view.findViewById(R.id.et_bc_info_wechat);
        urlNameEdit = (EditText) view.findViewById(R.id.et_bc_info_urlname);
        cardUrlEdit = (EditText) view.findViewById(R.id.et_bc_info_cardurl);
        companyEdit = (EditText) view.findViewById(R.id.et_bc_info_companyname);
        positionEdit = (EditText) view.findViewById(R.id.et_bc_info_position);
        provinceLayout = (LinearLayout) view.findViewById(R.id.ll_bc_info_province);
        provinceText = (TextView) view.findViewById(R.id.tv_bc_info_province);
        qrCodeImage = (ImageView) view.findViewById(R.id.iv_bc_info_qr_code);
        makeButton = (TextView) view.findViewById(R.id.tv_bc_info_make);
        commitLayout = (RelativeLayout) view.findViewById(R.id.rl_bc_info_commit);
        loadingImage = (ImageView) view.findViewById(R.id.iv_bc_info_loading);
        foggyView = view.findViewById(R.id.v_bc_info_foggy);

        // Every field except the description is made single-line, so only the description can
        // wrap.
        usernameEdit.setSingleLine();
        telephoneEdit.setSingleLine();
        wechatEdit.setSingleLine();
        qqEdit.setSingleLine();
        urlNameEdit.setSingleLine();
        cardUrlEdit.setSingleLine();
        positionEdit.setSingleLine();
        companyEdit.setSingleLine();
    }

    /**
     * Each field's watcher sets dirty on any edit. The description, name and three contact
     * watchers also keep their filled flags and the overlay current, while the focus listeners
     * warn when a field loses focus over its byte limit.
     */
    private void setupListeners() {
        // 简介文本限制
        descriptionEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The limit is 90 GBK bytes, i.e. 45 two-byte characters. Leaving the field over
                // it only shows a toast; submit enforces the limit.
                if (!hasFocus && calcByteLength(descriptionEdit.getText()) > 90) {
                    activity.showToast("介绍不能超过45字");
                }
            }
        });
        descriptionEdit.addTextChangedListener(new TextWatcher() {
            // overLimit lets the counter colour change only when the 90-byte line is crossed.
            // lastLength holds the byte count from the previous change.
            private boolean overLimit = false;
            private int lastLength = 0;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (!dirty)
                    dirty = true;
                int byteLength = calcByteLength(editable);
                // At 91 bytes the counter turns red once. It returns to gray only when the count
                // drops back to 90 or fewer.
                if (!overLimit && byteLength > 90) {
                    limitText.setTextColor(ContextCompat.getColor(activity, R.color.newred));
                    overLimit = true;
                } else if (overLimit && byteLength <= 90) {
                    limitText.setTextColor(ContextCompat.getColor(activity, R.color.changgray));
                    overLimit = false;
                }
                if (lastLength == 0) {
                    limitText.setText(getString(R.string.fragment_business_card_info_limit,
                            String.valueOf((byteLength + 1) / 2)));
                }
                // An odd byte count rounds up and an even one halves, so 5 bytes shows 3, 4 shows
                // 2, and 0 shows "0".
                if (byteLength % 2 != 0) {
                    limitText.setText(getString(R.string.fragment_business_card_info_limit,
                            String.valueOf((byteLength + 1) / 2)));
                } else if (byteLength == 0) {
                    limitText.setText(getString(R.string.fragment_business_card_info_limit, "0"));
                } else {
                    limitText.setText(getString(R.string.fragment_business_card_info_limit,
                            String.valueOf(byteLength / 2)));
                }
                // Filled means at least one character, measured in chars rather than bytes.
                if (editable.length() == 0 && descriptionFilled) {
                    descriptionFilled = false;
                } else if (editable.length() > 0 && !descriptionFilled) {
                    descriptionFilled = true;
                }
                lastLength = byteLength;
                updateFoggyOverlay();
            }
        });

        // 名称文本限制
        usernameEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Names are limited to 20 GBK bytes, shown to the user as 10 characters.
                if (!hasFocus && calcByteLength(usernameEdit.getText()) > 20) {
                    activity.showToast("名称不能超过10字");
                }
            }
        });
        usernameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (editable.length() == 0 && usernameFilled) {
                    usernameFilled = false;
                } else if (editable.length() > 0 && !usernameFilled) {
                    usernameFilled = true;
                }
                updateFoggyOverlay();
                if (!dirty)
                    dirty = true;
            }
        });
        // 输入了任意一个电话号码信息，就算成功
        telephoneEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Each contact watcher flips its own flag only on empty/non-empty transitions and
                // then rechecks the overlay.
                if (editable.length() == 0 && telephoneFilled) {
                    telephoneFilled = false;
                } else if (editable.length() > 0 && !telephoneFilled) {
                    telephoneFilled = true;
                }
                updateFoggyOverlay();
                if (!dirty)
                    dirty = true;
            }
        });
        qqEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (editable.length() == 0 && qqFilled) {
                    qqFilled = false;
                } else if (editable.length() > 0 && !qqFilled) {
                    qqFilled = true;
                }
                updateFoggyOverlay();
                if (!dirty)
                    dirty = true;
            }
        });
        wechatEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (editable.length() == 0 && wechatFilled) {
                    wechatFilled = false;
                } else if (editable.length() > 0 && !wechatFilled) {
                    wechatFilled = true;
                }
                updateFoggyOverlay();
                if (!dirty)
                    dirty = true;
            }
        });

        // 公司名称文本限制
        companyEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Company names are limited to 40 GBK bytes, shown as 20 characters.
                if (!hasFocus && calcByteLength(companyEdit.getText()) > 40) {
                    activity.showToast("公司名称不能超过20字");
                }
            }
        });
        companyEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (!dirty)
                    dirty = true;
            }

        });

        // 职位文本限制
        positionEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus && calcByteLength(positionEdit.getText()) > 20) {
                    activity.showToast("职位不能超过10字");
                }
            }
        });
        positionEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Unlike the other fields, position warns on every edit past 20 bytes as well as
                // on focus loss, so each extra keystroke over the limit shows the toast again.
                if (calcByteLength(editable) > 20) {
                    activity.showToast("职位不能超过10字");
                }
                if (!dirty)
                    dirty = true;
            }

        });

        // Link and link-name fields take part only in the dirty flag; their format is checked in
        // submit.
        cardUrlEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (!dirty)
                    dirty = true;
            }

        });

        urlNameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (!dirty)
                    dirty = true;
            }

        });
    }

    /**
     * Counts length as the GBK encoding would: ASCII characters count 1 and Chinese characters 2,
     * so "ab中" gives 4. The fixed limits of 20, 40 and 90 are compared against this count.
     */
    private int calcByteLength(Editable text) {
        int realLength = 0;
        String str = text.toString();
        try {
            realLength = str.getBytes("GBK").length;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            // Used only if the runtime lacks the GBK charset. Every listed range lies at or above
            // 0x0080, so any char from 0x0080 up counts 2 and anything below counts 1.
            char[] ch = str.toCharArray();
            for (int i = 0; i < ch.length; i++) {
                if ((ch[i] >= 0x2E80 && ch[i] <= 0xFE4F)
                        || (ch[i] >= 0xA13F && ch[i] <= 0xAA40)
                        || ch[i] >= 0x0080) {
                    realLength += 2;
                } else {
                    realLength += 1;
                }
            }
        }
        return realLength;
    }

    /**
     * The two conditions are exact opposites, so each call runs exactly one of the two visibility
     * changes.
     */
    private void updateFoggyOverlay() {
        if (descriptionFilled && (telephoneFilled || qqFilled || wechatFilled))
            foggyView.setVisibility(View.GONE);
        if (!((descriptionFilled && (telephoneFilled || qqFilled || wechatFilled))))
            foggyView.setVisibility(View.VISIBLE);
    }

    /**
     * Dispatches on the clicked view's id for the six views that onActivityCreated wired to this
     * listener.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // 返回
            case R.id.iv_back:
                // The keyboard is hidden through the decor view's window token, which stays valid
                // after the pop.
                activity.popFragment(0);
                InputMethodManager imm = (InputMethodManager) activity
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(activity.getWindow().getDecorView()
                            .getWindowToken(), 0);
                }
                break;
            // 打开相册
            case R.id.ll_bc_info_avatar:
                // The host's picker gets true for the avatar row and false for the QR image.
                activity.openImagePicker(true);
                break;
            // 选择地区
            case R.id.ll_bc_info_province:
                showProvincePicker();
                break;
            // 制作二维码
            case R.id.tv_bc_info_make:
                // Hides the keyboard before the host shows its prompt dialog.
                activity.toggleSoftInput(false, makeButton);
                activity.showPromptDialog();
                break;
            // 提交
            case R.id.rl_bc_info_commit:
                submit();
                break;
            case R.id.iv_bc_info_qr_code:
                activity.openImagePicker(false);
                break;
        }
    }

    // 提交表单
    private void submit() {
        if (descriptionEdit.getText().length() == 0) {
            scrollView.fullScroll(ScrollView.FOCUS_UP);
            descriptionEdit.requestFocus();
            CustomDialogToast.makeCustomToast(activity,
                    getString(R.string.fragment_business_card_info_toast_description),
                    0,
                    Toast.LENGTH_SHORT).show();
        } else if (telephoneEdit.getText().length() == 0
                && qqEdit.getText().length() == 0
                && wechatEdit.getText().length() == 0) {
            scrollView.fullScroll(ScrollView.FOCUS_UP);
            if (telephoneEdit.getText().length() == 0) {
                telephoneEdit.requestFocus();
            } else if (qqEdit.getText().length() == 0) {
                qqEdit.requestFocus();
            } else if (wechatEdit.getText().length() == 0) {
                wechatEdit.requestFocus();
            }
            CustomDialogToast.makeCustomToast(activity,
                    getString(R.string.fragment_business_card_info_toast_contact),
                    0,
                    Toast.LENGTH_SHORT).show();
        } else if (telephoneEdit.getText().toString().length() > 0
                && !ActivityNavigator.isMobileNumber(telephoneEdit.getText().toString())
                && !ActivityNavigator.isPhoneNumber(telephoneEdit.getText().toString())) {
            scrollView.fullScroll(ScrollView.FOCUS_UP);
            telephoneEdit.requestFocus();
            CustomDialogToast.makeCustomToast(activity,
                    "电话号输入错误",
                    0, Toast.LENGTH_SHORT).show();
        } else if (calcByteLength(descriptionEdit.getText()) > 90) {
            scrollView.fullScroll(ScrollView.FOCUS_UP);
            descriptionEdit.requestFocus();
            CustomDialogToast.makeCustomToast(activity, "介绍不可超过45字",
                    0, Toast.LENGTH_SHORT)
                    .show();
        } else if (qqEdit.getText().toString().length() > 0
                && !ActivityNavigator.isQqNumber(qqEdit.getText().toString().trim())) {
            scrollView.fullScroll(ScrollView.FOCUS_UP);
            qqEdit.requestFocus();
            CustomDialogToast.makeCustomToast(activity,
                    "QQ号格式错误",
                    0, Toast.LENGTH_SHORT).show();
        } else if (calcByteLength(companyEdit.getText()) > 40) {
            companyEdit.requestFocus();
            CustomDialogToast.makeCustomToast(activity, "公司名称不能超过20字",
                    0, Toast.LENGTH_SHORT)
                    .show();
        } else if (calcByteLength(positionEdit.getText()) > 20) {
            positionEdit.requestFocus();
            CustomDialogToast.makeCustomToast(activity, "职位不能超过10字",
                    0, Toast.LENGTH_SHORT)
                    .show();
        } else if (cardUrlEdit.getText().toString().length() > 0
                && !ActivityNavigator.isUrl(cardUrlEdit.getText().toString())) {
            cardUrlEdit.requestFocus();
            CustomDialogToast.makeCustomToast(activity,
                    "网址格式错误",
                    0, Toast.LENGTH_SHORT).show();
        } else if (!dirty) {
            if (refuseReasonText.getText().equals("")) {
                CustomDialogToast.makeCustomToast(activity, "未修改任何内容",
                        0, Toast.LENGTH_SHORT).show();
            } else {
                CustomDialogToast.makeCustomToast(activity, "请修改后再提交",
                        0, Toast.LENGTH_SHORT).show();
            }
        } else if (!hasQrCode) {
            // Only the button with id left saves. Any button press dismisses the dialog
            // afterwards.
            confirmDialog = new MessageDialog(getContext(),
                    new MessageDialog.ButtonListener() {
                        @Override
                        public void onButtonClick(View view) {
                            switch (view.getId()) {
                                // 提交
                                case R.id.left:
                                    saveCardInfo();
                                    break;
                            }
                            confirmDialog.dismiss();
                        }
                    },
                    "添加二维码", "让客户更快找到你", "直接提交", "去添加");
            confirmDialog.show();
        } else {
            saveCardInfo();
        }
    }

    // 保存微名片
    private void saveCardInfo() {
        // Nothing happens when the network check fails. Otherwise the commit button stays disabled
        // until onError or onNext re-enables it, which blocks double submits.
        if (result.checkNetStateShowToast(activity)) {
            commitLayout.setClickable(false);
            activity.showRotatingView(loadingImage);
            // Must run before the request, because the callable below sends formData and
            // buildCardJson reads from it.
            collectCardInfo();
            subscription = rx.Observable.fromCallable(new Callable<JSONObject>() {
                @Override
                public JSONObject call() throws JSONException {
                    return saveCard();
                }

                public JSONObject saveCard() throws JSONException {
                    JSONObject jObject;
                    // Edit mode updates the existing card; no-card or loading mode adds a new one.
                    // needRefresh is set whether or not the server accepts the form.
                    if (!activity.isNoCardMode() && !activity.loading) {
                        jObject = new ApiClient(activity).updateCardInfo(formData);
                        activity.valueY = "修改资料";
                    } else {
                        jObject = new ApiClient(activity).addCardInfo(formData);
                    }
                    activity.needRefresh = true;
                    result.setError(jObject.getInt("errno"), jObject.getString("errstr"));
                    if (result.isRight()) {
                        // On success jObject is replaced by its "data" object, so onNext gets the
                        // data object. On failure it gets the whole reply, whose "data.field"
                        // names the rejected field.
                        jObject = jObject.getJSONObject("data");
                        if (activity.loading) {
                            activity.accountCost.setKcoin(jObject.getDouble("kcoin"));
                            activity.accountCost.setDiamond(jObject.getDouble("diamond"));
                        }
                        // Both add modes cache a card entry built from formData plus the server's
                        // qrcode and infoid, key it by the new infoid, and switch the host to that
                        // infoid. These writes to activity fields happen on the io thread before
                        // onNext runs.
                        if (activity.isNoCardMode() || activity.loading) {
                            JSONObject info = buildCardJson();
                            info.put("qrcode", jObject.getString("qrcode"));
                            info.put("infoid", jObject.getString("infoid"));
                            activity.infoId = jObject.getString("infoid");
                            if (jObject.has("status")) {
                                info.put("status", jObject.getString("status"));
                            }
                            activity.infoListMap.put(jObject.getString("infoid"), info);
                            activity.accountCost.setKcoin(jObject.getDouble("kcoin"));
                            activity.accountCost.setDiamond(jObject.getDouble("diamond"));
                            // need_update_k_d marks the stored kcoin and diamond values as changed
                            // for readers of sharePrefs.
                            activity.sharePrefs.edit()
                                    .putString("kcoin", jObject.get("kcoin").toString())
                                    .putString("diamond", jObject.get("diamond").toString())
                                    .putBoolean("need_update_k_d", true).apply();
                        }
                        // The avatar URL from the reply is recorded on every successful save,
                        // changed or not.
                        activity.myCardInfo.setAvatar(jObject.getString("avatar"));
                        // When the reply has a status, it is saved on myCardInfo. A status of 1
                        // also refreshes the cached entry for the submitted infoid, and the card
                        // state is written to prefs under keys ending in the account uid, so each
                        // account keeps its own entries.
                        if (jObject.has("status")) {
                            activity.myCardInfo.setStatus(jObject.getInt("status"));
                            if (jObject.getInt("status") == 1) {
                                JSONObject info = buildCardJson();
                                info.put("infoid", formData.get("infoid").toString());
                                info.put("status", jObject.getString("status"));
                                info.put("qrcode", jObject.getString("qrcode"));
                                activity.infoListMap.put(formData.get("infoid").toString(), info);
                            }
                            activity.prefs.edit()
                                    .putInt("hascard" + BaseActivity.account.getUid(), 1)
                                    .putString("cardlastuptime" + BaseActivity.account.getUid(),
                                            jObject.getString("cardlastuptime"))
                                    .putString("cardinfo" + BaseActivity.account.getUid(),
                                            GsonUtils.toJson(activity.myCardInfo))
                                    .putInt("cardinfo_status" + BaseActivity.account.getUid(),
                                            activity.myCardInfo.getStatus())
                                    .putString("infoListMap" + BaseActivity.account.getUid(),
                                            JsonUtils.mapToJsonObject(activity, activity.infoListMap).toString())
                                    .apply();
                        }
                        // No-card mode clears firstLoad and takes vipstatus from the reply.
                        // Loading mode counts one more used info entry.
                        if (activity.isNoCardMode()) {
                            activity.firstLoad = false;
                            activity.myCardInfo.setVipstatus(jObject.getString("vipstatus"));
                        }
                        if (activity.loading) {
                            activity.myCardInfo.setUseinfonum(activity.myCardInfo.getUseinfonum() + 1);
                        }
                        // add_card_info is set on every successful save. The avatar keys and the
                        // account avatar change only when a new avatar was sent.
                        BaseActivity.appPrefs.edit().putBoolean("add_card_info", true).apply();
                        if (avatarChanged) {
                            BaseActivity.appPrefs.edit()
                                    .putBoolean("is_editDatum_change", true)
                                    .putBoolean("isHaveAvatar", true)
                                    .putString("avatar", jObject.getString("avatar"))
                                    .apply();
                            BaseActivity.account.setAvatar(jObject.getString("avatar"));
                        }
                    }
                    return jObject;
                }
            }).subscribeOn(rx.schedulers.Schedulers.io())
                    .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(new rx.Observer<JSONObject>() {
                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable e) {
                            activity.hideRotatingView(loadingImage);
                            activity.showDefaultNetworkError();
                            e.printStackTrace();
                            commitLayout.setClickable(true);
                        }

                        // Runs on the main thread with either the data object (success) or the
                        // full reply (failure). Any exception is caught, and the commit button is
                        // re-enabled at the end in every case.
                        @Override
                        public void onNext(JSONObject jObject) {
                            try {
                                activity.hideRotatingView(loadingImage);
                                if (result.isRight()) {
                                    activity.pendingFlag = false;
                                    // After a first card is added, the host restarts as a card
                                    // owner (hascard 1) and opens the success screen. saveCard
                                    // already cleared firstLoad for this mode, so isfirst is put
                                    // as false.
                                    if (activity.isNoCardMode()) {
                                        activity.prefs.edit()
                                                .remove("cardlastuptime" + BaseActivity.account.getUid())
                                                .putInt("cardcount" + BaseActivity.account.getUid(), 1)
                                                .apply();
                                        Intent intent = new Intent(activity, BusinessCardSetting.class);
                                        intent.putExtra("hascard", 1);
                                        if (!activity.firstLoad) {
                                            intent.putExtra("isfirst", false);
                                        }
                                        activity.startActivity(intent);
                                        ActivityNavigator.openSuccess(
                                                activity,
                                                "添加微名片成功",
                                                "24小时内进行审核，请您耐心等待。",
                                                "",
                                                "如何使用微名片");
                                        activity.finish();
                                    } else {
                                        // Reads status from the data object, and getInt throws if
                                        // it is absent, so the catch skips the remaining steps.
                                        // Anything other than 1 opens the review notice; 1 shows
                                        // the server's message as a toast.
                                        if (jObject.getInt("status") != 1) {
                                            ActivityNavigator.openSuccess(
                                                    activity,
                                                    "微名片信息已提交审核",
                                                    "24小时内进行审核，请您耐心等待。",
                                                    "",
                                                    "如何使用微名片");
                                        } else {
                                            activity.showShortToast(result.getErrstr());
                                        }
                                        // The host leaves loading mode and pendingFlag goes back
                                        // to true before the pop.
                                        activity.loading = false;
                                        activity.pendingFlag = true;
                                        activity.popFragment(0);
                                    }
                                    InputMethodManager imm = (InputMethodManager) activity
                                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                                    if (imm != null) {
                                        imm.hideSoftInputFromWindow(activity.getWindow()
                                                .getDecorView().getWindowToken(), 0);
                                    }
                                    // After any successful save the host refreshes its list and
                                    // card, and LoopService is started.
                                    activity.refreshDataList();
                                    activity.refreshMyCard();
                                    Intent intent = new Intent(activity, LoopService.class);
                                    activity.startService(intent);
                                } else {
                                    CustomDialogToast.makeCustomToast(activity, result.getErrstr(),
                                            0, Toast.LENGTH_SHORT)
                                            .show();
                                    // The server's "field" value picks which edit gets focus. The
                                    // first five fields also scroll to the top, and an unknown
                                    // value moves focus nowhere.
                                    if (jObject.getJSONObject("data").getString("field").equals("showname")) {
                                        scrollView.fullScroll(ScrollView.FOCUS_UP);
                                        usernameEdit.requestFocus();
                                    } else if (jObject.getJSONObject("data").getString("field").equals("description")) {
                                        scrollView.fullScroll(ScrollView.FOCUS_UP);
                                        descriptionEdit.requestFocus();
                                    } else if (jObject.getJSONObject("data").getString("field").equals("telphone")) {
                                        scrollView.fullScroll(ScrollView.FOCUS_UP);
                                        telephoneEdit.requestFocus();
                                    } else if (jObject.getJSONObject("data").getString("field").equals("qqnumber")) {
                                        scrollView.fullScroll(ScrollView.FOCUS_UP);
                                        qqEdit.requestFocus();
                                    } else if (jObject.getJSONObject("data").getString("field").equals("wechat")) {
                                        scrollView.fullScroll(ScrollView.FOCUS_UP);
                                        wechatEdit.requestFocus();
                                    } else if (jObject.getJSONObject("data").getString("field").equals("urlname")) {
                                        urlNameEdit.requestFocus();
                                    } else if (jObject.getJSONObject("data").getString("field").equals("cardurl")) {
                                        cardUrlEdit.requestFocus();
                                    } else if (jObject.getJSONObject("data").getString("field").equals("companyname")) {
                                        companyEdit.requestFocus();
                                    } else if (jObject.getJSONObject("data").getString("field").equals("position")) {
                                        positionEdit.requestFocus();
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            commitLayout.setClickable(true);
                        }
                    });
        }
    }

    // 返回微名片信息JSON
    private JSONObject buildCardJson() throws JSONException {
        JSONObject info = new JSONObject();
        info.put("description", formData.get("description"));
        info.put("telphone", formData.get("telphone"));
        info.put("qqnumber", formData.get("qqnumber"));
        info.put("wechat", formData.get("wechat"));
        info.put("urlname", formData.get("urlname"));
        info.put("cardurl", formData.get("cardurl"));
        info.put("companyname", formData.get("companyname"));
        info.put("position", formData.get("position"));
        info.put("province", formData.get("province"));
        info.put("provincestr", formData.get("provincestr"));
        info.put("showname", formData.get("showname"));
        return info;
    }

    // 显示地区选择器
    @SuppressLint("NewApi")
    private void showProvincePicker() {
        View dialogView = activity.getLayoutInflater().inflate(R.layout.cities_layout, null, false);
        pickerDialog = new Dialog(activity, R.style.ForumDetailDialog);
        pickerDialog.setContentView(dialogView);
        WheelView mProvince = (WheelView) dialogView.findViewById(R.id.province);
        mProvince.setVisibleItems(5);
        provinces = ProvinceReader.readProvinces(activity);
        mProvince.setAdapter(new ArrayWheelAdapter2(0, provinces.size() - 1, provinces, false));
        WheelView mCity = (WheelView) dialogView.findViewById(R.id.city);
        // provinceId is treated as a one-based position, so id 5 selects wheel item 4. An id of -1
        // selects the first item.
        if (provinceId != -1) {
            mProvince.setCurrentItem(provinceId - 1);
        } else {
            mProvince.setCurrentItem(0);
        }
        mProvince.addChangeListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                // Turning the wheel updates both id and name at once from the entry's "pid" and
                // "key".
                Map<String, Object> province = provinces.get(newValue);
                provinceId = Integer.parseInt(province.get("pid").toString());
                provinceName = province.get("key").toString();
            }
        });
        Button mSelArea = (Button) dialogView.findViewById(R.id.sel_area);
        mSelArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // provinceName is only set when the wheel changes, so confirming without turning
                // the wheel keeps the province matching the current id, or falls back to 北京市
                // with id 1 when none matches.
                if (provinceName.equals("")) {
                    // Scans the whole list and keeps the last entry whose pid matches.
                    for (Map<String, Object> province : provinces) {
                        if (province.get("pid").toString().equals(String.valueOf(provinceId))) {
                            provinceName = province.get("key").toString();
                        }
                    }
                }
                if (provinceName.equals("")) {
                    provinceName = "北京市";
                    provinceId = 1;
                }
                // The text switches to the dark colour used for a chosen value, the same one the
                // fetch applies to a non-empty provincestr.
                provinceText.setTextColor(ContextCompat.getColor(activity, R.color.new3black));
                provinceText.setText(provinceName);
                pickerDialog.dismiss();
                if (!dirty)
                    dirty = true;
            }
        });
        // rebuild runs after the adapter, the current item and the listener are all set, just
        // before the dialog is shown.
        mProvince.rebuild();
        pickerDialog.show();
    }

    /**
     * Called from outside this fragment with the picked avatar. avatarChanged makes
     * collectCardInfo encode the view's image instead of sending an empty "avatar".
     */
    public void setAvatarBitmap(Bitmap bitmap) {
        avatarImage.setImageBitmap(bitmap);
        avatarChanged = true;
        if (!dirty)
            dirty = true;
    }

    /**
     * Marks a QR as present, so submit no longer asks for confirmation, and as changed, so its
     * image is sent. The form then scrolls to its bottom.
     */
    public void setQrCodeBitmap(Bitmap bitmap) {
        qrCodeImage.setImageBitmap(bitmap);
        hasQrCode = true;
        qrChanged = true;
        if (!dirty) {
            dirty = true;
        }
        scrollView.fullScroll(ScrollView.FOCUS_DOWN);
    }

    /**
     * Unsubscribing the latest request stops its observer from touching views after destroy. The
     * bitmap copies are then recycled once and cleared, and the host is asked to dismiss the
     * confirmation dialog.
     */
    @Override
    public void onDestroy() {
        if (subscription != null) {
            subscription.unsubscribe();
        }
        if (qrBitmap != null) {
            if (!qrBitmap.isRecycled()) {
                qrBitmap.recycle();
            }
            qrBitmap = null;
        }
        if (avatarBitmap != null) {
            if (!avatarBitmap.isRecycled()) {
                avatarBitmap.recycle();
            }
            avatarBitmap = null;
        }
        activity.dismissDialog(confirmDialog);
        super.onDestroy();
    }
}
