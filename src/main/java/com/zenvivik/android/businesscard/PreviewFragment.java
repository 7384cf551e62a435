/*
 * Shows a preview of the business card held in the hosting BusinessCardSetting activity's shared
 * state, then charges for the background template if it has a price and submits the card to the
 * server. onCreateView sizes the preview, loads its images and fills the text fields through
 * showCardInfo. The confirm tap goes straight to purchase("0") for a free background. For a priced
 * one it goes through a payment dialog that picks "1" (K coins) or "2" (diamonds), sometimes after
 * re-fetching the diamond balance. purchase snapshots the rendered card as Base64, calls add or
 * update on an IO thread, then updates the activity's card list and preferences on the main thread
 * and relaunches the settings screen. onDestroy releases the rx subscription and the snapshot
 * bitmap.
 */
package com.zenvivik.android.businesscard;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvivik.android.R;
import com.zenvivik.android.activity.BusinessCardSetting;
import com.zenvivik.android.activitys.BaseActivity;
import com.zenvivik.android.appwidget.ActivityNavigator;
import com.zenvivik.android.appwidget.ApiClient;
import com.zenvivik.android.bean.Mresult;
import com.zenvivik.android.bean.MyBusinessCardDataInfo;
import com.zenvivik.android.dialog.MessageDialog;
import com.zenvivik.android.dialog.PaymentDialog;
import com.zenvivik.android.util.BitmapUtil;
import com.zenvivik.android.util.GsonUtils;
import com.zenvivik.android.util.ImageLoader2;
import com.zenvivik.android.service.LoopService;
import com.zenvivik.android.service.MyCardInfoService;
import com.makeramen.roundedimageview.RoundedImageView;

import rx.Subscription;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

public class PreviewFragment extends Fragment implements View.OnClickListener{

	/**
	 * Created on the first showBuyDialog call and reused after that; its listener and
	 * refreshDiamondBalance both call back into this same instance.
	 */
	public PaymentDialog paymentDialog;
	/**
	 * Host activity, cast in onCreateView; all card data, costs and balances are read and written
	 * through it, so the fragment must be attached to a BusinessCardSetting.
	 */
	private BusinessCardSetting setting;
	/**
	 * Filled by setError on the IO thread inside purchase and read by onNext on the main thread to
	 * decide success or failure.
	 */
	private Mresult result = new Mresult();
	private MessageDialog messageDialog;
	/**
	 * Snapshot produced by encodeCardPreview; kept until onDestroy recycles it.
	 */
	private Bitmap previewBitmap;
	/**
	 * Holds only the latest request; refreshDiamondBalance and purchase both overwrite it, and
	 * onDestroy unsubscribes it.
	 */
	private Subscription subscription;
	private boolean exitRequested = false;
	
	private TextView mainUrlText,mainNameText,mainCompanyText,mainPositionText,mainProvinceText,mainDescriptionText,
	mainWechatText, mainQqText, mainTelephoneText, settingsText, yesText;
	private TextView setTelephoneText, setQqText, setWechatText, setCompanyText,
	setPositionText, setUrlText, setProvinceText;
	
