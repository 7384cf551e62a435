/*
 * Sells VIP membership through WeChat Pay. onCreate loads the price options and the cached member
 * info on an IO thread, fills the horizontal option list and the header, and selects the first
 * option's type and price; setPayInfo changes that selection. The pay button asks the server for
 * prepay data for payType, passes a PayReq to the WeChat SDK and sets paying. When the activity
 * starts again, onStart reads the errCode stored in the "card" preferences and, unless it is -2,
 * checkPayResult queries the server with paymentNo and shows either the success panel or a failure
 * dialog. payResult is one Mresult shared by every request, and it holds the latest response's
 * status.
 */
package com.zenvivik.android.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.zenvivik.android.R;
import com.zenvivik.android.activitys.BaseActivity;
import com.zenvivik.android.adapter.PaymentOptionAdapter;
import com.zenvivik.android.appwidget.ActivityNavigator;
import com.zenvivik.android.appwidget.ApiClient;
import com.zenvivik.android.bean.Mresult;
import com.zenvivik.android.bean.VIPInfo;
import com.zenvivik.android.bean.VIPPayInfo;
import com.zenvivik.android.dialog.LoadingDialog;
import com.zenvivik.android.dialog.MessageDialog;
import com.zenvivik.android.service.MyCardInfoService;
import com.zenvivik.android.util.GsonUtils;
import com.zenvivik.android.util.ImageLoader2;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import rx.Observable;
import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 在线支付界面
 *
 */

public class OnlinePayment extends BaseActivity{

	private ImageView avatarView;
	private TextView usernameView;
	private TextView statusView;
	private ImageView vipIconView;
	private RecyclerView payRecycler;
	private ImageView payButton;
	private TextView payYesText;
	private RelativeLayout payYesLayout;
	//支付成功的页面
	private RelativeLayout successLayout;
	private TextView moneyText;
	private TextView vipEndText;
	private TextView backText;
	//遮罩层
	private View fogView;
	//会员信息
	private VIPInfo vipInfo;
	//当前价格
	private String nowPrice;
	//支付类型
	private String payType;
	//支付订单号
	private String paymentNo;
	//请求结果
	private Mresult payResult;
	//数据配置
	private SharedPreferences cardPrefs;
	//网络请求
	private Subscription subscription;
	//加载界面
	private LoadingDialog loader;
	//提示弹窗
	private MessageDialog tipDialog;
	//是否已发起微信支付
	private boolean paying;

