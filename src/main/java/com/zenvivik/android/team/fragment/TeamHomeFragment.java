/*
 * Shows a team's home page: a list header with team details, notice, member area and a join or
 * publish button, above a paged feed of posts, with a popup menu, an animated send menu and
 * one-time guide overlays. Loading starts in loadTeamInfo, whose success handler binds the header
 * through bindTeamInfo and only then calls loadFeed(1); pull-to-refresh, tapping the new-post
 * count and quitting the team all go back through loadTeamInfo. Network calls run on the io
 * scheduler and deliver to the main thread. Team state is shared with other screens through the
 * activity's requestParams map and the appPrefs preferences. A 60-second poll counts new posts and
 * drives a count view that sits either in the header or in the top bar, depending on scroll
 * position.
 */
package com.zenvivik.android.team.fragment;

import android.os.Build;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.animation.OvershootInterpolator;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvivik.android.R;
import com.zenvivik.android.adapter.TeamHomeAdapter;
import com.zenvivik.android.activity.TeamBase;
import com.zenvivik.android.activitys.BaseActivity;
import com.zenvivik.android.appwidget.ApiClient;
import com.zenvivik.android.appwidget.ActivityNavigator;
import com.zenvivik.android.dialog.MessageDialog;
import com.zenvivik.android.dialog.PostDetailDialog;
import com.zenvivik.android.jude95.PtrDefaultHeadlerLayout;
import com.zenvivik.android.fragment.BaseFragment;
import com.zenvivik.android.util.ImageLoader2;
import com.zenvivik.android.util.JsonUtils;
import com.zenvivik.android.view.PullableListView;

import rx.Subscription;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnLoadListener so that the list's load-more trigger calls onLoad, which requests the
 * next feed page.
 */
