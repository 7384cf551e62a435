/*
 * Lets the user pick one of nine poster styles and previews each one over a background fetched
 * from the morning-info endpoint. initContent builds the style strip and a one-shot sizing
 * listener, then starts loadMorningInfo. That call fetches JSON on an io thread, falls back to a
 * cached copy, writes the background and user data into the shared Poster activity, binds the
 * previews and shows style 0. The activity's fields shareUrl, qrCodeUrl, userName, newYearStyle
 * and extraParams are shared with the other poster fragments, and onHiddenChanged compares them
 * when this fragment returns to decide what to reload. Next hands the activity's crop frame to its
 * loadStyleView.
 */
package com.zenvivik.android.poster.fragment;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * 选择风格
 */
public class PosterStyleFragment extends BaseFragment implements View.OnClickListener {
	private Poster poster;
	private RecyclerView styleRecycler;
	/**
	 * One flag per style, 1 for the selected style and 0 otherwise; its size of nine sets
	 * getItemCount.
	 */
	private List<Integer> selectedList = new ArrayList<>();
	private StyleAdapter adapter;
	private View shadowView;
	private ImageView smallBgImage;
	private ImageView smallCode;
	private RoundedImageView smallAvatar;
	private TextView smallUsername;
	private TextView smallTelphone;
	private RelativeLayout smallBgLayout;
	private FrameLayout smallBgFrame;
	/**
	 * Inflated preview layouts keyed by style index, so choosing a style again reuses its filled
	 * view instead of inflating a new one.
	 */
	private Map<Integer, View> fragmentCache = new HashMap<>();
	private ImageView blurBgImage;
	private TextView changeBgText;
	private TextView changeTextText;
	private ImageView bigBgImage;
	private FrameLayout bigBgFrame;
	private RelativeLayout bigBgLayout;
	private TextView nextButton;
	private TextView myButton;
	private TextView kcoinText;
	private TextView diamondText;
	private RoundedImageView bigAvatar;
	private TextView bigUsername;
	private TextView bigTelphone;
	private ImageView bigCode;
	/**
	 * JSON object text set through setSelectImgId; while it stays empty, the server's data object
	 * is used as morningInfo.
	 */
	private String selectImgId = "";

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_select_style;
	}

	@Override
	protected void initContent(View v, Bundle savedInstanceState) {
		poster = (Poster) getActivity();

		smallBgFrame = (FrameLayout) v.findViewById(R.id.fl_small_bg);
		smallBgLayout = (RelativeLayout) v.findViewById(R.id.rl_small_bg);
		smallBgImage = (ImageView) v.findViewById(R.id.iv_small_bg);
		smallAvatar = (RoundedImageView) v.findViewById(R.id.small_avatar);
		smallUsername = (TextView) v.findViewById(R.id.small_username);
		smallTelphone = (TextView) v.findViewById(R.id.small_telphone);
		smallCode = (ImageView) v.findViewById(R.id.small_code);

		blurBgImage = (ImageView) v.findViewById(R.id.iv_blur_bg);
		changeBgText = (TextView) v.findViewById(R.id.change_bg);
		changeTextText = (TextView) v.findViewById(R.id.change_text);

		bigBgImage = (ImageView) v.findViewById(R.id.iv_big_bg);
		bigBgFrame = (FrameLayout) v.findViewById(R.id.fl_big_bg);
		bigBgLayout = (RelativeLayout) v.findViewById(R.id.rl_big_bg);
		bigAvatar = (RoundedImageView) v.findViewById(R.id.big_avatar);
		bigUsername = (TextView) v.findViewById(R.id.big_username);
		bigTelphone = (TextView) v.findViewById(R.id.big_telphone);
		bigCode = (ImageView) v.findViewById(R.id.big_code);

		nextButton = (TextView) v.findViewById(R.id.next);
		myButton = (TextView) v.findViewById(R.id.my);

		kcoinText = (TextView) v.findViewById(R.id.kcoin);
		diamondText = (TextView) v.findViewById(R.id.diamond);

		kcoinText.setText(String.valueOf(poster.costKcoin));
		diamondText.setText(String.valueOf(poster.costDiamond));

		styleRecycler = (RecyclerView) v.findViewById(R.id.style_recycler);
		styleRecycler.setLayoutManager(new LinearLayoutManager(poster, LinearLayoutManager.HORIZONTAL, false));
		styleRecycler.setItemAnimator(new DefaultItemAnimator());
		// Nine entries, one for each case in bindThumb and showSmallBg.
		for (int i = 0; i < 9; i++) {
			selectedList.add(0);
		}
		// Style 0 starts selected, matching the showSmallBg(0) call made after loading.
		selectedList.set(0, 1);
		adapter = new StyleAdapter();
		styleRecycler.setAdapter(adapter);
		adapter.notifyDataSetChanged();
		shadowView = v.findViewById(R.id.shadow);
		smallBgImage.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// size the previews by their height in the poster's aspect ratio
				int width = (int) (smallBgFrame.getHeight() * 0.562);
				ViewGroup.LayoutParams imageParams = smallBgImage.getLayoutParams();
				ViewGroup.LayoutParams layoutParams = smallBgLayout.getLayoutParams();
				smallBgFrame.getLayoutParams().width = width;
				layoutParams.width = width;
				imageParams.width = width;
				// The small image is 1.56 times its width; a frame height of 500px gives a width
				// of 281 and an image height of 438.
				smallBgImage.getLayoutParams().height = (int) (width * 1.56);

				// The shadow is 14dp wider than the small preview.
				shadowView.getLayoutParams().width = width + ActivityNavigator.dpToPx(poster, 14);
				int height = bigBgLayout.getHeight();
				ViewGroup.LayoutParams layoutParams1 = bigBgLayout.getLayoutParams();
				ViewGroup.LayoutParams layoutParams2 = bigBgFrame.getLayoutParams();
				ViewGroup.LayoutParams layoutParams3 = bigBgImage.getLayoutParams();
				// The big preview gets the same 0.562 ratio from its own height, and its image is
				// 1.6 times that width; 800px gives 449 by 718.
				layoutParams3.width = (int) (height * 0.562);
				layoutParams2.width = layoutParams3.width;
				layoutParams1.width = layoutParams3.width;
				bigBgImage.getLayoutParams().height = (int) (bigBgImage.getLayoutParams().width * 1.6);

				// One-shot, so the size changes above do not retrigger it.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					smallBgImage.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				} else {
					smallBgImage.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				}
			}
		});
		titleText.setText("早安海报");

		loadMorningInfo();
	}

	@Override
	public void onHiddenChanged(boolean isVisibleToUser) {
		super.onHiddenChanged(isVisibleToUser);
		// Android passes true here when the fragment is hidden, so this branch runs when it is
		// shown again.
		if (!isVisibleToUser) {

			// the background was changed elsewhere: reload the previews
			if (!poster.qrCodeUrl.equals(poster.userName)) {

				// A userPhone (source tag) of "0" means shareUrl is a key into the byte cache; any
				// other value loads shareUrl itself.
				if (!poster.userPhone.equals("0")) {
					// Blurred copy at radius 15; both listener methods return false, so Glide
					// still completes its normal handling of the target.
					Glide.with(poster).load(poster.shareUrl).dontAnimate().bitmapTransform(new Transformation[]{new BlurTransformation(poster, 15)}).listener(new RequestListener<String, GlideDrawable>() {
						@Override
						public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {

							poster.showToast("更换失败");
							return false;
						}

						@Override
						public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
							return false;
						}
					}).into(blurBgImage);
					// The two previews and the activity's imageCropBg get the same image without
					// blur.
					ImageLoader2.loadImage(poster.shareUrl, smallBgImage, poster);
					ImageLoader2.loadImage(poster.shareUrl, bigBgImage, poster);
					ImageLoader2.loadImage(poster.shareUrl, poster.imageCropBg, poster);
				} else {
					Glide.with(poster).load(poster.appState.getBytes(poster.shareUrl)).dontAnimate().bitmapTransform(new Transformation[]{new BlurTransformation(poster, 15)}).listener(new RequestListener<byte[], GlideDrawable>() {
						@Override
						public boolean onException(Exception e, byte[] model, Target<GlideDrawable> target, boolean isFirstResource) {

							poster.showToast("更换失败");
							return false;
						}

						@Override
						public boolean onResourceReady(GlideDrawable resource, byte[] model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
							return false;
						}
					}).into(blurBgImage);
					ImageLoader2.loadImage(poster.appState.getBytes(poster.shareUrl), smallBgImage, poster);
					ImageLoader2.loadImage(poster.appState.getBytes(poster.shareUrl), bigBgImage, poster);
					ImageLoader2.loadImage(poster.appState.getBytes(poster.shareUrl), poster.imageCropBg, poster);
				}
				// Syncing userName to qrCodeUrl makes the next show skip this reload unless the
				// background changes again.
				poster.userName = poster.qrCodeUrl;
			} else if (poster.extraParams.containsKey("SelectPosterTextFragment")) {
				refreshInfoViews();
				// Applies the new message to the currently selected style index.
				poster.updateMessageText(poster.newYearStyle);

				poster.extraParams.remove("SelectPosterTextFragment");
			}
		}
	}

	private void loadMorningInfo() {
		// The fetch runs on an io thread and the result is delivered on the main thread.
		subscription = rx.Observable.fromCallable(new Callable<JSONObject>() {
			@Override
			public JSONObject call() throws JSONException {
				return loadMorningJson();
			}

			public JSONObject loadMorningJson() throws JSONException {
				// A null response falls back to the copy cached under "MorningInfo"; if that is
				// also null, onNext throws and its catch dismisses the loading dialog.
				JSONObject json = new ApiClient(poster).getMorningInfo();
				if (json == null) {
					json = poster.appState.getJson("MorningInfo");
				} else if (json.getInt("errno") == 0) {
					// Only successful responses (errno 0) are cached, with a lifetime of
					// 60*60*24*30 = 2592000.
					poster.appState.put("MorningInfo", json, 60 * 60 * 24 * 30);
				}
				return json;
			}
		}).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new rx.Observer<JSONObject>() {
			@Override
			public void onCompleted() {
			}

			// Errors raised in the callable end here, hide loading and show the network error.
			@Override
			public void onError(Throwable throwable) {
				poster.dismissLoadingDialog3();
				poster.showDefaultNetworkError();
				throwable.printStackTrace();
			}

			@Override
			public void onNext(JSONObject json) {
				try {
					if (json.getInt("errno") == 0) {
						JSONObject data = json.getJSONObject("data");
						// The headline always comes from the server data, even when selectImgId
						// replaces the rest.
						poster.headline = data.getString("lastimglisttime");
						JSONObject morningInfo = data;
						if(!selectImgId.equals("")){
							// A non-JSON selectImgId throws here and ends in the catch below.
							morningInfo = new JSONObject(selectImgId);
						}
						poster.morningInfo = GsonUtils.fromJson(morningInfo.toString(), MorningInfo.class);
						// A defaultimg starting with "http" is loaded as a URL, and its imgid
						// seeds both qrCodeUrl and userName, so onHiddenChanged sees no change
						// yet.
						if (poster.morningInfo.getDefaultimg().startsWith("http")) {
							poster.qrCodeUrl = poster.userName = String.valueOf(poster.morningInfo.getImgid());
							poster.shareUrl = poster.morningInfo.getDefaultimg();
							ImageLoader2.loadBlurImage(poster.shareUrl, blurBgImage, poster);
							ImageLoader2.loadImage(poster.shareUrl, smallBgImage, poster);
							ImageLoader2.loadImage(poster.shareUrl, bigBgImage, poster);
							ImageLoader2.loadImage(poster.shareUrl, poster.imageCropBg, poster);
						} else {
							// Otherwise the stored "selectimgid" preference is a key into the byte
							// cache, and all three fields take that same key.
							poster.qrCodeUrl = poster.userName = poster.shareUrl = poster.prefs.getString("selectimgid", "");
							ImageLoader2.loadBlurImage(poster.appState.getBytes(poster.shareUrl), blurBgImage, poster);
							ImageLoader2.loadImage(poster.appState.getBytes(poster.shareUrl), smallBgImage, poster);
							ImageLoader2.loadImage(poster.appState.getBytes(poster.shareUrl), bigBgImage, poster);
							ImageLoader2.loadImage(poster.appState.getBytes(poster.shareUrl), poster.imageCropBg, poster);
						}
						refreshInfoViews();
						showSmallBg(0);
					} else {
						// A non-zero errno shows the server's errstr and leaves the previews as
						// they were.
						poster.showToast(json.getString("errstr"));
					}
				} catch (Exception e) {
					poster.dismissLoadingDialog3();
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Copies the message into the activity and binds the same user info to the small preview, the
	 * big preview and the activity's own views.
	 */
	private void refreshInfoViews() {
		poster.messageContent = poster.morningInfo.getMessage();
		bindUserInfo(smallAvatar, smallCode, smallUsername, smallTelphone, poster.morningInfo);
		bindUserInfo(bigAvatar, bigCode, bigUsername, bigTelphone, poster.morningInfo);
		bindUserInfo(poster.bigAvatar, poster.bigCode, poster.bigUsername, poster.bigTelphone, poster.morningInfo);
	}

	private void bindUserInfo(ImageView avatar, ImageView code, TextView username, TextView telphone, MorningInfo info) {
		ImageLoader2.loadImage(info.getAvatar(), avatar, poster);
		// The activity's cropBitmap takes precedence over the QR code URL; an empty qrcode with no
		// cropBitmap leaves the code image unchanged.
		if (poster.cropBitmap != null) {
			code.setImageBitmap(poster.cropBitmap);
		} else if (!info.getQrcode().equals("")) {
			ImageLoader2.loadImage(info.getQrcode(), code, poster);
		}
		username.setText(info.getUsername());
		telphone.setText(info.getTelphone());
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		bigBgLayout.setOnClickListener(this);
		smallBgFrame.setOnClickListener(this);
		changeBgText.setOnClickListener(this);
		changeTextText.setOnClickListener(this);
		nextButton.setOnClickListener(this);
		myButton.setOnClickListener(this);
	}

	@Override
	protected void goBack() {
		if (poster != null)
			poster.popFragment();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.rl_big_bg:
				// Tapping the big preview hides it.
				bigBgLayout.setVisibility(View.GONE);
				break;
			case R.id.change_bg:
				poster.showFragment(new SelectPosterBgFragment2());
				break;
			case R.id.change_text:
				// A new text fragment is made on each tap and kept in the activity as morningPage.
				poster.morningPage = new SelectPosterTextFragment();
				poster.showFragment(poster.morningPage);
				break;
			case R.id.my:
				poster.showFragment(new MyEventPosterFragment());
				break;
			case R.id.next:
				if (poster.ready) {
					// Cleared before saving so repeated taps start no second save until ready is
					// set again.
					poster.ready = false;

					// Empties the big frame before the activity builds the styled view from
					// frameCropBg in "bitmap" mode.
					bigBgFrame.removeAllViews();
					poster.loadStyleView(poster.frameCropBg, "bitmap");
				}
				break;
		}
	}

	/**
	 * Raw adapter over selectedList; onBindViewHolder casts each holder to StyleHolder.
	 */
	private class StyleAdapter extends RecyclerView.Adapter {

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return createHolder(parent, viewType);
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			bindThumb((StyleHolder) holder, position);
		}

		public StyleHolder createHolder(ViewGroup parent, int viewType) {
			return new StyleHolder(LayoutInflater.from(poster).inflate(R.layout.fragment_select_style_thumb_list_item, parent, false));
		}

		public void bindThumb(StyleHolder holder, final int position) {
			// Only the last item, position 8, shows the trailing spacing view.
			if (position == 8) {
				holder.spacingView.setVisibility(View.VISIBLE);
			} else {
				holder.spacingView.setVisibility(View.GONE);
			}
			switch (position) {
				case 0:
					loadThumb(holder, position, R.drawable.select_style_thumb_11, poster, R.drawable.select_style_thumb_1);
					break;
				case 1:
					loadThumb(holder, position, R.drawable.select_style_thumb_12, poster, R.drawable.select_style_thumb_2);
					break;
				case 2:
					loadThumb(holder, position, R.drawable.select_style_thumb_13, poster, R.drawable.select_style_thumb_3);
					break;
				case 3:
					loadThumb(holder, position, R.drawable.select_style_thumb_14, poster, R.drawable.select_style_thumb_4);
					break;
				case 4:
					loadThumb(holder, position, R.drawable.select_style_thumb_15, poster, R.drawable.select_style_thumb_5);
					break;
				case 5:
					loadThumb(holder, position, R.drawable.select_style_thumb_16, poster, R.drawable.select_style_thumb_6);
					break;
				case 6:
					loadThumb(holder, position, R.drawable.select_style_thumb_17, poster, R.drawable.select_style_thumb_7);
					break;
				case 7:
					loadThumb(holder, position, R.drawable.select_style_thumb_18, poster, R.drawable.select_style_thumb_8);
					break;
				case 8:
					loadThumb(holder, position, R.drawable.select_style_thumb_19, poster, R.drawable.select_style_thumb_9);
					break;
			}
			// A fresh listener is made on each bind and captures that bind's final position.
			holder.thumbImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Keeps exactly one flag at 1 only while poster.newYearStyle names the index
					// currently flagged.
					selectedList.set(poster.newYearStyle, 0);
					selectedList.set(position, 1);
					notifyDataSetChanged();
					// The new index is stored only after the old index has been cleared, so the
					// next tap clears the right flag.
					poster.newYearStyle = position;
					showSmallBg(position);
				}
			});
		}

		/**
		 * Picks resIdSelected when the position's flag is 1 and resIdNormal otherwise.
		 */
		private void loadThumb(StyleHolder holder, int position, int resIdSelected, Poster poster, int resIdNormal) {
			if (selectedList.get(position) == 1) {
				ImageLoader2.loadImage(resIdSelected, holder.thumbImage, poster);
			} else {
				ImageLoader2.loadImage(resIdNormal, holder.thumbImage, poster);
			}
		}

		@Override
		public int getItemCount() {
			return selectedList.size();
		}

		class StyleHolder extends RecyclerView.ViewHolder {
			ImageView thumbImage;
			View spacingView;

			public StyleHolder(View itemView) {
				super(itemView);
				thumbImage = (ImageView) itemView.findViewById(R.id.img);
				spacingView = itemView.findViewById(R.id.spacing);
			}
		}
	}

	/**
	 * Clears the small frame first, since a cached view can have only one parent. Styles 0/6, 1/7
	 * and 2/8 share a layout, but each index is inflated, filled by fillDateInfo with its own
	 * position and cached separately. For example, 6 inflates small_bg_04 just as 0 does. An index
	 * outside 0 to 8 leaves the frame empty.
	 */
	private void showSmallBg(int position) {
		smallBgFrame.removeAllViews();
		View fragment = null;
		if (fragmentCache.containsKey(position)) {
			smallBgFrame.addView(fragmentCache.get(position));
		} else {
			switch (position) {
				case 0:
				case 6:
					fragment = LayoutInflater.from(poster).inflate(R.layout.fragment_select_style_small_bg_04, null);
					break;
				case 1:
				case 7:
                    fragment = LayoutInflater.from(poster).inflate(R.layout.fragment_select_style_small_bg_05, null);
					break;
				case 2:
				case 8:
                    fragment = LayoutInflater.from(poster).inflate(R.layout.fragment_select_style_small_bg_06, null);
					break;
				case 3:
                    fragment = LayoutInflater.from(poster).inflate(R.layout.fragment_select_style_small_bg_01, null);
					break;
				case 4:
                    fragment = LayoutInflater.from(poster).inflate(R.layout.fragment_select_style_small_bg_02, null);
					break;
				case 5:
                    fragment = LayoutInflater.from(poster).inflate(R.layout.fragment_select_style_small_bg_03, null);
					break;
			}
			if (fragment != null) {
				poster.fillDateInfo(position, fragment);
				smallBgFrame.addView(fragment);
				fragmentCache.put(position, fragment);
			}
		}
	}

	/**
	 * Takes effect only if it is set before loadMorningInfo's onNext runs.
	 */
	public void setSelectImgId(String selectImgId) {
		this.selectImgId = selectImgId;
	}
}
