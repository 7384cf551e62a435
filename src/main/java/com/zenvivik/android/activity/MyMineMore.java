/*
 * Hosts several personal-centre screens in one fragment-stack activity and picks the first
 * fragment from the "type" string in the intent's "bundle" extra. For the course screens it holds
 * shared state that the course fragments read and that this class updates: the balances, the VIP
 * flag, the course info, the class list and the current index. A purchase runs from purchaseCourse
 * (through the payment dialog, or straight through for VIP) to payCourse, then a background
 * request, a balance update and finally refreshCourseList. recordLearnProgress updates progress in
 * memory, refreshes the visible lists and posts the progress on its own thread.
 */
package com.zenvivik.android.activity;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.zenvivik.android.R;
import com.zenvivik.android.activitys.FragmentStackActivity;
import com.zenvivik.android.appwidget.ActivityNavigator;
import com.zenvivik.android.appwidget.ApiClient;
import com.zenvivik.android.bean.AccountCost;
import com.zenvivik.android.bean.minemore.CoursesClass;
import com.zenvivik.android.bean.minemore.CoursesInfo;
import com.zenvivik.android.course.detail.AccountDetailFragment;
import com.zenvivik.android.course.detail.CourseDetailFragment;
import com.zenvivik.android.course.detail.CoursesListFragment;
import com.zenvivik.android.course.detail.InviteFriendsFragment;
import com.zenvivik.android.course.detail.MicroCoursesFragment;
import com.zenvivik.android.course.detail.RechargeCentreFragment;
import com.zenvivik.android.dialog.MessageDialog;
import com.zenvivik.android.dialog.PaymentDialog;

import fm.jiecao.jcvideoplayer_lib.JCVideoPlayer;

import rx.Observable;
import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONObject;

/**
 * 个人中心子界面: 充值中心, 账户明细, 邀请好友, 微课列表
 *
 */

public class MyMineMore extends FragmentStackActivity{

	//课程信息
	public CoursesInfo courseInfo;
	//账户信息
	public AccountCost accountCost;
	//是否是VIP会员
	public boolean isVip = false;
	//当前课程信息
	public CoursesClass currentClass;

	public boolean enabled = true;
	//订阅事件
	public Subscription subscription;

	//支付弹窗
	public PaymentDialog costDialog;
	//提示弹窗
	public MessageDialog tipDialog;

