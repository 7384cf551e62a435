/*
 * Shows the user's team screen: a list header with create, search and invite entries plus pending
 * invitations, followed by a paged list of teams. On create, views are built and loadData runs
 * twice in a row, first from the appState cache and then from the network, whose successful
 * results are written back to that cache. When more pages are reported, loadMoreTeams chains page
 * requests until the server reports none. Network work runs on the io scheduler and every view
 * update on the main thread, and the single loadTask field holds whichever request was started
 * last so it can be cancelled. Invite actions, pull-to-refresh and the TeamUpdateReceiver
 * broadcast can all lead back into loadData, while sendFootUpdate broadcasts badge counts to the
 * home screen.
 */
package com.zenvivik.android.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvivik.android.R;
import com.zenvivik.android.activitys.BaseActivity;
import com.zenvivik.android.adapter.TeamListAdapter;
import com.zenvivik.android.appwidget.ActivityNavigator;
import com.zenvivik.android.appwidget.ApiClient;
import com.zenvivik.android.bean.Mresult;
import com.zenvivik.android.dialog.InvitationCodeDialog;
import com.zenvivik.android.dialog.MessageDialog;
import com.zenvivik.android.jude95.PtrDefaultHeadlerLayout;
import com.zenvivik.android.util.ImageLoader2;
import com.zenvivik.android.util.JsonUtils;
import com.zenvivik.android.view.PullableListView;

import rx.Subscription;
import rx.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的团队 入口页
 * 
 */
public class MyTeam extends BaseActivity implements PullableListView.OnLoadListener {

	/**
	 * Added as the list's first row, so adapter rows start at list position 1; its top also gates
	 * pull-to-refresh.
	 */
	private View headerView; // ListView中的HeaderView
	private PullableListView listView;

	private LinearLayout inviteLayout;
	private LinearLayout inviteListLayout;
	private TextView inviteText;

	private TeamUpdateReceiver updateReceiver;

	private LinearLayout emptyLayout;
	private ImageView emptyImage;

	private PtrDefaultHeadlerLayout refreshLayout;// 下拉刷新组件

	/**
	 * Holds only the most recently started request; each chain assigns over it, and loadData and
	 * onDestroy unsubscribe whatever it refers to at that moment.
	 */
	private Subscription loadTask;

	/**
	 * Shared by the loadData and loadMoreTeams chains: its state is set from a response on the io
	 * thread inside the callable and read again in onNext on the main thread.
	 */
	private Mresult result = new Mresult(); // 自定义错误类型

	/**
	 * Row data for TeamListAdapter; when the user owns a team, its info sits at index 0 ahead of
	 * the joined teams, and list position p maps to index p - 1 because of the header.
	 */
	private List<Map<String, Object>> teamList = new ArrayList<Map<String, Object>>(); // 团队列表

	private MessageDialog tipDialog;

	private InvitationCodeDialog joinDialog;

	private TeamListAdapter teamAdapter;

	/**
	 * Also set before reloads started by invite actions and broadcasts; while true the one-time
	 * guide is skipped, and the next loadData or loadMoreTeams result clears it.
	 */
	private boolean pendingRefresh = false; // 是否是下拉刷新中
	/**
	 * -1 means nothing pending, 0 and up is the teamList index opened from the list, and -2 is set
	 * on reapplying so TeamUpdateReceiver does a full reload.
	 */
	private int selectedIndex = -1; // 被点击团队的下标值
	/**
	 * Compared in TeamUpdateReceiver with the stored my_team_newfeed value to decide whether the
	 * opened row needs its count updated.
	 */
	private int lastNewFeed = 0;
	private boolean hasMyTeam = false; // 是否创建过团队

	/**
	 * True only for the first loadData, which reads the appState cache instead of the network;
	 * both onNext and onError clear it and start the network load.
	 */
	private boolean firstLoad = true; // 是否首次加载
	private boolean hasMore = true;

	// 分页表格
	private int page = 0;
	/**
	 * Copied from the server's max_page, where 0 means no further page. onLoad treats 1 as
	 * permission to fetch and zeroes it first; a failed page sets it back to 1.
	 */
	private int maxPage = 0;

	// 团队报名状态如下：
	// 4报名中，1报名成功，2报名失败，0未团队报名
	private int teamStatus = 0;
	private String refuseReason = "";
	private String teamName = "";
	private String statusInfo = "";

	/**
	 * Holds the load-failure view, inflated lazily by showEmptyState; tapping it retries from page
	 * 0.
	 */
	private FrameLayout emptyViewContainer;

	private int inviteNum = 0; // 团队邀请消息数量
	private int hasTeamNews = 0; // 是否有新的团队动态tab需要显示红点
	private int lastInviteId = -1; // 记录最新的一条邀请ID

	private TextView teamText;

