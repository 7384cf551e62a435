/*
 * Shows the signed-in user's business cards in a list, with a footer that adds a card for free,
 * for VIP users within their allowance, or after paying with K coins or diamonds. onCreateView
 * starts loadRemoteCards, which parses cached JSON from the activity's prefs on an io thread. Back
 * on the main thread it builds the adapter and calls refreshCardInfo to fetch from the server when
 * the cache is missing, stale or flagged. Card state lives on the BusinessCardSetting activity
 * (cardList, myCardInfo, infoListMap, infoId, selectedIndex, pendingCardId), which the adapter
 * reads and other fragments update. Maps with only an "unused" key stand for open slots, and two
 * one-time guide overlays (Y6, then Y7) are chained through appPrefs flags.
 */
package com.zenvivik.android.businesscard;

import static com.zenvivik.android.activitys.BaseActivity.account;
import static com.zenvivik.android.activitys.BaseActivity.appPrefs;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvivik.android.R;
import com.zenvivik.android.activity.BusinessCardSetting;
import com.zenvivik.android.appwidget.ActivityNavigator;
import com.zenvivik.android.appwidget.ApiClient;
import com.zenvivik.android.bean.Mresult;
import com.zenvivik.android.bean.MyBusinessCardDataInfo;
import com.zenvivik.android.bean.MyBusinessCardInfo;
import com.zenvivik.android.dialog.MessageDialog;
import com.zenvivik.android.dialog.PaymentDialog;
import com.zenvivik.android.service.LoopService;
import com.zenvivik.android.util.GsonUtils;
import com.zenvivik.android.util.ImageLoader2;
import com.zenvivik.android.util.JsonUtils;
import com.zenvivik.android.view.CustomDialogToast;
import com.zenvivik.android.view.XListView;