public class TeamHomeFragment extends BaseFragment implements
		PullableListView.OnLoadListener {

	/**
	 * Host activity, cast in initContent; its requestParams map is the string store that every
	 * method here reads and writes for team state.
	 */
	private TeamBase teamActivity;

	/**
	 * Team name in the header; the scroll listener does nothing until this is non-null, which
	 * happens together with headerView in initHeader.
	 */
	private TextView teamNameText;
	private ImageView newLoadingImage, loadingImage, newLoadingTopImage,
			joinIconImage;
	private LinearLayout editLayout, locationLayout, personaliseLayout,
			noPermissionLayout, statusLayout, editNoticeLayout,
			viewStatisticsLayout, commonLayout;
	private View contentRightView, contentLeftView;
	private TextView newCountText, newCountTopText, locationText, contentText,
			joinText, levelNewsText, manageMemberText, newApplyCountText;
	private TextView memberCountText, managerTagText;
	private ImageView commonAvatar;
	private View headerView;
	private View commonLine;
	private RelativeLayout editClickLayout, joinLayout, manageMemberLayout;
	private LinearLayout manageTeam1Layout, manageTeam2Layout, sendTopicLayout,
			shareThreadLayout, sendMessageLayout, memorabiliaLayout;
	private LinearLayout menuMainLayout;
	private RelativeLayout noticeLayout;
	private TextView noticeText;
	/**
	 * Collapsed and expanded forms of a notice longer than two lines, built in showNotice; each
	 * ends in a clickable tail that swaps the TextView to the other form.
	 */
	private SpannableStringBuilder noticeCollapsedText, noticeExpandedText;
	private boolean noticeExpanded = false;
	private ImageView menuImage;
	private PullableListView listView;
	private FrameLayout guideFrame, emptyFrame;
	private FrameLayout sendMenuFrame;
	private PostDetailDialog popupMenu;
	private TeamHomeAdapter feedAdapter;
	/**
	 * Subscription of the 60-second new-post poll; unsubscribed in onDestroyView.
	 */
	private Subscription newFeedTimer;
	/**
	 * True once a poll has reported new posts; cleared by finishRefresh and by tapping the count.
	 * The scroll listener and showNewFeedBanner only move the count view while it is true.
	 */
	private boolean hasNewFeed = false;
	private boolean newFeedBannerShown = false; // new feed banner是否正在显示
	/**
	 * Backing list of the feed adapter; it is changed only on the main thread, cleared for page 1
	 * and when the user quits the team.
	 */
	private List<Map<String, Object>> feedList = new ArrayList<>();
	/**
	 * Last feed page requested; loadFeed(1) resets it to 1 and onLoad advances it before each
	 * further request.
	 */
	private int feedPage = 0;
	/**
	 * max_page from the latest successful feed reply, written on the io thread inside loadFeed. A
	 * value of 0 puts the no-more footer on the list, and onLoad requests another page only when
	 * it is 1.
	 */
	private int maxPage = 0;
	/**
	 * lastfeedcount from the latest successful page-1 reply; every poll sends it with the
	 * getNewFeedCount request.
	 */
	private int lastFeedCount = 0;
	/**
	 * True while a pull or count-tap refresh is running. It makes setupSendMenu return early,
	 * keeps loadFeed from showing the guide and lets bindTeamInfo save the share list;
	 * finishRefresh clears it.
	 */
	private boolean refreshing = false;

	private PtrDefaultHeadlerLayout refreshLayout;

	private MessageDialog confirmDialog;
	/**
	 * Set on the first bind with canadd 2, whether refreshing or not. Because saveShareTeamList
	 * needs it false, the team is appended at most once per instance, and only if that first bind
	 * came from a refresh.
	 */
	private boolean shareTeamDone = false;

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_team_home;
	}

	@Override
	protected void initContent(View view, Bundle savedInstanceState) {
		// The cast requires the host to be a TeamBase; requestParams and the loading, toast and
		// fragment helpers used throughout come from it.
		teamActivity = (TeamBase) getActivity();
		// initHomeViews must run before initHeader, because initHeader adds the header to listView,
		// which initHomeViews looks up. The info load comes after both because bindTeamInfo fills the
		// header's views.
		initHomeViews(view);
		initHeader();
		loadTeamInfo();

		// The poll runs from here until onDestroyView; its first tick comes 60 seconds after this
		// call.
		startNewFeedPolling();
	}

	private void initHomeViews(View view) {
		guideFrame = (FrameLayout) view.findViewById(R.id.fl_guide);
		sendMenuFrame = (FrameLayout) view.findViewById(R.id.fl_send_menu);
		levelNewsText = (TextView) view.findViewById(R.id.level_news);
		joinText = (TextView) view.findViewById(R.id.tv_yes);
		joinIconImage = (ImageView) view.findViewById(R.id.iv_yes);
		loadingImage = (ImageView) view.findViewById(R.id.iv_loading);
		joinLayout = (RelativeLayout) view.findViewById(R.id.rl_yes);
		// Stays hidden until bindTeamInfo has chosen the button's text, icon and click action from
		// ismyteam and canadd.
		joinLayout.setVisibility(View.GONE);

		listView = (PullableListView) view.findViewById(R.id.lv_team_list);
		newCountTopText = (TextView) view.findViewById(R.id.tv_new_count);
		newLoadingTopImage = (ImageView) view.findViewById(R.id.iv_new_loading);
		menuImage = (ImageView) view.findViewById(R.id.iv_menu);

		// This fragment receives the list's load-more trigger in onLoad.
		listView.setOnLoadListener(this);
		refreshLayout = (PtrDefaultHeadlerLayout) view
				.findViewById(R.id.srl_my_home_page_refresh);
		refreshLayout.updateHeader("TeamHome", null, R.color.white);
		// Horizontal swipes do not start a pull, so sideways gestures inside list rows are not
		// taken over by the refresh layout.
		refreshLayout.disableWhenHorizontalMove(true);
		refreshLayout.setPtrHandler(new in.srain.cube.views.ptr.PtrHandler() {

			@Override
			public boolean checkCanDoRefresh(in.srain.cube.views.ptr.PtrFrameLayout frame, View content, View header) {
				// A pull starts a refresh only when the header is not scrolled up at all (top at
				// or below the list top), the first row is visible and the layout itself allows
				// refreshing; otherwise the gesture scrolls the list.
				return headerView.getTop() >= 0
						&& listView.getFirstVisiblePosition() == 0
						&& refreshLayout.getIsCanRefresh();
			}

			@Override
			public void onRefreshBegin(in.srain.cube.views.ptr.PtrFrameLayout frame) {
				// Set before loading so that bindTeamInfo and setupSendMenu see a refresh in
				// progress and finishRefresh resets the count views when the chain ends.
				refreshing = true;
				loadTeamInfo();
			}
		});

		menuImage.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The menu icon toggles: a tap while the popup is open dismisses it instead of
				// building a new one.
				if (popupMenu != null && popupMenu.isShowing()) {
					popupMenu.dismiss();
				} else {
					// canAdd is "1" only for a non-owner whose canadd is "2"; owners and everyone
					// else get "0". Example: ismyteam "0" and canadd "2" give "1", so the third
					// item asks to quit; with ismyteam "1" the third item opens
					// TeamMemorabiliaFragment.
					final String canAdd = teamActivity.requestParams.get("ismyteam")
							.equals("1") ? "0" : (teamActivity.requestParams
							.get("canadd").equals("2") ? "1" : "0");
					// The popup is rebuilt on every open, so canAdd and teamnewsnum come from
					// requestParams as they are at that tap.
					popupMenu = new PostDetailDialog(
							teamActivity,
							R.style.ThreadSuccessDialog,
							new PostDetailDialog.ItemClickListener() {
								@Override
								public void onItemClick(View itemView) {
									switch (itemView.getId()) {
									case R.id.ll_titile_popup_item1: {
										popupMenu.dismiss();
										teamActivity
												.addFragment(new TeamDescriptionFragment());
										break;
									}
									case R.id.ll_titile_popup_item2: {
										teamActivity
												.addFragment(new TeamMemorabiliaFragment());
										popupMenu.dismiss();
										break;
									}
									case R.id.ll_titile_popup_item3: {
										// Only a non-owner member gets the quit confirmation; its
										// right-hand button calls quitTeam, and either button
										// closes the dialog.
										if (canAdd.equals("1")) {
											confirmDialog = new MessageDialog(
													teamActivity,
													new MessageDialog.ButtonListener() {
														@Override
														public void onButtonClick(
																View view) {
															if (view.getId() == R.id.right) {
																quitTeam();
															}
															confirmDialog
																	.dismiss();
														}
													}, "退出该团队", "", "取消",
													"确定");
											confirmDialog.show();
										} else {
											teamActivity
													.addFragment(new TeamMemorabiliaFragment());
										}
										popupMenu.dismiss();
										break;
									}
									default:
										break;
									}
								}
							}, "退出团队", canAdd,
							teamActivity.requestParams.get("teamnewsnum"));
					// Gravity is set on the window attributes after construction and before show,
					// so the popup opens at the top right.
					popupMenu.getWindow().getAttributes().gravity = Gravity.TOP
							| Gravity.RIGHT;
					popupMenu.show();
				}
			}
		});
		listView.setOnScrollListener(new OnScrollListener() {

			// Both thresholds are converted from dp once per listener: the title appears after the
			// header top passes 40dp above the list, and the count moves to the top bar once the
			// header bottom is under 38dp.
			int topThreshold = ActivityNavigator.dpToPx(teamActivity, 40.0F);
			int bottomThreshold = ActivityNavigator.dpToPx(teamActivity, 38.0F);
			// Remembers whether the title is showing, so visibility changes only when the
			// threshold is crossed rather than on every scroll event.
			boolean topShown = false;

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				if (teamNameText != null) {
					int top = headerView.getTop();
					int bottom = headerView.getBottom();
					// top turns negative as the header scrolls up. Example with 40dp = 80px: top
					// -100 shows the title, top -50 hides it, and exactly -80 matches neither
					// branch and leaves it unchanged.
					if (!topShown && top < -topThreshold) {
						topShown = true;
						titleText.setVisibility(View.VISIBLE);
					} else if (topShown && top > -topThreshold) {
						topShown = false;
						titleText.setVisibility(View.INVISIBLE);
					}

					// Placement only changes while a poll has reported new posts. Example with
					// 38dp = 76px: bottom 50 shows the top-bar copy, bottom 120 shows the header
					// copy and keeps contentText and its two side views hidden.
					if (hasNewFeed) {
						if (!newFeedBannerShown && bottom < bottomThreshold) {

							newFeedBannerShown = true;
							newCountTopText.setVisibility(View.VISIBLE);
							newCountText.setVisibility(View.GONE);
						} else if (newFeedBannerShown
								&& bottom > bottomThreshold) {

							newFeedBannerShown = false;
							newCountTopText.setVisibility(View.GONE);
							newCountText.setVisibility(View.VISIBLE);
							contentLeftView.setVisibility(View.GONE);
							contentRightView.setVisibility(View.GONE);
							contentText.setVisibility(View.GONE);
						}
					}
				}
			}
		});
	}

	private void quitTeam() {
		// Shows a loading indicator that both onNext and onError hide again.
		teamActivity.showLoading("退出中");

		// Like every request in this class, the result replaces the shared subscription field,
		// which therefore holds only the latest request.
		subscription = rx.Observable.fromCallable(new Callable<JSONObject>() {
			@Override
			public JSONObject call() {
				JSONObject json = null;
				ApiClient client = new ApiClient(teamActivity);
				json = client.quitTeam(teamActivity.requestParams.get("teamid"));
				return json;
			}
		}).subscribeOn(rx.schedulers.Schedulers.io())
				.observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
				.subscribe(new rx.Observer<JSONObject>() {
					@Override
					public void onCompleted() { // 接收完成
					}

					@Override
					public void onError(Throwable e) { // 接收错误
						// A failed request only removes the loading indicator; no message is
						// shown.
						teamActivity.hideLoading();
					}

					@Override
					public void onNext(JSONObject json) {
						teamActivity.hideLoading();
						try {
							if (json != null) {
								if (json.getInt("errno") == 0) {
									// On success the old feed is dropped at once, so the posts
									// disappear before the reload completes.
									feedList.clear();
									if (feedAdapter != null) {
										feedAdapter.notifyDataSetChanged();
									}

									// Storing an empty join_team_canadd makes the key present, so
									// the bindTeamInfo that follows overwrites it with the fresh
									// canadd.
									teamActivity.requestParams.put(
											"join_team_canadd", "");
									// loadTeamInfo only starts the request here; its reply is
									// delivered later on the main thread, after this handler has
									// finished, so requestParams still holds this team's teamid
									// below.
									loadTeamInfo();

									BaseActivity.appPrefs.edit()
											.putBoolean("exit_team", true)
											.apply();
									teamActivity.showShortToast(json
											.getString("errstr"));

									// share_team_list holds a JSON array of team maps, and the
									// first entry whose teamid matches the current team is
									// removed. The list is written back only when it was
									// non-empty. Example: three saved teams with this team second
									// leave two.
									String shareList = BaseActivity.appPrefs.getString(
											"share_team_list", "");
									if (!shareList.equals("")) {
										List<Map<String, Object>> teamList = JsonUtils
												.jsonArrayToList(
														teamActivity,
														new JSONArray(shareList));
										if (teamList.size() > 0) {
											for (int i = 0; i < teamList.size(); i++) {
												if (teamList
														.get(i)
														.get("teamid")
														.equals(teamActivity.requestParams
																.get("teamid"))) {
													teamList.remove(i);
													break;
												}
											}
											BaseActivity.appPrefs.edit()
													.putString(
															"share_team_list",
															JsonUtils
																	.listToJsonArray(
																			teamActivity,
																			teamList)
																	.toString())
													.apply();
										}
									}
								} else {
									teamActivity.showToast(
											json.getString("errstr"));
								}
							} else {
								teamActivity.showDefaultNetworkError();
							}
						} catch (Exception e) {
							// Any JSON error, including one from the share-list parse, is only
							// printed; the earlier steps of the success path have already run by
							// then.
							e.printStackTrace();
						}
					}
				});
	}

	/**
	 * Fetches the team's basic info. Success binds the header and then loads feed page 1, so the
	 * feed request starts only after the header is bound; each failure path (error, non-zero
	 * errno, null reply, exception) closes the pull header, resets refresh state and shows the
	 * load-error and network-error views.
	 */
	private void loadTeamInfo() {
		subscription = rx.Observable.fromCallable(new Callable<JSONObject>() {
			@Override
			public JSONObject call() {
				JSONObject json = null;
				ApiClient client = new ApiClient(teamActivity);
				json = client.getTeamBasicInfo(teamActivity.requestParams
						.get("teamid"));
				return json;
			}
		}).subscribeOn(rx.schedulers.Schedulers.io())
				.observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
				.subscribe(new rx.Observer<JSONObject>() {
					@Override
					public void onCompleted() { // 接收完成
					}

					@Override
					public void onError(Throwable e) { // 接收错误
						refreshLayout.refreshComplete();
						finishRefresh();
						teamActivity.showLoadError("");
						teamActivity.showDefaultNetworkError();
					}

					@Override
					public void onNext(JSONObject json) {
						try {
							if (json != null) {
								if (json.getInt("errno") == 0) {
									// A JSONException from bindTeamInfo, such as a missing key,
									// lands in the catch below and is handled as a failed load;
									// loadFeed is then not called.
									bindTeamInfo(json.getJSONObject("data"));
									loadFeed(1);
								} else {
									refreshLayout.refreshComplete();
									finishRefresh();
									teamActivity.showLoadError("");
									teamActivity.showDefaultNetworkError();
								}
							} else {
								refreshLayout.refreshComplete();
								finishRefresh();
								teamActivity.showLoadError("");
								teamActivity.showDefaultNetworkError();
							}
						} catch (Exception e) {
							refreshLayout.refreshComplete();
							finishRefresh();
							teamActivity.showLoadError("");
							teamActivity.showDefaultNetworkError();
							e.printStackTrace();
						}
					}
				});
	}

	/**
	 * Fetches one feed page. The request happens inside the callable; the observer clears feedList
	 * for page 1, appends the new items, rebinds the adapter and updates footer, empty state and
	 * guide.
	 */
	private void loadFeed(final int page) {
		// Only page 1 resets feedPage; later page numbers were already counted by onLoad's
		// ++feedPage.
		if (page == 1) {
			feedPage = page;
		}

		// Part of the reply is read inside the callable, so a JSONException thrown there reaches
		// onError instead of onNext.
		subscription = rx.Observable.fromCallable(new Callable<JSONObject>() {
			@Override
			public JSONObject call() throws JSONException {
				JSONObject json = null;
				ApiClient client = new ApiClient(teamActivity);
				json = client.getTeamFeedList(
						teamActivity.requestParams.get("teamid"), page);
				// Runs on the io thread before the observer sees the reply: for errno 0 it records
				// lastfeedcount and clears my_team_newfeed on page 1, and sets maxPage for any
				// page.
				if (json != null && json.getInt("errno") == 0) {
					if (page == 1) {
						lastFeedCount = json.getJSONObject("data").getInt(
								"lastfeedcount");
						BaseActivity.appPrefs.edit().remove("my_team_newfeed").apply();
					}
					maxPage = json.getJSONObject("data").getInt("max_page");
				}
				return json;
			}
		}).subscribeOn(rx.schedulers.Schedulers.io())
				.observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
				.subscribe(new rx.Observer<JSONObject>() {
					@Override
					public void onCompleted() { // 接收完成
					}

					@Override
					public void onError(Throwable e) { // 接收错误
						// A failed request closes the pull header and resets refresh state but
						// leaves feedList and the adapter untouched.
						refreshLayout.refreshComplete();
						finishRefresh();
					}

					@Override
					public void onNext(JSONObject json) {
						// refreshComplete comes first so the pull header closes for every reply,
						// including error replies and ones that throw below.
						refreshLayout.refreshComplete();
						try {
							if (json != null) {
								// errno 2 is displayed like success. Only errno 0 appends, so with
								// errno 2 feedList keeps its earlier contents.
								if (json.getInt("errno") == 0
										|| json.getInt("errno") == 2) {
									// The list changes here, on the main thread, where it is told at once.
									if (json.getInt("errno") == 0) {
										if (page == 1) {
											feedList.clear();
										}
										feedList.addAll(JsonUtils.jsonArrayToList(teamActivity,
												json.getJSONObject("data").getJSONArray("feedlist")));
									}
									// Page 1 and the first load build a new adapter over the same
									// feedList; later pages reuse the existing adapter and rely on
									// notifyDataSetChanged below.
									if (feedAdapter == null || page == 1) {
										feedAdapter = new TeamHomeAdapter(
												teamActivity, feedList,
												TeamHomeFragment.this);
										listView.setAdapter(feedAdapter);
									}
									// maxPage was set by the callable only for errno 0; with errno
									// 2 the previous value decides. 0 shows the no-more footer,
									// any other value the loading footer.
									if (maxPage == 0) {
										listView.showNoMore();
									} else {
										listView.showLoading();
									}

									// The empty view lives inside the header, so it can show above
									// an empty list; the footer is hidden and the hint text
									// differs for the team owner.
									if (page == 1 && feedList.size() == 0) {
										listView.hideFootView();

										if (teamActivity.requestParams
												.get("ismyteam").equals("1")) {
											showEmpty(
													teamActivity,
													R.drawable.team_home_empty,
													"暂无内容",
													"团队长可以转发好文章到团队，发布重要的问答或者留言给全体成员");
										} else {
											showEmpty(
													teamActivity,
													R.drawable.team_home_empty,
													"暂无内容",
													"销售路上的疑问让大家帮你解答，快去提问吧!");
										}

										emptyFrame.setVisibility(View.VISIBLE);
									} else {
										emptyFrame.setVisibility(View.GONE);
									}
									feedAdapter.notifyDataSetChanged();

									// Guide y4 is only attempted on non-refresh loads by the
									// owner; showGuide also checks its preference flag, so it
									// appears once.
									if (!refreshing && teamActivity.requestParams.get("ismyteam").equals("1")) {
										// 帖子刷新完毕之后显示引导
										showGuide(false);
									}
								} else {
									teamActivity.showToast(
											json.getString("errstr"));
								}
							} else {
								// A null reply means the request itself failed; a network error is
								// shown and feedList keeps its contents.
								teamActivity.showDefaultNetworkError();
							}

							// finishRefresh runs for null, error and success replies alike, but is
							// skipped when an exception escapes from the block above.
							finishRefresh();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
	}

	/**
	 * Shows one of two one-time overlays in guideFrame, each gated by a preference flag that is
	 * set to 1 when it is shown. Guide y4 is for the owner after the feed loads (fromMenu false);
	 * guide y5 appears when the send-menu animation ends (fromMenu true), with its picture chosen
	 * by ismyteam.
	 */
	private void showGuide(boolean fromMenu) {
		if (BaseActivity.appPrefs.getInt("team_guide_y4", 0) == 0
				&& teamActivity.requestParams.get("ismyteam").equals("1")
				&& !fromMenu) {
			// The overlay is built in a runnable posted to manageMemberLayout rather than inline,
			// so the row's screen position is read later on the main thread.
			manageMemberLayout.post(new Runnable() {
				@Override
				public void run() {
					View guideView = LayoutInflater.from(teamActivity).inflate(
							R.layout.fragment_team_home_guide, null);

					final RelativeLayout layout = (RelativeLayout) guideView
							.findViewById(R.id.rl_team_guide_y4);
					View view = guideView.findViewById(R.id.v_team_guide_y4);
					ImageLoader2.loadImage(
							R.drawable.team_guide_y4,
							(ImageView) guideView
									.findViewById(R.id.iv_team_guide_y4),
							teamActivity);

					// The spacer above the guide picture is sized to the row's on-screen y minus
					// 25dp. Example at 2px per dp: a row at y 900 gives 900 - 50 = 850px.
					int[] location = new int[] { 0, 0 };
					manageMemberLayout.getLocationOnScreen(location);
					int statusBarHeight = (int) teamActivity
							.getStatusBarHeight();

					// View Height
					view.getLayoutParams().height = location[1]
							- ActivityNavigator.dpToPx(teamActivity, 25.0F);
					view.requestLayout();

					// Tapping hides the overlay but leaves guideView in guideFrame, so a later y5
					// guide reuses it as child 0.
					layout.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							layout.setVisibility(View.GONE);
							guideFrame.setVisibility(View.GONE);
						}
					});

					layout.setVisibility(View.VISIBLE);
					guideFrame.setVisibility(View.VISIBLE);

					guideFrame.addView(guideView);
				}
			});

			// The flag is stored right away, before the posted runnable runs, so a second call
			// cannot queue y4 again.
			BaseActivity.appPrefs.edit().putInt("team_guide_y4", 1).apply();
		} else if (BaseActivity.appPrefs.getInt("team_guide_y5", 0) == 0 && fromMenu) {
			View guideView;
			// Reuses the guide view left by y4 if there is one, otherwise inflates and adds a new
			// one, so guideFrame holds a single guide view.
			if (guideFrame.getChildCount() > 0) {
				guideView = guideFrame.getChildAt(0);
			} else {
				guideView = LayoutInflater.from(teamActivity).inflate(
						R.layout.fragment_team_home_guide, null);
				guideFrame.addView(guideView);
			}

			RelativeLayout layout;

			// Non-owners ("0") get the y5 picture; any other ismyteam value gets the y5_1 picture.
			if (teamActivity.requestParams.get("ismyteam").equals("0")) {
				layout = (RelativeLayout) guideView
						.findViewById(R.id.rl_team_guide_y5);
				ImageLoader2.loadImage(R.drawable.team_guide_y5,
						(ImageView) guideView.findViewById(R.id.iv_team_guide_y5),
						teamActivity);
			} else {
				layout = (RelativeLayout) guideView
						.findViewById(R.id.rl_team_guide_y5_1);
				ImageLoader2.loadImage(R.drawable.team_guide_y5_1,
						(ImageView) guideView
								.findViewById(R.id.iv_team_guide_y5_1),
						teamActivity);
			}
			final RelativeLayout guideLayout = layout;
			layout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					guideLayout.setVisibility(View.GONE);
					// Dismissing y5 removes the guide view entirely, unlike dismissing y4.
					guideFrame.removeAllViews();
					guideFrame.setVisibility(View.GONE);
				}
			});
			layout.setVisibility(View.VISIBLE);
			guideFrame.setVisibility(View.VISIBLE);
			BaseActivity.appPrefs.edit().putInt("team_guide_y5", 1).apply();
		}
	}

	/**
	 * Ends a refresh started by a pull or by tapping the count: hides both count views and the
	 * spinner, restores contentText and its two side views, and clears both banner flags.
	 * refreshing is cleared whether or not a refresh was running.
	 */
	private void finishRefresh() {
		if (refreshing) {
			newCountText.setVisibility(View.GONE);
			newCountTopText.setVisibility(View.GONE);
			teamActivity.hideRotatingView(newLoadingImage);
			contentText.setVisibility(View.VISIBLE);
			contentLeftView.setVisibility(View.VISIBLE);
			contentRightView.setVisibility(View.VISIBLE);
			// reset new feed banner
			newFeedBannerShown = false;
			hasNewFeed = false;
		}
		refreshing = false;
	}

	/**
	 * Copies the team info into requestParams as strings, then sets up the header. Each getString
	 * throws JSONException on a missing key, which stops binding partway and is treated by
	 * loadTeamInfo as a failed load. Later checks compare these strings with values such as "0",
	 * "1", "2" and "4".
	 */
	private void bindTeamInfo(final JSONObject json) throws JSONException {
		teamActivity.requestParams.put("username", json.getString("username"));
		teamActivity.requestParams.put("teamid", json.getString("teamid"));
		teamActivity.requestParams.put("teamname", json.getString("teamname"));
		teamActivity.requestParams.put("avatar", json.getString("avatar"));
		teamActivity.requestParams.put("ismyteam", json.getString("ismyteam"));
		teamActivity.requestParams.put("areaid", json.getString("areaid"));
		teamActivity.requestParams.put("cityid", json.getString("cityid"));
		teamActivity.requestParams.put("provinceid",
				json.getString("provinceid"));
		teamActivity.requestParams.put("areastr", json.getString("areastr"));
		teamActivity.requestParams.put("description",
				json.getString("description"));
		teamActivity.requestParams.put("leadername",
				json.getString("leadername"));
		teamActivity.requestParams.put("notices", json.getString("notices"));
		teamActivity.requestParams.put("taglist", json.getString("taglist"));
		teamActivity.requestParams.put("usernum", json.getString("usernum"));
		teamActivity.requestParams.put("canapply", json.getString("canapply"));
		teamActivity.requestParams.put("usercansee",
				json.getString("usercansee"));
		teamActivity.requestParams.put("cansee", json.getString("cansee"));
		teamActivity.requestParams.put("canadd", json.getString("canadd"));
		teamActivity.requestParams.put("teamnewsnum",
				json.getString("teamnewsnum"));
		teamActivity.requestParams.put("teamstatus",
				json.getString("teamstatus"));
		teamActivity.requestParams.put("refusereason",
				json.getString("refusereason"));
		teamActivity.requestParams.put("starttime", json.getString("starttime"));

		// join_team_canadd is only refreshed when the key already exists, as quitTeam and
		// applyJoinTeam create it.
		if (teamActivity.requestParams.containsKey("join_team_canadd")) {
			teamActivity.requestParams.put("join_team_canadd",
					json.getString("canadd"));
		}

		// For non-owners canadd picks the button: 0 not allowed, 2 member (publish), 4 application
		// pending, 1 may apply. The full-team check comes before 1, so a full team shows the full
		// text even when canadd is 1, and in that case the icon is left as it was.
		int canAdd = json.getInt("canadd");
		if (json.getInt("ismyteam") == 0) {
			// Button
			if (canAdd == 0) {
				joinText.setText("不允许加入");
				joinIconImage
						.setImageResource(R.drawable.gray_cacaca_radius_10px_rectangle);
			} else if (canAdd == 2) {
				// save this team to share_team_list
				if (refreshing && !shareTeamDone) {
					// Only a refresh that finds the user is now a member sets need_update in
					// preferences and saves the team; shareTeamDone prevents a second save.
					BaseActivity.appPrefs.edit().putBoolean("need_update", true).apply();
					saveShareTeamList();
				}
				shareTeamDone = true;
				joinText.setText("发布");
				joinIconImage
						.setImageResource(R.drawable.blue_6c9ed6_radius_10px_rectangle);
				// Send Menu
				setupSendMenu(json);
			} else if (canAdd == 4) {
				joinText.setText("申请中");
				joinIconImage
						.setImageResource(R.drawable.gray_cacaca_radius_10px_rectangle);
			} else if (json.getInt("usernum") == json.getInt("allowusernum")) {
				joinText.setText("成员已满，无法加入");
			} else if (canAdd == 1) {
				joinText.setText("申请加入");
				joinIconImage
						.setImageResource(R.drawable.blue_6c9ed6_radius_10px_rectangle);
			}

			// click
			joinLayout.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View view) {
					try {
						// Reads canadd from the json captured at bind time, not from
						// requestParams, so it reflects this reply until the next bind. 2 opens
						// the send menu, 1 starts an application with the spinner on loadingImage,
						// other values do nothing.
						if (json.getInt("canadd") == 2) {
							showSendMenu();
						} else if (json.getInt("canadd") == 1) {
							teamActivity.showRotatingView(loadingImage);
							applyJoinTeam();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		} else {
			// Owners get the publish button and the send menu regardless of canadd.
			joinText.setText("发布");
			joinIconImage
					.setImageResource(R.drawable.blue_6c9ed6_radius_10px_rectangle);

			// click
			joinLayout.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View view) {
					showSendMenu();
				}
			});

			// Send Menu
			setupSendMenu(json);
		}

		// Made visible only after one of the branches above has set its text and click action.
		joinLayout.setVisibility(View.VISIBLE);

		teamNameText.setText(json.getString("teamname"));
		titleText.setText(json.getString("teamname"));
		// The title bar gets the team name but stays invisible until the scroll listener reveals
		// it.
		titleText.setVisibility(View.INVISIBLE);
		if (json.getInt("ismyteam") == 0) {
			editLayout.setVisibility(View.GONE);
		} else {
			// click
			OnClickListener teamHeaderClick = new OnClickListener() {
				@Override
				public void onClick(View view) {
					// The owner's header tap depends on teamstatus, read from requestParams at tap
					// time: 1 opens the editor, 4 shows an under-review notice, 6 shows the
					// refusal reason with a button that opens the editor, and other statuses do
					// nothing.
					if (teamActivity.requestParams.get("teamstatus")
							.equals("1")) {
						teamActivity.requestParams.put("title_text", "修改团队信息");
						teamActivity.addFragment(new CreateTeamFragment());
					} else if (teamActivity.requestParams.get("teamstatus")
							.equals("4")) {
						// 审核中状态
						confirmDialog = new MessageDialog(teamActivity,
								new MessageDialog.ButtonListener() {
									@Override
									public void onButtonClick(View view) {
										confirmDialog.dismiss();
									}
								}, "团队信息审核中，请耐心等待", "客服微信：service_example",
								"", "知道了");
						confirmDialog.show();
					} else if (teamActivity.requestParams.get("teamstatus")
							.equals("6")) {
						confirmDialog = new MessageDialog(teamActivity,
								new MessageDialog.ButtonListener() {
									@Override
									public void onButtonClick(View view) {
										confirmDialog.dismiss();
										teamActivity.requestParams.put(
												"title_text", "修改团队信息");
										teamActivity
												.addFragment(new CreateTeamFragment());
									}
								},
								"审核未通过",
								"失败原因："
										+ teamActivity.requestParams
												.get("refusereason"), "",
								"重新修改");
						confirmDialog.show();
					}
				}
			};
			editClickLayout.setOnClickListener(teamHeaderClick);

			// A teamnewsnum above 0 is shown as a badge; 0 or less hides it.
			if (json.getInt("teamnewsnum") > 0) {
				levelNewsText.setVisibility(View.VISIBLE);
				levelNewsText.setText(json.getString("teamnewsnum"));
			} else {
				levelNewsText.setVisibility(View.GONE);
			}
		}

		// An empty areastr hides the location row.
		if (json.getString("areastr").equals("")) {
			locationLayout.setVisibility(View.GONE);
		} else {
			locationLayout.setVisibility(View.VISIBLE);
			locationText.setText(json.getString("areastr"));
		}

		parseTags(json.get("taglist").toString());

		// usercansee is captured now, so a change takes effect only at the next bind; the member
		// row opens MemberListFragment only when it is 1.
		final int i1 = json.getInt("usercansee");
		personaliseLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if (i1 == 1) {
					teamActivity.addFragment(new MemberListFragment());
				}
			}
		});
		fillMemberInfo(json);

		showNotice(json.getString("notices"));
	}

	/**
	 * Returns true only when canadd is "2". Otherwise it shows the dialog for that state, with
	 * target appended to the message, and returns false; a value outside 0, 1, 2 and 4 shows
	 * nothing. Example: canadd "1" opens a dialog whose right button reads "申请加入".
	 */
	public boolean checkCanAdd(String target) {
		if (teamActivity.requestParams.get("canadd").equals("0")) {
			showDialog("只允许该团队成员参与" + target, "", "", "知道了");
		} else if (teamActivity.requestParams.get("canadd").equals("1")) {
			showDialog("加入之后，才能参与" + target, "", "取消", "申请加入");
		} else if (teamActivity.requestParams.get("canadd").equals("2")) {
			return true;
		} else if (teamActivity.requestParams.get("canadd").equals("4")) {
			showDialog("申请已提交，团队长通过后才能参与" + target, "", "", "知道了");
		}
		return false;
	}

	/**
	 * Every dialog built here calls applyJoinTeam when its right-hand button is pressed, and both
	 * buttons dismiss it.
	 */
	private void showDialog(String title, String content, String left,
			String right) {
		confirmDialog = new MessageDialog(teamActivity,
				new MessageDialog.ButtonListener() {
					@Override
					public void onButtonClick(View view) {
						if (view.getId() == R.id.right) {
							applyJoinTeam();
						}
						confirmDialog.dismiss();
					}
				}, title, content, left, right);
		confirmDialog.show();
	}

	/**
	 * Sends a join application for the current team. On success the button shows the pending state
	 * and both canadd and join_team_canadd become "4", so checkCanAdd then shows the pending
	 * message.
	 */
	public void applyJoinTeam() {
		subscription = rx.Observable.fromCallable(new Callable<JSONObject>() {
			@Override
			public JSONObject call() {
				JSONObject json = null;
				ApiClient client = new ApiClient(teamActivity);
				json = client.applyJoinTeam(teamActivity.requestParams
						.get("teamid"));
				return json;
			}
		}).subscribeOn(rx.schedulers.Schedulers.io())
				.observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
				.subscribe(new rx.Observer<JSONObject>() {
					@Override
					public void onCompleted() { // 接收完成
					}

					@Override
					public void onError(Throwable e) { // 接收错误
						teamActivity.showDefaultNetworkError();
						teamActivity.hideRotatingView(loadingImage);
					}

					@Override
					public void onNext(JSONObject json) {
						try {
							// Hidden first so the spinner stops even when reading the reply
							// throws; a null reply throws at getInt and the catch reports it as a
							// network error.
							teamActivity.hideRotatingView(loadingImage);
							if (json.getInt("errno") == 0) {
								joinIconImage
										.setImageResource(R.drawable.gray_cacaca_radius_10px_rectangle);
								joinText.setText("申请中");

								teamActivity.requestParams.put(
										"join_team_canadd", "4");
								teamActivity.requestParams.put("canadd", "4");

								teamActivity.showShortToast(json
										.getString("errstr"));
							} else {
								teamActivity.showToast(json
										.getString("errstr"));
							}
						} catch (Exception e) {
							teamActivity.showDefaultNetworkError();
							e.printStackTrace();
						}
					}
				});
	}

	/**
	 * Opens the menu that setupSendMenu inflated, so it needs setupSendMenu to have run first. The
	 * menu fades in over 100ms, then its items slide up one after another, each starting shortly
	 * after the previous one starts; showGuide(true) runs when the slide of the second-to-last
	 * item ends.
	 */
	public void showSendMenu() {
		sendMenuFrame.setVisibility(View.VISIBLE);
		menuMainLayout.setVisibility(View.VISIBLE);
		com.daimajia.androidanimations.library.YoYo.with(com.daimajia.androidanimations.library.Techniques.FadeIn).duration(100L).playOn(menuMainLayout);

		// Owner order is send topic, share thread, send message, memorabilia. Send topic fades in
		// over 10ms, then its 300ms slide starts the chain: share thread 10ms after that start,
		// send message 10ms after its start, memorabilia 15ms later, about 35ms between the first
		// and last starts.
		if (teamActivity.requestParams.get("ismyteam").equals("1")) {
			sendTopicLayout.setVisibility(View.VISIBLE);
			com.daimajia.androidanimations.library.YoYo.with(com.daimajia.androidanimations.library.Techniques.FadeIn).duration(10L)
					.withListener(new com.nineoldandroids.animation.AnimatorListenerAdapter() {
						@Override
						public void onAnimationStart(com.nineoldandroids.animation.Animator animator) {
						}

						@Override
						public void onAnimationEnd(com.nineoldandroids.animation.Animator animator) {
							com.daimajia.androidanimations.library.YoYo
									.with(com.daimajia.androidanimations.library.Techniques.SlideInUp)
									.duration(300L)
									.interpolate(new OvershootInterpolator())
									.withListener(new com.nineoldandroids.animation.AnimatorListenerAdapter() {
										@Override
										public void onAnimationStart(com.nineoldandroids.animation.Animator animator) {
											shareThreadLayout.postDelayed(new Runnable() {
												@Override
												public void run() {
													shareThreadLayout
															.setVisibility(View.VISIBLE);
													com.daimajia.androidanimations.library.YoYo
															.with(com.daimajia.androidanimations.library.Techniques.SlideInUp)
															.duration(295L)
															.interpolate(new OvershootInterpolator())
															.withListener(new com.nineoldandroids.animation.AnimatorListenerAdapter() {
																@Override
																public void onAnimationStart(
																		com.nineoldandroids.animation.Animator animator) {
																	sendMessageLayout.postDelayed(new Runnable() {
																		@Override
																		public void run() {
																			sendMessageLayout
																					.setVisibility(View.VISIBLE);
																			com.daimajia.androidanimations.library.YoYo
																					.with(com.daimajia.androidanimations.library.Techniques.SlideInUp)
																					.duration(295L)
																					.interpolate(new OvershootInterpolator())
																					.withListener(new com.nineoldandroids.animation.AnimatorListenerAdapter() {
																						@Override
																						public void onAnimationStart(
																								com.nineoldandroids.animation.Animator animator) {
																							memorabiliaLayout.postDelayed(new Runnable() {
																								@Override
																								public void run() {
																									memorabiliaLayout
																											.setVisibility(View.VISIBLE);
																									com.daimajia.androidanimations.library.YoYo
																											.with(com.daimajia.androidanimations.library.Techniques.SlideInUp)
																											.duration(290L)
																											.interpolate(new OvershootInterpolator())
																											.playOn(memorabiliaLayout);
																								}
																							}, 15L);
																						}

																						@Override
																						public void onAnimationEnd(
																								com.nineoldandroids.animation.Animator animator) {
																							showGuide(true);
																						}

																						@Override
																						public void onAnimationCancel(
																								com.nineoldandroids.animation.Animator animator) {
																						}
																					})
																					.playOn(sendMessageLayout);
																		}
																	}, 10L);
																}

																@Override
																public void onAnimationEnd(
																		com.nineoldandroids.animation.Animator animator) {
																}

																@Override
																public void onAnimationCancel(
																		com.nineoldandroids.animation.Animator animator) {
																}
															})
															.playOn(shareThreadLayout);
												}
											}, 10L);
										}

										@Override
										public void onAnimationEnd(com.nineoldandroids.animation.Animator animator) {
										}

										@Override
										public void onAnimationCancel(com.nineoldandroids.animation.Animator animator) {
										}
									}).playOn(sendTopicLayout);
						}

						@Override
						public void onAnimationCancel(com.nineoldandroids.animation.Animator animator) {
						}
					}).playOn(sendTopicLayout);
		} else {
			// Non-owners have no send-message item, because setupSendMenu looks it up only for
			// owners; the chain is send topic, share thread, memorabilia, and showGuide(true)
			// follows the share-thread slide.
			sendTopicLayout.setVisibility(View.VISIBLE);
			com.daimajia.androidanimations.library.YoYo.with(com.daimajia.androidanimations.library.Techniques.SlideInUp)
					.duration(10L)
					.interpolate(new OvershootInterpolator())
					.withListener(new com.nineoldandroids.animation.AnimatorListenerAdapter() {
						@Override
						public void onAnimationStart(com.nineoldandroids.animation.Animator animator) {
						}

						@Override
						public void onAnimationEnd(com.nineoldandroids.animation.Animator animator) {
							com.daimajia.androidanimations.library.YoYo
									.with(com.daimajia.androidanimations.library.Techniques.SlideInUp)
									.duration(300L)
									.interpolate(new OvershootInterpolator())
									.withListener(new com.nineoldandroids.animation.AnimatorListenerAdapter() {
										@Override
										public void onAnimationStart(com.nineoldandroids.animation.Animator animator) {
											shareThreadLayout.postDelayed(new Runnable() {
												@Override
												public void run() {
													shareThreadLayout
															.setVisibility(View.VISIBLE);
													com.daimajia.androidanimations.library.YoYo
															.with(com.daimajia.androidanimations.library.Techniques.SlideInUp)
															.duration(295L)
															.interpolate(new OvershootInterpolator())
															.withListener(new com.nineoldandroids.animation.AnimatorListenerAdapter() {
																@Override
																public void onAnimationStart(
																		com.nineoldandroids.animation.Animator animator) {
																	memorabiliaLayout.postDelayed(new Runnable() {
																		@Override
																		public void run() {
																			memorabiliaLayout
																					.setVisibility(View.VISIBLE);
																			com.daimajia.androidanimations.library.YoYo
																					.with(com.daimajia.androidanimations.library.Techniques.SlideInUp)
																					.duration(290L)
																					.interpolate(new OvershootInterpolator())
																					.playOn(memorabiliaLayout);
																		}
																	}, 15L);
																}

																@Override
																public void onAnimationEnd(
																		com.nineoldandroids.animation.Animator animator) {
																	showGuide(true);
																}

																@Override
																public void onAnimationCancel(
																		com.nineoldandroids.animation.Animator animator) {
																}
															})
															.playOn(shareThreadLayout);
												}
											}, 10L);
										}

										@Override
										public void onAnimationEnd(com.nineoldandroids.animation.Animator animator) {
										}

										@Override
										public void onAnimationCancel(com.nineoldandroids.animation.Animator animator) {
										}
									}).playOn(sendTopicLayout);
						}

						@Override
						public void onAnimationCancel(com.nineoldandroids.animation.Animator animator) {
						}
					}).playOn(sendTopicLayout);
		}
	}

	/**
	 * Inflates the send menu into sendMenuFrame once: after the first call the frame has a child
	 * and later calls do nothing, so the owner or non-owner layout chosen the first time stays.
	 * During a refresh it returns early and leaves building to a later bind that is not a refresh.
	 */
	private void setupSendMenu(JSONObject json) throws JSONException {
		if (refreshing) {
			return;
		}
		if (sendMenuFrame.getChildCount() == 0) {
			View menuView;

			if (json.getInt("ismyteam") == 0) {
				menuView = LayoutInflater.from(teamActivity).inflate(
						R.layout.fragment_team_home_send_menu0, null);
			} else {
				menuView = LayoutInflater.from(teamActivity).inflate(
						R.layout.fragment_team_home_send_menu1, null);
			}

			menuMainLayout = (LinearLayout) menuView
					.findViewById(R.id.menu_main);

			sendTopicLayout = (LinearLayout) menuView
					.findViewById(R.id.send_topic);
			shareThreadLayout = (LinearLayout) menuView
					.findViewById(R.id.share_thread);
			memorabiliaLayout = (LinearLayout) menuView
					.findViewById(R.id.team_memorabilia);
			TextView cancelText = (TextView) menuView.findViewById(R.id.cancel);

			// One listener serves every item, the cancel text and the frame itself; ids without a
			// case, such as cancel or a tap on the frame, only close the menu through
			// hideSendMenu.
			OnClickListener menuClickListener = new OnClickListener() {
				@Override
				public void onClick(View view) {
					switch (view.getId()) {
					case R.id.send_message: {
						// A leftover messageid or topicid key is removed before the editor opens.
						if (teamActivity.requestParams.containsKey("messageid")) {
							teamActivity.requestParams.remove("messageid");
						}
						teamActivity.addFragment(new SendMessageFragment());
						break;
					}
					case R.id.send_topic: {
						if (teamActivity.requestParams.containsKey("topicid")) {
							teamActivity.requestParams.remove("topicid");
						}
						teamActivity.addFragment(new TopicEditFragment());
						break;
					}
					case R.id.share_thread: {
						teamActivity.addFragment(new TeamShareFragment());
						break;
					}
					case R.id.team_memorabilia: {
						teamActivity
								.addFragment(new SendMemorabiliaFragment());
						break;
					}
					default:
						break;
					}
					hideSendMenu();
				}
			};

			sendTopicLayout.setOnClickListener(menuClickListener);
			shareThreadLayout.setOnClickListener(menuClickListener);
			cancelText.setOnClickListener(menuClickListener);
			memorabiliaLayout.setOnClickListener(menuClickListener);

			// Only the owner layout has a send_message item to look up and wire.
			if (json.getInt("ismyteam") != 0) {
				sendMessageLayout = (LinearLayout) menuView
						.findViewById(R.id.send_message);
				sendMessageLayout.setOnClickListener(menuClickListener);
			}

			sendMenuFrame.setOnClickListener(menuClickListener);
			sendMenuFrame.addView(menuView);
		}
	}

	/**
	 * Slides the items out in reverse order and hides sendMenuFrame when the last slide ends.
	 * Owner chain: memorabilia 200ms, send message 45ms after its start, share thread 5ms after
	 * that, send topic 45ms after that, and the frame goes GONE at the end of send topic. The
	 * non-owner chain skips send message and runs only while the frame is shown.
	 */
	public void hideSendMenu() {
		if (teamActivity.requestParams.get("ismyteam").equals("1")) {
			com.daimajia.androidanimations.library.YoYo
					.with(com.daimajia.androidanimations.library.Techniques.SlideOutDown)
					.duration(200L)
					.withListener(new com.nineoldandroids.animation.AnimatorListenerAdapter() {
						@Override
						public void onAnimationStart(com.nineoldandroids.animation.Animator animator) {
							sendMessageLayout
									.postDelayed(new Runnable() {
										@Override
										public void run() {
											com.daimajia.androidanimations.library.YoYo
													.with(com.daimajia.androidanimations.library.Techniques.SlideOutDown)
													.duration(190L)
													.withListener(new com.nineoldandroids.animation.AnimatorListenerAdapter() {
														@Override
														public void onAnimationStart(
																com.nineoldandroids.animation.Animator animator) {
															shareThreadLayout
																	.postDelayed(
																			new Runnable() {
																				@Override
																				public void run() {
																					com.daimajia.androidanimations.library.YoYo
																							.with(com.daimajia.androidanimations.library.Techniques.SlideOutDown)
																							.duration(195L)
																							.withListener(new com.nineoldandroids.animation.AnimatorListenerAdapter() {
																								@Override
																								public void onAnimationStart(
																										com.nineoldandroids.animation.Animator animator) {
																									sendTopicLayout
																											.postDelayed(
																													new Runnable() {
																														@Override
																														public void run() {
																															com.daimajia.androidanimations.library.YoYo
																																	.with(com.daimajia.androidanimations.library.Techniques.SlideOutDown)
																																	.duration(190L)
																																	.withListener(new com.nineoldandroids.animation.AnimatorListenerAdapter() {
																																		@Override
																																		public void onAnimationStart(
																																				com.nineoldandroids.animation.Animator animator) {
																																		}

																																		@Override
																																		public void onAnimationEnd(
																																				com.nineoldandroids.animation.Animator animator) {
																																			sendMenuFrame
																																					.setVisibility(View.GONE);
																																		}

																																		@Override
																																		public void onAnimationCancel(
																																				com.nineoldandroids.animation.Animator animator) {
																																		}
																																	})
																																	.playOn(sendTopicLayout);
																														}
																													},
																													45L);
																								}

																								@Override
																								public void onAnimationEnd(
																										com.nineoldandroids.animation.Animator animator) {
																								}

																								@Override
																								public void onAnimationCancel(
																										com.nineoldandroids.animation.Animator animator) {
																								}
																							})
																							.playOn(shareThreadLayout);
																				}
																			},
																			5L);
														}

														@Override
														public void onAnimationEnd(
																com.nineoldandroids.animation.Animator animator) {
														}

														@Override
														public void onAnimationCancel(
																com.nineoldandroids.animation.Animator animator) {
														}
													})
													.playOn(sendMessageLayout);
										}
									},
											45L);
						}

						@Override
						public void onAnimationEnd(com.nineoldandroids.animation.Animator animator) {

						}

						@Override
						public void onAnimationCancel(com.nineoldandroids.animation.Animator animator) {
						}
					}).playOn(memorabiliaLayout);
		} else {
			if (sendMenuFrame.isShown()) {
				com.daimajia.androidanimations.library.YoYo
						.with(com.daimajia.androidanimations.library.Techniques.SlideOutDown)
						.duration(200L)
						.withListener(new com.nineoldandroids.animation.AnimatorListenerAdapter() {
							@Override
							public void onAnimationStart(com.nineoldandroids.animation.Animator animator) {
								shareThreadLayout
										.postDelayed(new Runnable() {
											@Override
											public void run() {
												com.daimajia.androidanimations.library.YoYo
														.with(com.daimajia.androidanimations.library.Techniques.SlideOutDown)
														.duration(195L)
														.withListener(new com.nineoldandroids.animation.AnimatorListenerAdapter() {
															@Override
															public void onAnimationStart(
																	com.nineoldandroids.animation.Animator animator) {
																sendTopicLayout
																		.postDelayed(
																				new Runnable() {
																					@Override
																					public void run() {
																						com.daimajia.androidanimations.library.YoYo
																								.with(com.daimajia.androidanimations.library.Techniques.SlideOutDown)
																								.duration(190L)
																								.withListener(new com.nineoldandroids.animation.AnimatorListenerAdapter() {
																									@Override
																									public void onAnimationStart(
																											com.nineoldandroids.animation.Animator animator) {
																									}

																									@Override
																									public void onAnimationEnd(
																											com.nineoldandroids.animation.Animator animator) {
																										sendMenuFrame
																												.setVisibility(View.GONE);
																									}

																									@Override
																									public void onAnimationCancel(
																											com.nineoldandroids.animation.Animator animator) {
																									}
																								})
																								.playOn(sendTopicLayout);
																					}
																				},
																				45L);
															}

															@Override
															public void onAnimationEnd(
																	com.nineoldandroids.animation.Animator animator) {
															}

															@Override
															public void onAnimationCancel(
																	com.nineoldandroids.animation.Animator animator) {
															}
														})
														.playOn(shareThreadLayout);
											}
										},
												45L);
							}

							@Override
							public void onAnimationEnd(com.nineoldandroids.animation.Animator animator) {

							}

							@Override
							public void onAnimationCancel(com.nineoldandroids.animation.Animator animator) {
							}
						}).playOn(memorabiliaLayout);
			}
		}
	}

	/**
	 * Appends this team's name and id to the share_team_list preference on a new thread. An empty
	 * or unreadable stored list is treated as empty, so an unreadable one is replaced by a list
	 * holding only this team. Duplicates are not filtered here; shareTeamDone in bindTeamInfo
	 * limits it to one call per fragment.
	 */
	private void saveShareTeamList() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String shareList = BaseActivity.appPrefs.getString("share_team_list", "");

				List<Map<String, Object>> teamList = new ArrayList<>();
				if (!shareList.equals("")) {
					try {
						teamList = JsonUtils.jsonArrayToList(teamActivity,
								new JSONArray(
										shareList));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				Map<String, Object> map = new HashMap<>();
				map.put("teamname", teamActivity.requestParams.get("teamname"));
				map.put("teamid", teamActivity.requestParams.get("teamid"));
				teamList.add(map);
				BaseActivity.appPrefs.edit()
						.putString("share_team_list",
								JsonUtils.listToJsonArray(teamActivity,
										teamList).toString()).apply();
			}
		}).start();
	}

	/**
	 * An empty string or "[]" skips parsing; a malformed array is caught and printed.
	 */
	private void parseTags(String tags) {
		List<String> tagsList = new ArrayList<>();
		try {
			if (!tags.equals("[]") && !tags.equals("")) {
				JSONArray tagJson = new JSONArray(tags);
				for (int i = 0; i < tagJson.length(); i++) {
					tagsList.add(tagJson.getString(i));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fills the member area. The owner gets management rows with the member count and
	 * new-application badge; others get the member total plus, depending on canadd and usercansee,
	 * the avatar field, a no-permission notice or an avatar strip.
	 */
	private void fillMemberInfo(JSONObject json) throws JSONException {
		if (json.getInt("ismyteam") == 1) {
			manageTeam1Layout.setVisibility(View.VISIBLE);
			manageTeam2Layout.setVisibility(View.VISIBLE);
			commonLine.setVisibility(View.GONE);
			commonLayout.setVisibility(View.GONE);

			OnClickListener manageClick = new OnClickListener() {
				@Override
				public void onClick(View view) {
					switch (view.getId()) {
					case R.id.ll_edit_notice: {
						teamActivity.addFragment(new NoticeEditFragment());
						break;
					}
					case R.id.ll_view_statistics: {
						teamActivity.addFragment(new DataStatisticsFragment());
						break;
					}
					case R.id.ll_manage_member: {
						teamActivity.addFragment(new MemberListFragment());
						break;
					}
					default:
						break;
					}
				}
			};
			editNoticeLayout.setOnClickListener(manageClick);
			viewStatisticsLayout.setOnClickListener(manageClick);
			manageMemberLayout.setOnClickListener(manageClick);

			// Example: usernum 12 shows "(12)".
			manageMemberText.setText("(" + json.getString("usernum") + ")");

			if (json.getInt("newapplynum") > 0) {
				newApplyCountText.setVisibility(View.VISIBLE);
				newApplyCountText.setText(json.getString("newapplynum"));
			} else {
				newApplyCountText.setVisibility(View.GONE);
			}
		} else {
			manageTeam1Layout.setVisibility(View.GONE);
			manageTeam2Layout.setVisibility(View.GONE);
			// Example: usernum 12 shows "共12人".
			memberCountText.setText("共" + json.getString("usernum") + "人");

			// A member (canadd 2) sees the avatar field in commonAvatar and no notice; for others
			// usercansee 0 shows the no-permission notice and any other value the avatar strip.
			if (json.getInt("canadd") == 2) {
				ImageLoader2.loadImage(
						json.getString("avatar"),
						commonAvatar,
						teamActivity,
						R.drawable.ic_launcher_user_icon_y);
				noPermissionLayout.setVisibility(View.GONE);
			} else {
				if (json.getInt("usercansee") == 0) {
					noPermissionLayout.setVisibility(View.VISIBLE);
				} else {
					// Cleared first so that a repeated bind does not stack avatars.
					statusLayout.removeAllViews();
					JSONArray avatarList = json.getJSONArray("avatarlist");
					// At most six avatars are used: the first goes into commonAvatar and the rest
					// into statusLayout. Example: 9 avatars give count 6, one in commonAvatar and
					// five inflated items.
					int count = avatarList.length();
					if ((json.getJSONArray("avatarlist")).length() > 6) {
						count = 6;
					}
					managerTagText.setVisibility(View.VISIBLE);
					for (int i = 0; i < count; i++) {
						if (i == 0) {
							ImageLoader2.loadImage(
									avatarList.getString(i),
									commonAvatar,
									teamActivity);
						} else {
							View statusView = LayoutInflater.from(teamActivity)
									.inflate(
											R.layout.fragment_team_home_not_join_cansee_avatar_item,
											null);
							ImageView iv = ((ImageView) statusView
									.findViewById(R.id.avatar));
							ImageLoader2.loadImage(
									avatarList.getString(i),
									iv,
									teamActivity,
									R.drawable.ic_launcher_user_icon_y);
							statusLayout.addView(statusView);
						}
					}
				}
			}
		}
	}

	/**
	 * Shows the notice with links, folding it to two lines with an expand tail when it is longer.
	 * The line count is only known after layout, so the folding happens in a global layout
	 * listener that removes itself after its first run.
	 */
	private void showNotice(final String notices) {
		if (notices.equals("")) {
			noticeLayout.setVisibility(View.GONE);
		} else {
			noticeLayout.setVisibility(View.VISIBLE);
			teamActivity.linkifyText(noticeText,
					new SpannableStringBuilder(notices));
			noticeText.getViewTreeObserver().addOnGlobalLayoutListener(
					new OnGlobalLayoutListener() {
						@Override
						public void onGlobalLayout() {
							if (noticeText.getLineCount() > 2
									&& noticeText != null) {
								// 超过两行时折叠，末尾加上展开/收起
								int end = noticeText.getLayout().getLineEnd(1);
								// getLineEnd(1) is the character offset where the second line
								// ends; 10% is cut, leaving room for the appended tail. Example:
								// end 60 keeps 60 - 6.0 = 54 characters; end 45 gives 40.5, cast
								// to 40.
								String sub = notices.substring(
										0,
										(int) (end - end * 0.1));
								noticeCollapsedText = new SpannableStringBuilder(
										sub + "展开");

								// setMovementMethod turns focusable and clickable on, so the three
								// calls that turn them off must come after it; the movement method
								// is what lets the spans react to taps.
								noticeText.setMovementMethod(LinkMovementMethod
										.getInstance());
								noticeText.setFocusable(false);
								noticeText.setClickable(false);
								noticeText.setLongClickable(false);

								ClickableSpan clickableSpan = new ClickableSpan() {
									@Override
									public void updateDrawState(
											TextPaint textPaint) {
										super.updateDrawState(textPaint);
										textPaint.setUnderlineText(false);
										textPaint.setColor(android.support.v4.content.ContextCompat
												.getColor(teamActivity,
														R.color.newblue));
									}

									@Override
									public void onClick(View view) {
										noticeText.setText(noticeExpandedText);
									}
								};

								// The span covers only the appended tail, from sub.length() to the
								// end of the text.
								noticeCollapsedText.setSpan(clickableSpan,
										sub.length(),
										noticeCollapsedText.length(),
										Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

								teamActivity.linkifyText(noticeText,
										noticeCollapsedText);

								noticeExpanded = true;
								noticeExpandedText = new SpannableStringBuilder(
										notices + "收起");

								ClickableSpan clickableSpan2 = new ClickableSpan() {
									@Override
									public void updateDrawState(
											TextPaint textPaint) {
										super.updateDrawState(textPaint);
										textPaint.setUnderlineText(false);
										textPaint.setColor(android.support.v4.content.ContextCompat
												.getColor(teamActivity,
														R.color.newblue));
									}

									@Override
									public void onClick(View view) {
										noticeText.getLineCount();
										noticeText.setText(noticeCollapsedText);
									}
								};

								noticeExpandedText
										.setSpan(
												clickableSpan2,
												notices.length(),
												noticeExpandedText.length(),
												Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

								teamActivity.linkifyText(noticeText,
										noticeExpandedText);

								// Both forms are ready before this, so a tap on the collapsed tail
								// can switch straight to the expanded form; the collapsed form is
								// shown first.
								noticeText.setText(noticeCollapsedText);
							} else {
								// Notices of two lines or fewer keep the full linked text and only
								// get the movement method so their links respond.
								noticeText
										.setMovementMethod(LinkMovementMethod
												.getInstance());
								noticeText.setFocusable(false);
								noticeText.setClickable(false);
								noticeText.setLongClickable(false);
							}

							// removeOnGlobalLayoutListener exists from API 16; older versions use
							// the deprecated name. Removing it makes the listener run once per
							// showNotice call.
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
								noticeText
										.getViewTreeObserver()
										.removeOnGlobalLayoutListener(this);
							} else {
								noticeText
										.getViewTreeObserver()
										.removeGlobalOnLayoutListener(this);
							}
						}
					});
		}
	}

	/**
	 * Inflates the list header, looks up its views and adds it to listView; it needs initHomeViews
	 * to have set listView and newCountTopText.
	 */
	private void initHeader() {
		headerView = LayoutInflater.from(teamActivity).inflate(
				R.layout.fragment_team_home_head, null);
		teamNameText = (TextView) headerView.findViewById(R.id.tv_team_name);
		editLayout = (LinearLayout) headerView.findViewById(R.id.ll_edit);
		locationLayout = (LinearLayout) headerView
				.findViewById(R.id.ll_location);
		locationText = (TextView) headerView.findViewById(R.id.tv_location);
		personaliseLayout = (LinearLayout) headerView
				.findViewById(R.id.ll_personalise);
		noticeLayout = (RelativeLayout) headerView.findViewById(R.id.rl_notice);
		noticeText = (TextView) headerView.findViewById(R.id.tv_notice);
		noPermissionLayout = (LinearLayout) headerView
				.findViewById(R.id.ll_no_permission);

		newCountText = (TextView) headerView.findViewById(R.id.tv_new_count);
		newLoadingImage = (ImageView) headerView
				.findViewById(R.id.iv_new_loading);
		contentRightView = headerView
				.findViewById(R.id.v_content_right);
		contentLeftView = headerView
				.findViewById(R.id.v_content_left);
		contentText = (TextView) headerView.findViewById(R.id.tv_content);
		editClickLayout = (RelativeLayout) headerView
				.findViewById(R.id.rl_edit_click);
		manageTeam1Layout = (LinearLayout) headerView
				.findViewById(R.id.ll_manage_team1);
		manageTeam2Layout = (LinearLayout) headerView
				.findViewById(R.id.ll_manage_team2);
		editNoticeLayout = (LinearLayout) headerView
				.findViewById(R.id.ll_edit_notice);
		viewStatisticsLayout = (LinearLayout) headerView
				.findViewById(R.id.ll_view_statistics);
		manageMemberLayout = (RelativeLayout) headerView
				.findViewById(R.id.ll_manage_member);
		manageMemberText = (TextView) headerView
				.findViewById(R.id.tv_manage_member);
		newApplyCountText = (TextView) headerView
				.findViewById(R.id.tv_manage_member_new);
		commonLine = headerView.findViewById(R.id.v_common_line);
		commonLayout = (LinearLayout) headerView.findViewById(R.id.ll_common);
		commonAvatar = (ImageView) headerView
				.findViewById(R.id.iv_common_avatar);
		managerTagText = (TextView) headerView
				.findViewById(R.id.tv_manager_tag);
		statusLayout = (LinearLayout) headerView.findViewById(R.id.ll_status);
		memberCountText = (TextView) headerView
				.findViewById(R.id.tv_member_count);
		emptyFrame = (FrameLayout) headerView.findViewById(R.id.fl_empty);
		initViews(headerView);
		listView.addHeaderView(headerView);
		// Tapping the count in the header or the top bar scrolls to the first row and runs a full
		// refresh through loadTeamInfo.
		OnClickListener refreshClick = new OnClickListener() {
			@Override
			public void onClick(View v) {
				listView.setSelection(0);
				newCountText.setText("正在更新");
				newCountText.setVisibility(View.VISIBLE);
				newCountTopText.setVisibility(View.GONE);
				teamActivity.showRotatingView(newLoadingImage);
				refreshing = true;
				// new feed banner是否正在显示
				newFeedBannerShown = true;
				// With hasNewFeed false the scroll listener stops moving the count views during
				// the refresh; finishRefresh clears both flags when the refresh ends.
				hasNewFeed = false;
				loadTeamInfo();
			}
		};
		newCountText.setOnClickListener(refreshClick);
		newCountTopText.setOnClickListener(refreshClick);
	}

	@Override
	protected void goBack() {
		// Pops this fragment from the host's stack; does nothing before initContent has set
		// teamActivity.
		if (teamActivity != null) {
			teamActivity.popFragment();
		}
	}

	@Override
	public void onLoad() {
		// Nothing is requested when the network check on result fails; it shows its own toast.
		if (result.checkNetStateShowToast(teamActivity)) {
			// A next page is requested only when the last response reported max_page 1. Resetting
			// maxPage to 0 first blocks repeat triggers until the new response arrives. Example:
			// feedPage is 1, max_page is 1, so page 2 is requested and maxPage stays 0 until
			// that reply comes back.
			if (maxPage == 1) {
				maxPage = 0;
				loadFeed(++feedPage);
			}
		}
	}

	@Override
	public void onDestroyView() {
		// Releases any playing feed video before the view goes away.
		fm.jiecao.jcvideoplayer_lib.JCVideoPlayer.releaseAllVideos();
		super.onDestroyView();
		// Stops the poll so that no further ticks start requests after the view is gone.
		if (newFeedTimer != null) {
			newFeedTimer.unsubscribe();
		}
		teamActivity.dismissDialog(popupMenu);
		teamActivity.dismissDialog(confirmDialog);
		teamActivity.hideLoading();
	}

	@Override
	public void onHiddenChanged(boolean visibility) {
		// The argument is Fragment's hidden flag, so !visibility means the fragment has just been
		// shown. Keys left in requestParams by other screens are applied and most are then removed
		// so each change is handled once; this runs on hide as well as on show.
		super.onHiddenChanged(visibility);

		if ((teamActivity.requestParams.containsKey("edit_team_info") && teamActivity.requestParams
				.get("edit_team_info").equals("1"))) {
			teamNameText
					.setText(teamActivity.requestParams.get("teamname"));
			if (teamActivity.requestParams.get("areastr").equals("")) {
				locationLayout.setVisibility(View.GONE);
			} else {
				locationLayout.setVisibility(View.VISIBLE);
				locationText.setText(teamActivity.requestParams
						.get("areastr"));
			}
			parseTags(teamActivity.requestParams.get("taglist"));
			teamActivity.requestParams.remove("edit_team_info");
		}

		if (teamActivity.requestParams.containsKey("edit_notices")
				&& teamActivity.requestParams.get("edit_notices").equals("1")) {
			try {
				showNotice(teamActivity.requestParams.get("notices"));
			} catch (Exception e) {
				e.printStackTrace();
			}
			teamActivity.requestParams.remove("edit_notices");
		}

		// need_update reloads feed page 1 without reading the team info again.
		if (teamActivity.requestParams.containsKey("need_update")) {
			loadFeed(1);
			teamActivity.requestParams.remove("need_update");
		}

		if (teamActivity.requestParams.containsKey("canadd_change")) {
			joinText.setText("申请中");
			joinIconImage
					.setImageResource(R.drawable.gray_cacaca_radius_10px_rectangle);
			teamActivity.requestParams.remove("canadd_change");
		}

		// applyCount is not removed, so it is applied and saved to preferences on every hide and
		// show; "0" hides the badge.
		if (teamActivity.requestParams.containsKey("applyCount")) {
			if (teamActivity.requestParams.get("applyCount").equals("0")) {
				newApplyCountText.setVisibility(View.GONE);
			} else {
				newApplyCountText.setText(teamActivity.requestParams
						.get("applyCount"));
			}
			BaseActivity.appPrefs.edit()
					.putString("applyCount", teamActivity.requestParams
							.get("applyCount")).apply();
		}

		// On show, places the new-post count in the header or the top bar from the header's
		// current position.
		if (!visibility) {
			showNewFeedBanner();
		}
	}

	/**
	 * Polls the new-feed count every 60 seconds, with the first poll after 60 seconds. The error
	 * code is recorded through result before the data is returned, and the observer checks
	 * isRight before using it.
	 */
	private void startNewFeedPolling() {
		// 每分钟轮询有没有新的帖子
		newFeedTimer = rx.Observable.interval(60L, 60L, TimeUnit.SECONDS)
				.subscribe(new rx.Observer<Long>() {
					@Override
					public void onCompleted() {

					}

					@Override
					public void onError(Throwable e) {

					}

					@Override
					public void onNext(Long time) {
						// Each tick starts a count request with the current teamid and
						// lastFeedCount and stores it in the shared subscription field.
						subscription = rx.Observable.fromCallable(
								new Callable<JSONObject>() {
									@Override
									public JSONObject call()
											throws JSONException {
										ApiClient client = new ApiClient(
												teamActivity);
										JSONObject json = client
												.getNewFeedCount(
														teamActivity.requestParams
																.get("teamid"),
														lastFeedCount);
										result.setError(
												json.getInt("errno"),
												json.getString("errstr"));
										// A reply without data throws here and reaches onError,
										// which only prints the error.
										return json.getJSONObject("data");
									}
								}).subscribeOn(rx.schedulers.Schedulers.io())
								.observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
								.subscribe(new rx.Observer<JSONObject>() {
									@Override
									public void onCompleted() {

									}

									@Override
									public void onError(Throwable e) {
										e.printStackTrace();
									}

									@Override
									public void onNext(JSONObject json) {
										try {
											// Only a positive count updates the views; a zero
											// count leaves an earlier banner in place. Example:
											// newfeedcount 3 shows "3条新动态" in both count views and
											// stores 3 as my_team_newfeed, which the next
											// successful loadFeed(1) removes.
											if (json != null
													&& result.isRight()
													&& json.getInt("newfeedcount") > 0) {
												hasNewFeed = true;
												newCountText
														.setText(new StringBuilder(
																json.getString("newfeedcount"))
																.append("条新动态"));
												newCountTopText
														.setText(new StringBuilder(
																json.getString("newfeedcount"))
																.append("条新动态"));

												BaseActivity.appPrefs.edit()
														.putInt("my_team_newfeed",
																json.getInt("newfeedcount"))
														.apply();

												newCountText
														.setVisibility(View.VISIBLE);

												contentLeftView
														.setVisibility(View.GONE);
												contentRightView
														.setVisibility(View.GONE);
												contentText
														.setVisibility(View.GONE);

												// Picks the header or top-bar copy from the current
												// header position right away, without waiting for a
												// scroll.
												showNewFeedBanner();
											}
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								});
					}
				});
	}

	/**
	 * Applies the scroll listener's 38dp rule once: a header bottom under the threshold shows the
	 * top-bar copy, above it the header copy, and exactly on it changes neither. contentText and
	 * its side views are hidden whenever there are new posts.
	 */
	private void showNewFeedBanner() {
		if (hasNewFeed) {
			if (headerView.getBottom() < ActivityNavigator.dpToPx(teamActivity, 38.0F)) {
				newFeedBannerShown = true;
				newCountTopText.setVisibility(View.VISIBLE);
				newCountText.setVisibility(View.GONE);
			} else if (headerView.getBottom() > ActivityNavigator.dpToPx(teamActivity, 38.0F)) {
				newFeedBannerShown = false;
				newCountTopText.setVisibility(View.GONE);
				newCountText.setVisibility(View.VISIBLE);
			}
			contentLeftView.setVisibility(View.GONE);
			contentRightView.setVisibility(View.GONE);
			contentText.setVisibility(View.GONE);
		}
	}

}