	/**
	 * Views must exist before loadData, because its callbacks touch refreshLayout, listView and
	 * the header views; the receiver registered here is unregistered in onDestroy.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_my_team);
		// initViews must run before initHeader, which adds the header to listView.
		initViews();
		initHeader();
		loadData();

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("myteam.action.update.myteam");
		updateReceiver = new TeamUpdateReceiver();
		registerReceiver(updateReceiver, intentFilter);
	}

	// @link{activity_my_team_head.xml #布局文件
	private void initHeader() {
		headerView = LayoutInflater.from(this).inflate(
				R.layout.activity_my_team_head, null);

		LinearLayout headTopLeft = (LinearLayout) headerView
				.findViewById(R.id.ll_my_team_head_top_left);
		LinearLayout headTopRight = (LinearLayout) headerView
				.findViewById(R.id.ll_my_team_head_top_right);

		inviteLayout = (LinearLayout) headerView
				.findViewById(R.id.ll_team_invite);
		inviteListLayout = (LinearLayout) headerView
				.findViewById(R.id.ll_team_invite_list);
		inviteText = (TextView) headerView.findViewById(R.id.tv_team_invite);
		teamText = (TextView) headerView.findViewById(R.id.tv_my_team_text);

		// 本地错误界面
		emptyViewContainer = (FrameLayout) headerView
				.findViewById(R.id.empty_view_failed_to_load);

		emptyLayout = (LinearLayout) headerView
				.findViewById(R.id.ll_my_team_empty);// 无数据提示层
		emptyImage = (ImageView) headerView
				.findViewById(R.id.iv_my_team_empty);// 无数据提示图片

		// One listener serves the three header entries, dispatched by view id.
		View.OnClickListener clickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				// teamStatus picks the response: 4 shows the under-review tip, 1 a toast, 0 the
				// invitation code dialog, and 2 the refused tip whose right button reopens the
				// application form; any other value does nothing.
				case R.id.ll_my_team_head_top_left:
					// 顶部布局左边点击事件，根据报名状态弹出提示或邀请码对话框
					if (teamStatus == 4) {
						showTipDialog("创建团队审核中，请耐心等待",
								"客服微信：team_support_demo", "", "知道了");
					} else {
						if (teamStatus == 1) {
							showToast("无法创建，您只能创建1个团队");
						} else if (teamStatus == 0) {
							showJoinDialog();
						} else if (teamStatus == 2) {
							showTipDialog("创建团队未通过", "失败原因：" + refuseReason, "",
									"重新申请");
						}
					}
					break;
				case R.id.ll_my_team_head_top_right:
					// 查询团队，跳转到团队查找界面
					ActivityNavigator.openTeamBase(MyTeam.this, 4);
					break;
				case R.id.ll_team_invite:
					// 跳转到团队消息列表
					ActivityNavigator.openTeamBase(MyTeam.this, 1);
					// The invites are cleared locally along with the broadcast, so the home badge
					// drops to zero at once.
					inviteNum = 0;
					sendFootUpdate(0, 1); // 更新首页脚标
					break;
				}
			}
		};
		headTopLeft.setOnClickListener(clickListener);
		headTopRight.setOnClickListener(clickListener);
		inviteLayout.setOnClickListener(clickListener);

		listView.addHeaderView(headerView);
	}

	/**
	 * Builds teamList and the header state on the io thread, then renders in onNext. Cache and
	 * network share one callable: with firstLoad true both JSON objects come from appState,
	 * otherwise from two ApiClient calls. Whether onNext or onError runs on the first pass,
	 * firstLoad is cleared and loadData calls itself once for the network copy.
	 */
	private void loadData() {
		// A running load, e.g. the loadMoreTeams chain, is stopped so it cannot touch the new list.
		if (loadTask != null)
			loadTask.unsubscribe();
		loadTask = rx.Observable
				.fromCallable(new Callable<JSONObject>() {
					// 获取团队信息，首次加载优先使用缓存数据，UI逻辑在回调里处理
					@Override
					public JSONObject call() throws JSONException {
						JSONObject resultObject = null;
						JSONObject listObject = null;
						// On the cache pass page keeps its value of 0, so the empty-list image
						// below, which needs page == 1, appears only after a network result.
						if (firstLoad) {
							resultObject = appState
									.getJson("getTeamIndex");
							listObject = appState.getJson(
									"getMyTeamList");
						} else {
							resultObject = new ApiClient(MyTeam.this)
									.getTeamIndex();
							// page = 1 both requests the first page and records it, so
							// loadMoreTeams continues from page 2.
							listObject = new ApiClient(MyTeam.this)
									.getMyTeamList(page = 1);
						}

						// Only resultObject decides success; listObject is checked separately
						// through its own errno below.
						result.setError(resultObject);// 错误处理

						if (result.isRight()) {
							final JSONObject finalResultObject = resultObject;
							final JSONObject finalListObject = listObject;
							// 保存到缓存
							if (!firstLoad) {
								// The cache write goes to its own io worker so the result is
								// returned without waiting for it; the worker unsubscribes itself
								// after the two puts.
								final rx.Scheduler.Worker worker = Schedulers
										.io()
										.createWorker();
								worker.schedule(new rx.functions.Action0() {
											@Override
											public void call() {
												appState.put(
														"getTeamIndex",
														finalResultObject);
												appState.put(
														"getMyTeamList",
														finalListObject);
												worker.unsubscribe();
											}
										});
							}
							// A fresh list is built each time rather than clearing the old one,
							// and onNext hands it to a new adapter.
							teamList = new ArrayList<Map<String, Object>>(); // 团队列表

							// 假设该用户已经创建过团队，则返回该团队详细信息
							if (!resultObject.getJSONObject("data")
									.getString("myteaminfo").equals("[]")) {
								// Set only when myteaminfo is an object rather than the string [];
								// that object then becomes row 0.
								hasMyTeam = true;
								teamList.add(JsonUtils.jsonObjectToMap(
										MyTeam.this,
										resultObject.getJSONObject("data")
												.getJSONObject("myteaminfo")));
							}
							// An empty or failed list response leaves teamList holding at most the
							// user's own team and keeps the previous maxPage.
							if (listObject.length() > 0
									&& listObject.getInt("errno") == 0) {
								if (!listObject.getJSONObject("data")
										.getString("teamlist").equals("[]")) {
									List<Map<String, Object>> teamModel = JsonUtils
											.jsonArrayToList(MyTeam.this,
													listObject
															.getJSONObject(
																	"data")
															.getJSONArray(
																	"teamlist"));
									teamList.addAll(teamModel);
								}
								maxPage = listObject.getJSONObject("data").getInt(
										"max_page");
							}
							// These three values drive the header click handling and createBundle.
							teamStatus = resultObject.getJSONObject("data")
									.getInt("teamstatus");
							refuseReason = resultObject.getJSONObject("data")
									.getString("refusereason");
							statusInfo = resultObject.getJSONObject("data")
									.getString("statusinfo");
						}

						// resultObject is returned even when result reports an error, so onNext
						// can show its errstr.
						return resultObject;
					}
				})
				.subscribeOn(Schedulers.io())
				.observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
				.subscribe(new rx.Observer<JSONObject>() {
					@Override
					public void onCompleted() {
					}

					@Override
					public void onError(Throwable e) {
						// Any exception thrown in the callable ends here, including a
						// JSONException for a missing key; on the cache pass this still leads to
						// the network load.
						refreshLayout.refreshComplete();
						dismissLoadingDialog();

						if (firstLoad) {
							firstLoad = false;
							loadData(); // 如果第一次加载缓存失败，则继续加载
						} else {
							showEmptyState();// 错误界面
							showDefaultNetworkError();
						}
					}

					@Override
					public void onNext(JSONObject response) {
						refreshLayout.refreshComplete();
						dismissLoadingDialog();

						try {
							if (result.isRight()) {
								JSONObject data = response
										.getJSONObject("data");

								// The failure view is hidden on every successful result.
								emptyViewContainer.setVisibility(View.GONE);

								showInviteSection(data);

								// A new adapter is created and set on each successful load,
								// holding the list just built.
								teamAdapter = new TeamListAdapter(MyTeam.this,
										teamList, hasMyTeam);
								listView.setAdapter(teamAdapter);

								// Example: a network load with no own team and an empty teamlist
								// leaves page 1 and size 0, so the no-team image shows, have_team
								// becomes false and the footer background turns white; any row
								// flips have_team back to true.
								if (page == 1 && teamList.size() == 0) {
									emptyLayout.setVisibility(View.VISIBLE);
									emptyImage.setVisibility(View.VISIBLE);// 显示图片
									ImageLoader2.loadImage(
											R.drawable.my_team_no_one,
											emptyImage, MyTeam.this);

									// With no teams and no invites the team-news dot is cleared
									// and the change broadcast.
									if (hasTeamNews > 0 && inviteNum == 0) {
										hasTeamNews = 0;
										sendFootUpdate(inviteNum, 1);
									}

									if (appPrefs.getBoolean("have_team", true)) {
										appPrefs.edit()
												.putBoolean("have_team", false)
												.apply();
									}
									listView.setFootBackground(MyTeam.this,
											R.color.white);// 设置listview的背景色
								} else {
									emptyLayout.setVisibility(View.GONE);

									if (!appPrefs.getBoolean("have_team", true)) {
										appPrefs.edit()
												.putBoolean("have_team", true)
												.apply();
									}
									listView.setFootBackground(MyTeam.this,
											R.color.forumdetailbg);// 设置listview的背景色
								}
								teamAdapter.notifyDataSetChanged();

								// maxPage 0 means this was the only page, so the whole list is
								// saved as share_team_list now; otherwise it is saved when
								// loadMoreTeams reaches the last page.
								if (maxPage == 0) {
									listView.showNoMore();
									appPrefs.edit()
											.putString(
													"share_team_list",
													JsonUtils.listToJsonArray(
															MyTeam.this,
															teamList)
															.toString())
											.apply();
								} else {
									listView.showLoading();
									// The cache pass shows the loading footer but fetches no
									// further pages; the network pass that follows does.
									if (!firstLoad) {
										loadMoreTeams();
									}
								}
							} else {
								// A server error keeps any rows already shown and falls back to
								// the failure view only when there are none.
								if (teamList == null || teamList.size() == 0) {
									showEmptyState();
								}
								showToast(response.getString("errstr"));
							}
						} catch (Exception e) {
							// A parse failure on the cache pass or during a refresh leaves the
							// current list on screen.
							if (!firstLoad && !pendingRefresh) {
								if (teamList == null || teamList.size() == 0) {
									showEmptyState();
								}
							}
							e.printStackTrace();
						}

						// The guide is shown only after a non-refresh network load that found no
						// teams, and only while team_guide_y3 is still 0; the position is read in
						// a post so the header has been laid out.
						if (pendingRefresh) {
							pendingRefresh = false;
						} else if (!firstLoad
								&& appPrefs.getInt("team_guide_y3", 0) == 0
								&& teamList.size() == 0) {
							// 第一次进入该界面时，引导一下
							teamText.post(new Runnable() {

								@Override
								public void run() {
									int[] location = { 0, 0 };
									teamText.getLocationOnScreen(location);
									int statusBarHeight = (int) getStatusBarHeight(); // 不同设备该值不同
									int top = 0;

									// Example: teamText at screen y 400 with a 72 px status bar
									// gives top 328; when the status bar height reads 0, 26 dp
									// converted to pixels is subtracted instead.
									if (statusBarHeight != 0) {
										top = location[1] - statusBarHeight;
									} else {
										top = location[1]
												- ActivityNavigator.dpToPx(
														MyTeam.this, 26f);
									}

									// The guide request goes out on the same action as the badge
									// updates, with type 3 instead of 1.
									Intent intent = new Intent();
									intent.putExtra("type", 3); // 引导动作
									intent.putExtra("top", top); // 团队入口的绝对坐标
									intent.setAction("myteam.action.update.foot.new");
									sendBroadcast(intent);
								}
							});
						}

						// Runs after the rendering above, so the cached list stays visible while
						// the network copy loads.
						if (firstLoad) {
							firstLoad = false;
							loadData();
						}
					}
				});
	}

