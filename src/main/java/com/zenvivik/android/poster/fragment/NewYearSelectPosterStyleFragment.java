/*
 * Builds the festival poster screen: a small and a large poster preview, a blurred backdrop, and a
 * horizontal strip of three style thumbnails. After the first layout pass sizes the previews, it
 * fetches festival info on an IO thread, falling back to a cached copy. It then stores the info on
 * the host Poster activity, loads the background into four image views and inflates the style-0
 * layout into the small preview. Most state lives on the Poster activity (shareUrl, userName,
 * qrCodeUrl, morningInfo, messageText, newYearStyle, ready) and is read or changed again in
 * onHiddenChanged and in the thumbnail and button handlers.
 */
package com.zenvivik.android.poster.fragment;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.zenvivik.android.R;
import com.zenvivik.android.activity.Poster;
import com.zenvivik.android.appwidget.ActivityNavigator;
import com.zenvivik.android.appwidget.ApiClient;
import com.zenvivik.android.bean.poster.MorningInfo;
import com.zenvivik.android.fragment.BaseFragment;
import com.zenvivik.android.glide.BlurTransformation;
import com.zenvivik.android.util.GsonUtils;
import com.zenvivik.android.util.ImageLoader2;
import com.makeramen.roundedimageview.RoundedImageView;
import lunar.calendar.util.date.LunarDate;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 节日海报
 */
public class NewYearSelectPosterStyleFragment extends BaseFragment implements View.OnClickListener {
    private RelativeLayout bigBgLayout;  // 大海报区域
    private FrameLayout bigBgFrame;  // 大海报区域
    private ImageView bigBgImage;  // 大背景图
    private RoundedImageView bigAvatar;   // 大头像
    private TextView bigUsername; // 大用户名
    private TextView bigTelphone;  // 大电话
    private ImageView bigCode;  // 大二维码

    private FrameLayout smallBgFrame;  // 小海报区域
    private RelativeLayout smallBgLayout;  // 小海报区域
    private ImageView smallBgImage;// 小背景图框
    private RoundedImageView smallAvatar;  // 小头像
    private TextView smallUsername;  // 小用户名
    private TextView smallTelphone;  // 小电话
    private ImageView smallCode;    // 小二维码
    private View shadowView;   // 阴影区域

    private Poster poster;
    private TextView nextText;
    private TextView myText;
    private ImageView blurBgImage;
    private TextView changeBgText;
    private TextView changeTextText;

