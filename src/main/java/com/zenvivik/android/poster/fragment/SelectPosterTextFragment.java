/*
 * Lets the user edit the poster's text: a name, a phone number, a QR image and a category, all
 * held in poster.morningInfo. Categories load from the server when the open button is tapped and
 * none are loaded yet. They appear in an overlay list whose CategoryAdapter tracks a tapped row in
 * selectedIndex until the right button applies it to morningInfo or close discards it. The save
 * button validates the fields and uploads them with either the newly cropped bitmap or the
 * existing QR code. On success it writes the results back to morningInfo and leaves the page.
 * Network calls run on the io scheduler and update views on the main thread.
 */
package com.zenvivik.android.poster.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zenvivik.android.R;
import com.zenvivik.android.activity.Poster;
import com.zenvivik.android.appwidget.ActivityNavigator;
import com.zenvivik.android.appwidget.ApiClient;
import com.zenvivik.android.bean.poster.BookCate;
import com.zenvivik.android.fragment.BaseFragment;
import com.zenvivik.android.materialloadingprogressbar.CircleProgressBar;
import com.zenvivik.android.util.BitmapUtil;
import com.zenvivik.android.util.ByteLengthUtil;
import com.zenvivik.android.util.EmojiInputFilter;
import com.zenvivik.android.util.GsonUtils;
import com.zenvivik.android.util.ImageLoader2;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