	/**
	 * 展示团队邀请区域
	 * 
	 * @param data
	 * @throws JSONException
	 */
	private void showInviteSection(JSONObject data) throws JSONException {
		// Takes the data object of a getTeamIndex response, from loadData or TeamUpdateReceiver;
		// invitelist is read only when invitenum is non-zero.
		inviteNum = data.getInt("invitenum");
		hasTeamNews = data.getInt("hasteamnews");
		sendFootUpdate(inviteNum, 1);// 更新首页脚标的新动态数

		if (inviteNum == 0) {
			// 没有任何邀请
			inviteText.setText("我收到的邀请");

			inviteListLayout.setVisibility(View.GONE);
		} else {
			// 如果有，则显示邀请列表
			inviteText.setText(inviteNum + "个新邀请");

			fillInviteList(data.getJSONArray("invitelist"));
		}
	}

	/**
	 * 更新首页tab红点
	 * 
	 * @param invitenum
	 *            邀请数量
	 */
	private void sendFootUpdate(int invitenum, int type) {
		// hasteamnews always carries the current field value, so callers that clear hasTeamNews do
		// so before calling.
		Intent intent = new Intent();
		intent.putExtra("type", type);
		// type = 1 . 邀请数量变化，更新首页脚标的新动态数
		intent.putExtra("invitenum", invitenum); // 更新首页tab上的红点
		intent.putExtra("hasteamnews", hasTeamNews);
		intent.setAction("myteam.action.update.foot.new"); // 给首页发送要刷新角标通知
		sendBroadcast(intent);
	}