	//初始化数据
	{
		// The instance initializer runs before onCreate, so payResult and vipInfo already exist
		// when the first background request uses them.
		vipInfo = new VIPInfo();
		payResult = new Mresult();
		paying = false;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_online_payment);
		//初始化title bar/title/初始化控件/加载支付信息
		initTitleBar();
		setMenuTitle("在线支付");
		initViews();
		showDefaultLoadingDialog();
		loadPayInfo();
	}
	//初始化通用布局组件
	private void initViews() {
		// cardPrefs is assigned here, before loadPayInfo reads it on the IO thread.
		cardPrefs = getSharedPreferences("card", MODE_PRIVATE);
		fogView = findViewById(R.id.v_foggy);
		//头像/昵称/会员状态/会员类型
		avatarView = (ImageView) findViewById(R.id.iv_pay_avatar);
		usernameView = (TextView) findViewById(R.id.tv_pay_username);
		statusView = (TextView) findViewById(R.id.tv_pay_stauts);
		vipIconView = (ImageView) findViewById(R.id.iv_pay_icon);
		//按钮
		payButton = (ImageView) findViewById(R.id.iv_pay_yes);
		payYesText = (TextView) findViewById(R.id.tv_pay_yes);
		payYesLayout = (RelativeLayout) findViewById(R.id.rl_pay_yes);
		//支付成功的提示
		successLayout = (RelativeLayout) findViewById(R.id.rl_pay_success);
		moneyText = (TextView) findViewById(R.id.tv_pay_money);
		vipEndText = (TextView) findViewById(R.id.tv_pay_end);
		backText = (TextView) findViewById(R.id.tv_pay_back);
		//列表
		payRecycler = (RecyclerView) findViewById(R.id.rv_pay_recycler);
		payRecycler.setItemAnimator(new DefaultItemAnimator());
		payRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
		//初始化点击事件
		payYesLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//开启微信支付
				startWechatPay();
			}
		});
		//返回按钮
		backText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				//设置activity跳转的动画
				overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
			}
		});
	}
	//加载会员的信息(会员时间, 价格信息等数据)
	private void loadPayInfo() {
		// The callable runs on an IO thread and writes payType, nowPrice and vipInfo; onNext reads
		// them on the main thread.
		subscription = Observable.fromCallable(new Callable<List<VIPPayInfo>>() {

			@Override
			public List<VIPPayInfo> call() throws JSONException {
				return requestPayInfos();
			}

			public List<VIPPayInfo> requestPayInfos() throws JSONException {
				final ApiClient client = new ApiClient(OnlinePayment.this);
				//网络请求接口
				final JSONObject data = client.getPayList();
				// payResult is set from this response, then checked here and again in onNext.
				payResult.setError(data);
				//存放会员类型
				List<VIPPayInfo> arrayList = new ArrayList<VIPPayInfo>();
				if (payResult.isRight()) {
					//获取会员类型
					data.getJSONArray("data");
					// An empty list makes get(0) throw, which reaches onError and shows the
					// network error.
					arrayList = GsonUtils.fromJsonList(data.getString("data"), VIPPayInfo.class);
					//默认第一项
					payType = arrayList.get(0).getType();
					nowPrice = arrayList.get(0).getNowPrice();
				}
				//从share获取
				vipInfo = GsonUtils.fromJson(cardPrefs.getString("vipinfo" + account.getUid(), ""), VIPInfo.class);
				// vipInfo is replaced by the JSON saved under "vipinfo" plus the user's uid;
				// onNext fills the header only when the parse gives a non-null value.
				return arrayList;
			}
		}).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Observer<List<VIPPayInfo>>() {

					@Override
					public void onCompleted() {
					}

					@Override
					public void onError(Throwable e) {
						dismissLoadingDialog();
						showDefaultNetworkError();
					}

					@Override
					public void onNext(List<VIPPayInfo> vipPayInfos) {
						try {
							//获取会员类型
							if (payResult.isRight()) {
								//设置payRecycler的高度, 每项宽度为 总长度 / 3
								int itemWidth = (getScreenWidth() - ActivityNavigator.dpToPx(OnlinePayment.this, 50)) / 3;
								// For example, on a 1080 px screen at density 3 the 50 dp margin
								// is 150 px, so itemWidth is (1080 - 150) / 3 = 310. The height is
								// then (int)(310 × 0.78) = 241 plus 33 dp (99 px), giving 340.
								payRecycler.getLayoutParams().height = (int) (itemWidth * 0.78) + ActivityNavigator.dpToPx(OnlinePayment.this, 33);
								payRecycler.requestLayout();
								PaymentOptionAdapter adapter = new PaymentOptionAdapter(OnlinePayment.this, vipPayInfos, itemWidth);
								payRecycler.setAdapter(adapter);
								adapter.notifyDataSetChanged();
								payYesText.setText("立即支付 " + nowPrice + "元");


							//加载用户数据
							if (vipInfo != null) {
								//显示用户头像
								ImageLoader2.loadImage(account.getAvatar(), avatarView, getApplicationContext());
								//显示用户昵称
								usernameView.setText(account.getUsername());

								//会员有效
								if (vipInfo.getVipstatus().equals("1")) {
									// A vipstatus of "1" means active and "0" means never joined;
									// any other value is shown as expired.
									ImageLoader2.loadImage(R.drawable.my_home_vip, vipIconView, getApplicationContext());
									statusView.setText("您的会员 " + vipInfo.getVipEnd() + " 到期");

								//尚未开通会员
								} else if (vipInfo.getVipstatus().equals("0")) {
									ImageLoader2.loadImage(R.drawable.my_home_vip_f, vipIconView, getApplicationContext());
									statusView.setText("您尚未开通会员");

								//会员已经到期
								} else {
									ImageLoader2.loadImage(R.drawable.my_home_vip_g, vipIconView, getApplicationContext());
									statusView.setText("您的会员已到期");
								}
							}
							//遮罩层显示时淡出
							if (fogView.isShown()) YoYo.with(Techniques.FadeOut).duration(300L).playOn(fogView);

							} else  //获取信息失败
								showToast(payResult.getErrstr());
							// The loading dialog is closed on both the success and the failure
							// path of the response.
							dismissLoadingDialog();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
	}

	//设置支付信息
	public void setPayInfo(String nowPrice, String payType) {
		// Changes the selection that the next startWechatPay sends, and updates the button text to
		// match.
		this.payType = payType;
		this.nowPrice = nowPrice;
		payYesText.setText("立即支付 " + this.nowPrice + "元");
	}
	//开启微信支付
	private void startWechatPay() {
		//显示加载动画
		showRotatingView(payButton);
		// The rotating view shown above is hidden again in onError and at the end of onNext.
		subscription = Observable.fromCallable(new Callable<JSONObject>() {
			@Override
			public JSONObject call() throws JSONException {
				return requestPay();
			}

			public JSONObject requestPay() throws JSONException {
				//按当前支付类型请求支付信息
				ApiClient client = new ApiClient(OnlinePayment.this);
				final JSONObject data = client.readyForPay(payType);
				payResult.setError(data);
				return data;
			}
		}).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Observer<JSONObject>() {
					@Override
					public void onCompleted() {
					}

					@Override
					public void onError(Throwable e) {
						hideRotatingView(payButton);
						showDefaultNetworkError();
					}

					@Override
					public void onNext(JSONObject data) {
						try {
							//支付信息返回成功
							if (payResult.isRight()) {
								//获取支付信息的data中相关的数据
								JSONObject jsonObject = data.getJSONObject("data");
								// The same app id string goes to createWXAPI, registerApp and
								// req.appId.
								IWXAPI api = WXAPIFactory.createWXAPI(OnlinePayment.this, "WECHAT_APP_ID");
								api.registerApp("WECHAT_APP_ID");

								PayReq req = new PayReq();
								//微信支付的信息
								req.appId = "WECHAT_APP_ID";
								req.partnerId = "WECHAT_PARTNER_ID";
								// Every signed field comes from the server's "data" object, and
								// the request is sent to WeChat as returned.
								req.prepayId = jsonObject.getString("prepayid");
								req.packageValue = jsonObject.getString("package");
								req.nonceStr = jsonObject.getString("noncestr");
								req.timeStamp = jsonObject.getString("timestamp");
								req.sign = jsonObject.getString("sign");
								//发送微信支付信息给微信sdk, 显示微信界面
								api.sendReq(req);
								// paying tells onStart to check the result once the activity
								// returns to the foreground, and paymentNo is the order that
								// checkPayResult queries.
								paying = true;
								paymentNo = jsonObject.getString("paymentno");

							//支付信息返回失败
							} else {
								showToast(payResult.getErrstr());
							}
							//关闭加载动画
							hideRotatingView(payButton);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
	}
	//检查支付结果
	private void checkPayResult() {
		// Without an order number there is nothing to query, so no loader is shown.
		if (paymentNo == null || paymentNo.isEmpty()) return;

		loader = LoadingDialog.create(OnlinePayment.this);
		loader.setMessage("正在确认支付结果");
		loader.show();
		subscription = Observable.fromCallable(new Callable<JSONObject>() {
			@Override
			public JSONObject call() throws InterruptedException, JSONException {
				return requestPayResult();
			}

			public JSONObject requestPayResult() throws InterruptedException, JSONException {
				//支付结果
				final ApiClient client = new ApiClient(OnlinePayment.this);
				//请求支付结果
				JSONObject data = client.getPayResult(paymentNo);
				payResult.setError(data);
				//结果未确认时, 每隔3秒重试, 最多3次
				if (payResult.getErrno() == 9 && !paying) {
					for (int i = 0; i < 3; i++) {
						Thread.sleep(3000);
						data = new ApiClient(OnlinePayment.this).getPayResult(paymentNo);
						payResult.setError(data);
						if (payResult.getErrno() != 9)
							return data;
					}
				}
				return data;
			}
		}).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Observer<JSONObject>() {

					@Override
					public void onCompleted() {
					}

					@Override
					public void onError(Throwable e) {
						//关闭动画
						loader.dismiss();
						//显示付款失败
						showPayFailed();
					}

					@Override
					public void onNext(JSONObject data) {
						//关闭动画
						loader.dismiss();
						try {
							//请求返回成功(构建支付成功的界面)
							if (payResult.isRight()) {
								// The success panel replaces the page, and its price is the
								// nowPrice selected when the payment was made.
								setMenuTitle("结果详情");
								successLayout.setVisibility(View.VISIBLE);
								moneyText.setText("金额 " + nowPrice + "元");
								vipEndText.setText("会员有效期至 " + data.getJSONObject("data").getString("vip_end"));

								//更改当前账户的状态
								Intent intent = new Intent(OnlinePayment.this, MyCardInfoService.class);
								// The service is started with these fixed extras to refresh the
								// card data after the payment.
								intent.putExtra("templastuptime", "00");
								intent.putExtra("cardlastuptime", "00");
								intent.putExtra("ishavetime", false);
								startService(intent);
								// Resets the stored errCode to 0 and clears this user's
								// is_vip_expired flag.
								cardPrefs.edit().putInt("errCode", 0).putBoolean("is_vip_expired"+account.getUid(), false).apply();
								//支付失败
							} else if (!paying) {
								// The failure dialog appears only when paying is false; while
								// paying is still true a failed check shows nothing.
								showPayFailed();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
	}
	//显示支付失败的提示
	private void showPayFailed() {
		// The dialog is built once and reused on later failures.
		if (tipDialog == null) {
			tipDialog = new MessageDialog(this, new MessageDialog.ButtonListener() {
				@Override
				public void onButtonClick(View v) {
					tipDialog.dismiss();
				}
			}, "支付失败", "订单已关闭,请重新下单", "", "知道了");
		}
		tipDialog.show();
	}

	//从微信支付返回后查询支付结果
	@Override
	protected void onStart() {
		super.onStart();
		if (paying) {
			//已收到支付返回码
			if (cardPrefs.getInt("errCode", 1) != 1) {
				paying = false;
				//手动取消
				if (cardPrefs.getInt("errCode", 1) == -2)
					return;
			}
			//查询支付结果
			checkPayResult();
		}
	}

	@Override
	protected void onDestroy() {
		// Only the latest request is unsubscribed, because every request writes to the same
		// subscription field.
		if (subscription != null) subscription.unsubscribe();
		dismissDialog(loader);
		dismissDialog(tipDialog);
		super.onDestroy();
	}
}