import rx.Subscription;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class MyBusinessCardFragment extends Fragment implements OnClickListener {
	/**
	 * Host activity, cast in onCreateView; most list and card data is read from and written to its
	 * fields rather than this fragment's.
	 */
	private BusinessCardSetting activity;
	/**
	 * Each async call overwrites this with its own subscription, so onDestroy unsubscribes only
	 * the most recently started one.
	 */
	private Subscription subscription;
	private ListView listView;
	/**
	 * Created in refreshViews; methods that call notifyDataSetChanged, such as loadLocalCards and
	 * showGuideAfterDelay, need that to have run first.
	 */
	private CardAdapter adapter;
	private ImageView backButton;
	private TextView titleView;
	private TextView hintView;
	private View footerView;
	private LinearLayout footLinear;
	private TextView kcoinView;
	private TextView diamondView;
	private MessageDialog pendingDialog;
	/**
	 * Built lazily on the first paid footer click together with rechargeParams, then reused by
	 * later clicks.
	 */
	public PaymentDialog paymentDialog;
	/**
	 * Non-null only from showGuideY6 until its overlay is tapped away; onDestroyView and several
	 * click handlers test it.
	 */
	private RelativeLayout guideY6Layout;
	private boolean resumed = false;
	/**
	 * Tells getView whether to lay the Y7 overlay over the first row; showGuideAfterDelay toggles
	 * it.
	 */
	private boolean showGuideY7 = false;
	private CardUpdateReceiver cardReceiver;
	private MessageDialog confirmDialog;
	/**
	 * Written by refreshCardInfo on the io thread and read again in its onNext on the main thread.
	 */
	private Mresult apiResult = new Mresult();
	/**
	 * Price and balance values handed to PaymentDialog; refreshDiamondBalance later overwrites
	 * "diamond" with a string from the server.
	 */
	private Map<String, Object> rechargeParams;
	private int pendingPosition = -1;
	/**
	 * Cost of one card; loadRemoteCards reads -1 from prefs when no cost was cached, which forces
	 * a server refresh, and 0 for both costs makes adding free.
	 */
	private double kcoinCost = 0;
	private double diamondCost = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_my_business_card, container, false);
		activity = (BusinessCardSetting)getActivity();
		// Marks this fragment as the current one on the activity.
		activity.valueX = "MyBusinessCardFragment";
		backButton = (ImageView)view.findViewById(R.id.iv_back);
		listView = (ListView)view.findViewById(R.id.lv_list);
		titleView = (TextView)view.findViewById(R.id.tv_title_change);
		hintView = (TextView)view.findViewById(R.id.tv_hint);
		// Needs listView, found above, because it adds the footer to the list.
		initFooter();
		// Runs asynchronously, so the adapter does not exist yet when the lines below run.
		loadRemoteCards();
		// The extra defaults to true, so the Y6 guide is attempted unless the caller passes false.
		if (activity.getIntent().getBooleanExtra("isfirst", true)) {
			activity.loaded = true;
			showGuideY6(view);
		}
		if (activity.isNoCardMode()) {
			activity.setNoCardMode(false);
		}
		IntentFilter filter = new IntentFilter();
		filter.addAction("action.updateUI");
		cardReceiver = new CardUpdateReceiver();
		// This receiver is unregistered in onDestroyView().
		activity.registerReceiver(cardReceiver, filter);
		listView.setOnScrollListener(new XListView.ScrollCallback() {
			@Override
			public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
			@Override
			public void onListViewReady(View readyView) {
			}
			@Override
			public void onScrollStateChanged(AbsListView absListView, int scrollState) {
				// The position is saved only once scrolling stops.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					activity.accountCost.setScrollPos(listView.getFirstVisiblePosition());
				}
				if (activity.cardList != null) {
					// Stores the pixel offset of the first visible child, or 0 when no child is
					// laid out.
					View topView = listView.getChildAt(0);
					int top = topView != null ? topView.getTop() : 0;
					activity.accountCost.setScrollTop(top);
				}
			}
		});
		return view;
	}

	/**
	 * 保存字段
	 */
	public void saveCardList() {
		// Precondition: selectedIndex must be a valid index, as set by the info click in the
		// adapter; -1 throws. The map is updated in place, so removing and re-adding it at the
		// same index keeps its slot.
		Map<String,Object> cardMap = activity.cardList.get(activity.selectedIndex);
		cardMap.put("infoid", activity.infoId);
		activity.cardList.remove(activity.selectedIndex);
		activity.cardList.add(activity.selectedIndex, cardMap);
		adapter.notifyDataSetChanged();
		// Clears the selection state so the next info edit starts from nothing.
		activity.selectedIndex = -1;
		activity.infoId = "";
		activity.pendingCardId = "";
		// The same JSON goes under both the "mycardlist" and "sharecardlist" keys for the current
		// uid; apply() writes in the background.
		activity.prefs
				.edit()
				.putString(
						"mycardlist" + account.getUid(),
						JsonUtils.listToJsonArray(activity, activity.cardList)
								.toString())
				.putString(
						"sharecardlist" + account.getUid(),
						JsonUtils.listToJsonArray(activity, activity.cardList)
								.toString()).apply();
	}

	/**
	 * 加载本地数据
	 */
	@SuppressWarnings("unchecked")
	public void loadLocalCards() {
		// The separately stored status is applied first so updateStatusHint reflects it even if
		// parsing the list below fails.
		activity.myCardInfo.setStatus(activity.prefs.getInt(
				"cardinfo_status" + account.getUid(),
				activity.myCardInfo.getStatus()));
		updateStatusHint();
		try {
			// An empty stored string makes new JSONArray throw JSONException, which skips the rest
			// of the try block and goes straight to adding placeholders.
			activity.cardList = JsonUtils.jsonArrayToList(activity,
					new JSONArray(activity.prefs.getString("mycardlist"
							+ account.getUid(), "")));
			// A lone card is forced to be the default, and setDefaultCard(0) sends that choice to
			// the server on a background thread.
			if (activity.cardList.size() == 1) {
				Map<String,Object> cardMap;
				if(!activity.cardList.get(0).get("isdefault").toString().equals("1")) {
					cardMap = activity.cardList.get(0);
					cardMap.put("isdefault", "1");
					activity.cardList.remove(0);
					activity.cardList.add(0, cardMap);
					setDefaultCard(0);
				}
			}
			// With several cards and none marked "1", the first card becomes the default; removing
			// and re-adding the same map at index 0 leaves the order unchanged.
			if (activity.cardList.size() > 1) {
				boolean hasDefault = false;
				for (Map<String, Object> map : activity.cardList) {
					hasDefault = map.get("isdefault").toString().equals("1") || hasDefault;
				}
				if (!hasDefault) {
					Map<String, Object> cardMap = activity.cardList.get(0);
					cardMap.put("isdefault", "1");
					activity.cardList.remove(0);
					activity.cardList.add(0, cardMap);
					setDefaultCard(0);
				}
			}
			adapter.notifyDataSetChanged();
			// After the cached card info is reparsed, the separately stored status overrides the
			// status inside that JSON.
			activity.myCardInfo = GsonUtils.fromJson(activity.prefs.getString(
							"cardinfo" + account.getUid(), ""),
					MyBusinessCardInfo.class);
			activity.myCardInfo.setStatus(activity.prefs.getInt(
					"cardinfo_status" + account.getUid(),
					activity.myCardInfo.getStatus()));
			// A total of 0 is raised to 1 so the user always has at least one slot, and therefore
			// at least one placeholder when nothing is used.
			if (activity.myCardInfo.getCardtotalnum() == 0) {
				activity.myCardInfo.setCardtotalnum(1);
			}
			// The sides are padded 61dp; an empty list also gets 15dp of top padding when status
			// is 1 and 25dp otherwise, and a non-empty list gets none.
			if (activity.cardList.size() == 0) {
				if (activity.myCardInfo.getStatus() == 1) {
					listView.setPadding(ActivityNavigator.dpToPx(activity, 61),
							ActivityNavigator.dpToPx(activity, 15),
							ActivityNavigator.dpToPx(activity, 61), 0);
				} else {
					listView.setPadding(ActivityNavigator.dpToPx(activity, 61),
							ActivityNavigator.dpToPx(activity, 25),
							ActivityNavigator.dpToPx(activity, 61), 0);
				}
			} else {
				listView.setPadding(ActivityNavigator.dpToPx(activity, 61), 0,
						ActivityNavigator.dpToPx(activity, 61), 0);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		addPlaceholderCards();
	}

	/**
	 * 添加占位符微名片
	 */
	public void addPlaceholderCards() {
		// Appends one map holding only the "unused" key for each free slot, for example 2
		// placeholders when the total is 3 and 1 is used. Placeholders already in the list are not
		// removed here, so callers start from a fresh list or strip them first, as goToAddCard
		// does.
		if (activity.myCardInfo.getUsecardnum() < activity.myCardInfo
				.getCardtotalnum()) {
			Map<String, Object> cardMap;
			for (int i = 0; i < (activity.myCardInfo.getCardtotalnum() - activity.myCardInfo.getUsecardnum()); i++) {
				cardMap = new HashMap<>();
				cardMap.put("unused", "");
				activity.cardList.add(cardMap);
			}
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		resumed = true;
		activity.loaded = true;
	}

	@Override
	public void onPause() {
		super.onPause();
		resumed = false;
		activity.loaded = false;
		// cardcount is the size of cardList, so it includes any placeholder entries.
		appPrefs
				.edit()
				.putInt("cardcount", activity.cardList.size())
				.putInt("cardstatus", activity.myCardInfo.getStatus())
				.putInt("inforefusenum",
						activity.myCardInfo.getInforefusenum())
				.putInt("inforeviewnum",
						activity.myCardInfo.getInforeviewnum()).apply();
	}

	/**
	 * 在后台读取本地缓存数据,需要时再请求云端数据
	 */
	@SuppressWarnings("unchecked")
	private void loadRemoteCards() {
		subscription = rx.Observable
				.fromCallable(new Callable<JSONObject>() {
					@Override
					public JSONObject call() throws JSONException {
						// Defaults to "0", while handleUpdateBroadcast reads the same key with ""
						// as its default, so with no stored time the first broadcast counts as a
						// change.
						activity.lastUpdateTime = activity.prefs.getString("cardlastuptime"
								+ account.getUid(), "0");
						// Any missing cache entry is an empty string, which makes the JSON or Gson
						// parse fail; onError then fetches everything from the server.
						activity.cardList = JsonUtils.jsonArrayToList(activity,
								new JSONArray(activity.prefs.getString("mycardlist"
										+ account.getUid(), "")));
						activity.myCardInfo = GsonUtils.fromJson(activity.prefs.getString(
								"cardinfo" + account.getUid(), ""),
								MyBusinessCardInfo.class);
						activity.infoListMap = JsonUtils.jsonObjectToMap(activity, new JSONObject(activity.prefs.getString("infoListMap" + account.getUid(), "")));
						// A stored value that is not a number throws NumberFormatException here,
						// which also ends in onError.
						kcoinCost = Double.valueOf(activity.prefs.getString("MyBusinessCardFragment_cost_kcoin", "-1"));
						diamondCost = Double.valueOf(activity.prefs.getString("MyBusinessCardFragment_cost_diamond", "-1"));
						if (activity.myCardInfo.getCardtotalnum() == 0) {
							activity.myCardInfo.setCardtotalnum(1);
						}
						// With exactly one info entry, infoId is set to its key; getView falls
						// back to that key for cards whose infoid is not in the map.
						if (activity.infoListMap.size() == 1) {
							for (Map.Entry<String, Object> entry : activity.infoListMap.entrySet()) {
								activity.infoId = entry.getKey().toString();
							}
						}
						// This default check runs on the io thread, and the setDefaultCard call it
						// may make reads cardList on yet another thread.
						if (activity.cardList.size() > 1) {
							boolean hasDefault = false;
							for (Map<String, Object> map : activity.cardList) {
								hasDefault = map.get("isdefault").toString().equals("1") || hasDefault;
							}
							if (!hasDefault) {
								Map<String, Object> cardMap = activity.cardList.get(0);
								cardMap.put("isdefault", "1");
								activity.cardList.remove(0);
								activity.cardList.add(0, cardMap);
								setDefaultCard(0);
							}
						}
						// onNext does not use the emitted value; it works from the activity fields
						// set above.
						return null;
					}
				})
				.subscribeOn(rx.schedulers.Schedulers.io())
				.observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
				.subscribe(new rx.Observer<JSONObject>() {
					@Override
					public void onCompleted() {
					}

					@Override
					public void onError(Throwable throwable) {
						// Failing to read the cache falls back to a full server load.
						refreshCardInfo();
					}

					@Override
					public void onNext(JSONObject result) {
						try {
							if (activity.cardList.size() == 0) {
								if (activity.myCardInfo.getStatus() == 1) {
									listView.setPadding(
											ActivityNavigator.dpToPx(
													activity, 61), ActivityNavigator
													.dpToPx(activity, 15),
											ActivityNavigator.dpToPx(
													activity, 61), 0);
								} else {
									listView.setPadding(
											ActivityNavigator.dpToPx(
													activity, 61), ActivityNavigator
													.dpToPx(activity, 25),
											ActivityNavigator.dpToPx(
													activity, 61), 0);
								}
							} else {
								listView.setPadding(ActivityNavigator.dpToPx(
										activity, 61), 0, ActivityNavigator
										.dpToPx(activity, 61), 0);
							}
							refreshViews();
							// Fetches from the server when the cached status is not 1, no cost was
							// ever cached (-1), or isMyCardNeedRefresh is set; refreshCardInfo
							// clears that flag on success.
							if (activity.myCardInfo.getStatus() != 1
									|| kcoinCost == -1
									|| activity.prefs.getBoolean("isMyCardNeedRefresh", false)) {
								refreshCardInfo();
							}
						} catch (Exception ex) {
							refreshCardInfo();
							ex.printStackTrace();
						}
					}
				});
	}

	/**
	 * 刷新页面
	 */
	private void refreshViews() {
		// Shown with String.valueOf on a double, so a cost of 5 appears as "5.0".
		kcoinView.setText(String.valueOf(kcoinCost));
		diamondView.setText(String.valueOf(diamondCost));
		// A new adapter each time; it reads activity.cardList directly, so replacing that list
		// needs this or notifyDataSetChanged to show up.
		adapter = new CardAdapter();
		listView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
		updateStatusHint();
		// Must run before addPlaceholderCards, since placeholder maps have no "tempid" and
		// buildCardIdList calls toString on it.
		buildCardIdList();
		addPlaceholderCards();
		// Restores the scroll position saved on the activity.
		listView.setSelectionFromTop(activity.scrollPos, activity.scrollTop);
	}

	/***
	 * 组装对比ID
	 */
	private void buildCardIdList() {
		// Each pass wraps the text built so far, so tempids "a" then "b" give ",a," and then
		// ",,a,b,"; every id ends up between commas.
		activity.cacheText = "";
		if (activity.cardList.size() > 0) {
			for (Map<String, Object> cardMap : activity.cardList) {
				activity.cacheText = "," + activity.cacheText
						+ cardMap.get("tempid").toString() + ",";
			}
		}
	}

	/**
	 * 显示审核状态提示信息
	 */
	private void updateStatusHint() {
		// Statuses 0 and 4 show a blue hint with different texts, 2 and 6 show a red one, and any
		// other status hides it; tapping either visible hint opens the data list fragment.
		if (activity.myCardInfo.getStatus() == 0
				|| activity.myCardInfo.getStatus() == 4) {
			hintView.setVisibility(View.VISIBLE);
			if (activity.myCardInfo.getStatus() == 0) {
				hintView.setText(getString(R.string.fragment_my_business_card_check));
			} else {
				hintView.setText(getString(R.string.fragment_my_business_card_check2));
			}
			hintView.setBackgroundColor(android.support.v4.content.ContextCompat.getColor(activity, R.color.newblue));
			hintView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					activity.addFragment(R.id.fl_bc_data_list);
				}
			});
		} else if (activity.myCardInfo.getStatus() == 2
				|| activity.myCardInfo.getStatus() == 6) {
			hintView.setVisibility(View.VISIBLE);
			hintView.setText(getString(R.string.fragment_my_business_card_not_pass));
			hintView.setBackgroundColor(android.support.v4.content.ContextCompat.getColor(activity, R.color.newred));
			hintView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The red hint also hides the Y6 overlay and schedules the Y7 check, like the
					// other entry points that leave this screen.
					activity.addFragment(R.id.fl_bc_data_list);
					if (null != guideY6Layout) {
						guideY6Layout.setVisibility(View.GONE);
					}
					showGuideAfterDelay();
				}
			});
		} else {
			hintView.setVisibility(View.GONE);
		}
	}

	/**
	 *
	 * 延迟显示指导页面
	 *
	 */
	private void showGuideAfterDelay() {
		// After 500 ms, a Y7 flag that is already on is switched off and the list redrawn, which
		// removes the overlay. Otherwise the flag turns on only when Y6 has been seen (1) and Y7
		// has not (0).
		listView.postDelayed(new Runnable() {
			@Override
			public void run() {
				try {
					if (showGuideY7) {
						showGuideY7 = false;
						adapter.notifyDataSetChanged();
					} else {
						showGuideY7 = appPrefs.getInt("card_guide_y7", 0) == 0
								&& appPrefs.getInt("card_guide_y6", 0) == 1;
						if (showGuideY7) {
							adapter.notifyDataSetChanged();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, 500L);
	}

	/**
	 * 显示提示弹出框
	 *
	 * @param title 标题
	 * @param description 文案描述
	 * @param subButton 返回按钮
	 * @param mainButton 继续按钮
	 */
	private void showConfirmDialog(String title, String description,
			String subButton, String mainButton) {
		// The listener does not check which button was pressed; any click it receives clears
		// pendingCardId and goes on to add a card.
		confirmDialog = new MessageDialog(activity, new MessageDialog.ButtonListener() {
					@Override
					public void onButtonClick(View v) {
						activity.ready = true;
						activity.pendingCardId = "";
						goToAddCard();
						confirmDialog.dismiss();
					}
				}, title, description, subButton, mainButton, 1);
		// Only the purchase-success dialog uses this label, and it cannot be dismissed by tapping
		// outside.
		if (mainButton.equals("确定")) {
			confirmDialog.setCanceledOnTouchOutside(false);
		}
		confirmDialog.show();
	}

	@Override
	public void onDestroyView() {
		// Writes the Y6 seen flag when the overlay was still up as the view is destroyed.
		if (null != guideY6Layout) {
			appPrefs.edit()
					.putInt("card_guide_y6", 1).apply();
		}
		// Unregistering a receiver that is not registered throws; such exceptions are printed and
		// ignored.
		try {
			if (cardReceiver != null) {
				activity.unregisterReceiver(cardReceiver);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		activity.dismissDialog(confirmDialog);
		activity.dismissDialog((Dialog) paymentDialog);
		super.onDestroyView();
	}

	/**
	 * 显示引导页Y6
	 *
	 * @param parentView 父View
	 */
	private void showGuideY6(View parentView) {
		// The overlay is shown only while the flag is 0, and the flag is set to 1 as soon as it
		// appears, so Y6 shows at most once even if it is never tapped.
		if (appPrefs.getInt("card_guide_y6", 0) == 0) {
			guideY6Layout = (RelativeLayout)parentView.findViewById(R.id.rl_guide_y6);
			ImageView guideImage = (ImageView)parentView.findViewById(R.id.iv_guide_y6);
			View guideY6View = parentView.findViewById(R.id.v_guide_y6);
			guideY6Layout.setVisibility(View.VISIBLE);
			ImageLoader2.loadImage(R.drawable.card_guide_y6, guideImage, activity);
			guideY6View.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Tapping hides the overlay, drops the reference so later checks treat Y6 as
					// gone, and schedules the Y7 check.
					guideY6Layout.setVisibility(View.GONE);
					guideY6Layout = null;
					showGuideAfterDelay();
				}
			});
			appPrefs.edit().putInt("card_guide_y6", 1).apply();
		} else {
			// When Y6 was already seen, Y7 is enabled directly if it has not been shown.
			showGuideY7 = appPrefs.getInt("card_guide_y7", 0) == 0
					&& appPrefs.getInt("card_guide_y6", 0) == 1;
		}
	}

	/**
	 *
	 * 显示引导页Y7
	 *
	 * @param parentView 父View
	 */
	private void showGuideY7(View parentView) {
		// Called from getView with a row view, so these lookups find the overlay inside the first
		// card's row.
		final RelativeLayout guideLayout = (RelativeLayout)parentView
				.findViewById(R.id.rl_guide_y7);
		ImageView guideImage = (ImageView)parentView
				.findViewById(R.id.iv_guide_y7);
		View guideY7View = parentView.findViewById(R.id.v_guide_y7);
		guideLayout.setVisibility(View.VISIBLE);
		ImageLoader2.loadImage(R.drawable.card_guide_y7, guideImage,
				activity);
		guideY7View.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				guideLayout.setVisibility(View.GONE);
				showGuideY7 = false;
			}
		});
		// Marks Y7 seen as soon as it is drawn, so it will not be enabled again.
		appPrefs.edit().putInt("card_guide_y7", 1).apply();
	}

	/**
	 * 初始化ListViewFoot
	 */
	private void initFooter() {
		// Inflated with no parent; the footer shows the per-card prices and acts as the add
		// button.
		footerView = LayoutInflater.from(activity).inflate(
				R.layout.fragment_my_business_card_foot, null);
		footLinear = (LinearLayout)footerView.findViewById(R.id.text);
		kcoinView = (TextView)footerView.findViewById(R.id.kcoin);
		diamondView = (TextView)footerView.findViewById(R.id.diamond);
		footLinear.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// VIP users may add cards while cardnum is below allownum and pay nothing; others
				// add for free only when both costs are exactly 0, so a cached -1 still opens the
				// payment dialog.
				if (activity.myCardInfo.getVipstatus().equals("1")) {
					if (activity.myCardInfo.getCardnum() < activity.myCardInfo
							.getAllownum()) {
						goToAddCard();
					} else {
						CustomDialogToast.makeTwoLineToast(activity, "无法添加", "您的微名片总数已达上限", 0, 0).show();
					}
				} else {
					if (kcoinCost == 0 && diamondCost == 0) {
						goToAddCard();
					} else {
						// Created only once, so the prices and balances placed in rechargeParams
						// are the ones known at the first click.
						if (rechargeParams == null && paymentDialog == null) {
							rechargeParams = new HashMap<>();
							rechargeParams.put("top", "购买1张微名片");
							rechargeParams.put("costkcoin", kcoinCost);
							rechargeParams.put("costdiamond", diamondCost);
							rechargeParams.put("kcoin", activity.accountCost.getKcoin());
							rechargeParams.put("diamond", activity.accountCost.getDiamond());
							paymentDialog = new PaymentDialog(activity, rechargeParams, new PaymentDialog.PaymentListener() {
								public Bundle bundle = new Bundle();
								@Override
								public void onPaymentClick(View view) {
									switch (view.getId()) {
									case R.id.left:
										// Buys with K coins only if the balance covers the cost;
										// otherwise the dialog shows a recharge prompt.
										if (kcoinCost <= activity.accountCost.getKcoin()) {
											// 使用K币购买
											purchaseCard("1");
										} else {
											paymentDialog.showError("余额不足，立即充值 >>");
										}
										break;
									case R.id.right:
										// When the cached diamond balance looks too low, it is
										// reloaded from the server before a shortfall is reported.
										if (diamondCost <= activity.accountCost.getDiamond()) {
											purchaseCard("2");
										} else {
											// 刷新数据
											refreshDiamondBalance();
										}
										break;
									case R.id.recharge:
									case R.id.error:
										// Both the recharge button and the error text open the
										// recharge page and set needRefresh so
										// handleUpdateBroadcast acts when the user comes back.
										activity.needRefresh = true;
										bundle.putString("type", "recharge");
										ActivityNavigator.openMyMineMore(activity, bundle);
										break;
									}
								}
							});
						}
						paymentDialog.show();
					}
				}
				// Any footer tap hides the Y6 overlay and schedules the Y7 check.
				if (null != guideY6Layout) {
					guideY6Layout.setVisibility(View.GONE);
				}
				showGuideAfterDelay();
			}
		});
		// Added here, before refreshViews gives the list an adapter.
		listView.addFooterView(footerView);
	}
	/**
	 * 购买
	 * @param type K币 1 钻石 2
	 */
	private void purchaseCard(final String type) {
		// type is "1" for K coins and "2" for diamonds, as passed to buyCard.
		if (paymentDialog != null && paymentDialog.isShowing()) {
			paymentDialog.dismiss();
		}
		subscription = rx.Observable
				.fromCallable(new Callable<JSONObject>() {
					@Override
					public JSONObject call() {
						JSONObject result = new ApiClient(activity).buyCard(type);
						return result;
					}
				})
				.subscribeOn(rx.schedulers.Schedulers.io())
				.observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
				.subscribe(new rx.Observer<JSONObject>() {
					@Override
					public void onCompleted() {

					}
					@Override
					public void onError(Throwable throwable) {

					}
					@Override
					public void onNext(JSONObject result) {
						try {
							// On success, the new slot counts and balances are stored and the
							// updated myCardInfo is cached under "cardinfo" + uid.
							if (result.getInt("errno") == 0) {
								activity.myCardInfo.setCardtotalnum(result.getJSONObject("data").getInt("cardtotalnum"));
								activity.myCardInfo.setUsecardnum(result.getJSONObject("data").getInt("usecardnum"));
								activity.saveKcoinDiamond(Double.valueOf(result.getJSONObject("data").getDouble("kcoin")),
										                  Double.valueOf(result.getJSONObject("data").getDouble("diamond")));
								// The success dialog shows the locally known cost, and its button
								// continues to goToAddCard through showConfirmDialog.
								showConfirmDialog("购买成功", "使用：" + (type.equals("1") ? kcoinCost : diamondCost) + (type.equals("1") ? "K币" : "钻石"), "", "确定");
								// Caches the card info with its new slot counts so loadRemoteCards
								// and loadLocalCards read them later.
								activity.prefs.edit().putString("cardinfo" + account.getUid(), GsonUtils.toJson(activity.myCardInfo)).apply();
							} else {
								// A non-zero errno shows the server's errstr.
								activity.showToast(result.getString("errstr"));
							}
						} catch (Exception ex) {
							activity.showDefaultNetworkError();
							ex.printStackTrace();
						}
					}
				});
	}

	/**
	 * 刷新钻石余额,余额足够时用钻石购买
	 */
	private void refreshDiamondBalance() {
		subscription = rx.Observable
				.fromCallable(new Callable<JSONObject>() {
					@Override
					public JSONObject call() {
						JSONObject result = new ApiClient(activity).getAccountInfo();
						return result;
					}
				})
				.subscribeOn(rx.schedulers.Schedulers.io())
				.observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
				.subscribe(new rx.Observer<JSONObject>() {
					@Override
					public void onCompleted() {
						// Do nothing.
					}
					@Override
					public void onError(Throwable throwable) {
						paymentDialog.showError("网络不给力");
					}
					@Override
					public void onNext(JSONObject result) {
						try {
							if (result.getInt("errno") == 0) {
								JSONObject resultObject = result.getJSONObject("data");
								// The balance comes back as a string, which is why the comparison
								// below parses it with Double.valueOf.
								rechargeParams.put("diamond",resultObject.getString("diamond"));

								// When the new balance is enough, the purchase starts at once; the
								// fresh balances are then saved to sharePrefs with need_update_k_d
								// set and copied to accountCost.
								if (diamondCost <= Double.valueOf(rechargeParams.get("diamond").toString())) {
									purchaseCard("2");
									activity.sharePrefs
										.edit()
										.putString("kcoin", rechargeParams.get("kcoin").toString())
										.putString("diamond", rechargeParams.get("diamond").toString())
										.putBoolean("need_update_k_d", true).apply();
									activity.accountCost.setKcoin(Double.parseDouble(rechargeParams.get("kcoin").toString()));
									activity.accountCost.setDiamond(Double.parseDouble(rechargeParams.get("diamond").toString()));

								} else {
									paymentDialog.showError("余额不足，立即充值 >>");
								}
							} else {
								// A non-zero errno, a parse failure and a network error all show
								// the same message in the payment dialog.
								paymentDialog.showError("网络不给力");
							}
						} catch (Exception ex) {
							paymentDialog.showError("网络不给力");
							ex.printStackTrace();
						}
					}
				});
	}
	/**
	 *
	 * 进入添加微名片页面
	 *
	 */
	private void goToAddCard() {
		// Runs backwards so removing a placeholder does not shift the indices still to be checked;
		// placeholders are then rebuilt from the current counts, which may have changed after a
		// purchase.
		for (int i = activity.cardList.size() - 1; i >= 0; i--) {
			if (activity.cardList.get(i).containsKey("unused")) {
				activity.cardList.remove(i);
			}
		}
		addPlaceholderCards();
		// With more than one info set, the user first picks one; otherwise the optional fragment
		// opens and selectedIndex -1 marks the result as a new card for handleUpdateBroadcast.
		if (activity.myCardInfo.getInfonum() > 1) {
			activity.infoId = "";
			activity.addFragment(R.id.fl_bc_select_data);
		} else {
			activity.addFragment(R.id.fl_bc_optional);
			activity.selectedIndex = -1;
		}
		if (paymentDialog != null && paymentDialog.isShowing()) {
			paymentDialog.dismiss();
		}
	}

	/**
	 * 刷新微名片状态
	 */
	@SuppressWarnings("unchecked")
	public void refreshCardInfo() {
		// The loading dialog is dismissed in both onNext and onError.
		activity.showDefaultLoadingDialog();
		activity.hideEmptyView();
		subscription = rx.Observable
				.fromCallable(new Callable<JSONObject>() {
					@Override
					public JSONObject call() throws JSONException {
						JSONObject result = new ApiClient(activity).getMyCardList();
						apiResult.setError(result);
						if (apiResult.isRight()) {
							// cardinfo and infolist arrive as JSON strings inside data and are
							// parsed again here.
							activity.myCardInfo = GsonUtils.fromJson(result.getJSONObject("data").getString("cardinfo"),
									MyBusinessCardInfo.class);
							activity.infoListMap = JsonUtils.jsonObjectToMap(
									activity, new JSONObject(result.getJSONObject("data").getString("infolist")));
							if(activity.infoListMap.size() == 1) {
								for (Map.Entry<String,Object> entry : activity.infoListMap.entrySet()) {
									activity.infoId = entry.getKey().toString();
								}
							}
							if (activity.myCardInfo.getCardtotalnum() == 0) {
								activity.myCardInfo.setCardtotalnum(1);
							}
						}
						apiResult.setError(result);
						return result;
					}
				})
				.subscribeOn(rx.schedulers.Schedulers.io())
				.observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
				.subscribe(new rx.Observer<JSONObject>() {
					@Override
					public void onCompleted() {
					}
					@Override
					public void onError(Throwable throwable) {
						throwable.printStackTrace();
						activity.dismissLoadingDialog();
						// A failed request shows the activity's retry view, which is handed this
						// fragment.
						activity.showRetryView(MyBusinessCardFragment.this);
					}
					@Override
					public void onNext(JSONObject result) {
						activity.dismissLoadingDialog();
						try {
							// When errno signals failure nothing below runs, and the cached list
							// stays on screen.
							if (apiResult.isRight()) {
								activity.cardList = JsonUtils.jsonArrayToList(activity,
										result.getJSONObject("data").getJSONArray("cardlist"));
								// The shown list is checked for a default card here, on the main
								// thread, where the list view reads it.
								if (activity.cardList.size() > 1) {
									boolean hasDefault = false;
									for (Map<String, Object> map : activity.cardList) {
										if(map.containsKey("isdefault") && map.get("isdefault").toString().equals("1")) {
											hasDefault = true;
										}
									}
									if (!hasDefault) {
										Map<String, Object> cardMap = activity.cardList.get(0);
										cardMap.put("isdefault", "1");
										activity.cardList.remove(0);
										activity.cardList.add(0, cardMap);
										setDefaultCard(0);
									}
								}
								if (activity.cardList.size() == 0) {
									// An empty server list is replaced by a new empty ArrayList
									// before the padding is chosen.
									activity.cardList = new ArrayList<>();
									if (activity.myCardInfo.getStatus() == 1) {
										listView.setPadding(
												ActivityNavigator.dpToPx(
														activity, 61), ActivityNavigator
														.dpToPx(activity, 15),
												ActivityNavigator.dpToPx(
														activity, 61), 0);
									} else {
										listView.setPadding(
												ActivityNavigator.dpToPx(
														activity, 61), ActivityNavigator
														.dpToPx(activity, 25),
												ActivityNavigator.dpToPx(
														activity, 61), 0);
									}
								} else {
									listView.setPadding(
											ActivityNavigator.dpToPx(activity,
													61), 0, ActivityNavigator
													.dpToPx(activity, 61), 0);
								}
								// Costs come from data.costlist and are cached as strings after
								// the views refresh; isMyCardNeedRefresh is removed so the next
								// start can rely on the cache.
								kcoinCost = result.getJSONObject("data").getJSONObject("costlist").getDouble("cost_kcoin");
								diamondCost = result.getJSONObject("data").getJSONObject("costlist").getDouble("cost_diamond");
								refreshViews();
								// Hands the full server response to the activity to store in the
								// background.
								notifyCardsChanged(result);
								activity.prefs.edit().putString("MyBusinessCardFragment_cost_kcoin",String.valueOf(kcoinCost))
										.putString("MyBusinessCardFragment_cost_diamond",String.valueOf(diamondCost))
										.remove("isMyCardNeedRefresh").apply();
							}
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				});
	}
	/**
	 * 在后台保存名片数据
	 */
	private void notifyCardsChanged(JSONObject result) {
		final JSONObject localResult = result;
		// A one-shot io worker: it runs activity.saveCardList with the result as given (null from
		// some callers) and then unsubscribes itself in finally, whether or not the save throws.
		final rx.Scheduler.Worker worker = rx.schedulers.Schedulers.io().createWorker();
		worker.schedule(new rx.functions.Action0() {
			@Override
			public void call() {
				try {
					activity.saveCardList(localResult);
				} finally {
					worker.unsubscribe();
				}
			}
		});
	}
	/**
	 * 初始化控件
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The views were found in onCreateView, which runs before this callback.
		titleView.setOnClickListener(this);
		backButton.setOnClickListener(this);
	}

	@Override
	public void onDestroy() {
		// Stops only the subscription stored last; earlier requests are not tracked.
		if (null != subscription) {
			subscription.unsubscribe();
		}
		activity.dismissDialog(pendingDialog);
		super.onDestroy();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.iv_back:
			// Closes the whole activity with a slide-out animation.
			activity.finish();
			activity.overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
			break;
		case R.id.tv_title_change:
			activity.addFragment(R.id.fl_bc_data_list);
			if (guideY6Layout != null) {
				guideY6Layout.setVisibility(View.GONE);
			}
			showGuideAfterDelay();
			break;
		}
	}

	/**
	 * 根据修改结果刷新列表
	 */
	public void handleUpdateBroadcast() {
		// The flag is cleared first, so each needRefresh set by another screen is handled once.
		if (activity.needRefresh) {
			activity.needRefresh = false;
			if (activity.valueY.equals("微名片")) {
				// Acts only when the stored cardlastuptime differs from the one this screen last
				// saw, meaning a card was saved since then.
				if (!activity.lastUpdateTime.equals(activity.prefs.getString(
						"cardlastuptime" + account.getUid(), ""))) {
					// selectedIndex -1 means a new card was added: the list scrolls to the top and
					// cardnum goes up by one. If that card is the only one, the top padding is
					// dropped and it is made the default on the server.
					if (activity.selectedIndex == -1) {
						listView.smoothScrollToPosition(0);
						int cardTotal = activity.myCardInfo.getCardnum();
						cardTotal++;
						activity.myCardInfo.setCardnum(cardTotal);
						if (activity.cardList.size() == 1) {
							listView.setPadding(
									ActivityNavigator.dpToPx(activity, 61),
									0,
									ActivityNavigator.dpToPx(activity, 61), 0);
							final rx.Scheduler.Worker worker = rx.schedulers.Schedulers.newThread().createWorker();
							worker.schedule(new rx.functions.Action0() {
								@Override
								public void call() {
									try {
										ApiClient client = new ApiClient(activity);
										client.setDefaultCard(activity.cardList
												.get(0).get("cardid").toString());
									} finally {
										worker.unsubscribe();
									}
								}
							});
						}
					} else {
						activity.selectedIndex = -1;
					}
					buildCardIdList();
					adapter.notifyDataSetChanged();
					// Saves the current state in the background with no server response.
					notifyCardsChanged(null);
				}
				// Records the time just handled so the same change is not processed twice.
				activity.lastUpdateTime = activity.prefs.getString(
						"cardlastuptime" + account.getUid(), "");
			} else if (activity.valueY.equals("修改资料")) {
				activity.lastUpdateTime = activity.prefs.getString(
						"cardlastuptime" + account.getUid(), "");
				// After profile data is edited, LoopService is started and the rows are redrawn.
				Intent intent = new Intent(activity,
						LoopService.class);
				activity.startService(intent);
				adapter.notifyDataSetChanged();
			}
			updateStatusHint();
		}
	}

	/**
	 * 设置默认名片
	 * @param position 名片位置
	 */
	public void setDefaultCard(final int position) {
		// Runs on a new thread and reads cardList at the given position when it runs, sends that
		// card's cardid as the default, then saves through notifyCardsChanged(null).
		final rx.Scheduler.Worker worker = rx.schedulers.Schedulers.newThread().createWorker();
		worker.schedule(new rx.functions.Action0() {
			@Override
			public void call() {
				try {
					ApiClient client = new ApiClient(activity);
					client.setDefaultCard(activity.cardList
							.get(position).get("cardid").toString());
					notifyCardsChanged(null);
				} finally {
					worker.unsubscribe();
				}
			}
		});
	}
	
	/**
	 * 数据适配器
	 * 
	 */
	class CardAdapter extends BaseAdapter {
		/**
		 * Card width is (screen width minus 122dp) times 0.87; on a 1080px screen at density 3
		 * that is (1080 - 366) * 0.87 = 621px. Rows use it as the height of the shadow, add-info
		 * and touch views.
		 */
		int cardWidth = (int)((activity.getScreenWidth() - ActivityNavigator.dpToPx(activity, 122.0F)) * 0.87);

		/**
		 * For example (1080 - 390) * 0.865 = 596px; it sets the height of the preview and its
		 * background image.
		 */
		int cardHeight = (int)((activity.getScreenWidth() - ActivityNavigator.dpToPx(activity, 130.0F)) * 0.865);

		boolean pendingRefresh = false;

		@Override
		public int getCount() {
			// The count includes placeholder maps, so each free slot gets a row.
			return activity.cardList.size();
		}

		@Override
		public Object getItem(int position) {
			return activity.cardList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			CardViewHolder holder;
			final Map<String, Object> cardMap = activity.cardList.get(position);
			// A new row is inflated and its views cached in a holder kept in the tag; recycled
			// rows reuse the holder.
			if (convertView == null) {
				holder = new CardViewHolder();
				convertView = LayoutInflater.from(activity).inflate(
						R.layout.fragment_my_business_card_item, null);
				holder.coverImage = (ImageView)convertView
						.findViewById(R.id.iv_screenshot);// 背景图
				holder.defaultBadge = (ImageView)convertView
						.findViewById(R.id.iv_default);// 默认标识
				holder.changeIcon = (ImageView)convertView
						.findViewById(R.id.iv_change); // 更换
				holder.infoIcon = (ImageView)convertView.findViewById(R.id.iv_info);// 设置
				holder.shadowView = (ImageView)convertView
						.findViewById(R.id.shadow);
				holder.infoText = (TextView)convertView
						.findViewById(R.id.tv_info);// 设置字样
				holder.changeText = (TextView)convertView
						.findViewById(R.id.tv_change);// 更换字样
				holder.deleteText = (TextView)convertView
						.findViewById(R.id.tv_del);// 删除字样
				holder.unusedText = (TextView)convertView
						.findViewById(R.id.tv_unused);// 未启用字样
				holder.guideLayout = (RelativeLayout)convertView
						.findViewById(R.id.rl_guide_y7);// 加载引导页
				holder.previewLayout = (RelativeLayout)convertView
						.findViewById(R.id.rl_preview_main);
				holder.previewMainImage = (ImageView)convertView
						.findViewById(R.id.iv_preview_main);
				holder.previewLinear = (LinearLayout)convertView
						.findViewById(R.id.ll_preview_linear);
				holder.operatingLayout = (LinearLayout)convertView
						.findViewById(R.id.operating);// 操作
				holder.addInfoLayout = (LinearLayout)convertView
						.findViewById(R.id.add_info);
				holder.urlText = (TextView)convertView
						.findViewById(R.id.tv_preview_main_url);
				holder.nameText = (TextView)convertView
						.findViewById(R.id.tv_preview_main_name);
				holder.companyText = (TextView)convertView
						.findViewById(R.id.tv_preview_main_company);
				holder.positionText = (TextView)convertView
						.findViewById(R.id.tv_preview_main_position);
				holder.provinceText = (TextView)convertView
						.findViewById(R.id.tv_preview_main_province);
				holder.provinceIcon = (ImageView)convertView
						.findViewById(R.id.iv_preview_main_province);
				holder.descriptionText = (TextView)convertView
						.findViewById(R.id.tv_preview_main_description);
				holder.wechatIcon = (ImageView)convertView
						.findViewById(R.id.iv_preview_main_wechat);
				holder.wechatText = (TextView)convertView
						.findViewById(R.id.tv_preview_main_wechat);
				holder.qqLayout = (LinearLayout)convertView
						.findViewById(R.id.ll_preview_main_qq);
				holder.qqText = (TextView)convertView
						.findViewById(R.id.tv_preview_main_qq);
				holder.telephoneLayout = (LinearLayout)convertView
						.findViewById(R.id.ll_preview_main_telephone);
				holder.telephoneText = (TextView)convertView
						.findViewById(R.id.tv_preview_main_telephone);
				holder.avatarImage = (ImageView)convertView
						.findViewById(R.id.iv_preview_main_avatar);
				holder.interval1 = convertView
						.findViewById(R.id.v_preview_main_interval1);
				holder.interval2 = convertView
						.findViewById(R.id.v_preview_main_interval2);
				holder.interval3 = convertView
						.findViewById(R.id.v_preview_main_interval3);
				holder.longClickView = convertView
						.findViewById(R.id.longclick);
				convertView.setTag(holder);
			} else {
				holder = (CardViewHolder)convertView.getTag();
			}
			// Every visibility and listener is set in both branches because a recycled row may
			// have shown a card before it shows a placeholder, or the other way round.
			if (cardMap.containsKey("unused")) {
				holder.coverImage.setVisibility(View.GONE);
				holder.previewLinear.setVisibility(View.GONE);
				holder.previewMainImage.setVisibility(View.GONE);
				holder.addInfoLayout.setVisibility(View.VISIBLE);
				ImageLoader2.loadImage(account.getAvatar(),
						holder.avatarImage, activity);
				holder.shadowView.getLayoutParams().height = cardWidth;
				holder.addInfoLayout.getLayoutParams().height = cardWidth;
				// Opens the same next screen as goToAddCard but leaves the placeholders in place.
				holder.longClickView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (activity.myCardInfo.getInfonum() > 1) {
							activity.infoId = "";
							activity.addFragment(R.id.fl_bc_select_data);
						} else {
							activity.addFragment(R.id.fl_bc_optional);
							activity.selectedIndex = -1;
						}
					}
				});
				holder.operatingLayout.setVisibility(View.GONE);
				holder.longClickView.getLayoutParams().height = cardWidth;
				holder.longClickView
						.setOnLongClickListener(new OnLongClickListener() {
							@Override
							public boolean onLongClick(View v) {
								// Returning false leaves the long press unhandled on placeholder
								// rows.
								return false;
							}
						});
			} else {
				holder.addInfoLayout.setVisibility(View.GONE);
				holder.operatingLayout.setVisibility(View.VISIBLE);
				holder.previewLinear.setVisibility(View.VISIBLE);
				holder.previewMainImage.setVisibility(View.VISIBLE);
				// A card with no cover image is drawn as a live preview from its info data;
				// otherwise only the cover image is loaded.
				if (cardMap.get("coverimg").toString().equals("")) {
					holder.coverImage.setVisibility(View.GONE);
					holder.previewLayout.setVisibility(View.VISIBLE);
					MyBusinessCardDataInfo cardInfo;
					// Cards whose infoid is not in infoListMap are drawn with the data under
					// activity.infoId. That field holds the only key when infoListMap has exactly one
					// entry.
					if(activity.infoListMap.containsKey(cardMap.get("infoid").toString())) {
						cardInfo = GsonUtils.fromJson(
								activity.infoListMap.get(cardMap.get("infoid").toString()).toString(),
								MyBusinessCardDataInfo.class);
					} else {
						cardInfo = GsonUtils.fromJson(
								activity.infoListMap.get(activity.infoId).toString(),
								MyBusinessCardDataInfo.class);
					}
					holder.previewLinear.getLayoutParams().height = cardHeight;
					holder.shadowView.getLayoutParams().height = cardWidth;
					holder.previewMainImage.getLayoutParams().height = cardHeight;
					holder.shadowView.requestLayout();
					ImageLoader2.loadImage(account.getAvatar(), holder.avatarImage, activity);
					ImageLoader2.loadImage(cardMap.get("bgimg").toString(), holder.previewMainImage, activity);
					// An empty display name falls back to the account's user name.
					if (!cardInfo.getShowname().equals("")) {
						holder.nameText.setText(cardInfo.getShowname());
					} else {
						holder.nameText.setText(account.getUsername());
					}
					// Every carriage return and line feed is removed from the description.
					String description = cardInfo.getDescription().replaceAll("\r|\n", "");
					holder.descriptionText.setText(description);
					bindPreview(holder, cardInfo);
					// Only the first row can carry the Y7 overlay, and only when the flag is on
					// and that card's status is "1"; otherwise the overlay is hidden so recycled
					// rows do not keep it.
					if (position == 0) {
						if (showGuideY7 && cardMap.get("status").toString().equals("1")) {
							showGuideY7(convertView);
						}
						if (!showGuideY7) {
							holder.guideLayout.setVisibility(View.GONE);
						}
					}
				} else {
					holder.coverImage.setVisibility(View.VISIBLE);
					holder.previewLayout.setVisibility(View.GONE);
					ImageLoader2.loadImage(
							cardMap.get("coverimg").toString(),
							holder.coverImage, activity);
				}
				// Status "0" shows the unavailable label; INVISIBLE hides the info and change
				// controls but keeps their space in the layout.
				if (cardMap.get("status").toString().equals("0")) {
					holder.unusedText.setVisibility(View.VISIBLE);
					holder.infoText.setVisibility(View.INVISIBLE);
					holder.infoIcon.setVisibility(View.INVISIBLE);
					holder.changeText.setVisibility(View.INVISIBLE);
					holder.changeIcon.setVisibility(View.INVISIBLE);
					holder.unusedText.setText("暂不可用");
				} else {
					holder.unusedText.setVisibility(View.GONE);
					holder.infoText.setVisibility(View.VISIBLE);
					holder.infoIcon.setVisibility(View.VISIBLE);
					holder.changeText.setVisibility(View.VISIBLE);
					holder.changeIcon.setVisibility(View.VISIBLE);
				}
				OnClickListener clickListener = new OnClickListener() {
					@Override
					public void onClick(View v) {
						switch (v.getId()) {
						// The selection recorded here is what saveCardList later uses to store the
						// chosen infoid in this card's map.
						case R.id.iv_info:
						case R.id.tv_info:
							activity.pendingCardId = cardMap.get("cardid").toString();
							activity.infoId = cardMap.get("infoid").toString();
							activity.selectedIndex = position;
							activity.addFragment(R.id.fl_bc_select_data);
							break;
						// ready false and the pending card and template ids tell the optional
						// fragment which card is being changed.
						case R.id.tv_change: // 更换
							activity.infoId = cardMap.get("infoid").toString();
							activity.addFragment(R.id.fl_bc_optional);
							if (guideY6Layout != null
									&& guideY6Layout.isShown()) {
								guideY6Layout.setVisibility(View.GONE);
							}
							showGuideAfterDelay();
							activity.ready = false;
							activity.selectedIndex = position;
							activity.pendingCardId = cardMap.get("cardid").toString();
							activity.pendingTempId = cardMap.get("tempid").toString();
							break;
						}
					}
				};
				// Size counts placeholders too, so one card plus one free slot gives a size of 2
				// and the badge follows isdefault.
				if (activity.cardList.size() == 1) {
					holder.defaultBadge.setVisibility(View.VISIBLE);
				} else {
					if (cardMap.get("isdefault").toString().equals("0")) {
						holder.defaultBadge.setVisibility(View.GONE);
					} else {
						holder.defaultBadge.setVisibility(View.VISIBLE);
					}
				}
				holder.defaultBadge.setOnClickListener(clickListener);
				holder.changeText.setOnClickListener(clickListener);
				holder.infoIcon.setOnClickListener(clickListener);
				holder.infoText.setOnClickListener(clickListener);
				holder.previewMainImage.setOnClickListener(clickListener);
				holder.longClickView.getLayoutParams().height = cardWidth;
				holder.longClickView
						.setOnLongClickListener(new OnLongClickListener() {
							@Override
							public boolean onLongClick(View v) {
								// A long press on a non-default card offers to make it the
								// default; the press is consumed even when nothing is shown.
								if (cardMap.containsKey("isdefault")) {
									if (cardMap.get("isdefault")
											.toString()
											.equals("0")) {
										showSetDefaultConfirm(cardMap, position);
									}
								}
								return true;
							}
						});
			}
			return convertView;
		}

		public void showSetDefaultConfirm(
				final Map<String, Object> cardMap,
				final int position2) {
			// Only cards with status "1" can become the default; for other cards nothing is shown.
			if (cardMap.get("status").toString().equals("1")) {
				confirmDialog = new MessageDialog(activity, new MessageDialog.ButtonListener() {
							@Override
							public void onButtonClick(View v) {
								if (v.getId() == R.id.right) {
									// The loop keeps the last map marked "1", falling back to
									// index 0 when there is none. That map is set to 0 and the
									// pressed card to 1, stored as numbers, which toString still
									// turns into "0" and "1".
									Map<String, Object> defaultCard = activity.cardList.get(0);
									Map<String, Object> selectedMap = cardMap;
									int defaultPos = 0;
									for (int i = 0; i < activity.cardList.size(); i++) {
										if (activity.cardList.get(i)
												.containsKey("isdefault")) {
											if (activity.cardList.get(i)
													.get("isdefault")
													.toString().equals("1")) {
												defaultCard = activity.cardList
														.get(i);
												defaultPos = i;
											}
										}
									}
									defaultCard.put("isdefault", 0);
									activity.cardList.remove(defaultPos);
									activity.cardList.add(defaultPos, defaultCard);
									selectedMap.put("isdefault", 1);
									activity.cardList.remove(position2);
									activity.cardList.add(position2, selectedMap);
									CardAdapter.this.notifyDataSetChanged();
									// The UI updates first, then the server is told in the
									// background.
									setDefaultCard(position2);
								}
								// Any button, including cancel, dismisses the dialog.
								confirmDialog.dismiss();
							}
						}, "将微名片选为默认", "", "取消", "确定");
				confirmDialog.show();
			}
		}

		private void bindPreview(CardViewHolder holder, MyBusinessCardDataInfo info) {
			int displayFlag = 0;
			boolean isQQLineVisible = false;
			boolean hasCompany = false;
			boolean hasProvince = true;
			// With a URL, the link text is the URL name followed by ">", or a fixed prompt when
			// the name is empty; without one the text is hidden but keeps its space.
			if (!info.getCardurl().equals("")) {
				holder.urlText.setVisibility(View.VISIBLE);
				if (!info.getUrlname().equals("")) {
					holder.urlText.setText(info.getUrlname() + ">");
				} else {
					if (!info.getCardurl().equals("")) {
						holder.urlText.setText("进入他的网址>");
					}
				}
			} else {
				holder.urlText.setVisibility(View.INVISIBLE);
			}
			// interval3 ends up visible only when both a QQ number and a phone number are present:
			// QQ alone turns it off again in the phone branch, and no QQ keeps it gone.
			if (!info.getQQnumber().equals("")) {
				holder.interval3.setVisibility(View.VISIBLE);
				holder.qqLayout.setVisibility(View.VISIBLE);
				holder.qqText.setText(info.getQQnumber());
				holder.qqText.setVisibility(View.VISIBLE);
				isQQLineVisible = true;
			} else {
				holder.interval3.setVisibility(View.GONE);
				holder.qqLayout.setVisibility(View.GONE);
				holder.qqText.setVisibility(View.GONE);
			}
			if (!info.getTelphone().equals("")) {
				holder.telephoneLayout.setVisibility(View.VISIBLE);
				holder.telephoneText.setVisibility(View.VISIBLE);
				holder.telephoneText.setText(info.getTelphone());
				if (isQQLineVisible) {
					holder.interval3.setVisibility(View.VISIBLE);
				}
			} else {
				holder.telephoneLayout.setVisibility(View.GONE);
				holder.telephoneText.setVisibility(View.GONE);
				if (isQQLineVisible) {
					holder.interval3.setVisibility(View.GONE);
				}
			}
			if (!info.getWechat().equals("")) {
				holder.wechatText.setVisibility(View.VISIBLE);
				holder.wechatText.setText("微信号: " + info.getWechat());
			} else {
				holder.wechatText.setVisibility(View.INVISIBLE);
			}
			if (!info.getQrcode().equals("")) {
				holder.wechatIcon.setVisibility(View.VISIBLE);
				ImageLoader2.loadImage(info.getQrcode(), holder.wechatIcon, activity);
			} else {
				holder.wechatIcon.setVisibility(View.INVISIBLE);
			}
			if (!info.getCompanyname().equals("")) {
				holder.companyText.setVisibility(View.VISIBLE);
				holder.companyText.setText(info.getCompanyname());
				hasCompany = true;
			} else {
				holder.companyText.setVisibility(View.GONE);
			}
			// displayFlag only records whether a position is shown: 1 if so, 0 if not.
			if (!info.getPosition().equals("")) {
				holder.positionText.setVisibility(View.VISIBLE);
				holder.positionText.setText(info.getPosition());
				displayFlag = 1;
			} else {
				holder.positionText.setVisibility(View.GONE);
				displayFlag = 0;
			}
			if (!info.getProvincestr().equals("")) {
				holder.provinceText.setVisibility(View.VISIBLE);
				holder.provinceIcon.setVisibility(View.VISIBLE);
				holder.provinceText.setText(info.getProvincestr());
			} else {
				holder.provinceIcon.setVisibility(View.GONE);
				holder.provinceText.setVisibility(View.GONE);
				hasProvince = false;
			}
			// 公司、职位、地区之间的分隔线
			if (hasCompany) {
				if (displayFlag != 0 || hasProvince) {
					holder.interval1.setVisibility(View.VISIBLE);
				}
				if (displayFlag != 0 && hasProvince) {
					holder.interval2.setVisibility(View.VISIBLE);
				} else if (displayFlag != 0 && !hasProvince) {
					holder.interval2.setVisibility(View.GONE);
				} else if (displayFlag == 0 && hasProvince) {
					holder.interval2.setVisibility(View.GONE);
				} else {
					holder.interval1.setVisibility(View.GONE);
					holder.interval2.setVisibility(View.GONE);
				}
			} else {
				holder.interval1.setVisibility(View.GONE);
				if (displayFlag != 0 && hasProvince) {
					holder.interval2.setVisibility(View.VISIBLE);
				} else {
					holder.interval2.setVisibility(View.GONE);
				}
			}
		}

		/**
		 * Holds the views found once per inflated row so recycled rows skip findViewById.
		 */
		class CardViewHolder {
			ImageView coverImage, defaultBadge, changeIcon, infoIcon, shadowView,
					provinceIcon, wechatIcon, avatarImage;
			TextView infoText, changeText, deleteText, unusedText, urlText,
					nameText, companyText, positionText, provinceText, descriptionText,
					wechatText, qqText, telephoneText;
			LinearLayout operatingLayout, previewLinear, addInfoLayout,
					qqLayout, telephoneLayout;
			View interval1, interval2, interval3, longClickView;
			RelativeLayout guideLayout, previewLayout;
			ImageView previewMainImage;
		}
	}

	/**
	 *
	 * 广播接收器
	 *
	 */
	private class CardUpdateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// On an "action.updateUI" broadcast the list is rebuilt from the stored prefs, which
			// needs the adapter to exist already.
			loadLocalCards();
		}
	}
}