public class SelectPosterTextFragment extends BaseFragment implements View.OnClickListener {
    private Poster poster;
    private ImageView yesView, closeView, loadingImage, qrView;
    private TextView openView, yesText, titleView, rightView, descriptionView;
    private EditText nameEdit, phoneEdit;
    private LinearLayout emptyLayout;
    private ListView cateListView;
    private CircleProgressBar progressBar;
    private ScrollView scrollView;
    /**
     * Categories shown in the overlay; empty until a load succeeds, then replaced whole by each
     * successful load.
     */
    private List<BookCate> cateList = new ArrayList<>();
    private CategoryAdapter adapter;
    /**
     * Position of the row tapped in the overlay, or -1 when none is tapped; while it is -1 the
     * adapter highlights and returns the category matching morningInfo's cateid.
     */
    private int selectedIndex = -1;
    private RelativeLayout selectBookLayout;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_select_poster_text;
    }

    @Override
    protected void initContent(View view, Bundle b) {
        poster = (Poster) getActivity();
        scrollView = (ScrollView) view.findViewById(R.id.scroll);
        titleView = (TextView) view.findViewById(R.id.catename);
        descriptionView = (TextView) view.findViewById(R.id.description);
        openView = (TextView) view.findViewById(R.id.open);
        nameEdit = (EditText) view.findViewById(R.id.username);
        phoneEdit = (EditText) view.findViewById(R.id.telphone);
        qrView = (ImageView) view.findViewById(R.id.qr_code);
        yesView = (ImageView) view.findViewById(R.id.iv_yes);
        yesText = (TextView) view.findViewById(R.id.tv_yes);
        loadingImage = (ImageView) view.findViewById(R.id.iv_loading);
        selectBookLayout = (RelativeLayout) view.findViewById(R.id.select_book);
        cateListView = (ListView) view.findViewById(R.id.list);
        rightView = (TextView) view.findViewById(R.id.right);
        closeView = (ImageView) view.findViewById(R.id.close);
        emptyLayout = (LinearLayout) view.findViewById(R.id.empty);
        progressBar = (CircleProgressBar) view.findViewById(R.id.loadingImageView);
        progressBar.setColorSchemeResources(R.color.newblue, R.color.newred);
        yesView.setImageResource(R.drawable.blue_6c9ed6_radius_10px_rectangle);
        yesText.setText("保存");

        // Fields start from poster.morningInfo, so reopening the page shows the values last saved
        // or applied.
        setCateInfo(poster.morningInfo.getCatename(), poster.morningInfo.getMessage());
        // setFilters replaces any filters the layout set, such as a maxLength, leaving only the
        // emoji filter on both fields.
        InputFilter[] filters = new InputFilter[]{new EmojiInputFilter()};
        nameEdit.setFilters(filters);
        phoneEdit.setFilters(filters);
        nameEdit.setText(poster.morningInfo.getUsername());
        phoneEdit.setText(poster.morningInfo.getTelphone());
        // With an empty qrcode, qrView keeps whatever the layout gives it.
        if (!poster.morningInfo.getQrcode().equals("")) {
            ImageLoader2.loadImage(poster.morningInfo.getQrcode(), qrView, poster);
        }
        titleText.setText("修改海报内容");
        // Making the title focusable and requesting focus gives it the initial focus, so neither
        // edit field starts focused.
        titleText.setFocusable(true);
        titleText.setFocusableInTouchMode(true);
        titleText.requestFocus();

        // ADJUST_RESIZE makes the window resize when the keyboard opens rather than the keyboard
        // covering the layout.
        poster.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    private void setCateInfo(String text, String message) {
        titleView.setText(text);
        descriptionView.setText(message);
    }

    @Override
    public void onActivityCreated(Bundle b) {
        super.onActivityCreated(b);
        openView.setOnClickListener(this);
        qrView.setOnClickListener(this);
        emptyLayout.setOnClickListener(this);
        rightView.setOnClickListener(this);
        yesView.setOnClickListener(this);
        closeView.setOnClickListener(this);
        // selectBookLayout is the overlay itself; a tap on it outside a row closes it the same way
        // the close button does.
        selectBookLayout.setOnClickListener(this);
    }

    @Override
    protected void goBack() {
        // Dropping cropBitmap means a picture cropped but not saved is not sent by a later save.
        poster.cropBitmap = null;
        poster.toggleSoftInput(false, titleText);
        super.goBack();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.open:
                poster.toggleSoftInput(false, titleText);
                selectBookLayout.setVisibility(View.VISIBLE);
                // Categories are fetched only while none are loaded, so after a failed load the
                // next tap retries and after a success the list is reused.
                if (cateList.size() == 0) {
                    loadCategories();
                }
                break;
            case R.id.qr_code:
                poster.openImagePicker();
                break;
            case R.id.iv_yes:
                submitInfo();
                break;
            case R.id.right:
                // The right button becomes visible only after a successful load, so the adapter
                // exists by then. The category applied is the tapped row, or else the current one.
                BookCate cate = adapter.getSelectedCate();
                if (cate == null) {
                    selectBookLayout.setVisibility(View.GONE);
                    break;
                }
                setCateInfo(cate.getCatename(), cate.getMessage());
                poster.morningInfo.setCateid(cate.getCateid());
                poster.morningInfo.setCatename(cate.getCatename());
                poster.morningInfo.setMessage(cate.getMessage());
                selectBookLayout.setVisibility(View.GONE);
                break;
            case R.id.empty:
                loadCategories();
                break;
            case R.id.close:
            case R.id.select_book:
                // Closing discards a tapped but unapplied row; the redraw moves the highlight back
                // to morningInfo's category.
                selectedIndex = -1;
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                selectBookLayout.setVisibility(View.GONE);
                break;
        }
    }

    private void submitInfo() {
        // Checks run in order and stop at the first failure: empty name, empty phone, name too
        // long, phone not a mobile number.
        final String name = nameEdit.getText().toString();
        final String phone = phoneEdit.getText().toString();
        if (name.length() == 0) {
            poster.showToast("请输入用户名");
        } else if (phone.length() == 0) {
            poster.showToast("请输入手机号");
        } else if (ByteLengthUtil.getGbkLength(nameEdit.getText()) > 20) {
            poster.showToast("用户名应少于10个字");
        } else if(!ActivityNavigator.isMobileNumber(phone)) {
            poster.showToast("手机号错误");
        } else {
            poster.showRotatingView(loadingImage);
            // The bitmap and qrcode are read on the main thread before the background call, so
            // reassigning poster.cropBitmap afterwards does not change what is sent.
            final Bitmap cropBitmap = poster.cropBitmap;
            final String qrcode = poster.morningInfo.getQrcode();
            subscription = rx.Observable.fromCallable(new Callable<JSONObject>() {
                @Override
                public JSONObject call() {
                    return callApi();
                }

                public JSONObject callApi() {
                    // The image argument is the existing qrcode string when no bitmap was cropped,
                    // otherwise the bitmap encoded as Base64; the category id is read from
                    // morningInfo when the call runs.
                    return new ApiClient(poster).updateUserInfo(
                            name,
                            phone,
                            poster.morningInfo.getCateid(),
                            cropBitmap == null ? qrcode : BitmapUtil.encodeBase64(cropBitmap));
                }
            }).subscribeOn(rx.schedulers.Schedulers.io()).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new rx.Observer<JSONObject>() {
                @Override
                public void onCompleted() {

                }

                @Override
                public void onError(Throwable e) {
                    poster.hideRotatingView(loadingImage);
                    poster.showDefaultNetworkError();
                }

                @Override
                public void onNext(JSONObject json) {
                    try {
                        // A null response throws inside the try and is reported as a network
                        // error, as is a missing data or qrcode field.
                        if (json.getInt("errno") == 0) {
                            poster.morningInfo.setUsername(name);
                            poster.morningInfo.setTelphone(phone);
                            // The qrcode returned by the server replaces the local one, so a later
                            // save without a new crop resends it.
                            poster.morningInfo.setQrcode(json.getJSONObject("data").getString("qrcode"));
                            poster.extraParams.put("SelectPosterTextFragment", "1");
                            poster.toggleSoftInput(false, titleText);
                            // Leaving waits 300 ms after the keyboard is hidden; goBack then also
                            // clears cropBitmap, so the uploaded picture is not sent again.
                            titleText.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (poster != null) {
                                        goBack();
                                    }
                                }
                            }, 300L);
                        } else {
                            poster.showToast(json.getString("errstr"));
                        }
                    } catch (Exception e) {
                        poster.showDefaultNetworkError();
                        e.printStackTrace();
                    }
                    // The spinner is hidden after every outcome of onNext: success, error code or
                    // exception.
                    poster.hideRotatingView(loadingImage);
                }
            });
        }
    }

    private void loadCategories() {
        // Retry taps on the empty view are blocked while a load is in flight and enabled again
        // when it ends either way.
        emptyLayout.setClickable(false);
        setLoading(View.VISIBLE);
        subscription = rx.Observable.fromCallable(new Callable<JSONObject>() {
            @Override
            public JSONObject call() throws JSONException {
                return fetchCategories();
            }

            public JSONObject fetchCategories() throws JSONException {
                JSONObject json = new ApiClient(poster).getCateList();
                return json;
            }
        }).subscribeOn(rx.schedulers.Schedulers.io()).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new rx.Observer<JSONObject>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                setLoading(View.GONE);
                poster.showDefaultNetworkError();
                showEmpty();
                emptyLayout.setClickable(true);
            }

            @Override
            public void onNext(JSONObject json) {
                try {
                    if (json.getInt("errno") == 0) {
                        // Each success replaces cateList, and a new adapter is built that reads
                        // it.
                        cateList = GsonUtils.fromJsonList(json.getString("data"), BookCate.class);
                        emptyLayout.setVisibility(View.GONE);
                        cateListView.setVisibility(View.VISIBLE);
                        rightView.setVisibility(View.VISIBLE);
                        adapter = new CategoryAdapter();
                        cateListView.setAdapter(adapter);
                        adapter.notifyDataSetChanged();
                        // Height is set for three or more categories (279 dp, three times 93) or
                        // exactly one (93 dp). Two categories keep the layout's own height, and
                        // zero leaves the list shown but empty.
                        if (cateList.size() > 2) {
                            cateListView.getLayoutParams().height = ActivityNavigator.dpToPx(poster, 279.0F);
                            cateListView.requestLayout();
                        } else if (cateList.size() == 1) {
                            cateListView.getLayoutParams().height = ActivityNavigator.dpToPx(poster, 93.0F);
                            cateListView.requestLayout();
                        }
                    } else {
                        // A server error code shows its message and the retry view, keeping any
                        // cateList from an earlier load.
                        poster.showToast(json.getString("errstr"));
                        showEmpty();
                    }
                } catch (Exception e) {
                    poster.showDefaultNetworkError();
                    showEmpty();
                    e.printStackTrace();
                }
                setLoading(View.GONE);
                emptyLayout.setClickable(true);
            }
        });
    }

    /**
     * The same visibility value drives the spinner's animation, which runs only while it is
     * VISIBLE.
     */
    private void setLoading(int loading) {
        progressBar.setVisibility(loading);
        if (loading == View.VISIBLE) progressBar.start(); else progressBar.stop();
    }

    private void showEmpty() {
        emptyLayout.setVisibility(View.VISIBLE);
        // INVISIBLE rather than GONE keeps the space of the list and the button in the layout.
        cateListView.setVisibility(View.INVISIBLE);
        rightView.setVisibility(View.INVISIBLE);
    }

    /**
     * Shows poster.cropBitmap in the QR view, the same bitmap submitInfo uploads when it is
     * non-null; a null bitmap clears the image.
     */
    public void refreshQrCode() {
        qrView.setImageBitmap(poster.cropBitmap);
    }

    /**
     * Reads the fragment's cateList, selectedIndex and poster directly instead of holding copies,
     * so changing those fields and calling notifyDataSetChanged is enough to refresh it.
     */
    private class CategoryAdapter extends BaseAdapter {
        /**
         * Returns the tapped category when selectedIndex is in range, else the one whose cateid
         * matches morningInfo, else null. For example, with selectedIndex 2 and three categories
         * it returns the third.
         */
        public BookCate getSelectedCate() {
            if (selectedIndex != -1 && selectedIndex < cateList.size()) {
                return cateList.get(selectedIndex);
            }
            for (BookCate c : cateList) {
                if (c.getCateid() == poster.morningInfo.getCateid()) {
                    return c;
                }
            }
            return null;
        }

        @Override
        public int getCount() {
            return cateList.size();
        }

        @Override
        public Object getItem(int position) {
            return cateList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final BookCate cate = cateList.get(position);
            final ViewHolder h;
            // Rows are recycled: a view is inflated only when none is passed in, and its child
            // views are cached in a ViewHolder set as the tag.
            if (convertView == null) {
                h = new ViewHolder();
                convertView = LayoutInflater.from(poster).inflate(R.layout.fragment_select_poster_text_item, parent, false);
                h.root = convertView.findViewById(R.id.root);
                h.coverImg = (ImageView) convertView.findViewById(R.id.coverimg);
                h.selectIcon = (ImageView) convertView.findViewById(R.id.select);
                h.catenameView = (TextView) convertView.findViewById(R.id.catename);
                h.descView = (TextView) convertView.findViewById(R.id.description);
                convertView.setTag(h);
            } else {
                h = (ViewHolder) convertView.getTag();
            }
            ImageLoader2.loadImage(cate.getCoverimg(),
                    h.coverImg, poster, R.drawable.ic_launcher_vertical);
            h.catenameView.setText(cate.getCatename());
            h.descView.setText(cate.getDescription());
            // highlight the tapped row, or the current category while nothing has been tapped yet
            if ((selectedIndex != -1 && selectedIndex == position) || (selectedIndex == -1 && cate.getCateid() == poster.morningInfo.getCateid())) {
                h.root.setBackgroundColor(ContextCompat.getColor(poster, R.color.forumdetailbg));
                h.selectIcon.setVisibility(View.VISIBLE);
            } else {
                h.root.setBackgroundColor(ContextCompat.getColor(poster, R.color.white));
                h.selectIcon.setVisibility(View.INVISIBLE);
            }

            // A fresh listener is set on every bind so a recycled row reports its current
            // position; the redraw happens only when the tap changes the selection.
            h.root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (selectedIndex != position) {
                        selectedIndex = position;
                        notifyDataSetChanged();
                    }
                }
            });
            return convertView;
        }

        /**
         * Holds a row's child views so rebinding skips findViewById.
         */
        class ViewHolder {
            ImageView selectIcon;
            ImageView coverImg;
            TextView catenameView, descView;
            View root;
        }
    }
}