	/**
	 * 填充邀请LIST
	 * 
	 * @param array
	 * @throws JSONException
	 */
	public void fillInviteList(final JSONArray array) throws JSONException {
		// Example: a 1080 px wide screen gives names at most 410 px wide (1080 × 0.38 = 410.4,
		// truncated).
		int maxWidth = (int) (getScreenWidth() * 0.38);

		inviteListLayout.setVisibility(View.VISIBLE);
		// Rows are rebuilt from scratch, so a repeat call from the receiver does not duplicate
		// them.
		inviteListLayout.removeAllViews();

		for (int i = 0; i < array.length(); i++) {
			final View view = LayoutInflater.from(this).inflate(
					R.layout.activity_my_team_invite, null);

			final TextView yes = (TextView) view.findViewById(R.id.tv_yes);
			final ImageView yesImage = (ImageView) view
					.findViewById(R.id.iv_yes);
			final TextView ignore = (TextView) view
					.findViewById(R.id.tv_ignore);
			final ImageView ignoreImage = (ImageView) view
					.findViewById(R.id.iv_ignore);

			final TextView status = (TextView) view.findViewById(R.id.tv_status);
			final RelativeLayout layout = (RelativeLayout) view
					.findViewById(R.id.rl_yes);

			TextView name = (TextView) view.findViewById(R.id.tv_name);
			View lineTop = view.findViewById(R.id.v_line_top); // 分隔线

			name.setText(array.getJSONObject(i).getString("teamname"));
			name.setMaxWidth(maxWidth);
			name.setSingleLine();

			// teamId and position are captured per row so each row's listeners act on their own
			// invite.
			final String teamId = array.getJSONObject(i).getString("teamid");

			name.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Bundle bundle = new Bundle();
					bundle.putInt("open_type", 5);
					bundle.putString("teamid", teamId);
					ActivityNavigator.openTeamBaseWithBundle(MyTeam.this,
							bundle);
				}
			});

			final int position = i;
			// For the accept button the tapped label is yes and the other is ignore; the ignore
			// listener passes them the other way round, so handleInviteAction can hide both.
			yes.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// 同意或者忽略当前邀请
					handleInviteAction(array, position, yes, yesImage, view,
							"pass", ignore, status, layout);
				}
			});
			ignore.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// 同意或者忽略当前邀请
					handleInviteAction(array, position, ignore, ignoreImage,
							view, "ignore", yes, status, layout);
				}
			});

			// Only the first row hides its top divider, and its inviteid is kept as lastInviteId
			// so TeamUpdateReceiver can tell whether a broadcast reports a different invite.
			if (i == 0) {
				lineTop.setVisibility(View.GONE);

				lastInviteId = array.getJSONObject(i).getInt("inviteid");
			}

			inviteListLayout.addView(view);
		}
	}

	/**
	 * 同意或者忽略团队邀请
	 * 
	 * @param inviteArray
	 * @param position
	 * @param text
	 */
	public void handleInviteAction(final JSONArray inviteArray,
			final int position, final TextView text, final ImageView image,
			final View itemView, final String action, final TextView tv,
			final TextView status, final RelativeLayout layout) {
		// 开始旋转图片
		showRotatingView(image);

		// The label is blanked while the image spins; a failure or a refusal restores it.
		text.setText("");

		// loadTask now refers to this request, so onDestroy cancels it; the invite id is read from
		// the array on the io thread.
		loadTask = rx.Observable
				.fromCallable(new Callable<JSONObject>() {

					@Override
					public JSONObject call() throws JSONException {
						JSONObject result = null;

						if (action.equals("pass")) {
							result = new ApiClient(MyTeam.this)
									.passToInvite(inviteArray
											.getJSONObject(position)
											.getString("inviteid"));
						} else {
							result = new ApiClient(MyTeam.this)
									.ignoreToInvite(inviteArray
											.getJSONObject(position)
											.getString("inviteid"));
						}

						return result;
					}
				})
				.subscribeOn(Schedulers.io())
				.observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
				.subscribe(new rx.Observer<JSONObject>() {

					@Override
					public void onCompleted() {
					}

					@Override
					public void onError(Throwable e) {
						// The row and both buttons stay in place, so the user can tap again.
						if (action.equals("pass")) {
							text.setText("加入");
						} else {
							text.setText("忽略");
						}

						hideRotatingView(image);
					}

					@Override
					public void onNext(JSONObject response) {
						try {

							hideRotatingView(image);

							// Success needs a non-empty response with errno 0; the row then swaps
							// its buttons for a status text.
							if (response.length() > 0
									&& response.getInt("errno") == 0) {
								text.setVisibility(View.INVISIBLE);
								tv.setVisibility(View.INVISIBLE);
								layout.setVisibility(View.INVISIBLE);
								status.setVisibility(View.VISIBLE);

								if (action.equals("pass")) {
									status.setText("已同意");
								} else {
									status.setText("已忽略");
								}

								// inviteNum is decremented before the broadcast, e.g. 3 invites
								// become 2 on the home badge.
								sendFootUpdate(--inviteNum, 1);

								// After 300 ms the row is removed, the header count rewritten and
								// a full reload run as a refresh, which also redraws the invite
								// list from the server.
								inviteListLayout.postDelayed(new Runnable() {

									@Override
									public void run() {
										inviteListLayout
												.removeView(itemView);

										if (inviteNum == 0) {
											inviteText.setText("我收到的邀请");
										} else {
											inviteText.setText(inviteNum
													+ "个新邀请");
										}

										pendingRefresh = true;
										page = 0;
										loadData();
									}
								}, 300);
							} else {
								text.setText(action.equals("pass") ? "加入" : "忽略");
								showToast(response.getString("errstr"));
							}
						} catch (Exception e) {
							e.printStackTrace();
						}

					}
				});
	}

	/**
	 * Wires the list and pull-to-refresh; it must run before initHeader and loadData, which use
	 * listView and refreshLayout.
	 */
	private void initViews() {
		listView = (PullableListView) findViewById(R.id.lv_team_list);
		refreshLayout = (PtrDefaultHeadlerLayout) findViewById(R.id.srl_my_home_page_refresh);

		// 设置加载监听器
		listView.setOnLoadListener(this);
		refreshLayout.updateHeader("MyTeam", null, R.color.white);
		refreshLayout.disableWhenHorizontalMove(true);
		// 下拉刷新回调
		refreshLayout.setPtrHandler(new in.srain.cube.views.ptr.PtrHandler() {

			// Refresh may start only when the header is the first visible row and not shifted up,
			// and the refresh layout itself allows it.
			@Override
			public boolean checkCanDoRefresh(in.srain.cube.views.ptr.PtrFrameLayout frame, View content,
					View header) {
				// 判断是否能够下拉
				return (headerView.getTop() >= 0)
						&& (listView.getFirstVisiblePosition() == 0)
						&& refreshLayout.getIsCanRefresh();
			}

			@Override
			public void onRefreshBegin(in.srain.cube.views.ptr.PtrFrameLayout frame) {
				// 刷新开始
				pendingRefresh = true;
				// page is reset before each reload; the network pass of loadData then sets it to
				// 1.
				page = 0;
				loadData();
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> listView, View itemView,
					int position, long id) {
				// Position 0 is the header, so tapping position 1 opens teamList index 0 and
				// records that index in selectedIndex for TeamUpdateReceiver.
				if (position > 0 && teamList.size() > 0) {
					Bundle bundle = new Bundle();
					bundle.putInt("open_type", 5);
					bundle.putString("teamid",
							teamList.get(position - 1).get("teamid").toString());
					ActivityNavigator.openTeamBaseWithBundle(MyTeam.this,
							bundle);

					selectedIndex = position - 1;
					// newfeed is parsed from the row map's string form; a non-numeric value throws
					// NumberFormatException.
					lastNewFeed = Integer.parseInt(teamList.get(position - 1)
							.get("newfeed").toString());// 记录当前被点击的新鲜事数量
				}
			}
		});

		listView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning true while the no-team layout is shown consumes every touch, so the
				// list cannot scroll or be tapped then.
				return emptyLayout.isShown();
			}
		});
	}

	/**
	 * 显示引导提示框
	 * 
	 * @param message
	 *            提示框信息
	 */
	public void showTipDialog(String message, String info, final String leftText,
			final String rightText) {
		// Button handling is chosen by the label texts passed in: only the left text 我有邀请码 opens
		// the join dialog and only the right text 重新申请 opens the application form; every click
		// then dismisses the dialog.
		tipDialog = new MessageDialog(this, new MessageDialog.ButtonListener() {

			@Override
			public void onButtonClick(View v) {
				if (leftText.equals("我有邀请码")) {
					if (v.getId() == R.id.left) {

						showJoinDialog();
					}
				}
				if (rightText.equals("重新申请")) {
					if (v.getId() == R.id.right) {

						// -2 makes the next TeamUpdateReceiver broadcast reload the team data.
						selectedIndex = -2;

						Bundle bundle = createBundle(3);
						bundle.putString("invitecode", "");
						ActivityNavigator.openTeamBaseWithBundle(MyTeam.this,
								bundle);
					}
				}

				tipDialog.dismiss();
			}
		}, message, info, leftText, rightText);
		tipDialog.show();
	}

	/**
	 * The dialog is created once and reused; its left button submits the typed code and the right
	 * link opens the application form with an empty invite code.
	 */
	private void showJoinDialog() {
		if (joinDialog == null) {
			joinDialog = new InvitationCodeDialog(this,
					new InvitationCodeDialog.InvitationCodeListener() {
						@Override
						public void onInvitationAction(View view) {
							switch (view.getId()) {
							case R.id.left:
								joinDialog.submitCode();
								break;
							case R.id.right_click:
								Bundle bundle = createBundle(3);
								bundle.putString("invitecode", "");
								ActivityNavigator.openTeamBaseWithBundle(
										MyTeam.this, bundle);

								joinDialog.dismiss();
								break;
							}
						}
					});
		}
		joinDialog.show();

		// After 30 ms the soft keyboard is toggled; being a toggle, it flips whatever state the
		// keyboard is in.
		headerView.postDelayed(new Runnable() {

			@Override
			public void run() {
				InputMethodManager inputMgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				if (inputMgr != null) {
					inputMgr.toggleSoftInput(0,
							InputMethodManager.HIDE_NOT_ALWAYS);
				}

			}
		}, 30);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Cancels only the request loadTask currently points to; unregisterReceiver throws
		// IllegalArgumentException for a receiver that is not registered, which the try catches.
		if (loadTask != null)
			loadTask.unsubscribe();
		try {
			if (updateReceiver != null)
				unregisterReceiver(updateReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
		dismissDialog(tipDialog);
	}

	@Override
	public void onLoad() {
		// 加载更多
		if (result.checkNetStateShowToast(this)) {
			// Only the value 1 starts a page load; zeroing it first means further scroll events do
			// nothing until loadMoreTeams' onError sets it back.
			if (maxPage == 1) {
				maxPage = 0;

				loadMoreTeams();
			}
		}
	}

	/**
	 * 打开创建团队或者组织信息填写界面
	 */
	public Bundle createBundle(int type) {
		// teamstatus travels as a string, and statusinfo is added only for type 3, the type both
		// the reapply button and the join dialog's form link use.
		Bundle bundle = new Bundle();
		bundle.putString("teamname", teamName);
		bundle.putString("refusereason", refuseReason);
		bundle.putString("teamstatus", String.valueOf(teamStatus));
		bundle.putInt("open_type", type);

		if (type == 3) { // 如果是提交信息流程
			bundle.putString("statusinfo", statusInfo);
		}

		return bundle;
	}

	/**
	 * 加载更多团队列表
	 */
	private void loadMoreTeams() {
		// Fetches the next page with ++page on the io thread and, on success, appends it and calls
		// itself again until max_page is 0, so one call walks through all remaining pages; e.g.
		// after page 1 it fetches page 2, then 3, each time replacing loadTask.
		loadTask = rx.Observable
				.fromCallable(new Callable<JSONObject>() {

					@Override
					public JSONObject call() throws JSONException {
						JSONObject resultObject = new ApiClient(
								MyTeam.this)
								.getMyTeamList(++page);

						result.setError(resultObject);// 错误处理

						if (result.isRight()) {
							// From here resultObject is the data object, which is why onNext reads
							// teamlist directly.
							resultObject = resultObject.getJSONObject("data");
							maxPage = resultObject.getInt("max_page");
							if (maxPage == 0) {// 后续没有新的数据了，缓存团队列表
								hasMore = false;
							}
						}

						return resultObject;
					}
				})
				.subscribeOn(Schedulers.io())
				.observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
				.subscribe(new rx.Observer<JSONObject>() {
					@Override
					public void onCompleted() {
					}

					@Override
					public void onError(Throwable e) {
						// The same page is asked again on the next pull.
						page--;
						maxPage = 1;
						listView.showLoading();
						showDefaultNetworkError();
					}

					@Override
					public void onNext(JSONObject response) {
						try {
							if (result.isRight()) {
								// The rows are added here, on the main thread, where the adapter is told at
								// once (response is the data object).
								if (!response.getString("teamlist").equals("[]")) {
									teamList.addAll(JsonUtils.jsonArrayToList(MyTeam.this,
											response.getJSONArray("teamlist")));
								}
								teamAdapter.notifyDataSetChanged();
								if (maxPage == 0) {
									listView.showNoMore();
									appPrefs.edit()
											.putString(
													"share_team_list",
													JsonUtils.listToJsonArray(
															MyTeam.this,
															teamList)
															.toString()).apply();
								} else {
									listView.showLoading();

									loadMoreTeams();
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}

						// A refresh whose load reached this chain is ended here too.
						if (pendingRefresh) {
							pendingRefresh = false;
						}
					}
				});
	}

	/**
	 * 展示本地错误界面
	 */
	private void showEmptyState() {
		// The failure view is inflated only once; later calls just show it again.
		if (emptyViewContainer.getChildCount() == 0) {
			emptyViewContainer.addView(LayoutInflater.from(this).inflate(
					R.layout.empty_view_failed_to_load, null));

			emptyViewContainer.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					showDefaultLoadingDialog();
					emptyViewContainer.setVisibility(View.GONE);

					page = 0;
					loadData();
				}
			});
		}

		// The shown list is emptied so no stale rows remain under the failure view; an adapter is
		// created when no load has succeeded yet.
		teamList.clear();
		if (teamAdapter == null) {
			teamAdapter = new TeamListAdapter(MyTeam.this, teamList, hasMyTeam);
			listView.setAdapter(teamAdapter);
		}

		teamAdapter.notifyDataSetChanged();

		emptyViewContainer.setVisibility(View.VISIBLE);
	}

	/**
	 * Handles the myteam.action.update.myteam broadcast by reading flags that appPrefs holds,
	 * applying each and removing it so it is acted on once, then refreshes the invite section from
	 * the intent extras.
	 */
	private class TeamUpdateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, final Intent intent) {
			// need_update asks for a full reload run as a refresh.
			if (appPrefs.getBoolean("need_update", false)) {
				pendingRefresh = true;
				page = 0;
				loadData(); // 需要更新页面

				appPrefs.edit().remove("need_update").apply();
			}

			boolean control = false;
			// applyCount, when present, becomes newapplynum of row 0, the user's own team when
			// hasMyTeam is set; control then forces the newfeed check below.
			if (!appPrefs.getString("applyCount", "").equals("")) {
				// 尝试更新导航未读数徐标值，action接收不一定成功
				if (teamList.size() > 0) {
					control = true;
					Map<String, Object> map = teamList.get(0);
					map.put("newapplynum", appPrefs.getString("applyCount", "0"));

					teamList.remove(0);
					teamList.add(0, map);
					teamAdapter.notifyDataSetChanged();
				}

				appPrefs.edit().remove("applyCount").apply();
			}
			// These steps run only while selectedIndex records a visit from this screen, and it is
			// reset to -1 at the end.
			if (selectedIndex != -1 && teamAdapter != null) {

				// exit_team removes the opened row; with the last row gone the no-team image is
				// shown.
				if (appPrefs.getBoolean("exit_team", false)) {
					// 如果是退团，则从列表中删除
					teamList.remove(selectedIndex);
					if (teamList.size() == 0) {
						emptyLayout.setVisibility(View.VISIBLE);
						ImageLoader2.loadImage(
								R.drawable.my_team_no_one, emptyImage,
								MyTeam.this);

						if (hasTeamNews > 0 && inviteNum == 0) {
							hasTeamNews = 0;
							sendFootUpdate(inviteNum, 1);
						}
					}

					teamAdapter.notifyDataSetChanged();

					appPrefs.edit().remove("exit_team").apply();
				}
				if (selectedIndex > -1) {
					// 更新tab新鲜事数字标识
					if (lastNewFeed != appPrefs.getInt("my_team_newfeed", 0)
							|| control) {
						if (teamList.size() > 0) {
							// The size check guards against an index left out of range by the
							// removal above.
							if (teamList.size() > selectedIndex) {
								teamList.get(selectedIndex).put(
										"newfeed",
										appPrefs.getInt("my_team_newfeed", 0));

								teamAdapter.notifyDataSetChanged();
							}
							appPrefs.edit().remove("my_team_newfeed").apply();

							// 更新首页脚标
							if (hasTeamNews > 0 && inviteNum == 0) {
								// trueOrFalse ends true only when every row has newfeed 0 and, if
								// the user owns a team, row 0 also has newapplynum 0; only then is
								// the team-news dot cleared.
								boolean trueOrFalse = false;
								for (int i = 0; i < teamList.size(); i++) {
									if (hasMyTeam
											&& i == 0
											&& !teamList.get(i)
													.get("newapplynum")
													.toString().equals("0")) {
										trueOrFalse = false;
										break;
									}

									if (!teamList.get(i).get("newfeed")
											.toString().equals("0")) {
										trueOrFalse = false;
										break;
									}

									trueOrFalse = true;
								}

								if (trueOrFalse) {
									// 将入口红点标识更新
									hasTeamNews = 0;
									sendFootUpdate(inviteNum, 1);
								}
							}
						}
					}
				} else if (selectedIndex == -2) {
					// 重新加载团队信息
					pendingRefresh = true;
					page = 0;
					loadData();
				}

				selectedIndex = -1;
			}

			// Only a positive invitenum with a lastinviteid different from lastInviteId fetches
			// getTeamIndex again.
			int size = intent.getIntExtra("invitenum", 0);
			int id = intent.getIntExtra("lastinviteid", 0);

			if (size > 0) { // 如果邀请数量大于0
				if (id != lastInviteId) {
					// 更新团队邀请
					loadTask = rx.Observable
							.fromCallable(new Callable<JSONObject>() {

								@Override
								public JSONObject call() {
									return new ApiClient(MyTeam.this)
											.getTeamIndex();
								}
							})
							.subscribeOn(Schedulers.io())
							.observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
							.subscribe(new rx.Observer<JSONObject>() {
								@Override
								public void onCompleted() {
								}

								// Failures are ignored and the invite section keeps its previous
								// state.
								@Override
								public void onError(Throwable e) {
								}

								@Override
								public void onNext(JSONObject response) {
									try {
										JSONObject data = response
												.getJSONObject("data");
										// hasteamnews from the intent replaces the server's value
										// before showInviteSection stores and broadcasts it.
										data.put("hasteamnews", intent
												.getIntExtra("hasteamnews", 0));
										showInviteSection(data);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							});
				}
			}

			// Hides an invite list still showing after the count dropped to 0, e.g. once every
			// invite was answered.
			if (inviteNum == 0 && inviteListLayout.isShown()) {
				inviteListLayout.setVisibility(View.GONE);
				inviteText.setText("我收到的邀请");
			}
		}
	}
}
