/*
 * Shows share targets and a horizontal strip of the user's business cards, with content that
 * depends on the card type given at construction. Taps on the share targets and on the title go to
 * the caller's listener; tapping the root dismisses the dialog unless blockDismiss is set. For the
 * type "good", updateViews uses per-account preferences to choose what appears: an add button, a
 * check notice, cached cards, or cards fetched on an io thread and delivered on the main thread.
 * The fetch keeps the valid cards, moves the default card first and writes the card state back as
 * cache; onStop cancels a running fetch.
 */
package com.zenvivik.android.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvivik.android.R;
import com.zenvivik.android.activitys.BaseActivity;
import com.zenvivik.android.activitys.PostDetailActivity;
import com.zenvivik.android.adapter.BusinessCardAdapter;
import com.zenvivik.android.appwidget.ActivityNavigator;
import com.zenvivik.android.appwidget.ApiClient;
import com.zenvivik.android.bean.MyBusinessCardInfo;
import com.zenvivik.android.bean.VIPInfo;
import com.zenvivik.android.util.GsonUtils;
import com.zenvivik.android.util.ImageLoader2;
import com.zenvivik.android.util.JsonUtils;

import rx.Subscription;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShareCardDialog extends Dialog implements View.OnClickListener {

	private PostDetailActivity activity;
	private RecyclerView recyclerView;
	private BusinessCardAdapter adapter;
	private TextView titleView, addView, checkView;
	public ClickListener listener;
	private LinearLayout sinaLayout, qqLayout, qqZoneLayout,
			pengyouquanLayout, weixinLayout, expiredLayout;
	private RelativeLayout rootLayout;
	private ImageView closeView;
	private MyBusinessCardInfo cardInfo;
	/**
	 * Filled together with cardInfo from the cache or the network, and both are passed to the
	 * adapter. The network path assigns them on the io thread before onNext reads them on the main
	 * thread.
	 */
	private Map<String, Object> infoListMap = new HashMap<String, Object>();
	private String cardType = "";
	private List<Map<String, Object>> cardList;
	private Subscription subscription;
	private SharedPreferences prefs;
	private Button rightButton;
	private int paddingPx, marginBottomPx;
	private View foggyView;
	private ImageView guideYbView;
	/**
	 * Checked by the root tap handler; while it is true, tapping the root layout does not dismiss
	 * the dialog.
	 */
	private boolean blockDismiss = false;

	/**
	 * This constructor leaves the activity field null, so the back key takes the default path in
	 * onKeyDown, and every later use of activity receives null.
	 */
	public ShareCardDialog(Activity activity, ClickListener listener,
			String cardType) {
		super(activity, R.style.GuideMicroCardDialog);
		this.listener = listener;
		this.cardType = cardType;
		// Card state lives in the "card" preferences under keys suffixed with the account uid. The
		// padding and margin are 15 dp and 17 dp converted to pixels, for use in the non-card
		// layout.
		this.prefs = activity.getSharedPreferences("card", Context.MODE_PRIVATE);
		paddingPx = ActivityNavigator.dpToPx(activity, 15);
		marginBottomPx = ActivityNavigator.dpToPx(activity, 17);
	}

	public ShareCardDialog(PostDetailActivity activity,
			ClickListener listener, String cardType) {
		super(activity, R.style.GuideMicroCardDialog);
		this.activity = activity;
		this.listener = listener;
		this.cardType = cardType;
		this.prefs = activity.getSharedPreferences("card", Context.MODE_PRIVATE);
		paddingPx = ActivityNavigator.dpToPx(activity, 15);
		marginBottomPx = ActivityNavigator.dpToPx(activity, 17);
	}

	public interface ClickListener{
		public void onClick(View v);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.dialog_business_card);
		titleView = (TextView) findViewById(R.id.tv_title);
		addView = (TextView) findViewById(R.id.tv_add);
		checkView = (TextView) findViewById(R.id.tv_check);
		closeView = (ImageView) findViewById(R.id.iv_close);
		recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
		weixinLayout = (LinearLayout) findViewById(R.id.weixin);
		pengyouquanLayout = (LinearLayout) findViewById(R.id.pengyouquan);
		qqZoneLayout = (LinearLayout) findViewById(R.id.qqkongjian);
		qqLayout = (LinearLayout) findViewById(R.id.qq);
		sinaLayout = (LinearLayout) findViewById(R.id.sina);
		rootLayout = (RelativeLayout) findViewById(R.id.root);
		expiredLayout = (LinearLayout) findViewById(R.id.expired);
		foggyView = findViewById(R.id.foggy);
		rightButton = (Button) findViewById(R.id.right);
		weixinLayout.setOnClickListener(this);
		pengyouquanLayout.setOnClickListener(this);
		qqZoneLayout.setOnClickListener(this);
		qqLayout.setOnClickListener(this);
		sinaLayout.setOnClickListener(this);
		titleView.setOnClickListener(this);
		rootLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (!blockDismiss) {
					dismiss();
				}

			}
		});

		guideYbView = (ImageView) findViewById(R.id.iv_guide_yb);

		recyclerView.setLayoutManager(new LinearLayoutManager(activity,
				LinearLayoutManager.HORIZONTAL, false));
		recyclerView.setItemAnimator(new DefaultItemAnimator());
		// Only the "good" type loads cards. Other types show just the share targets, with a title
		// that depends on the type.
		if (cardType.equals("good")) {
			// Runs before the guide is made visible, because updateViews hides the guide image
			// whenever it is on screen.
			updateViews();
			// 引导元宝
			if (cardType.equals("good")) {
				if (guideYbView != null) {
					// The flag defaults to 1 and is set to 0 right after the guide is displayed,
					// so the guide appears only once until the "zenvivik" preferences are cleared.
					boolean shown = getContext()
							.getSharedPreferences("zenvivik",
									Context.MODE_PRIVATE).getInt(
									"card_guide_yb", 1) == 1 ? true : false;
					if (shown) {
						ImageLoader2.loadImage(R.drawable.card_guide_yb, guideYbView, getContext());
						guideYbView.setVisibility(View.VISIBLE);
						getContext().getSharedPreferences("zenvivik",
								Context.MODE_PRIVATE).edit()
								.putInt("card_guide_yb", 0).apply();
					}
				}
			}

		} else {

			if (cardType.equals("stopic")) {
				titleView.setText("分享专题");
			} else if (cardType.equals("forum")) {
				titleView.setText("分享精选社");
			} else if (cardType.equals("thread")) {
				titleView.setText("转发此文不显示微名片");
			} else if (cardType.equals("memorabilia")) {
				titleView.setText("分享团队大事记");
			} else if (cardType.equals("advertisement")) {
				titleView.setText("分享");
			}
			// Adds vertical padding to the title and sets the close icon's right and bottom
			// margins, using the pixel values computed in the constructor.
			titleView.setPadding(0, paddingPx, 0, paddingPx);
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) closeView
					.getLayoutParams();
			params.setMargins(0, 0, paddingPx, marginBottomPx);
			closeView.requestLayout();
		}
	}

	@Override
	public void show() {
		super.show();
	}

	@Override
	public void hide() {
		// The guide is hidden on hide and on dismiss so it does not reappear on a later show,
		// because its once-only flag has already been cleared.
		if (guideYbView != null) {
			guideYbView.setVisibility(View.GONE);
		}
		super.hide();
	}

	@Override
	public void dismiss() {
		if (guideYbView != null) {
			guideYbView.setVisibility(View.GONE);
		}
		super.dismiss();
	}

	// get cached cards and cardinfo
	private List<Map<String, Object>> loadCachedCards() {
		// Stays null unless the cached card list parses. Failures are caught, so a missing or
		// unreadable cache makes updateViews fetch from the network.
		List<Map<String, Object>> list = null;

		try {
			JSONArray jsonArray = new JSONArray(prefs.getString(
					"sharecardlist" + BaseActivity.account.getUid(), ""));
			list = JsonUtils.jsonArrayToList(activity, jsonArray);
			// The list is assigned before cardInfo and infoListMap. If either of those fails to
			// parse, the list is still returned alongside the previous cardInfo and map.
			cardInfo = GsonUtils.fromJson(prefs.getString(
					"cardinfo" + BaseActivity.account.getUid(), ""), MyBusinessCardInfo.class);
			// 获得的infolist
			infoListMap = JsonUtils.jsonObjectToMap(activity, new JSONObject(
					prefs.getString("infoListMap" + BaseActivity.account.getUid(), "")));

		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}

	// get cards async
	private void loadCardsFromNetwork() {
		// The callable runs on an io thread and onNext runs on the main thread. The subscription
		// is kept so that onStop can cancel it.
		subscription = rx.Observable.fromCallable(new Callable<List<Map<String, Object>>>() {
			@Override
			public List<Map<String, Object>> call() throws IOException,
					ClassNotFoundException, JSONException {
				ApiClient apiClient = new ApiClient(activity);

				JSONObject result = apiClient.getMyCardList();
				List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
				List<Map<String, Object>> shareCardList = JsonUtils
						.jsonArrayToList(
								activity,
								result.getJSONObject("data").getJSONArray(
										"cardlist"));
				// 获得的cardinfo
				cardInfo = GsonUtils.fromJson(result.getJSONObject("data")
						.getString("cardinfo"), MyBusinessCardInfo.class);
				// 获得的infolist
				infoListMap = JsonUtils.jsonObjectToMap(activity,
						new JSONObject(result.getJSONObject("data").getString(
								"infolist")));

				// A null card list saves nothing and returns the empty list, so onNext shows the
				// add button.
				if (shareCardList != null) {
					for (Map<String, Object> map : shareCardList) {
						if (map.get("status").toString().equals("1")) {
							list.add(map);
						}
					}

					// 保存全部有效的名片，把默认的放在最前面。
					// 只有一张卡的时候或者无有效卡的时候不作为缓存
					if (list.size() > 1
							&& list.get(0).get("isdefault").toString()
									.equals("0")) {

						// Reached when more than one valid card exists and the first is not the
						// default. The copy is reordered so the default comes first: valid cards
						// A, B, C with C as default give list2 C, A, B, which is cached and
						// returned.
						List<Map<String, Object>> list2 = ActivityNavigator
								.deepCopyList(list);
						boolean is_vip = false;
						for (int i = 0; i < list.size(); i++) {
							if (list.get(i).get("status").toString()
									.equals("1")) {
								is_vip = true;
							}
							if (list.get(i).get("isdefault").toString()
									.equals("1")) {

								Map<String, Object> defaultMap = list2.get(i);
								list2.remove(i);
								list2.add(0, defaultMap);

							}
						}
						// is_vip is set as soon as a kept card has status 1. When it is set, the
						// reordered list is cached as the share list with a list status of 1.
						if (is_vip) {
							saveCardState(result, shareCardList,
									is_vip ? 1 : 0, JsonUtils
											.listToJsonArray(activity, list2)
											.toString());
						} else {
							saveCardState(result, shareCardList, 0, "");
						}
						// Returns before the tempid step below, so my_tempids keeps its old value
						// on this path.
						return list2;

					} else if (list.size() == 0
							|| (shareCardList.size() == 1 && list.get(0)
									.get("status").toString().equals("0"))) {
						// 未开通或无有效卡,不作为分享名片的缓存
						saveCardState(result, shareCardList, 0, "");
					} else {
						// Covers one valid card, or several whose first card's isdefault is not 0.
						// The valid list is cached as it is, with a list status of 1.
						saveCardState(result, shareCardList, 1, JsonUtils
								.listToJsonArray(activity, list).toString());
					}

					// 存储tempid
					String tempids = "";
					if (list.size() > 0) {
						for (Map<String, Object> map : list) {
							// Joins the tempids with a trailing comma, so tempids 12 and 15 give
							// "12,15,". With no valid cards the stored string is empty.
							tempids += map.get("tempid").toString() + ",";
						}
					}
					prefs.edit().putString("my_tempids" + BaseActivity.account.getUid(), tempids).apply();
				}
				// 返回有效的名片。

				return list;
			}
		}).subscribeOn(rx.schedulers.Schedulers.io()).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
				.subscribe(new rx.Observer<List<Map<String, Object>>>() {
					@Override
					public void onCompleted() {
					}

					// Errors such as a failed request or a missing JSON key are dropped, and the
					// views stay as they were.
					@Override
					public void onError(Throwable e) {
					}

					@SuppressWarnings("unchecked")
					@Override
					public void onNext(List<Map<String, Object>> list) {
						// Replaces the adapter with the fetched valid cards and shows the strip,
						// or shows the add button when no card is valid.
						try {
							adapter = new BusinessCardAdapter(activity, list,
									cardInfo, infoListMap);
							recyclerView.setAdapter(adapter);
							adapter.notifyDataSetChanged();
							cardList = list;
							if (list != null && list.size() > 0) {
								recyclerView.setVisibility(View.VISIBLE);
								addView.setVisibility(View.GONE);
								checkView.setVisibility(View.GONE);
							} else {
								addView.setVisibility(View.VISIBLE);
								checkView.setVisibility(View.GONE);
								recyclerView.setVisibility(View.GONE);
								// This add button opens card settings with 1, while the no-card
								// case in updateViews passes 0.
								addView.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View arg0) {
										ActivityNavigator
												.openBusinessCardSetting(
														activity, 1);
									}
								});
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
	}

	// 保存分享名片的状态
	private void saveCardState(JSONObject result, List<Map<String, Object>> list,
			int is_vip, String str) throws JSONException {
		// Needs cardInfo, which is set earlier in the same callable, to be non-null. All keys end
		// with the account uid and are written in one apply, so the share list, the raw cardinfo
		// and infolist, the full card list including invalid cards, both status ints and the VIP
		// fields copied from cardInfo are updated together.
		VIPInfo info = new VIPInfo();
		info.setViplevel(cardInfo.getViplevel());
		info.setVipstatus(cardInfo.getVipstatus());
		info.setVipStart(cardInfo.getVipStart());
		info.setVipEnd(cardInfo.getVipEnd());
		info.setVipLen(cardInfo.getVipLen());
		// 保存vip状态等信息
		prefs.edit()
				.putString("sharecardlist" + BaseActivity.account.getUid(), str)
				.putString(
						"cardinfo" + BaseActivity.account.getUid(),
						result.getJSONObject("data").getString("cardinfo"))
				.putString(
						"infoListMap" + BaseActivity.account.getUid(),
						result.getJSONObject("data").getString("infolist"))

				// 缓存名片列表
				.putString("mycardlist" + BaseActivity.account.getUid(),
						JsonUtils.listToJsonArray(activity, list).toString())
				// 缓存cardinfo -> status
				.putInt(
						"cardinfo_status" + BaseActivity.account.getUid(),
						result.getJSONObject("data").getJSONObject("cardinfo")
								.getInt("status"))
				// 缓存cardlist -> status
				.putInt("cardlist_status" + BaseActivity.account.getUid(), is_vip)
				// 缓存vipinfo
				.putString("vipinfo" + BaseActivity.account.getUid(),
						GsonUtils.toJson(info)).apply();
	}

	@Override
	public void onClick(View v) {
		listener.onClick(v);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key lets the activity close the dialog only when the dialog was built with the
		// PostDetailActivity constructor and that activity is not finishing. Otherwise the default
		// back handling runs.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && this.isShowing()) {
			if (activity != null) {
				if (!activity.isFinishing()) {
					activity.dismissShareDialog();
					return true;
				}
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	public void updateViews() {
		// A missing cardinfo_status counts as 1. A missing cardcount counts as 0, which shows the
		// add button, so cards appear only after some other code has saved a count.
		int status = prefs.getInt("cardinfo_status" + BaseActivity.account.getUid(), 1);
		if (prefs.getInt("cardcount" + BaseActivity.account.getUid(), 0) == 0) {
			addView.setVisibility(View.VISIBLE);
			checkView.setVisibility(View.GONE);
			recyclerView.setVisibility(View.GONE);
			addView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					ActivityNavigator
							.openBusinessCardSetting(activity, 0);
				}
			});
		}
		else if (status == 0 || status == 2) {
			checkView.setVisibility(View.VISIBLE);
			addView.setVisibility(View.GONE);
			recyclerView.setVisibility(View.GONE);
		} else {
			// The cache is tried first. The network fetch runs only when the cache yields null,
			// and its result replaces the adapter later on the main thread.
			cardList = loadCachedCards();
			if (cardList != null) {
				adapter = new BusinessCardAdapter(activity, cardList, cardInfo,
						infoListMap);
				recyclerView.setAdapter(adapter);
				adapter.notifyDataSetChanged();

				if (cardList != null && cardList.size() > 0) {
					recyclerView.setVisibility(View.VISIBLE);
					addView.setVisibility(View.GONE);
					checkView.setVisibility(View.GONE);
				} else {
					addView.setVisibility(View.VISIBLE);
					checkView.setVisibility(View.GONE);
					recyclerView.setVisibility(View.GONE);
					addView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							ActivityNavigator
									.openBusinessCardSetting(
											activity, 1);
						}
					});
				}
			} else {
				loadCardsFromNetwork();
			}

		}
		if (guideYbView != null) {
			if (guideYbView.isShown()) {
				guideYbView.setVisibility(View.GONE);
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Stops a pending fetch so that onNext does not touch the views after the dialog stops.
		// The subscription stays null until the first network fetch.
		if (subscription != null) {
			subscription.unsubscribe();
		}
	}
}
