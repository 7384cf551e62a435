/*
 * Lets the user pick a recharge package and pay for it through the WeChat SDK, then confirms the
 * payment with the server and stores the new kcoin balance. loadPriceList fills priceList and the
 * grid. A grid tap sets selectedIndex and selectedType, and the recharge button sends selectedType
 * to createOrder, which opens the WeChat pay request and records paySent and paymentNo. When
 * resumePayment runs it reads the errCode preference and may call checkPayResult, which queries
 * the server and shows a result dialog. Network calls run on an io thread; views are touched only
 * in onNext or onError on the main thread.
 */
package com.zenvivik.android.course.detail;

import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvivik.android.R;
import com.zenvivik.android.activity.MyMineMore;
import com.zenvivik.android.activitys.BaseActivity;
import com.zenvivik.android.appwidget.ApiClient;
import com.zenvivik.android.dialog.LoadingDialog;
import com.zenvivik.android.dialog.MessageDialog;
import com.zenvivik.android.fragment.BaseFragment;
import com.zenvivik.android.util.JsonUtils;
import com.zenvivik.android.view.MyGridView;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

public class RechargeCentreFragment extends BaseFragment {
	
	private TextView kcoinText;
	private TextView rechargeText;
	/**
	 * Each map must hold now_price, kcoins and type, which are read with toString; loadPriceList
	 * replaces the whole list.
	 */
	private List<Map<String, Object>> priceList = new ArrayList<Map<String, Object>>();
	/**
	 * Starts at 0, so the first package is preselected once the list arrives.
	 */
	private int selectedIndex = 0;
	/**
	 * Null until the price list loads; createOrder sends whatever it holds at click time.
	 */
	private String selectedType;
	private MyMineMore activity;
	private LoadingDialog loadingDialog;
	private MessageDialog resultDialog;
	private MyGridView gridView;
	/**
	 * Set once the WeChat request is sent; resumePayment acts only while it is true, and in
	 * checkPayResult it blocks the extra queries and the failure dialog on a non-success answer.
	 */
	public boolean paySent = false;
	/**
	 * Empty until an order is created, which makes checkPayResult return at once.
	 */
	private String paymentNo = "";
	
	@Override
	protected int getLayoutId() {
		return R.layout.fragment_recharge_centre;
	}