	private LinearLayout mainQqLayout, mainTelephoneLayout, previewLayout;
	private RelativeLayout mainLayout, settingsLayout, yesLayout, guideLayout;
	private ImageView backIcon, avatarImage, mainProvinceIcon, 
	settingsIcon, yesIcon, closeIcon;
	private ImageView setTelephoneIcon, setQqIcon, setWechatIcon,
	setCompanyIcon, setPositionIcon, setUrlIcon, setProvinceIcon;
	private RoundedImageView backgroundImage, mainQrImage;
	private View interval1, interval2, interval3;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_preview, container, false);
		setting = (BusinessCardSetting) getActivity();
		setting.valueX = "PreviewFragment";
		setting.synced = false;

		bindMainViews(view);
		bindSetViews(view);
		
		// Card width is the screen width minus 30dp of margin, and the height is 87% of that; e.g.
		// a 1080px screen at density 3 gives (1080 - 90) * 0.87 = 861.3, truncated by the cast to
		// 861.
		int previewHeight = (int)((setting.getScreenWidth() 
				- ActivityNavigator.dpToPx(setting, 30.0F))
				* 0.87);
		// The container and the background image get the same height so the background fills the
		// card; requestLayout is needed because the LayoutParams are changed in place.
		previewLayout.getLayoutParams().height = previewHeight;
		previewLayout.requestLayout();
		backgroundImage.getLayoutParams().height = previewHeight;
		backgroundImage.requestLayout();
		
		// The info map must hold "bgimg", because toString is called on the value directly.
		ImageLoader2.loadImage(setting.getInfoMap().get("bgimg").toString()
				, backgroundImage, setting);
		
		ImageLoader2.loadImage(BaseActivity.account.getAvatar()
				, avatarImage, setting);
		
		// The card's text data comes from infoListMap at infoId; every getter result below is
		// compared with equals(""), so none of these fields may be null.
		MyBusinessCardDataInfo bInfo = GsonUtils.fromJson(setting.infoListMap.get(setting.infoId).toString(), MyBusinessCardDataInfo.class);
		// An empty display name falls back to the account's user name.
		if (!bInfo.getShowname().equals(""))
			mainNameText.setText(bInfo.getShowname());
		else
			mainNameText.setText(BaseActivity.account.getUsername());
		// The regex removes every carriage return and line feed, so "a\r\nb" is shown as "ab" on
		// one run of text.
		String description = bInfo.getDescription().replaceAll("\r|\n", "");
		mainDescriptionText.setText(description);
		
		// The recharge path and a successful purchase set this flag; opening the preview clears
		// it.
		if (setting.needRefresh) {
			setting.needRefresh = false;
		}
		
		showCardInfo(bInfo);
		
		setupGuide(view);
		
		return view;
	}
	
	/**
	 * Shows the guide overlay only while the preference is 0, and writes 1 right away, so the
	 * overlay appears once even if it is never tapped.
	 */
	private void setupGuide(View view) {
		if (BaseActivity.appPrefs.getInt("card_guide_y5", 0) == 0) {
			guideLayout = (RelativeLayout) view
					.findViewById(R.id.rl_guide_y5);
			ImageView guideImage = (ImageView) view
					.findViewById(R.id.iv_guide_y5);
			View guideClickArea = view
					.findViewById(R.id.v_guide_y5);
			guideLayout.setVisibility(View.VISIBLE);
			ImageLoader2.loadImage(R.drawable.card_guide_y5,
					guideImage, setting);

			guideClickArea.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					guideLayout.setVisibility(View.GONE);
					// Cleared so that onDestroyView can tell whether the overlay was dismissed by
					// a tap.
					guideLayout = null;
				}

			});

			BaseActivity.appPrefs.edit().putInt("card_guide_y5", 1).apply();
		}
	}
	
	
	@Override
	public void onDestroyView() {
		// guideLayout is still set only when the overlay was shown and not tapped; in that case
		// the flag is written again.
		if (guideLayout != null)
			BaseActivity.appPrefs.edit().putInt("card_guide_y5", 1).apply();
		super.onDestroyView();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

	}
	
	
	/**
	 * Each optional field is shown when non-empty and hidden when empty. INVISIBLE keeps the
	 * view's space, so the URL, WeChat and QR areas hold their place. GONE collapses the QQ,
	 * telephone, company, position and province rows. The separator views are then set from which
	 * of these ended up shown.
	 */
	private void showCardInfo(MyBusinessCardDataInfo bInfo) {
		boolean qqShown = false, companyShown = false, provinceShown = true, positionShown = false;
		// With a URL present, the link text is the URL name plus ">", or a fixed prompt when the
		// name is empty.
		if (!bInfo.getCardurl().equals("")) {
			mainUrlText.setVisibility(View.VISIBLE);
			if (!bInfo.getUrlname().equals("")) {
				mainUrlText.setText(bInfo.getUrlname() + ">");
			} else {
				if (!bInfo.getCardurl().equals(""))
					mainUrlText.setText("进入他的网址" + ">");
			}
		} else {
			mainUrlText.setVisibility(View.INVISIBLE);
		}
		// interval3 separates QQ and telephone: it is made visible here, then hidden again below
		// if the telephone is empty; without QQ it keeps whatever state the layout gave it.
		if (!bInfo.getQQnumber().equals("")) {
			interval3.setVisibility(View.VISIBLE);
			mainQqLayout.setVisibility(View.VISIBLE);
			mainQqText.setText(bInfo.getQQnumber());
			mainQqText.setVisibility(View.VISIBLE);

			qqShown = true;
		} else {
			mainQqLayout.setVisibility(View.GONE);
			mainQqText.setVisibility(View.GONE);
		}
		if (!bInfo.getTelphone().equals("")) {
			mainTelephoneLayout.setVisibility(View.VISIBLE);
			mainTelephoneText.setVisibility(View.VISIBLE);
			mainTelephoneText.setText(bInfo.getTelphone());

			if (qqShown)
				interval3.setVisibility(View.VISIBLE);
		} else {
			mainTelephoneLayout.setVisibility(View.GONE);
			mainTelephoneText.setVisibility(View.GONE);

			if (qqShown)
				interval3.setVisibility(View.GONE);
		}
		// The WeChat ID is shown with a fixed label in front of it.
		if (!bInfo.getWechat().equals("")) {
			mainWechatText.setVisibility(View.VISIBLE);
			mainWechatText.setText("微信号: " + bInfo.getWechat());
		} else {
			mainWechatText.setVisibility(View.INVISIBLE);
		}
		if (!bInfo.getQrcode().equals("")) {
			mainQrImage.setVisibility(View.VISIBLE);
			ImageLoader2.loadImage(bInfo.getQrcode(),
					mainQrImage, setting);
		} else {
			mainQrImage.setVisibility(View.INVISIBLE);
		}
		if (!bInfo.getCompanyname().equals("")) {
			mainCompanyText.setVisibility(View.VISIBLE);
			mainCompanyText.setText(bInfo.getCompanyname());

			companyShown = true;
		} else {
			mainCompanyText.setVisibility(View.GONE);
		}
		if (!bInfo.getPosition().equals("")) {
			mainPositionText.setVisibility(View.VISIBLE);
			mainPositionText.setText(bInfo.getPosition());

			positionShown = true;
		} else {
			mainPositionText.setVisibility(View.GONE);
		}
		if (!bInfo.getProvincestr().equals("")) {
			mainProvinceText.setVisibility(View.VISIBLE);
			mainProvinceIcon.setVisibility(View.VISIBLE);
			mainProvinceText.setText(bInfo.getProvincestr());
		} else {
			mainProvinceIcon.setVisibility(View.GONE);
			mainProvinceText.setVisibility(View.GONE);

			provinceShown = false;
		}

		// interval1 separates the company from position or province, and interval2 separates
		// position from province. E.g. company and province without position gives interval1
		// visible and interval2 gone. Position and province without company gives interval1 gone
		// and interval2 visible.
		if (companyShown) {
			if (provinceShown || positionShown)
				interval1.setVisibility(View.VISIBLE);
			if (positionShown && provinceShown) {
				interval2.setVisibility(View.VISIBLE);
			}
			if (positionShown && !provinceShown)
				interval2.setVisibility(View.GONE);
			if (!positionShown && provinceShown)
				interval2.setVisibility(View.GONE);
			if (!positionShown && !provinceShown) {
				interval1.setVisibility(View.GONE);
				interval2.setVisibility(View.GONE);
			}
		} else {
			interval1.setVisibility(View.GONE);
			if (positionShown && provinceShown) {
				interval2.setVisibility(View.VISIBLE);
			} else {
				interval2.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Must run before bindSetViews, which registers a listener on yesText bound here. The fragment
	 * itself handles clicks for back, both settings triggers and the confirm area.
	 */
	private void bindMainViews(View v) {
		backIcon = (ImageView) v.findViewById(R.id.iv_back);
		yesText = (TextView) v.findViewById(R.id.tv_yes);
		mainLayout = (RelativeLayout) v.findViewById(R.id.rl_preview_main);
		previewLayout = (LinearLayout) v.findViewById(R.id.ll_preview_linear);
		backgroundImage = (RoundedImageView) v.findViewById(R.id.iv_preview_main);
		avatarImage = (ImageView) v.findViewById(R.id.iv_preview_main_avatar);
		mainUrlText = (TextView) v.findViewById(R.id.tv_preview_main_url);
		mainNameText = (TextView) v.findViewById(R.id.tv_preview_main_name);
		mainCompanyText = (TextView) v.findViewById(R.id.tv_preview_main_company);
		mainPositionText = (TextView) v.findViewById(R.id.tv_preview_main_position);
		mainProvinceText = (TextView) v.findViewById(R.id.tv_preview_main_province);
		mainProvinceIcon = (ImageView) v.findViewById(R.id.iv_preview_main_province);
		mainDescriptionText = (TextView) v.findViewById(R.id.tv_preview_main_description);
		mainWechatText = (TextView) v.findViewById(R.id.tv_preview_main_wechat);
		mainQrImage = (RoundedImageView) v.findViewById(R.id.iv_preview_main_wechat);
		mainQqLayout = (LinearLayout)v.findViewById(R.id.ll_preview_main_qq);
		mainQqText = (TextView)v.findViewById(R.id.tv_preview_main_qq);
		mainTelephoneLayout = (LinearLayout) v.findViewById(R.id.ll_preview_main_telephone);
		mainTelephoneText = (TextView) v.findViewById(R.id.tv_preview_main_telephone);
		settingsIcon = (ImageView) v.findViewById(R.id.iv_preview_set);
		settingsText = (TextView) v.findViewById(R.id.tv_preview_set);
		yesLayout = (RelativeLayout) v.findViewById(R.id.rl_preview_yes);
		yesIcon = (ImageView) v.findViewById(R.id.iv_preview_yes);
		interval1 = v.findViewById(R.id.v_preview_main_interval1);
		interval2 = v.findViewById(R.id.v_preview_main_interval2);
		interval3 = v.findViewById(R.id.v_preview_main_interval3);

		backIcon.setOnClickListener(this);
		settingsIcon.setOnClickListener(this);
		settingsText.setOnClickListener(this);
		yesLayout.setOnClickListener(this);
	}

	
	/**
	 * Unsubscribing stops a pending request from calling back into the activity or dialogs after
	 * the fragment is destroyed.
	 */
	@Override
	public void onDestroy() {
		if (subscription != null)
			subscription.unsubscribe();
	
		if (previewBitmap != null) {
			if (!previewBitmap.isRecycled())
				previewBitmap.recycle();
			previewBitmap = null;
		}
		
		super.onDestroy();
	}


	/**
	 * Binds the settings panel only while settingsLayout is null and starts it hidden. Giving the
	 * panel its own listener makes it clickable, so taps on its background reach onClick's default
	 * branch and go no further.
	 */
	private void bindSetViews(View v) {
		if (settingsLayout == null) {
			settingsLayout = (RelativeLayout) v.findViewById(R.id.rl_preview_set);
			closeIcon = (ImageView) v.findViewById(R.id.iv_close);
			setTelephoneText = (TextView) v.findViewById(R.id.tv_telephone);
			setTelephoneIcon = (ImageView) v.findViewById(R.id.iv_telephone);
			setQqText = (TextView) v.findViewById(R.id.tv_qq);
			setQqIcon = (ImageView) v.findViewById(R.id.iv_qq);
			setWechatText = (TextView) v.findViewById(R.id.tv_wechat);
			setWechatIcon = (ImageView) v.findViewById(R.id.iv_wechat);
			setCompanyText = (TextView) v.findViewById(R.id.tv_company);
			setCompanyIcon = (ImageView) v.findViewById(R.id.iv_company);
			setPositionText = (TextView) v.findViewById(R.id.tv_position);
			setPositionIcon = (ImageView) v.findViewById(R.id.iv_position);
			setUrlText = (TextView) v.findViewById(R.id.tv_url);
			setUrlIcon = (ImageView) v.findViewById(R.id.iv_url);
			setProvinceText = (TextView) v.findViewById(R.id.tv_province);
			setProvinceIcon = (ImageView) v.findViewById(R.id.iv_province);
			
			yesText.setOnClickListener(this);
			closeIcon.setOnClickListener(this);
			setTelephoneIcon.setOnClickListener(this);
			setQqIcon.setOnClickListener(this);
			setWechatIcon.setOnClickListener(this);
			setCompanyIcon.setOnClickListener(this);
			setPositionIcon.setOnClickListener(this);
			setUrlIcon.setOnClickListener(this);
			setProvinceIcon.setOnClickListener(this);
			settingsLayout.setOnClickListener(this);
			settingsLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Confirming with any diamond or K-coin price opens the payment dialog; with both prices at
	 * zero the card is submitted at once as pay type "0".
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			setting.popFragment(0);
			exitRequested = true;
			break;
		case R.id.iv_close:
			settingsLayout.setVisibility(View.GONE);
			break;
		case R.id.iv_preview_set:
		case R.id.tv_preview_set:
			settingsLayout.setVisibility(View.VISIBLE);
			break;
		case R.id.tv_yes:
			settingsLayout.setVisibility(View.GONE);
			break;
		case R.id.rl_preview_yes:
			if (setting.accountCost.getBgcostdiamond() > 0 || setting.accountCost.getBgcostkcoin() > 0) {
				showBuyDialog(setting.getInfoMap());
			} else {
				purchase("0");
			}
		break;
		default:
			break;
		}
	}

	
	/**
	 * The cost and balance entries are put into the activity's own info map, so they stay there.
	 * They are only written when the dialog is first built, and later calls show the same dialog.
	 */
	private void showBuyDialog(final Map<String, Object> map) {
		if (paymentDialog == null) {
			map.put("top", "购买1张背景");
			map.put("costkcoin", setting.accountCost.getBgcostkcoin());
			map.put("costdiamond", setting.accountCost.getBgcostdiamond());
			map.put("kcoin", setting.accountCost.getKcoin());
			map.put("diamond", setting.accountCost.getDiamond());
			
			paymentDialog = new PaymentDialog(setting , map
					, new PaymentDialog.PaymentListener() {
						// One Bundle is reused for every recharge tap; it only ever carries type
						// "recharge".
						Bundle b = new Bundle();

						@Override
						public void onPaymentClick(View v) {
							switch (v.getId()) {
							case R.id.left:
								// The K-coin balance in the map is refreshed before the check.
								// E.g. a price of 50 with 30 coins shows the recharge error and
								// does not buy.
								map.put("kcoin", setting.accountCost.getKcoin());
								if (setting.accountCost.getBgcostkcoin() > setting.accountCost.getKcoin()) {
									paymentDialog.showError("余额不足，立即充值 >>");
								} else {
									purchase("1");
									paymentDialog.dismiss();
								}
								break;
							case R.id.right:
								// An insufficient local diamond balance is not rejected at once;
								// the balance is first re-fetched from the server in case it
								// changed.
								if (setting.accountCost.getBgcostdiamond() > setting.accountCost.getDiamond()) {
									refreshDiamondBalance();
								} else {
									purchase("2");
									paymentDialog.dismiss();
								}

								break;
							case R.id.error:
							case R.id.recharge:
								// Marking needRefresh before opening the recharge screen tells the
								// activity its balances may be stale.
								setting.needRefresh = true;
								b.putString("type", "recharge");
								ActivityNavigator.openMyMineMore(setting, b);
								break;
							default:
								break;
							}
						}

					});
		}
		paymentDialog.show();
	}
	
	
	/**
	 * Fetches account info on an IO thread and handles the reply on the main thread. The local
	 * diamond balance is only ever raised, never lowered; then the price is checked again. E.g.
	 * price 20, local 10, server 25: the balance becomes 25, the purchase runs as "2", and "25" is
	 * saved. A server value of 15 also raises it to 15, which is still short, so the recharge
	 * error is shown.
	 */
	private void refreshDiamondBalance() {
		Callable<JSONObject> callable = new Callable<JSONObject>() {

			@Override
			public JSONObject call() {
				JSONObject json = null;
				ApiClient client = new ApiClient(setting);
				json = client.getAccountInfo();
				return json;
			}

		};

		subscription = rx.Observable.fromCallable(callable)
		        .subscribeOn(rx.schedulers.Schedulers.io())
		        .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
		        .subscribe(new rx.Observer<JSONObject>() {
		            
		        	@Override
		            public void onCompleted() {}

		            @Override
		            public void onError(Throwable e) {
		            	paymentDialog.showError("网络不给力");
		            }

		            @Override
		            public void onNext(JSONObject json) {
		        		// A non-zero errno or an unreadable reply gives the same network error in
		        		// the dialog.
		        		try {
		        			if (json.getInt("errno") == 0) {
		        				JSONObject dataJson = json.getJSONObject("data");
		        				
		        				double added = 0;
		        				if (dataJson.getDouble("diamond") > setting.accountCost.getDiamond()) {
		        					added = dataJson.getDouble("diamond") - setting.accountCost.getDiamond();
		        					setting.accountCost.setDiamond(dataJson.getDouble("diamond"));
		        				}
		        				
		        				if (setting.accountCost.getBgcostdiamond() > setting.accountCost.getDiamond()) {
		        					paymentDialog.showError("余额不足，立即充值 >>");
		        				} else {
		        					purchase("2"); 
		        					paymentDialog.dismiss();
		        					setting.sharePrefs.edit().putString("diamond", dataJson.getString("diamond")).apply();
		        				}
		        		        
		        				
		        			} else {
		        				paymentDialog.showError("网络不给力");
		        			}
		        		} catch (Exception e) {
		        			paymentDialog.showError("网络不给力");
		        			e.printStackTrace();
		        		}     
		            }
		 
		        });
	}
	
	/**
	 * payType "0" means free, "1" K coins and "2" diamonds. The snapshot is taken here on the main
	 * thread before the request, because the view's drawing cache must be read on the UI thread.
	 */
	private void purchase(final String payType) {
		setting.showRotatingView(yesIcon);
		final String encodedPreview = encodeCardPreview();
		Callable<JSONObject> callable = new Callable<JSONObject>() {

			@Override
			public JSONObject call() throws JSONException {
				JSONObject json;
				// A new card is added when adding or in no-card mode. Otherwise the template of
				// the existing card at pendingCardId is updated.
				if (setting.ready || setting.isNoCardMode()) {
					ApiClient client = new ApiClient(setting);
					json = client.addCard(setting.getInfoMap().get("tempid").toString()
					, encodedPreview, setting.infoId, payType);
				} else {
					ApiClient client = new ApiClient(setting);
					json = client.updateCardTemplate(setting.pendingCardId
					, setting.getInfoMap().get("tempid").toString()
					, encodedPreview, setting.infoId
					, payType);
				}

				// Parses the reply into result on the IO thread so onNext can read its status
				// without parsing again.
				result.setError(json);
				return json;
			}

		};

		subscription = rx.Observable.fromCallable(callable)
		        .subscribeOn(rx.schedulers.Schedulers.io())
		        .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
		        .subscribe(new rx.Observer<JSONObject>() {
		            
		        	@Override
		            public void onCompleted() {}

		            @Override
		            public void onError(Throwable e) {
		            	// The spinner is hidden on failure as well as success, so the confirm icon
		            	// never stays spinning.
		            	setting.hideRotatingView(yesIcon);
		            	setting.showDefaultNetworkError();
		            }

		            @Override
		            public void onNext(JSONObject json) {
		        		try {
		    				// Hiding the spinner first means it goes away even when a malformed
		    				// reply throws below.
		    				setting.hideRotatingView(yesIcon);
		        			if (result.isRight()) {
		        				List<Map<String, Object>> cardList = setting.cardList;
		        				Map<String, Object> map = new android.support.v4.util.ArrayMap<String, Object>();
		        				// When editing a selected card, its existing map is updated with
		        				// the new template and background and its cover is cleared.
		        				// Removing and re-adding it at the same index leaves its position
		        				// unchanged.
		        				if (setting.selectedIndex != -1) {
		        					map = cardList.get(setting.selectedIndex);
		        					map.put("tempid", setting.getInfoMap().get("tempid"));
		        					map.put("coverimg", "");
									map.put("bgimg", setting.getInfoMap().get("bgimg").toString());
			        				cardList.remove(setting.selectedIndex);
		        					cardList.add(setting.selectedIndex, map);

		        				} else {
		        					// A newly added card is built from the server's data and put
		        					// at the front of the list; the first card in an empty list is
		        					// forced to be the default.
		        					map = new HashMap<String, Object>();
		        					map.put("tempid", setting.getInfoMap().get("tempid"));
		        					map.put("cardid", json.getJSONObject("data").get("cardid"));
		        					map.put("status", json.getJSONObject("data").get("status"));
		        					map.put("bgimg", setting.getInfoMap().get("bgimg").toString());
		        					map.put("coverimg", "");
		        					map.put("isdefault", json.getJSONObject("data").get("isdefault"));
		        					map.put("infoid", setting.infoId);

		        					if (cardList.size() == 0)
		        						map.put("isdefault", 1);
		        					
		        					cardList.add(0, map);
		        				}
		        				
		        				setting.needRefresh = true;
		        				
		        				// The keys carry the account's uid, so each account keeps its own
		        				// card count and card info; removing the last-update time ties the
		        				// next card fetch to the new data.
		        				setting.prefs.edit()
		        				.remove("cardlastuptime" + BaseActivity.account.getUid())
		        				.putInt("cardcount" + BaseActivity.account.getUid(), cardList.size())
		        				.putString("cardinfo" + BaseActivity.account.getUid(), GsonUtils.toJson(setting.myCardInfo))
		        				.apply();
		        				
		        				setting.valueY = "微名片";
		        				
		        				// Only paid purchases store the K-coin and diamond balances
		        				// returned by the server.
		        				if (!payType.equals("0")) {
		        					setting.saveKcoinDiamond(json.getJSONObject("data").getDouble("kcoin")
		        							, json.getJSONObject("data").getDouble("diamond"));
		        				}
		        				if (setting.accountCost.getBgcostdiamond() > 0) {
									setting.prefs.edit().remove("oldtemplastuptime" + BaseActivity.account.getUid()).apply();
		        				}

	        					Intent service = new Intent(setting, LoopService.class);
		        				setting.startService(service);
		        				
		        				// A free purchase goes straight on; a paid one first shows a
		        				// dialog with the amount spent in the chosen currency, and
		        				// continues when its button is tapped.
		        				if (payType.equals("0")) {
		        					openCardSettingAndFinish();
		        				} else {
		        					messageDialog = new MessageDialog(setting
			        						, new MessageDialog.ButtonListener() {
												
												@Override
												public void onButtonClick(View v) {
													messageDialog.dismiss();
													openCardSettingAndFinish();
												}
											}
			    					, "购买成功"
			    					, "使用：" + (payType.equals("1") ? setting.accountCost.getBgcostkcoin() 
			    							: setting.accountCost.getBgcostdiamond()) 
			    							+ (payType.equals("1") ? "K币" : "钻石")
			    					, ""
			    					, "确定"
			    					, 1);
			        				messageDialog.show();
		        				}
		        				
		    				} else {
		    					// The server's error text is shown; for error codes 7 and 8,
		    					// MyCardInfoService is started with the card last-update time from
		    					// the reply.
		    					setting.showToast(result.getErrstr());
		    					if (result.getErrno() == 7 
		    							|| result.getErrno() == 8) {
		        					Intent intent = new Intent(setting, MyCardInfoService.class);
		        					intent.putExtra("cardlastuptime", json.getJSONObject("data").getString("cardlastuptime"));
		        					setting.startService(intent);		    						
		    					}	    				
		    				}

		        		} catch (Exception e) {
		        			e.printStackTrace();
		        		}     
		            }
		 
		        });
	}
	
	/**
	 * Relaunches the settings activity with hascard set and the saved scroll position. It then
	 * opens the success screen, titled "added" when ready is set and "modified" otherwise, and
	 * finishes the current activity.
	 */
	public void openCardSettingAndFinish() {
		Intent intent = new Intent(setting, BusinessCardSetting.class);
		intent.putExtra("hascard", 1);
		if (!setting.firstLoad)
			intent.putExtra("isfirst", false);
		intent.putExtra("scrollPos", setting.accountCost.getScrollPos());
		intent.putExtra("scrollTop", setting.accountCost.getScrollTop());
		setting.startActivity(intent);

		if (setting.ready)
			ActivityNavigator.openSuccess(setting
     			, "添加微名片成功"
     			, ""
     			, ""
     			, "如何使用微名片");
		else
			ActivityNavigator.openSuccess(setting
	     		, "修改微名片成功"
	     		, ""
	     		, ""
	     		, "如何使用微名片");
		setting.finish();
	}
	
	/**
	 * Copies the drawing cache into a separate bitmap so the image survives turning the cache off.
	 * Any failure, including a null cache or running out of memory, is caught and leaves the
	 * result as an empty string, which is then sent to the server.
	 */
	private String encodeCardPreview() {
		String encodedImage = "";
		try {
			mainLayout.setDrawingCacheEnabled(true);
			previewBitmap = Bitmap.createBitmap(mainLayout.getDrawingCache());
			mainLayout.setDrawingCacheEnabled(false);

			if (previewBitmap != null)
				encodedImage = BitmapUtil
                    .encodeBase64(previewBitmap);
		} catch (Exception e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}

		return encodedImage;
	}
	
}