	//当前播放的课程序号
	public int currentIndex = 0;
	//当前课程列表子fragment
	public CoursesListFragment courseListFragment;
	//当前微课列表主fragment
	public MicroCoursesFragment coursesFragment;
	//充值中心Fragment
	private RechargeCentreFragment rechargeFragment;
	//当前微课列表
	public List<CoursesClass> classList = new ArrayList<CoursesClass>();
	//课程详情fragment
	public CourseDetailFragment childFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_mine_more);
		//fragment的容器
		fragmentContainer = (FrameLayout) findViewById(R.id.fl_fragment_view);

		//根据从个人中心传入的标识, 进入相关的界面
		switch (getIntent().getBundleExtra("bundle").getString("type")) {
			// The recharge fragment is kept in a field so that onStart can resume its payment. Any
			// type not listed here shows no fragment.
			case "recharge": //充值中心
				rechargeFragment = new RechargeCentreFragment();
				showFragment(rechargeFragment);
				break;
			case "detail": //账户明细
				showFragment(new AccountDetailFragment());
				break;
			case "invite": //邀请好友
				showFragment(new InviteFriendsFragment());
				break;
			case "courses": //微课列表
				// Runs before the course fragment is shown, so isVip and accountCost are set
				// before any purchase can start.
				loadAccountState();
				coursesFragment = new MicroCoursesFragment();
				showFragment(coursesFragment);
				break;
		}
	}

	/*************************************微课列表***********************************************/
	//购买微课课程
	public void purchaseCourse(final CoursesInfo course, final String fragmentName) {
		//如果是VIP,无需支付; 直接购买课程
		if (isVip) {
			// The first argument is sent to the server as the payment type: "0" for VIP, "1" for K
			// coins and "2" for diamonds, as used in this class.
			payCourse("0",course,fragmentName);

		//否则进入支付环节, 使用K币或者钻石支付
		} else {
			//显示弹窗, 加载数据
			final Map<String, Object> map = new HashMap<String, Object>();
			// The map holds the dialog's texts and amounts, and the click handler later adds the
			// "down" entry to the same map.
			map.put("top", "购买整套课程");
			//课程价格
			map.put("costkcoin", course.getKcoin());
			map.put("costdiamond", course.getDiamond());
			//当前账户的K币和钻石
			map.put("kcoin", accountCost.getKcoin());
			map.put("diamond", accountCost.getDiamond());
			// The listener closes over map, course and fragmentName, so every click works on the
			// course this dialog was opened for.
			costDialog = new PaymentDialog(this, map, new PaymentDialog.PaymentListener() {

				//打开充值中心的参数
				private Bundle args = new Bundle();
				@Override
				public void onPaymentClick(View view) {

					switch (view.getId()) {
						case R.id.left: //支付K币
							map.put("down", new StringBuilder("使用：").append(course.getKcoin()).append("K币"));
							//K币足够
							if (course.getKcoin() <= accountCost.getKcoin()) {
								payCourse("1",course,fragmentName);
								//关闭弹窗
								costDialog.dismiss();
							} else {
								costDialog.showError("余额不足，立即充值 >>");
							}
							break;
						case R.id.right: //支付钻石
							map.put("down", new StringBuilder("使用：").append(course.getDiamond()).append("钻石"));
							//钻石足够
							if (course.getDiamond() <= accountCost.getDiamond()) {
								payCourse("2",course,fragmentName);
								//关闭弹窗
								costDialog.dismiss();
							} else { //钻石不足时重新获取钻石余额
								// Only the diamond path asks the server for a fresh balance before
								// giving up, because the local diamond value may be stale. The
								// K-coin path goes by the local value alone.
								refreshDiamondBalance();
							}
							break;
						case R.id.error:
						case R.id.recharge: //充值中心
							// The same Bundle is reused on every click and opens a new MyMineMore
							// on the recharge screen.
							args.putString("type", "recharge");
							ActivityNavigator.openMyMineMore(MyMineMore.this, args);
							break;
					}
				}

				private void refreshDiamondBalance() {
					// This overwrites the shared subscription field, so onDestroy can only
					// unsubscribe the latest request.
					subscription = Observable.fromCallable(new Callable<JSONObject>() {

						@Override
						public JSONObject call() {
							return loadAccountInfo();
						}

						public JSONObject loadAccountInfo() {
							//查看个人中心的钻石余额
							return new ApiClient(MyMineMore.this).getAccountInfo();
						}
					}).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
							.subscribe(new Observer<JSONObject>() {

								@Override
								public void onCompleted() {
								}

								@Override
								public void onError(Throwable e) {
									costDialog.showError("网络不给力");
								}

								@Override
								public void onNext(JSONObject o) {
									try {
										// Only errno 0 updates the balance. Any other errno, or
										// any exception while reading the JSON, shows the network
										// error text.
										if (o.getInt("errno") == 0) {
											JSONObject data = o.getJSONObject("data");
											//重新赋值
											accountCost.setDiamond(data.getDouble("diamond"));
											//显示赋值余额
											costDialog.setDiamondBalance(data.getString("diamond"));
											//余额足够则支付, 否则提示去充值
											if (course.getDiamond() <= accountCost.getDiamond()) {
												payCourse("2",course,fragmentName);
											} else {
												costDialog.showError("余额不足，立即充值 >>");
											}
										} else {
											costDialog.showError("网络不给力");
										}

									} catch (Exception e) {
										costDialog.showError("网络不给力");
										e.printStackTrace();
									}
								}
							});
				}
			});
			//显示弹出框
			costDialog.show();
		}
	}

	/**
	 * Sends the purchase on an IO thread and handles the reply on the main thread. On success it
	 * writes the new balances both to preferences and to accountCost, so that loadAccountState and
	 * later checks see the same values.
	 */
	private void payCourse(final String type, final CoursesInfo course, final String fragmentName) {
		//支付类型, 微课
		subscription = Observable.fromCallable(new Callable<JSONObject>() {

			@Override
			public JSONObject call() {
				return requestPurchase();
			}

			public JSONObject requestPurchase() {
				final ApiClient client = new ApiClient(MyMineMore.this);
				//网络请求接口(参数:支付类型, 微课id)
				return client.subscribeCourses(type, course.getCoursesid());
			}
		}).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Observer<JSONObject>() {

					@Override
					public void onCompleted() {
					}

					@Override
					public void onError(Throwable e) {
					}

					@Override
					public void onNext(JSONObject o) {
						try {
							if (o.getInt("errno") == 0) {
								// 更新本地K币和钻石
								SharedPreferences.Editor editor = sharePrefs.edit();
								// The values are stored as strings under the same keys that
								// loadAccountState parses with Double.parseDouble.
								editor.putString("kcoin", o.getJSONObject("data").get("kcoin").toString());
								editor.putString("diamond", o.getJSONObject("data").get("diamond").toString());
								// Raises a flag in the shared preferences that the K-coin and
								// diamond balances have changed.
								editor.putBoolean("need_update_k_d",true);
								editor.apply();

								//重新赋值
								accountCost.setKcoin(o.getJSONObject("data").getDouble("kcoin"));
								accountCost.setDiamond(o.getJSONObject("data").getDouble("diamond"));

								//刷新微课列表
								if (isVip) {
									// A VIP user sees no dialog, so the list refreshes at once;
									// other users get the refresh when they press the dialog's
									// button.
									refreshCourseList(fragmentName);

								//弹窗提示用户购买成功
								} else {
									// With type "1" the text uses the course's K-coin price
									// followed by K币; any other type uses the diamond price
									// followed by 钻石.
									showTipDialog("购买成功", "使用：" + (type.equals("1") ? course.getKcoin() : course.getDiamond()) + (type.equals("1") ? "K币" : "钻石"), "", "确定", fragmentName);
								}
							} else {
								// A server-side failure shows the server's own errstr as a toast.
								showToast(o.getString("errstr"));
							}

						} catch (Exception e) {
							showDefaultNetworkError();
							e.printStackTrace();
						}
					}
				});
	}

	//显示购买结果提示弹窗, 点击后刷新微课列表
	private void showTipDialog(String top, String down, String tip, String button, final String fragmentName) {
		//弹窗
		tipDialog = new MessageDialog(this, new MessageDialog.ButtonListener() {
			@Override
			public void onButtonClick(View view) {
				// Refreshes before dismissing, so the course list reflects the purchase once the
				// dialog closes.
				refreshCourseList(fragmentName);
				tipDialog.dismiss();
			}
		}, top, down, tip, button, 1);
		//去除外部点击事件
		if (button.equals("确定")) tipDialog.setCanceledOnTouchOutside(false);
		tipDialog.show();
	}

	//刷新微课列表子fragment / 或者微课列表主fragment 订阅
	public void refreshCourseList(String fragmentName) {
		//从课程列表子fragment过来
		if (fragmentName.equals("CoursesListFragment") && courseListFragment != null) {
			// This branch applies only when the child list fragment exists. Both branches
			// dereference coursesFragment, which is set only when the activity was opened with
			// type "courses".
			courseListFragment.subscribe();
			coursesFragment.markSubscribed(false);

		//从其他界面进来
		} else
			coursesFragment.markSubscribed(true);
	}

	//加载账户金额
	private void loadAccountState() {
		// Balances are stored as strings and default to "0.0". Only a vipstatus of "1" counts as
		// VIP.
		accountCost = new AccountCost();
		//获取当前账户的vip信息
		isVip = sharePrefs.getString("vipstatus", "0").equals("1");
		//获取钻石和K币信息
		accountCost.setKcoin(Double.parseDouble(sharePrefs.getString("kcoin", "0.0")));
		accountCost.setDiamond(Double.parseDouble(sharePrefs.getString("diamond", "0.0")));
	}

	//记录学习进度(已播放时长, 课程状态)
	public void recordLearnProgress(final int elapsed, final int status) {

		//当前学完
		if (status == 1) {
			// A status of 1 means the class is finished, so its resume point is reset to 0.
			classList.get(currentIndex).setLastlearntime(0);
			//  当前课程之前未完成，则完成数加一
			if (classList.get(currentIndex).getStatus() != 1) {
				// The finish count is raised only the first time a class is finished, so watching
				// it again does not count twice.
				courseInfo.setFinishnum(courseInfo.getFinishnum() + 1);
			}
			classList.get(currentIndex).setStatus(1);

		//没有学完
		} else {
			// 课程不处于完成状态
			if (classList.get(currentIndex).getStatus() != 1)
				//标记课程的状态为观看中
				classList.get(currentIndex).setStatus(3);
		}

		// 整套课程全部完成而且当前课程已学完
		if (courseInfo.getFinishnum() >= courseInfo.getClassnum() && status == 1) {
			//从第一课开始回顾
			courseInfo.setRank(1);
			// For example, with a finishnum of 4 out of 5 classes, finishing a class whose status
			// is not yet 1 makes finishnum 5, so the rank resets to 1 and lastclassid to 0.
			courseInfo.setLastclassid(0);
		} else {
			//重新设置进度的position
			courseInfo.setRank(currentIndex + 1);
			// The rank is 1-based; a currentIndex of 2 gives rank 3.
			courseInfo.setLastclassid(currentClass.getClassid());
		}

		//通知微课列表更新数据
		coursesFragment.updateCourse(courseInfo);
		// The child list is refreshed only while it exists; its footer shows a review prompt once
		// every class is finished.
		if (courseListFragment != null) {
			//更新课程列表进度等数据
			courseListFragment.adapter.notifyDataSetChanged();
			//表示课程已完成
			if (courseInfo.getFinishnum() >= courseInfo.getClassnum())
				courseListFragment.footText.setText(new StringBuilder("回顾第").append(courseInfo.getRank()).append("课"));
			else
				courseListFragment.footText.setText(new StringBuffer("继续学习：第").append(currentIndex + 1).append("课"));
		}
		// The class id is copied into a final local here because the anonymous thread needs one.
		// When status is 1 the reported elapsed time is raised by 2, so 118 becomes 120.
		final int classId = currentClass.getClassid();
		//在子线程中更新后台接口信息
		new Thread(new Runnable() {
			@Override
			public void run() {
				//网络接口, 课程编号/已播放时长/课程状态
				new ApiClient(MyMineMore.this).updateCourseUserInfo(classId, status == 1 ? elapsed + 2 : elapsed, status);
			}
		}).start();
	}


	/********************************************充值中心***************************************************/

	@Override
	protected void onStart() {
		super.onStart();
		// The paySent flag is read each time the activity starts again; when it is set, the
		// recharge fragment goes on to handle the payment result.
		if (rechargeFragment != null && rechargeFragment.paySent) { // 已发起支付时继续处理支付结果
			rechargeFragment.resumePayment();
		}
	}

	/**********************************************这里是通用代码**********************************************/


	@Override
	protected void onDestroy() {
		//关闭网络请求
		if (subscription != null)
			subscription.unsubscribe();
		//关闭两个dialog
		dismissDialog(costDialog);
		// Both dialogs are dismissed before super.onDestroy so they do not outlive the activity's
		// window.
		dismissDialog(tipDialog);
		super.onDestroy();
	}
	//退出播放视频状态
	@Override
	public void onBackPressed() {
		//退出全屏
		if (!JCVideoPlayer.backPress()) {
			// JCVideoPlayer.backPress returns true when it handled the press itself, for example
			// by leaving fullscreen; only otherwise does the activity go back.
			super.onBackPressed();
		}
	}
	//暂停视频播放
	@Override
	protected void onPause() {
		super.onPause();
		// Stops every player when the activity pauses.
		JCVideoPlayer.releaseAllVideos();
	}
	//点击物理返回键
	@SuppressLint("RestrictedApi")
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		//当前显示课程详情或视频全屏的时候, 交给课程详情处理返回
		if (keyCode == KeyEvent.KEYCODE_BACK && childFragment != null && (getSupportFragmentManager().getFragments().get(fragmentCount - 1) instanceof CourseDetailFragment || childFragment.videoPlayer.isFullscreen)) {
			// This runs when the top of the fragment stack is a course detail or
			// childFragment.videoPlayer.isFullscreen is true. Returning true keeps the activity from closing.
			// fragmentCount must be at least 1 here.
			childFragment.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