	@Override
	protected void initContent(View rootView, Bundle savedInstanceState) {
		activity = (MyMineMore) this.getActivity();
		titleText.setText("充值中心");
		gridView = (MyGridView) rootView.findViewById(R.id.grid);
		kcoinText = (TextView) rootView.findViewById(R.id.kcoin);
		rechargeText = (TextView) rootView.findViewById(R.id.recharge);
		// Shows the last stored balance, or -- if none, until checkPayResult writes a new one.
		kcoinText.setText(activity.sharePrefs.getString("kcoin", "--"));
		loadPriceList();
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Each click places a new order for the package selected at that moment.
		rechargeText.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				createOrder();
			}
			
		});
	}
	
	private void loadPriceList() {
		subscription = rx.Observable.fromCallable(new Callable<JSONObject>() {

			@Override
			public JSONObject call() throws JSONException {
				return loadPrices();
			}

			private JSONObject loadPrices() throws JSONException {
				ApiClient client = new ApiClient(activity);
				JSONObject data = client.getRechargeList();
				if (data.getInt("errno") == 0) {
					// priceList is replaced on the io thread and first read in onNext, after
					// observeOn moves delivery to the main thread.
					priceList = JsonUtils.jsonArrayToList(
							activity, data.getJSONArray("data"));
				}
				return data;
			}
			
		})
		.subscribeOn(rx.schedulers.Schedulers.io())
		.observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
		.subscribe(new rx.Observer<JSONObject>() {
			
			@Override
			public void onCompleted() {
			}

			// Errors leave the grid without an adapter and show no message.
			@Override
			public void onError(Throwable e) {
			}

			@Override
			public void onNext(JSONObject data) {
				try {
					if (data.getInt("errno") == 0) {
						// Preselects the package at selectedIndex; an empty list throws here and
						// ends in the catch's network-error message.
						rechargeText.setText(new StringBuilder("确认充值 ").append(
								priceList.get(selectedIndex).get("now_price")
								.toString()).append("元"));
						selectedType = priceList.get(selectedIndex)
								.get("type").toString();
						RechargeAdapter adapter = new RechargeAdapter();
						gridView.setAdapter(adapter);
						adapter.notifyDataSetChanged();
					} else {
						activity.showToast(data.getString("errstr"));
					}
				} catch (Exception e) {
					activity.showDefaultNetworkError();
					e.printStackTrace();
				}
			}
			
		});
	}
	
	private void createOrder() {
		subscription = rx.Observable.fromCallable(new Callable<JSONObject>() {
			
			@Override
			public JSONObject call() throws JSONException {
				return placeOrder();
			}

			private JSONObject placeOrder() throws JSONException {
				ApiClient client = new ApiClient(activity);
				JSONObject data = client.createRechargeOrder(selectedType);
				// result is shared with onNext, which reads isRight and getErrstr from this
				// response; a later checkPayResult overwrites it.
				result.setError(data);
				return data;
			}
			
		})
		.subscribeOn(rx.schedulers.Schedulers.io())
		.observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
		.subscribe(new rx.Observer<JSONObject>() {

			@Override
			public void onCompleted() {
			}

			@Override
			public void onError(Throwable e) {
				activity.showDefaultNetworkError();
			}

			@Override
			public void onNext(JSONObject data) {
				try {
					if (result.isRight()) {
						JSONObject jsonObj = data.getJSONObject("data");
						// The pay request is built from the order's prepay fields and handed to
						// the WeChat app by sendReq; this fragment learns the outcome only when
						// resumePayment runs.
						IWXAPI msgApi = WXAPIFactory.createWXAPI(
								activity, "YOUR_WECHAT_APP_ID");
						msgApi.registerApp("YOUR_WECHAT_APP_ID");
						PayReq request = new PayReq();
						request.appId = "YOUR_WECHAT_APP_ID";
						request.partnerId = "YOUR_WECHAT_PARTNER_ID";
						request.prepayId = jsonObj.getString("prepayid");
						request.packageValue = jsonObj.getString("package");
						request.nonceStr = jsonObj.getString("noncestr");
						request.timeStamp = jsonObj.getString("timestamp");
						request.sign = jsonObj.getString("sign");
						msgApi.sendReq(request);
						paySent = true;
						// Kept for checkPayResult, which queries the server by this number.
						paymentNo = jsonObj.getString("paymentno");
					} else {
						activity.showToast(result.getErrstr());
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
		});
	}
	
	/**
	 * Queries the server once for paymentNo; only when that answer has errno 9 and paySent is
	 * false does it query up to three more times. Example: three more errno 9 answers mean four
	 * queries and 9 seconds of sleep on the io thread before onNext.
	 */
	private void checkPayResult() {
		if (paymentNo == null || paymentNo.equals("")) {
			return;
		}
		loadingDialog = LoadingDialog.create(activity);
		loadingDialog.setMessage("正在确认支付结果");
		loadingDialog.show();
		subscription = rx.Observable.fromCallable(new Callable<JSONObject>() {

			@Override
			public JSONObject call() throws InterruptedException, JSONException {
				return queryResult();
			}

			private JSONObject queryResult() throws InterruptedException,
					JSONException {
				ApiClient client = new ApiClient(activity);
				JSONObject data = client.queryPaymentResult(paymentNo);
				result.setError(data);
				// While errno stays 9, query again up to three times, 3 seconds apart
				if (result.getErrno() == 9 && !paySent) {
					for (int i = 0; i < 3; i++) {
						Thread.sleep(3000);
						data = new ApiClient(activity).queryPaymentResult(paymentNo);
						result.setError(data);
						if (result.getErrno() != 9) {
							return data;
						}
					}
				}
				return data;
			}
			
		})
		.subscribeOn(rx.schedulers.Schedulers.io())
		.observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
		.subscribe(new rx.Observer<JSONObject>() {

			@Override
			public void onCompleted() {
			}

			@Override
			public void onError(Throwable e) {
				// Any query failure shows the failure dialog, whatever paySent is.
				loadingDialog.dismiss();
				showResultDialog(0, 0);
			}

			@Override
			public void onNext(JSONObject data) {
				loadingDialog.dismiss();
				try {
					// On success the balance is stored, errCode set to 0 and the flags written;
					// when paySent is still true, a non-success answer shows no dialog.
					if (result.isRight()) {
						JSONObject jsonObj = data.getJSONObject("data");
						Editor editor = activity.sharePrefs.edit();
						editor.putString("kcoin", jsonObj.getString("kcoins"));
						editor.putInt("errCode", 0);
						editor.putBoolean("need_update_k_d", true);
						// The key includes the account uid, so only the current account's flag is
						// cleared.
						editor.putBoolean("is_vip_expired" + BaseActivity.account.getUid(), false);
						editor.apply();
						kcoinText.setText(jsonObj.getString("kcoins"));
						showResultDialog(jsonObj.getInt("kcoins"), 1);
					} else if (!paySent) {
						showResultDialog(0, 0);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
		});
	}
	
	/**
	 * msgType 0 builds the failure dialog and any other value the success dialog with kcoin as the
	 * balance; resultDialog is a field so its button and onDestroy can dismiss it.
	 */
	private void showResultDialog(int kcoin, int msgType) {
		if (msgType == 0) {
			resultDialog = new MessageDialog(activity,
					new MessageDialog.ButtonListener() {

						@Override
						public void onButtonClick(View v) {
							resultDialog.dismiss();
						}
						
					}, "支付失败", "订单已关闭,请重新下单", "", "知道了", 0);
		} else {
			resultDialog = new MessageDialog(activity,
					new MessageDialog.ButtonListener() {

						@Override
						public void onButtonClick(View v) {
							resultDialog.dismiss();
						}
						
					}, "支付成功", "账户余额：" + kcoin + "(K币)", "", "知道了", 1);
		}
		resultDialog.show();
	}
	
	private class RechargeAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return priceList.size();
		}

		@Override
		public Object getItem(int position) {
			return priceList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			RechargeViewHolder holder;
			final Map<String, Object> item = priceList.get(position);
			if (null == convertView) {
				holder = new RechargeViewHolder();
				convertView = LayoutInflater.from(activity).inflate(
						R.layout.fragment_recharge_centre_grid_item, parent, false);
				holder.selectIcon = (ImageView) convertView.findViewById(R.id.select);
				holder.background = (ImageView) convertView.findViewById(R.id.bg);
				holder.leftText = (TextView) convertView.findViewById(R.id.left);
				holder.subText = (TextView) convertView.findViewById(R.id.text2);
				holder.mainText = (TextView) convertView.findViewById(R.id.text1);
				holder.rightText = (TextView) convertView.findViewById(R.id.right);
				convertView.setTag(holder);
			} else {
				holder = (RechargeViewHolder) convertView.getTag();
			}
			// The selected tile gets the check icon, highlight background and colour on all four
			// texts; other tiles get the plain style, both set fully because views are recycled.
			if (selectedIndex == position) {
				holder.selectIcon.setVisibility(View.VISIBLE);
				holder.background.setImageResource(
						R.drawable.yellow_fdc500_radius_3px_line_2px_rectangle);
				holder.leftText.setTextColor(
						android.support.v4.content.ContextCompat.getColor(activity, R.color.fdc500));
				holder.subText.setTextColor(
						android.support.v4.content.ContextCompat.getColor(activity, R.color.fdc500));
				holder.mainText.setTextColor(
						android.support.v4.content.ContextCompat.getColor(activity, R.color.fdc500));
				holder.rightText.setTextColor(
						android.support.v4.content.ContextCompat.getColor(activity, R.color.fdc500));
			} else {
				holder.selectIcon.setVisibility(View.GONE);
				holder.background.setImageResource(
						R.drawable.gray_dddddd_radius_3px_rectangle_line);
				holder.leftText.setTextColor(
						android.support.v4.content.ContextCompat.getColor(activity, R.color.new4black));
				holder.subText.setTextColor(
						android.support.v4.content.ContextCompat.getColor(activity, R.color.new4black));
				holder.mainText.setTextColor(
						android.support.v4.content.ContextCompat.getColor(activity, R.color.replygary));
				holder.rightText.setTextColor(
						android.support.v4.content.ContextCompat.getColor(activity, R.color.replygary));
			}
			holder.leftText.setText(item.get("now_price").toString());
			holder.rightText.setText(item.get("kcoins").toString());
			// A tap updates the selection, the type and the button text together, then redraws
			// every tile so only one shows as selected.
			holder.background.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					selectedIndex = position;
					selectedType = item.get("type").toString();
					rechargeText.setText(new StringBuilder("确认充值 ").append(
							item.get("now_price").toString()).append("元"));
					notifyDataSetChanged();
				}
				
			});
			return convertView;
		}
		
		private class RechargeViewHolder {
			ImageView selectIcon;
			ImageView background;
			TextView leftText;
			TextView subText;
			TextView mainText;
			TextView rightText;
		}
	}
	
	/**
	 * Acts only after a pay request was sent. errCode defaults to 1 when unset; 1 checks the
	 * result and keeps paySent. Any other value clears paySent, then -2 stops, and anything else
	 * checks. Example: errCode 0 clears paySent and checks, so checkPayResult may query again on
	 * errno 9.
	 */
	public void resumePayment() {
		if (!paySent) {
			return;
		}
		if (activity.sharePrefs.getInt("errCode", 1) == 1) {
			checkPayResult();
		} else {
			paySent = false;
			if (activity.sharePrefs.getInt("errCode", 1) == -2) {
				return;
			}
			checkPayResult();
		}
	}
	
	@Override
	public void onDestroy() {
		// Both dialogs are closed through the activity before the fragment is destroyed.
		activity.dismissDialog(loadingDialog);
		activity.dismissDialog(resultDialog);
		super.onDestroy();
	}
	
	@Override
	protected void goBack() {
		// Pops only when initContent has already set the activity.
		if (this.activity != null) {
			activity.popFragment();
		}
	}
	
}