    private RecyclerView styleRecycler;
    private ThumbAdapter thumbAdapter;
    /**
     * One entry per style thumbnail: 1 for the highlighted one, 0 otherwise. Its size (3, filled
     * in initContent) is the adapter's item count, so it must match the three cases in bindThumb
     * and showSmallBg.
     */
    private List<Integer> selectedFlags = new ArrayList<>();
    /**
     * Keyed by style index; each showSmallBg call overwrites that style's entry with the newly
     * inflated layout.
     */
    private Map<Integer, View> styleViews = new HashMap<>();
    /**
     * When not empty, it replaces the fetched "data" object as the source of MorningInfo in
     * loadMorningInfo, so it only has an effect if set before that load's result arrives.
     */
    private String extraJson = "";

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_new_year_select_style;
    }

    @Override
    protected void initContent(View rootView, Bundle savedInstanceState) {
        // The host must be a Poster, or this cast throws; every later step reads or writes shared
        // state through it.
        poster = (Poster) getActivity();

        // 初始化小海报控件
        smallBgFrame = (FrameLayout) rootView.findViewById(R.id.fl_small_bg);
        smallBgLayout = (RelativeLayout) rootView.findViewById(R.id.rl_small_bg);
        smallBgImage = (ImageView) rootView.findViewById(R.id.iv_small_bg);
        smallAvatar = (RoundedImageView) rootView.findViewById(R.id.small_avatar);
        smallUsername = (TextView) rootView.findViewById(R.id.small_username);
        smallTelphone = (TextView) rootView.findViewById(R.id.small_telphone);
        smallCode = (ImageView) rootView.findViewById(R.id.small_code);

        // 初始化模糊背景
        blurBgImage = (ImageView) rootView.findViewById(R.id.iv_blur_bg);
        changeBgText = (TextView) rootView.findViewById(R.id.change_bg);
        changeTextText = (TextView) rootView.findViewById(R.id.change_text);

        // 初始化大海报控件
        bigBgImage = (ImageView) rootView.findViewById(R.id.iv_big_bg);
        bigBgFrame = (FrameLayout) rootView.findViewById(R.id.fl_big_bg);
        bigBgLayout = (RelativeLayout) rootView.findViewById(R.id.rl_big_bg);
        bigAvatar = (RoundedImageView) rootView.findViewById(R.id.big_avatar);
        bigUsername = (TextView) rootView.findViewById(R.id.big_username);
        bigTelphone = (TextView) rootView.findViewById(R.id.big_telphone);
        bigCode = (ImageView) rootView.findViewById(R.id.big_code);

        nextText = (TextView) rootView.findViewById(R.id.next);
        myText = (TextView) rootView.findViewById(R.id.my);

        // 初始化海报风格选择区
        styleRecycler = (RecyclerView) rootView.findViewById(R.id.style_recycler);
        styleRecycler.setLayoutManager(new LinearLayoutManager(poster, LinearLayoutManager.HORIZONTAL, false));
        styleRecycler.setItemAnimator(new DefaultItemAnimator());
        // Three thumbnails, with index 0 highlighted at start, which matches the style-0 layout
        // that loadMorningInfo shows after a successful load.
        for (int i = 0; i < 3; i++) {
            selectedFlags.add(0);
        }
        selectedFlags.set(0, 1);
        thumbAdapter = new ThumbAdapter();
        styleRecycler.setAdapter(thumbAdapter);
        thumbAdapter.notifyDataSetChanged();

        // 初始化阴影
        shadowView = rootView.findViewById(R.id.shadow);

        // 加载早安信息
        smallBgImage.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Runs after layout so measured heights exist. The small preview width is 0.562 of
                // the frame height: a 1000 px frame gives width 562 and image height 876 (562 ×
                // 1.56).
                int w = (int) (smallBgFrame.getHeight() * 0.562);
                ViewGroup.LayoutParams bgFrameParams = smallBgImage.getLayoutParams();
                ViewGroup.LayoutParams bgLayoutParams = smallBgLayout.getLayoutParams();
                ViewGroup.LayoutParams frameParams = smallBgFrame.getLayoutParams();

                frameParams.width = w;
                bgLayoutParams.width = w;
                bgFrameParams.width = w;
                smallBgImage.getLayoutParams().height = (int) (w * 1.56);
                // The shadow is 14 dp wider than the small preview.
                shadowView.getLayoutParams().width = w + ActivityNavigator.dpToPx(poster, 14.0F);

                ViewGroup.LayoutParams bigLayoutParams = bigBgLayout.getLayoutParams();
                ViewGroup.LayoutParams bigFrameParams = bigBgFrame.getLayoutParams();
                ViewGroup.LayoutParams bigImageParams = bigBgImage.getLayoutParams();
                // The large preview takes its width from its own layout's height: 1200 px gives
                // width 674 and image height 1078 (674 × 1.6).
                int bigW = (int) (bigBgLayout.getHeight() * 0.562);
                bigImageParams.width = bigW;
                bigFrameParams.width = bigW;
                bigLayoutParams.width = bigW;
                bigBgImage.getLayoutParams().height = (int) (bigBgImage.getLayoutParams().width * 1.6);
                // Asks for a new layout pass so the widths and heights written into the layout
                // params take effect.
                smallBgFrame.requestLayout();

                // Removing the listener makes the resize and the network load run once;
                // removeGlobalOnLayoutListener is the name used before API 16.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    smallBgImage.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    smallBgImage.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
                // 加载早安信息
                loadMorningInfo();
            }
        });

        // titleText comes from BaseFragment.
        titleText.setText("春节海报");
    }



    @Override
    public void onHiddenChanged(boolean hidden) {
        // Runs when the fragment is shown again. A qrCodeUrl that differs from userName is treated
        // as a new background choice; userName is set equal to it afterward, so each change
        // reloads only once.
        super.onHiddenChanged(hidden);
        if (!hidden) {
            if (!poster.qrCodeUrl.equals(poster.userName)) {
                // userPhone "0" makes the background load as bytes cached in appState under the
                // shareUrl key; any other value loads shareUrl as a URL.
                if (poster.userPhone.equals("0")) {
                    // Blurred with radius 15 into the backdrop. On failure a toast is shown, and
                    // returning false from either callback leaves Glide's default handling in
                    // place.
                    Glide.with(poster).load(poster.appState.getBytes(poster.shareUrl)).dontAnimate().bitmapTransform(new Transformation[]{new BlurTransformation(poster, 15)}).listener(new RequestListener<byte[], GlideDrawable>() {
                        @Override
                        public boolean onException(
                                Exception e,
                                byte[] resource,
                                Target<GlideDrawable> target,
                                boolean isFirstResource) {
                            poster.showToast("更换失败");
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(
                                GlideDrawable resource,
                                byte[] model,
                                Target<GlideDrawable> target,
                                boolean isFromMemoryCache,
                                boolean isFirstResource) {

                            return false;
                        }
                    }).into(blurBgImage);
                    ImageLoader2.loadImage(poster.appState.getBytes(poster.shareUrl), smallBgImage, poster);
                    ImageLoader2.loadImage(poster.appState.getBytes(poster.shareUrl), bigBgImage, poster);
                    ImageLoader2.loadImage(poster.appState.getBytes(poster.shareUrl), poster.imageCropBg, poster);
                } else {
                    // Same as the byte path, but Glide's model is the URL string.
                    Glide.with(poster).load(poster.shareUrl).dontAnimate().bitmapTransform(new Transformation[]{new BlurTransformation(poster, 15)}).listener(new RequestListener<String, GlideDrawable>() {
                        @Override
                        public boolean onException(
                                Exception e,
                                String resource,
                                Target<GlideDrawable> target,
                                boolean isFirstResource) {
                            poster.showToast("更换失败");
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(
                                GlideDrawable resource,
                                String model,
                                Target<GlideDrawable> target,
                                boolean isFromMemoryCache,
                                boolean isFirstResource) {

                            return false;
                        }
                    }).into(blurBgImage);
                    ImageLoader2.loadImage(poster.shareUrl, smallBgImage, poster);
                    ImageLoader2.loadImage(poster.shareUrl, bigBgImage, poster);
                    ImageLoader2.loadImage(poster.shareUrl, poster.imageCropBg, poster);
                }

                poster.userName = poster.qrCodeUrl;
            }

            // The extraParams marker key makes the info rebind and the message text refresh.
            // Removing the key makes this happen once per marker.
            if (poster.extraParams.containsKey("NewYearSelectPosterTextFragment")) {
                bindMorningInfo();
                poster.updateMessageText(0);
                poster.extraParams.remove("NewYearSelectPosterTextFragment");
            }
        }
    }

    private void loadMorningInfo() {
        // call() runs on an IO thread and its result is delivered on the main thread. A null
        // response falls back to the cached "NewYearMorningInfo" JSON. A response with errno 0 is
        // written to that cache with 2592000 as the third argument. The Subscription goes into the
        // inherited subscription field.
        subscription = rx.Observable.fromCallable(new Callable() {
            @Override
            public JSONObject call() throws JSONException {
                ApiClient apiClient = new ApiClient(poster);
                JSONObject json = apiClient.getNewYearInfo();
                if (json == null) {
                    json = poster.appState.getJson("NewYearMorningInfo");
                } else {
                    if (json.getInt("errno") == 0) {
                        poster.appState.put("NewYearMorningInfo", json, 2592000);
                    }
                }
                return json;
            }
        }).subscribeOn(rx.schedulers.Schedulers.io()).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new rx.Observer<JSONObject>() {
            @Override
            public void onError(Throwable e) {
                // Exceptions thrown in call() end here: the loading dialog is closed and a failure
                // toast is shown.
                poster.dismissLoadingDialog3();
                poster.showToast("加载失败");
                e.printStackTrace();
            }

            @Override
            public void onNext(JSONObject json) {
                try {
                    // errno 0 is success; any other value shows the server's errstr and leaves the
                    // views unchanged.
                    if (json.getInt("errno") == 0) {
                        JSONObject data = json.getJSONObject("data");
                        // headline always comes from the fetched data, even when extraJson
                        // replaces the rest.
                        poster.headline = data.getString("lastimglisttime");

                        JSONObject jsonData = data;
                        // For example, after setExtraJson("{...}") the MorningInfo is parsed from
                        // that string instead of from data.
                        if (!extraJson.equals("")) {
                            jsonData = new JSONObject(extraJson);
                        }
                        poster.morningInfo = GsonUtils.fromJson(jsonData.toString(), MorningInfo.class);
                        // With an http default image, its image id becomes userName and qrCodeUrl,
                        // so the two are equal and onHiddenChanged will not reload. Otherwise all
                        // three fields take the id saved under "newyearselectimgid" in prefs, and
                        // the image is read as bytes from appState under that key.
                        if (poster.morningInfo.getDefaultimg().startsWith("http")) {
                            poster.userName = String.valueOf(poster.morningInfo.getImgid());
                            poster.qrCodeUrl = poster.userName;
                            poster.shareUrl = poster.morningInfo.getDefaultimg();
                            ImageLoader2.loadBlurImage(poster.shareUrl, blurBgImage, poster);
                            ImageLoader2.loadImage(poster.shareUrl, smallBgImage, poster);
                            ImageLoader2.loadImage(poster.shareUrl, bigBgImage, poster);
                            ImageLoader2.loadImage(poster.shareUrl, poster.imageCropBg, poster);
                        } else {
                            poster.shareUrl = poster.qrCodeUrl = poster.userName = poster.prefs.getString("newyearselectimgid", "");
                            ImageLoader2.loadBlurImage(poster.appState.getBytes(poster.shareUrl), blurBgImage, poster);
                            ImageLoader2.loadImage(poster.appState.getBytes(poster.shareUrl), smallBgImage, poster);
                            ImageLoader2.loadImage(poster.appState.getBytes(poster.shareUrl), bigBgImage, poster);
                            ImageLoader2.loadImage(poster.appState.getBytes(poster.shareUrl), poster.imageCropBg, poster);
                        }
                        // morningInfo must be set before binding; the small preview then gets the
                        // style-0 layout.
                        bindMorningInfo();
                        showSmallBg(0);
                    } else {
                        poster.showToast(json.getString("errstr"));
                    }
                } catch (Exception e) {
                    poster.dismissLoadingDialog3();
                    e.printStackTrace();
                }
            }

            @Override
            public void onCompleted() {

            }

        });

    }


    // 绑定早安信息
    private void bindMorningInfo() {
        // messageContent is stored first so that fillDateViews can write it into the message view
        // later.
        poster.messageContent = poster.morningInfo.getMessage();
        bindInfoViews(smallAvatar, smallCode, smallUsername, smallTelphone, poster.morningInfo);
        // The large preview's views are taken from the Poster activity, not from this fragment's
        // big* fields.
        bindInfoViews(poster.bigAvatar, poster.bigCode, poster.bigUsername, poster.bigTelphone, poster.morningInfo);

    }

    /**
     * The avatar falls back to the launcher user icon. A cropped bitmap on poster takes priority
     * over the QR URL, and an empty QR URL with no bitmap leaves the code image as it was.
     */
    private void bindInfoViews(ImageView avatarImage, ImageView codeImage, TextView usernameText, TextView telphoneText, MorningInfo morningInfo) {
        ImageLoader2.loadImage(morningInfo.getAvatar(), avatarImage, poster, R.drawable.ic_launcher_user_icon_y);
        if (poster.cropBitmap != null) {
            codeImage.setImageBitmap(poster.cropBitmap);
        } else if (!morningInfo.getQrcode().equals("")) {
            ImageLoader2.loadImage(morningInfo.getQrcode(), codeImage, poster);
        }
        usernameText.setText(morningInfo.getUsername());
        telphoneText.setText(morningInfo.getTelphone());
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Listeners are attached here, after initContent has found all the views.
        bigBgLayout.setOnClickListener(this);
        smallBgFrame.setOnClickListener(this);
        changeBgText.setOnClickListener(this);
        changeTextText.setOnClickListener(this);
        nextText.setOnClickListener(this);
        myText.setOnClickListener(this);
    }

    @Override
    protected void goBack() {
        if (poster != null) {
            poster.popFragment();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.change_bg:
                SelectPosterBgFragment selectPosterBgFragment = new SelectPosterBgFragment();
                poster.showFragment(selectPosterBgFragment);
                break;
            case R.id.change_text:
                // The text editor is kept in poster.newYearPage as well as being shown.
                poster.newYearPage = new PosterTextFragment();
                poster.showFragment(poster.newYearPage);
                break;
            case R.id.my:
                MyEventPosterFragment myEventPosterFragment = new MyEventPosterFragment();
                poster.showFragment(myEventPosterFragment);
                break;
            case R.id.next:
                // ready works as a one-shot gate: it is cleared here and set back to true in
                // PreviewEventFragment.onActivityCreated, so repeated taps do not start a second
                // render.
                if (poster.ready) {
                    poster.ready = false;
                    // The large frame is emptied before loadStyleView renders into frameCropBg
                    // with the "bitmap" mode.
                    bigBgFrame.removeAllViews();
                    poster.loadStyleView(poster.frameCropBg, "bitmap");
                }
                break;
            case R.id.rl_big_bg:
                // Tapping the large preview hides it; nothing in this class shows it again.
                bigBgLayout.setVisibility(View.GONE);
                break;

        }
    }

    /**
     * One item per selectedFlags entry. An item shows its highlighted drawable (thumb_11 to
     * thumb_13) when its flag is 1 and the plain one (thumb_1 to thumb_3) otherwise.
     */
    private class ThumbAdapter extends RecyclerView.Adapter {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int position) {
            return inflateThumb(parent, position);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindThumb((ThumbViewHolder) holder, position);
        }

        public ThumbViewHolder inflateThumb(ViewGroup parent, int position) {
            View itemView = LayoutInflater.from(poster).inflate(R.layout.fragment_new_year_select_style_thumb_list_item, parent, false);
            return new ThumbViewHolder(itemView);
        }

        public void bindThumb(ThumbViewHolder holder, final int position) {
            // Positions above 2 get no image, though the click listener is still attached.
            switch (position) {
                case 0:
                    setThumbImage(holder, position, R.drawable.new_year_select_style_thumb_11, poster, R.drawable.new_year_select_style_thumb_1);
                    break;
                case 1:
                    setThumbImage(holder, position, R.drawable.new_year_select_style_thumb_12, poster, R.drawable.new_year_select_style_thumb_2);
                    break;
                case 2:
                    setThumbImage(holder, position, R.drawable.new_year_select_style_thumb_13, poster, R.drawable.new_year_select_style_thumb_3);
                    break;
            }

            holder.thumbImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clears the flag at the previous style and sets the tapped one, then redraws
                    // all items, so exactly one stays highlighted. newYearStyle must be 0 to 2
                    // here, or set() throws. Tapping the current thumbnail clears and resets the
                    // same flag, so it stays selected.
                    selectedFlags.set(poster.newYearStyle, 0);
                    selectedFlags.set(position, 1);
                    notifyDataSetChanged();
                    poster.newYearStyle = position;
                    showSmallBg(position);
                }
            });

        }

        private void setThumbImage(ThumbViewHolder holder, int position, int imageRes1, Poster poster, int imageRes2) {
            // With flags [0, 1, 0], position 1 gets thumb_12 and positions 0 and 2 get thumb_1 and
            // thumb_3.
            if (selectedFlags.get(position) == 1) {
                ImageLoader2.loadImage(imageRes1, holder.thumbImage, poster);
            } else {
                ImageLoader2.loadImage(imageRes2, holder.thumbImage, poster);
            }
        }

        @Override
        public int getItemCount() {
            return selectedFlags.size();
        }

        class ThumbViewHolder extends RecyclerView.ViewHolder {
            ImageView thumbImage;

            public ThumbViewHolder(View view) {
                super(view);
                thumbImage = (ImageView) view.findViewById(R.id.img);
            }
        }
    }

    /**
     * Takes effect only if called before loadMorningInfo's result is handled.
     */
    public void setExtraJson(String json) {
        extraJson = json;
    }


    private void showSmallBg(int style) {
        // Only one style layout sits in the small frame at a time. A style outside 0 to 2 leaves
        // the frame empty and styleViews unchanged.
        smallBgFrame.removeAllViews();
        View smallView = null;
        switch (style) {
            case 0:
                smallView = LayoutInflater.from(poster).inflate(R.layout.fragment_new_year_select_style_small_bg_01, null);
                break;
            case 1:
                smallView = LayoutInflater.from(poster).inflate(R.layout.fragment_new_year_select_style_small_bg_02, null);
                break;
            case 2:
                smallView = LayoutInflater.from(poster).inflate(R.layout.fragment_new_year_select_style_small_bg_03, null);
                break;
        }
        if (smallView != null) {
            // isUpdate false repoints poster.messageText at this layout's message view.
            fillDateViews(style, smallView, false);
            smallBgFrame.addView(smallView);
            styleViews.put(style, smallView);
        }
    }

    /**
     * With isUpdate true, the given view's message gets the text but poster.messageText keeps its
     * old target; in both cases poster.messageText is refreshed. The lunar date comes from the
     * device's current date, with Calendar.MONTH (zero-based) shifted by one.
     */
    public void fillDateViews(int style, View view, boolean isUpdate) {
        TextView dayText = (TextView) view.findViewById(R.id.day);

        if (!isUpdate) {
            poster.messageText = (TextView) view.findViewById(R.id.message);
        } else {
            TextView messageText = (TextView) view.findViewById(R.id.message);
            messageText.setText(poster.messageContent);
        }
        poster.messageText.setText(poster.messageContent);

        Calendar calendar = Calendar.getInstance();
        LunarDate lunar = LunarDate.fromSolar(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH));
        switch (style) {
            case 0:
                // The "卅十" value gets fixed text. Any other value shows getMonthName() + "月" + getDayName().
                switch (lunar.getDayName()) {
                    case "卅十":
                        dayText.setText("除夕守岁");
                        break;
                    default:
                        dayText.setText(new StringBuilder(lunar.getMonthName()).append("月").append(lunar.getDayName()));
                        break;
                }
                break;
            case 1:
                TextView monthText = (TextView) view.findViewById(R.id.month);
                // Style 1 also fills the month view: "卅十" gives 除夕/守岁, "十五" gives 元宵节/团圆, and any
                // other day shows its day name with 大年.
                switch (lunar.getDayName()) {
                    case "卅十":
                        dayText.setText("除夕");
                        monthText.setText("守岁");
                        break;
                    case "十五":
                        dayText.setText("元宵节");
                        monthText.setText("团圆");
                        break;
                    default:
                        dayText.setText(lunar.getDayName());
                        monthText.setText("大年");
                        break;
                }
                break;
            case 2:
                // Style 2 replaces only the "卅十" and "十五" day names; other days show the day name
                // itself.
                switch (lunar.getDayName()) {
                    case "卅十":
                        dayText.setText("除夕");
                        break;
                    case "十五":
                        dayText.setText("元宵节");
                        // Only the "十五" case sets a size: 59.5 sp when isUpdate is true, 33 sp for
                        // the small preview. Other days keep the layout's size.
                        if (isUpdate) {
                            dayText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 59.5f);
                        } else {
                            dayText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 33f);
                        }
                        break;
                    default:
                        dayText.setText(lunar.getDayName());
                        break;
                }
                break;
        }

    }


}
