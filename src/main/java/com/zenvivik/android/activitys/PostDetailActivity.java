/*
 * Shows one forum thread and the actions on it: recommending, selecting it as a forum pick,
 * favoriting, reporting, removing, sharing and text size. onCreate binds the shell views, and the
 * first onResume reads fid and tid from the intent and starts a PostDetailTask that fetches the
 * thread off the main thread. Worker threads report back through Messages to the main-thread
 * handler, keyed by what and arg1. That handler inflates the content stub, renders header and
 * footer and loads the article into the WebView. Shared fields such as recommendState, isDigest,
 * collected and postInfo decide footer, title and menu state.
 */
package com.zenvivik.android.activitys;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.nineoldandroids.animation.Animator;
import com.zenvivik.android.R;
import com.zenvivik.android.activity.ShowWebImage;
import com.zenvivik.android.appwidget.ActivityNavigator;
import com.zenvivik.android.appwidget.ApiClient;
import com.zenvivik.android.appwidget.ApiException;
import com.zenvivik.android.appwidget.DataCache;
import com.zenvivik.android.dialog.CardListDialog;
import com.zenvivik.android.dialog.ForumMenuDialog;
import com.zenvivik.android.dialog.InformDialog;
import com.zenvivik.android.dialog.JoinDialogs;
import com.zenvivik.android.dialog.LevelToastDialog;
import com.zenvivik.android.dialog.PaymentDialog;
import com.zenvivik.android.dialog.PostTopRightDialog;
import com.zenvivik.android.dialog.ShareCardDialog;
import com.zenvivik.android.dialog.ShareSuccessDialog;
import com.zenvivik.android.dialog.ShareToTeamDialog;
import com.zenvivik.android.dialog.SourceDialog;
import com.zenvivik.android.bean.Mresult;
import com.zenvivik.android.bean.MyBusinessCardInfo;
import com.zenvivik.android.util.GsonUtils;
import com.zenvivik.android.util.ImageLoader2;
import com.zenvivik.android.util.JsonUtils;
import com.zenvivik.android.materialloadingprogressbar.CircleProgressBar;
import com.zenvivik.android.scrollablelayout.ScrollableLayout;
import com.zenvivik.android.scrollablelayout.ScrollableWebLayout;
import com.zenvivik.android.view.CancelSubscribeDialog;
import com.zenvivik.android.view.CustomDialogToast;
import com.zenvivik.android.view.RadioGroup;
import com.zenvivik.android.view.RightToast;
import com.makeramen.roundedimageview.RoundedImageView;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;

import rx.Observable;
import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint({"SetJavaScriptEnabled", "NewApi"})
public class PostDetailActivity extends BaseActivity {

	private String webUrl;
	private RelativeLayout belowTitleLayout;
	private WebView webView;
	private View foggyView;
	private View titleLine;
	private TextView titleText;
	private LinearLayout titleTextLayout;
	private ImageView titleIcon;
	private ImageView blueReasonIcon;
	private TextView blueReasonText;
	private View goodLine;
	private RelativeLayout headLayout;
	private FrameLayout failedLoadView;
	private ImageButton menuImageButton;
	private FrameLayout digestLayout;
	private ScrollableWebLayout scrollLayout;
	private Handler handler;
	private Intent intent;
	protected int forumId;
	protected int replyId;
	private int threadId;
	private int authorUid;
	private int postUid;
	private CircleProgressBar addLoadingBar;
	private LayoutInflater inflater;
	protected Mresult result = new Mresult();
	private String messageContent;
	private boolean isDigest = false;
	protected int digestCount;
	// Starts at -1 until the fetch copies is_recommend. Besides the values listed, 0 and 4 make
	// the fetch show the recommend guide, and 0 or 3 let the footer open the reason panel.
	// setFootDigested forces it to 2 and setFootRecommended forces it to 5, so the footer calls
	// also change this state.
	private int recommendState = -1; // 2 已精选, 3 可选入本社精选, 5 已推荐
	// Read only when a join reply (arg1 1001) succeeds. A value of 1 switches the footer straight
	// to the recommended look.
	private int oldRecommend = -1;
	protected int credits;
	private RelativeLayout footLayout;
	private RelativeLayout footTextLayout;
	private TextView footText;
	private TextView commentCountText;
	private RelativeLayout commentLayout;
	// Mirrors replys_num from the fetch. It is raised locally by one when a recommend or select
	// with a non-empty reason succeeds, so the badge updates without refetching.
	private int replyCount = 0;
	private View footTextFoggy;
	private ImageView footLeftIcon;
	private String subject;
	private ImageView footGoodIcon;
	// These two layout ids double as the request code and result code that onActivityResult
	// compares against.
	private static int postDetailLayout = R.layout.activity_post_detail;
	private static int advertisementLayout = R.layout.activity_post_detail_advertisement_item;
	private String editorTitle;
	private String coverSrc = "";
	private String simpleClassName = getClass().getSimpleName();
	private String forumName;
	// Lets onResume skip the follow-state sync on the first resume, since postInfo has not been
	// filled yet at that point.
	private boolean isFirstOnResume = true;
	private boolean pageLoading = true;
	private SharedPreferences firstStartPrefs;
	private RelativeLayout topAvatarLayout;
	private RoundedImageView topAvatar1;
	private RoundedImageView topAvatar2;
	private RoundedImageView topAvatar3;
	private RoundedImageView topAvatar4;
	private RelativeLayout newCardGuideLayout;
	// Set by the menu reload and the failed-view retry. onPageFinished then skips the fade-out and
	// guides once and clears it again.
	private boolean reloading = false;
	private boolean footEnabled = true;
	protected String forumIcon = "";
	private int collectCount = 0;
	private String summary;
	private boolean isEditor = false;
	// Set in onCreate and cleared by the first onResume, so the handler is created and the thread
	// fetched only once per instance, not on every resume.
	private boolean pendingInit;
	private String fromSource;
	private PostTopRightDialog topRightDialog;
	private CardListDialog cardListDialog;
	private SourceDialog sourceDialog;
	private String authorName = "";
	private String sourceUrl = "";
	private ShareCardDialog shareCardDialog;
	// Returned by the guide overlay's touch listener; while true the overlay consumes every touch
	// so the page underneath cannot be touched.
	private boolean microCardBlocking = false;
	private long firstClickTime;
	private int clickCount;
	private long secondClickTime;
	private ForumMenuDialog forumMenuDialog;
	private InformDialog informDialog;
	private String informType = "0";
	// Favorite state from the fetch (isstore equal to "1"). It picks storeThread or unstoreThread
	// in toggleFavorite and flips only after the handler sees errno 0.
	private boolean collected = false;
	private boolean foggyVisible = false;
	private ImageView blueNameRight;
	private TextView topBlueName;
	private TextView digestLeftText;
	private ImageView postIcon;
	private ImageView gdIcon;
	private TextView digestRightText;
	private TextView firstDigestText;
	private TextView topLeftType;
	private TextView topLeftTime;
	private CancelSubscribeDialog cancelSubscribeDialog;
	private String modAvatar;
	private String modName;
	private boolean isManage;
	private ImageView blueNameRightManager;
	private String postUserName = "";
	private LinearLayout digestReasonLayout;
	private TextView digestReasonText;
	private TextView digestReasonType;
	private EditText reasonEdit;
	private ImageView loadingIcon;
	private String digestReason = "";
	private boolean isSupperUser = false;
	private RelativeLayout titleBarLayout;
	// Lets the share callback's onResult show the success toast or dialog once per shareTo;
	// shareTo sets it, and onResult clears it after the first result.
	private boolean shareInProgress = true;
	private String shareUrl = "";
	private ShareAction shareAction;
	private SharedPreferences cardPrefs;
	private MyBusinessCardInfo myCardInfo;
	private CardInfoReceiver cardReceiver;
	private ViewStub guideStub;
	private boolean guideInflated = false;
	private String unusedFirstText = "";
	private String unusedSecondText = "";
	private ShareSuccessDialog shareSuccessDialog;
	private Subscription subscription;
	private boolean needRefreshCard;
	private String cardId = "";
	private String shareChannel = "";
	private String costKcoin = "";
	private String costDiamond = "";
	// Milliseconds taken once per shareTo. Its value in seconds goes into the share URL and into
	// both addShare and deleteShare, so a cancel refers to the same share record.
	private Long shareTime = 0L;
	private PaymentDialog paymentDialog;
	private Map<String, Object> paymentData;
	private ShareToTeamDialog shareToTeamDialog;
	private List<Map<String, Object>> unusedTeams = new ArrayList<>();
	private boolean hasTeamId = false;
	private boolean haveTeam = false;
	private TextView shareToTeamText;
	private FrameLayout microCardLayout;
	// Filled lazily from the share_team_list preference the first time the team dialog opens; it
	// stays empty if that preference is empty or not valid JSON.
	private List<Map<String, Object>> teamItems = new ArrayList<>();
	private LinearLayout topTextLayout;
	private ImageView topAvatarImage;
	// Created in initFindViews and filled by fillShareInfo after a successful fetch.
	// setGoodsReason and the follow sync in onResume later patch single keys in it.
	private JSONObject postInfo;
	private DataCache dataCache;
	private PostDetailTask postDetailTask;

	// Shared by the footer comment area and the recommend button. With no network it only shows a
	// toast. The recommend branch opens the reason panel only when checkPermission returns false
	// (editor or manager) and recommendState is 0 or 3. Otherwise checkPermission has already
	// shown the join dialog.
	private OnClickListener footClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (!result.checkNetState(PostDetailActivity.this)) {
				CustomDialogToast.makeCustomToast(PostDetailActivity.this,
						"网络不给力", 0, Toast.LENGTH_SHORT).show();
			} else {
				switch (v.getId()) {
				case R.id.rl_post_detail_foot_comment:
					openReply();
					break;
				case R.id.rl_post_detail_foot_text:
					if (!checkPermission("推荐")
							&& (recommendState == 0 || recommendState == 3)) {
						// The panel is inflated only while digestLayout is empty, so reasonEdit,
						// loadingIcon and the click wiring are set once and reused on later
						// openings.
						if (digestLayout.getChildCount() == 0) {
							View digestView = LayoutInflater.from(PostDetailActivity.this)
									.inflate(R.layout.activity_post_detail_digest, null);
							reasonEdit = (EditText) digestView.findViewById(R.id.et_commit_reason);
							loadingIcon = (ImageView) digestView.findViewById(R.id.iv_new_thread_next_loading);
							((TextView) digestView.findViewById(R.id.iv_forum_detail_post_subject))
									.setText(subject);
							ImageView postImage = (ImageView) digestView.findViewById(R.id.iv_forum_detail_post_img);
							// An empty cover keeps the image slot INVISIBLE rather than GONE, so
							// the panel's layout does not shift.
							if (coverSrc.equals("")) {
								postImage.setVisibility(View.INVISIBLE);
							} else {
								ImageLoader2.loadImage(coverSrc, postImage,
										getApplicationContext(),
										R.drawable.ic_launcher_ic);
							}
							// Managers get the select wording and hint; for others the layout's
							// own recommend text stays.
							if (isManage) {
								((TextView) digestView.findViewById(R.id.tv_top_text))
										.setText("选入");
								reasonEdit.setHint("填写选入理由...");
							}
							TextView exitText = (TextView) digestView.findViewById(R.id.tv_new_thread_exit);
							TextView nextText = (TextView) digestView.findViewById(R.id.tv_new_thread_next);
							OnClickListener digestClickListener = new OnClickListener() {
								@Override
								public void onClick(View view) {
									switch (view.getId()) {
									// Hiding the keyboard needs a focused view's token. The try
									// absorbs the exception thrown when getCurrentFocus returns
									// null, and the panel still closes.
									case R.id.tv_new_thread_exit:
										reasonEdit.clearFocus();
										try {
											((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
													.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
															InputMethodManager.HIDE_NOT_ALWAYS);
										} catch (Exception e) {
											e.printStackTrace();
										}
										digestLayout.setVisibility(View.GONE);
										break;
									case R.id.tv_new_thread_next:
										// Nothing happens in state 2. State 3 on a thread that is
										// not yet a pick runs setGoods (levelUp); state 0 with a
										// logged-in user runs recommend. Each starts the spinner,
										// which the handler stops when the reply arrives. State 4
										// only re-runs checkPermission.
										if (recommendState != 2) {
											if (recommendState == 3 && !isDigest) {
												loadingIcon.setVisibility(View.VISIBLE);
												loadingIcon.startAnimation(createRotateAnimation());
												postDetailTask = new PostDetailTask(PostDetailActivity.this, "setGoods");
												postDetailTask.start();
												break;
											}
											if (recommendState == 0 && loggedIn) {
												if (!result.checkNetState(PostDetailActivity.this)) {
													CustomDialogToast.makeCustomToast(PostDetailActivity.this,
															"网络不给力", 0, Toast.LENGTH_SHORT).show();
												}
												loadingIcon.setVisibility(View.VISIBLE);
												loadingIcon.startAnimation(createRotateAnimation());
												postDetailTask = new PostDetailTask(PostDetailActivity.this, "recommend");
												postDetailTask.start();
												break;
											}
											if (recommendState == 4) {
												checkPermission("推荐");
											}
										}
										break;
									default:
										break;
									}
								}
							};
							exitText.setOnClickListener(digestClickListener);
							nextText.setOnClickListener(digestClickListener);
							digestLayout.addView(digestView);
						}
						// Focus and the soft keyboard are requested on every opening, not just the
						// first inflate, so the reason box is ready each time.
						reasonEdit.requestFocus();
						((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
								.showSoftInput(reasonEdit, 0);
						digestLayout.setVisibility(View.VISIBLE);
					}
					break;
				default:
					break;
				}
			}
		}
	};

	@Override
	@SuppressLint("HandlerLeak")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_post_detail);
		// The network fetch is deferred to onResume through this flag; onCreate binds only the
		// views in the shell layout, and the content views come later from a ViewStub.
		pendingInit = true;
		firstStartPrefs = getSharedPreferences("is_first", MODE_PRIVATE);
		cardPrefs = getSharedPreferences("card", MODE_PRIVATE);

		// initFindViews also creates postInfo, which fillShareInfo and onResume write to later, so
		// it must run before any fetch result is handled.
		initFindViews();
		guideStub = (ViewStub) findViewById(R.id.vs_post_detail_guide);
		menuButton = (ImageView) findViewById(R.id.menu_button);

		dataCache = DataCache.getInstance(this);
		inflater = LayoutInflater.from(this);

		addLoadingBar = (CircleProgressBar) findViewById(R.id.loadingImageView);
		addLoadingBar.setColorSchemeResources(R.color.newblue, R.color.newred);
		titleText = (TextView) findViewById(R.id.tv_post_detail_title_text);
		titleTextLayout = (LinearLayout) findViewById(R.id.ll_post_detail_title_text);

		titleIcon = (ImageView) findViewById(R.id.iv_post_detail_title_icon);
		blueReasonIcon = (ImageView) findViewById(R.id.iv_post_detail_blue_reason_icon);
		blueReasonText = (TextView) findViewById(R.id.tv_post_detail_blue_reason_text);
		titleLine = findViewById(R.id.v_post_detail_title_line);

		registerCardReceiver();

	}

	// Listens for the vipexpires broadcast. The receiver reloads the business-card info from the
	// card preferences, and onDestroy unregisters it.
	private void registerCardReceiver() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("vipexpires");
		cardReceiver = new CardInfoReceiver();
		registerReceiver(cardReceiver, intentFilter);
	}

	// Inflates the content ViewStub and binds everything inside it. A ViewStub is replaced in the
	// hierarchy once inflated, so this relies on being reached once, from the handler's successful
	// fetch branch.
	private void initContentViews() {

		((ViewStub) findViewById(R.id.vs_post_detail_content)).inflate();

		initTopBarViews();

		webView = (WebView) findViewById(R.id.wv_post_detail_articlecontent);

		scrollLayout = (ScrollableWebLayout) findViewById(R.id.sv_post_detail_scroll);
		scrollLayout.getHelper().setCurrentScrollableContainer(webView);
		foggyView = findViewById(R.id.v_post_detail_articlecontent_foggy);

		topAvatarLayout = (RelativeLayout) findViewById(R.id.rl_post_detail_top_avatar);
		topAvatar1 = (RoundedImageView) findViewById(R.id.iv_post_detail_top_avatar_1);
		topAvatar2 = (RoundedImageView) findViewById(R.id.iv_post_detail_top_avatar_2);
		topAvatar3 = (RoundedImageView) findViewById(R.id.iv_post_detail_top_avatar_3);
		topAvatar4 = (RoundedImageView) findViewById(R.id.iv_post_detail_top_avatar_4);
		topAvatarImage = (ImageView) findViewById(R.id.iv_top_avatar);
		topTextLayout = (LinearLayout) findViewById(R.id.rl_top_text);

		goodLine = findViewById(R.id.b_forum_detail_good_line);

		titleTextLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!isDigest) {
					ActivityNavigator.openDigestAndReply(
							PostDetailActivity.this, forumId, threadId, 0, 1,
							"digest");
				}
			}
		});

		// Records which screen opened this one. topActivityId is plain string concatenation, so
		// tid 12 with fid 3 gives "123"; a missing extra becomes an empty string.
		String fromWhere = "";
		try {
			fromWhere = intent.getStringExtra("topActivity");
			if (fromWhere == null) {
				fromWhere = "";
			}
			appPrefs
					.edit()
					.putString("topActivity", fromWhere)
					.putString("topActivityId", "" + threadId + forumId).apply();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The first argument is compared with the header's bottom edge. Crossing it one way shows
		// the title line and zooms in the title, and crossing back zooms it out. foggyVisible
		// makes each animation run only on a transition, not on every scroll event.
		scrollLayout.setOnScrollListener(new ScrollableLayout.OnScrollListener() {
			@Override
			public void onScroll(int x, int y) {
				if (x >= headLayout.getBottom()) {
					if (foggyVisible == false) {
						foggyVisible = true;
						titleLine.setVisibility(View.VISIBLE);
						titleTextLayout.setVisibility(View.VISIBLE);
						YoYo.with(Techniques.ZoomIn)
								.duration(300).playOn(titleTextLayout);
					}
				} else {
					if (foggyVisible == true) {
						foggyVisible = false;
						titleLine.setVisibility(View.GONE);
						YoYo.with(Techniques.ZoomOut)
								.duration(300).playOn(titleTextLayout);
					}
				}
			}
		});

		menuButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.push_right_in,
						R.anim.push_right_out);
			}
		});

		// Runs after initHandler, which is required because the title double-tap posts to handler.
		initTitleTouch();
		loadAccount();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// First resume only: the handler must be built before PostDetailTask is constructed,
		// because the task takes its Message from activity.handler.
		if (pendingInit) {
			pendingInit = false;

			initHandler();

			intent = getIntent();

			if (intent != null) {
				// Both ids default to -1, and the fetch starts only when both extras are present;
				// otherwise the screen stays on its shell.
				forumId = intent.getIntExtra("fid", -1);
				threadId = intent.getIntExtra("tid", -1);

				if (intent.hasExtra("coversrc")) {
					coverSrc = intent.getStringExtra("coversrc");
				}
				fromSource = intent.getStringExtra("from");
				// Offline on entry shows the failed view. Its click listener starts the same
				// fetch, so the user can retry.
				if (!result.checkNetState(this)) {
					CustomDialogToast.makeCustomToast(PostDetailActivity.this,
							"网络不给力", 0, Toast.LENGTH_SHORT).show();
					showLoadFailed();
					return;
				} else {
					if (forumId != -1 && threadId != -1) {
						showDefaultLoadingDialog();

						postDetailTask = new PostDetailTask(
								PostDetailActivity.this, "getPostDetailData");
						postDetailTask.start();
					}
				}
			}
		}

		// webView is null until the content stub is inflated, so a resume before the first
		// successful fetch skips this.
		if (webView != null) {
			webView.onResume();
		}

		// Another screen raises the isfollowpostuser flag after a follow change. The per-user
		// value is copied into postInfo under the key with postUid appended; for postUid 42 the
		// key is isfollowpostuser42, and the current isfollowpostuser value is the fallback. Then
		// the flag and the per-user key are cleared.
		if (!isFirstOnResume) {
			if (appPrefs.getBoolean("isfollowpostuser", false)) {
				try {
					if (postInfo != null) {
						postInfo.put(
								"isfollowpostuser" + postUid,
								appPrefs.getString(
										"isfollowpostuser" + postUid,
										postInfo.getString("isfollowpostuser")));
					}
					appPrefs.edit().putBoolean("isfollowpostuser", false)
							.remove("isfollowpostuser" + postUid).apply();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		}

		isFirstOnResume = false;
		Log.e("GoodList", String.valueOf(System.currentTimeMillis()));
	}

	// Main-thread dispatch for every background reply. what 1 carries results by arg1: 10 report,
	// 20 favorite, 1 thread fetch, 2 select, 3 recommend, 5 and 6 errno replies, 1001 join. what 2
	// means the task threw or the server rejected a select. Results 10 and 20 use separate ifs
	// before the chain, so they also reach its final else, which acts only for arg1 1.
	public void initHandler() {
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 1) {
					// arg2 carries the server errno, with -1 standing for an exception in the
					// worker; obj carries errstr for other nonzero codes.
					if (msg.arg1 == 10) {// 举报
						if (msg.arg2 == 0) {
							informDialog.dismiss();
							RightToast.makeRightToast(PostDetailActivity.this,
									"举报成功", Toast.LENGTH_SHORT).show();
						} else {
							informDialog.hideLoading();
							if (msg.arg2 == -1) {
								CustomDialogToast.makeCustomToast(PostDetailActivity.this,
												getString(R.string.network_not_to_force),
												0, Toast.LENGTH_SHORT).show();
							} else {
								CustomDialogToast.makeCustomToast(PostDetailActivity.this,(String) msg.obj, 0, Toast.LENGTH_SHORT).show();
							}
						}
					}

					// A null obj means the worker caught an exception. A nonzero errno shows the
					// server's errstr and leaves collected unchanged.
					if (msg.arg1 == 20) {// 收藏或取消收藏
						if ((JSONObject) msg.obj == null) {
							showNetworkError(getApplicationContext());
						} else if (((JSONObject) msg.obj).optInt("errno", -1) != 0) {
							showToast(((JSONObject) msg.obj).optString("errstr"));
						} else {
							if (!collected) {
								RightToast.makeRightToast(PostDetailActivity.this, "收藏成功", Toast.LENGTH_SHORT).show();
								// collectCount flips between 0 and 1 on each successful toggle, so
								// 1 means the favorite state differs from when the screen opened.
								// Storing then unstoring gives 1 then 0, so isChanageCollect ends
								// false.
								if (collectCount == 0) {
									collectCount++;
								} else {
									collectCount--;
								}
								if (collectCount == 1) {
									appPrefs.edit().putBoolean("isChanageCollect", true).putInt("collectTid", threadId).apply();
								} else {
									appPrefs.edit().putBoolean("isChanageCollect", false).apply();
								}
								collected = true;
								// Publishes the new favorite state for other screens through
								// post_store_change and a small JSON payload with tid and is_store
								// 1.
								try {
									JSONObject jsonObject = new JSONObject();
									jsonObject.put("tid", threadId);
									jsonObject.put("is_store", 1);
									appPrefs.edit().putBoolean("post_store_change", true).putString("post_store_change_data", jsonObject.toString()).apply();

								} catch (JSONException e) {
									e.printStackTrace();
								}
								// Rebuilds the top-right dialog so its first item shows the new
								// label. It is not shown here; the next menu tap shows it.
								showTopRightMenu();
							} else {
								CustomDialogToast.makeBlackToast(
										PostDetailActivity.this, "取消成功", Toast.LENGTH_SHORT)
										.show();
								if (collectCount == 0) {
									collectCount++;
								} else {
									collectCount--;
								}

								if (collectCount == 1) {
									appPrefs.edit().putBoolean("isChanageCollect", true).putInt("collectTid", threadId).apply();
								} else {
									appPrefs.edit().putBoolean("isChanageCollect", false).apply();
								}

								collected = false;

								try {
									JSONObject jsonObject = new JSONObject();
									jsonObject.put("tid", threadId);

									jsonObject.put("subject", subject);
									jsonObject.put("fid", forumId);
									jsonObject.put("tid", threadId);
									jsonObject.put("forum_name", forumName);
									jsonObject.put("is_digest", isDigest ? 1 : 0);
									jsonObject.put("is_store", 0);
									appPrefs.edit().putBoolean("post_store_change", true).putString("post_store_change_data", jsonObject.toString()).apply();

								} catch (JSONException e) {
									e.printStackTrace();
								}
								showTopRightMenu();
							}
						}
					}

					// errno 1 comes back with the map too and marks a thread that can no longer be
					// shown. It inflates the errno1 stub, hides the footer and menu and stops both
					// loaders. The errno is compared as a string because it may arrive as a number
					// or text.
					if (msg.arg1 == 1 && msg.obj != null) {
						try {
							Map<?, ?> map = (Map<?, ?>) msg.obj;
							if (((JSONObject) map.get("json")).get("errno")
									.toString().equals("1")) {
								ViewStub errno1 = (ViewStub) findViewById(R.id.vs_post_detail_errno1);
								errno1.inflate();
								((TextView) PostDetailActivity.this
										.findViewById(R.id.empty_text1))
										.setText("此文章已被流放");
								findViewById(R.id.empty_view).setVisibility(
										View.VISIBLE);
								findViewById(R.id.ll_empty_view_errno1)
										.setVisibility(View.VISIBLE);
								findViewById(R.id.iv_post_detail_foot_line)
										.setVisibility(View.INVISIBLE);
								dismissLoadingDialog();
								addLoadingBar.setVisibility(View.GONE);
								addLoadingBar.stop();
								footLayout.setVisibility(View.INVISIBLE);
								menuImageButton.setVisibility(View.GONE);
							} else {
								// The content views must exist before any field below is written
								// to them, so the stub is inflated first.
								initContentViews();
								JSONObject json = ((JSONObject) map.get("json"))
										.getJSONObject("data");
								intent = getIntent();
								JSONObject foruminfo = json.getJSONObject("foruminfo");
								JSONObject postuser = json.getJSONObject("postuser");
								JSONObject threadinfo = json.getJSONObject("threadinfo");
								JSONObject loginuser = json.getJSONObject("loginuser");

								forumName = foruminfo.getString("forumname");
								modAvatar = foruminfo.getString("modavatar");
								modName = foruminfo.getString("modname");
								forumIcon = foruminfo.getString("icon");
								forumId = intent.getIntExtra("fid", -1);
								// digests and allcredits arrive as strings and are trimmed and
								// parsed. A non-numeric value throws into the outer catch and
								// leaves the rest of the page unrendered.
								digestCount = Integer.parseInt(threadinfo.getString("digests").trim());
								credits = Integer.parseInt(threadinfo.getString("allcredits").trim());

								if (!threadinfo.getString("author").equals("")) {
									authorName = threadinfo.getString("author");
								} else {
									authorName = "";
								}

								// A null, empty or placeholder fromurl counts as no source.
								if (!threadinfo.isNull("fromurl") && !threadinfo.getString("fromurl").equals("") && !threadinfo.getString("fromurl").equals("来源地址")) {
									sourceUrl = threadinfo.getString("fromurl");
								} else {
									sourceUrl = "";
								}

								// shareUrl is taken only when still empty, so a later successful
								// fetch keeps the first value.
								if (shareUrl.equals("")) {
									shareUrl = threadinfo.getString("shareurl");
								}

								isDigest = threadinfo.getInt("isgoods") == 1 ? true : false;
								isManage = loginuser.getInt("ismanage") == 1 ? true : false;
								recommendState = loginuser.getInt("is_recommend");
								oldRecommend = loginuser.getInt("old_recommend");

								// Title and footer read isDigest, isManage and recommendState, so
								// they must follow the assignments above.
								updateDigestTitle();

								initFootState();

								// With zero or fewer replies the badge is hidden and replyCount is
								// set to 0; authorUid is set in both branches.
								if (threadinfo.getInt("replys_num") <= 0) {
									commentCountText.setVisibility(View.INVISIBLE);
									authorUid = postuser.getInt("uid");
									replyCount = 0;
								} else {
									commentCountText.setVisibility(View.VISIBLE);
									authorUid = postuser.getInt("uid");
									replyCount = threadinfo.getInt("replys_num");
									commentCountText.setText(replyCount + "");
								}

								webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
								messageContent = json.getString("message").toString();
								try {
									// Before API 17 WebView registers a JavaScript interface under
									// this name. Both Exception and Error are caught, so this step
									// never aborts the render.
									if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
										webView.removeJavascriptInterface("searchBoxJavaBridge_");
									}
								} catch (Exception e) {
									e.printStackTrace();
								} catch (Error e){
									e.printStackTrace();
								}
								// The server sends an empty array when there is no reason and an
								// object otherwise; renderPostInfo takes null for the empty case.
								if (json.get("reason").toString().equals("[]")) {
									renderPostInfo(foruminfo, postuser, threadinfo, loginuser, json.getJSONArray("digestavatar"), null);
								} else {
									renderPostInfo(foruminfo, postuser, threadinfo, loginuser, json.getJSONArray("digestavatar"), json.getJSONObject("reason"));
								}

								// The guide stub can inflate only once, and showNewCardGuide
								// shares guideInflated for the same reason.
								if (recommendState == 0 || recommendState == 4) {
									if (!guideInflated) {
										guideStub.inflate();
										guideInflated = true;
									}
									showNewGuide();
								}

								// fillShareInfo stores postUid, which renderPostInfo sets just
								// before, so this order matters.
								fillShareInfo(foruminfo, postuser, threadinfo, loginuser);

								headLayout.setVisibility(View.VISIBLE);

								// Loading the article comes last, after the header is visible,
								// because loadWebPage pads the spinner by the header height.
								loadWebPage(json.get("url").toString());

								// haveTeam and the card info were read on the worker in
								// loadPostDetail, so they are current when this message is
								// handled.
								if (haveTeam && isDigest) {
									shareToTeamText.setVisibility(View.VISIBLE);
									shareToTeamText.setOnClickListener(new OnClickListener() {
										@Override
										public void onClick(View v) {
											showTeamShareDialog();
										}
									});
								}

							}
						} catch (Exception e) {
							e.printStackTrace();
						}

					} else if (msg.arg1 == 3 || msg.arg1 == 2 || msg.arg1 == 4) {// 推荐或精选
						try {
							InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

						} catch (Exception e) {
							e.printStackTrace();
						}

						JSONObject json = (JSONObject) msg.obj;

						try {
							loadingIcon.clearAnimation();
							loadingIcon.setVisibility(View.GONE);
							CustomDialogToast.makeCustomToast(getApplicationContext(), result.getErrstr(), 1, Toast.LENGTH_SHORT).show();
							digestLayout.setVisibility(View.GONE);

							// A non-empty reason counts as one more reply, so the badge is bumped
							// and shown when the action succeeded.
							if (!digestReason.equals("") && result.isRight()) {
								replyCount++;
								commentCountText.setText(replyCount + "");
								commentCountText.setVisibility(View.VISIBLE);

							}

							// Switches the header to the pick layout in place: the moderator's
							// avatar and name, today's date and the selecting wording. With
							// digestCount 1 the right text is the plain label; with 4 it reads as
							// 4 people recommending.
							if (msg.arg1 == 2) {
								isDigest = true;
								setFootDigested();
								updateDigestTitle();
								digestRightText.setTextColor(getResources().getColor(R.color.replygary));
								if (digestCount == 1) {
									digestRightText.setText("推荐");
								} else {
									digestRightText.setText("等" + digestCount + "人" + "推荐");
								}
								blueNameRightManager.setVisibility(View.VISIBLE);
								blueNameRight.setVisibility(View.GONE);
								firstDigestText.setVisibility(View.VISIBLE);
								firstDigestText.setText(postUserName);
								ImageLoader2.loadImage(R.drawable.post_detail_top_gd, gdIcon, getApplicationContext());
								ImageLoader2.loadImage(R.drawable.post_detail_top_54j, postIcon, getApplicationContext());
								ImageLoader2.loadImage(modAvatar, topAvatarImage, getApplicationContext());
								topAvatarImage.setVisibility(View.VISIBLE);
								topBlueName.setText(modName);
								topLeftType.setText("选入");
								topLeftTime.setText(getTodayDate());
								digestLeftText.setText("本社精选");
								digestLeftText.setTextColor(getResources().getColor(R.color.newred));
								// A manager's reason becomes a reason row linked to the replyId
								// that setGoodsReason stored. If the page is scrolled past the
								// header, it scrolls back to the top after 30 ms, but only while
								// the activity is not finishing.
								if (!digestReason.equals("") && isManage) {
									if (foggyVisible) {
										scrollLayout.postDelayed(new Runnable() {
											@Override
											public void run() {
												if (!PostDetailActivity.this.isFinishing()) {
													scrollLayout.scrollToTop();
												}
											}
										}, 30);
									}
									digestReasonLayout.setVisibility(View.VISIBLE);
									digestReasonText.setText(digestReason);
									digestReasonType.setText("选入理由：");
									digestReasonLayout.setOnClickListener(new OnClickListener() {
										@Override
										public void onClick(View v) {
											try {
												ActivityNavigator.openReplyToCommentWithSubject(
														PostDetailActivity.this,
														forumId,
														threadId,
														replyId,
														modName,
														false,
														"thread",
														Integer.parseInt((account
																.getUid())),
														false, subject);
											} catch (Exception e) {
												e.printStackTrace();
											}
										}
									});
								}
							} else if (msg.arg1 == 3) {
								// The user's own avatar goes into the next free slot. If one
								// earlier avatar fills slot 4, slot 3 is hidden and used; if slot
								// 3 is already shown, slot 2 is used.
								if (result.isRight()) {
									if (json != null) {
										digestCount += 1;
										setFootRecommended();
										if (topAvatar3.isShown()) {
											topAvatar2.setVisibility(View.VISIBLE);
											ImageLoader2.loadImage(
													account.getAvatar(),
													topAvatar2,
													PostDetailActivity.this);
										} else {
											topAvatar3.setVisibility(View.VISIBLE);
											ImageLoader2.loadImage(
													account.getAvatar(),
													topAvatar3,
													PostDetailActivity.this);
										}
										updateDigestTitle();
										digestLeftText.setText(digestCount + "人已推荐");
									}
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}

					} else if (msg.arg1 == 5) {// 下架
						JSONObject json = (JSONObject) msg.obj;
						try {
							result.setErrno(json.getInt("errno"));
							if (result.isRight()) {
								RightToast.makeRightToast(
										PostDetailActivity.this, "下架成功", Toast.LENGTH_SHORT)
										.show();
							}
						} catch (JSONException e) {
							result.printError("APIException:" + e.getMessage());
						}

					} else if (msg.arg1 == 6) {
						JSONObject json = (JSONObject) msg.obj;
						try {
							result.setErrno(json.getInt("errno"));
							if (result.isRight()) {
								RightToast.makeRightToast(
										PostDetailActivity.this, "操作成功", Toast.LENGTH_SHORT)
										.show();
							} else {
								CustomDialogToast.makeCustomToast(
												PostDetailActivity.this,
												json.getString("errstr"), 0, Toast.LENGTH_SHORT)
										.show();
							}
						} catch (JSONException e) {
							result.printError("APIException:" + e.getMessage());
						}

					} else if (msg.arg1 == 1001) {
						JSONObject json = (JSONObject) msg.obj;
						try {
							int errno = json.getInt("errno");
							if (errno == 0) {

								appPrefs.edit().putBoolean("join_forum", true)
										.putString("join_forum_name", forumName).apply();
								isEditor = true;
								recommendState = 0;
								if (oldRecommend == 1) {
									setFootRecommended();
								}

								new LevelToastDialog(PostDetailActivity.this,
										json.getJSONObject("data").get("credit")
												.toString(), json.getJSONObject(
												"data").get("ustars").toString(),
										account.getAvatar()).show();
							} else {
								CustomDialogToast.makeBlackToast(
										PostDetailActivity.this,
										json.getString("errstr"), Toast.LENGTH_SHORT).show();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						// Reached for a fetch message without obj, such as the offline case or an
						// errno other than 0 or 1, and shows the failed view.
						if (msg.arg1 == 1) {
							dismissLoadingDialog();
							showLoadFailed();
						}
					}
				} else if (msg.what == 2) {
					try {
						if (digestLayout.isShown()) {
							digestLayout.setVisibility(View.GONE);
						}
						if (loadingIcon != null) {
							loadingIcon.clearAnimation();
							loadingIcon.setVisibility(View.GONE);
							showToast(result.getErrstr());
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

				}

			}
		};
	}

	// The team list is loaded from preferences only while empty. Sharing runs on the io scheduler
	// and reports on the main thread; the share button stays disabled until onNext or onError. The
	// Subscription is kept so onDestroy can cancel it.
	private void showTeamShareDialog() {

		if (teamItems.size() == 0) {
			String teamJson = appPrefs.getString("share_team_list", "");
			if (!teamJson.equals("")) {
				try {
					teamItems = JsonUtils.jsonArrayToList(PostDetailActivity.this, new JSONArray(teamJson));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		shareToTeamDialog = new ShareToTeamDialog(PostDetailActivity.this, new ShareToTeamDialog.ShareTeamListener() {
			@Override
			public void onTeamItemAction(View v) {
				if (v.getId() == R.id.share) {
					shareToTeamDialog.setShareEnabled(false);
					final String teamIds = shareToTeamDialog.getSelectedTeamIds();
					// Nothing is sent unless at least one team is selected and the dialog shows no
					// error, but the button has already been disabled by then.
					if (!teamIds.equals("") && shareToTeamDialog.isErrorHidden()) {
						subscription = Observable.fromCallable(new Callable<JSONObject>() {
							@Override
							public JSONObject call() throws JSONException {
								return requestShare();
							}

							// The API takes a JSON array of threads; here it holds a single object
							// with this fid and tid.
							public JSONObject requestShare() throws JSONException {

								JSONObject jsonObject = new JSONObject();
								jsonObject.put("fid", forumId);
								jsonObject.put("tid", threadId);
								JSONArray jsonArray = new JSONArray();
								jsonArray.put(jsonObject);
								ApiClient apiClient = new ApiClient(PostDetailActivity.this);
								return apiClient.shareThreadToTeam(teamIds, shareToTeamDialog.getInputText(), jsonArray.toString());
							}
						}).subscribeOn(Schedulers.io())
								.observeOn(AndroidSchedulers.mainThread())
								.subscribe(new Observer<JSONObject>() {

									@Override
									public void onCompleted() {}

									@Override
									public void onError(Throwable e) {
										showDefaultNetworkError();
										shareToTeamDialog.setShareEnabled(true);
									}

									@Override
									public void onNext(JSONObject jsonObject) {
										try {
											shareToTeamDialog.setShareEnabled(true);
											if (jsonObject.getInt("errno") == 0) {
												shareToTeamDialog.dismiss();
												showShortToast(jsonObject.getString("errstr"));
											} else {
												showToast(jsonObject.getString("errstr"));
											}
										} catch (Exception e) {
											showDefaultNetworkError();
											e.printStackTrace();
										}

									}
								});
					}

				} else {
					shareToTeamDialog.dismiss();
				}
			}
		}, teamItems);

		shareToTeamDialog.show();
	}

	// Formats the device's current time as a four-digit year, two-digit month and day joined by
	// dots, in the default locale and time zone.
	public String getTodayDate() {
		Date date = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd");
		return sdf.format(date);
	}

	// For a thread that is not a pick the title reports the count, for example digestCount 3 gives
	// the recommending text with 3; a pick hides the icon and uses the red pick title.
	public void updateDigestTitle() {
		if (isDigest) {
			titleIcon.setVisibility(View.GONE);
			titleText.setText("本社精选");
			titleText.setTextColor(getResources().getColor(R.color.newred));
		} else {
			titleText.setText("推荐中, " + digestCount + "人已推荐");
		}
	}

	// Shown only in state 2 and while card_guide_yc is 0, and the preference is set once the
	// overlay is added so it appears once. It returns true immediately, before the 200 ms delayed
	// post runs, and onPageFinished uses that to skip the other guides. The got-it view chains
	// into the forward guide; tapping elsewhere just closes it.
	private boolean showMicroCardGuide() {
		boolean showGuideFlag = false;
		if (recommendState == 2 && appPrefs.getInt("card_guide_yc", 0) == 0) {
			microCardBlocking = true;
			microCardLayout = (FrameLayout) findViewById(R.id.fl_micro_card);
			microCardLayout.postDelayed(new Runnable() {
				@Override
				public void run() {
					try {
						final View mcGuideView = inflater
								.inflate(
										R.layout.guide_micro_card_post_detail_1,
										null);
						final ImageView img = (ImageView) mcGuideView
								.findViewById(R.id.iv_image);
						final RelativeLayout microCardGuideLayout = (RelativeLayout) mcGuideView
								.findViewById(R.id.root);
						View gotItView = mcGuideView.findViewById(R.id.view3);
						microCardLayout.setOnTouchListener(new View.OnTouchListener() {
							public boolean onTouch(View v, MotionEvent event) {
								return microCardBlocking;
							}
						});
						gotItView.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								microCardLayout.setVisibility(View.GONE);
								microCardLayout.removeView(mcGuideView);
								showForwardGuide(null);
							}
						});
						microCardGuideLayout.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								microCardLayout.setVisibility(View.GONE);
								microCardLayout.removeView(mcGuideView);
							}
						});
						microCardLayout.addView(mcGuideView);
						microCardLayout.setVisibility(View.VISIBLE);
						Glide.with(PostDetailActivity.this)
								.load(R.drawable.card_guide_yc)
								.into(img);
						appPrefs.edit().putInt("card_guide_yc", 1).apply();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}, 200);
			showGuideFlag = true;
		}
		return showGuideFlag;
	}

	// A null view means the overlay must be set up here, made visible and given the blocking touch
	// listener. A non-null view is removed from an existing overlay instead. The preference
	// card_guide_ya is set at the end as soon as the guide is added, so it is not shown again even
	// if the user never taps.
	private void showForwardGuide(final View view) {
		if (microCardLayout != null && view != null) {
			microCardLayout.removeView(view);
		} else {
			microCardLayout = (FrameLayout) findViewById(R.id.fl_micro_card);
			microCardLayout.setVisibility(View.VISIBLE);
			microCardBlocking = true;
			microCardLayout.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					return microCardBlocking;
				}
			});
		}
		final View mcGuideView = inflater.inflate(R.layout.guide_micro_card_post_detail_2, null);
		final ImageView img = (ImageView) mcGuideView.findViewById(R.id.iv_image);
		TextView shareText = (TextView) mcGuideView.findViewById(R.id.tv_titile_popup_item4);
		shareText.setText("转发");
		final RelativeLayout microCardGuideLayout = (RelativeLayout) mcGuideView.findViewById(R.id.root);
		final View gotItView = mcGuideView.findViewById(R.id.view5);
		microCardGuideLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (microCardLayout != null) {
					microCardLayout.removeView(mcGuideView);
					microCardLayout.setVisibility(View.GONE);
				}
				appPrefs.edit().putInt("card_guide_ya", 1).apply();
			}
		});
		gotItView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (microCardLayout != null) {
					microCardLayout.removeView(mcGuideView);
					microCardLayout.setVisibility(View.GONE);
				}
				appPrefs.edit().putInt("card_guide_ya", 1).apply();
				startShare();
			}
		});
		microCardLayout.addView(mcGuideView);
		// The highlight views and image appear after 200 ms, not in the same frame the guide view
		// is added.
		microCardLayout.postDelayed(new Runnable() {
			@Override
			public void run() {
				mcGuideView.findViewById(R.id.view1).setVisibility(View.VISIBLE);
				mcGuideView.findViewById(R.id.view2).setVisibility(View.VISIBLE);
				mcGuideView.findViewById(R.id.view3).setVisibility(View.VISIBLE);
				mcGuideView.findViewById(R.id.view4).setVisibility(View.VISIBLE);
				Glide.with(PostDetailActivity.this)
						.load(R.drawable.card_guide_ya)
						.into(img);
			}
		}, 200);

		appPrefs.edit().putInt("card_guide_ya", 1).apply();
	}

	public void setCardId(String cardId) {
		this.cardId = cardId;
	}

	// Needs shareAction from startShare. With shareTime 12345678 ms the URL gets t=12345 and the
	// current cardId; the thumbnail is the cover, or the forum icon when the cover is blank.
	// addShare starts before the share sheet opens, and onError or onCancel runs delShare with the
	// same shareTime and shareChannel.
	private void shareTo(SHARE_MEDIA share_media) {
		shareInProgress = true;
		shareTime = System.currentTimeMillis();
		String url = shareUrl + "&t=" + shareTime / 1000 + "&cardid=" + cardId;
		UMImage image = new UMImage(
				PostDetailActivity.this,
				(coverSrc == null || coverSrc.trim().equals("")) ? forumIcon
						: coverSrc);
		UMWeb web = new UMWeb(url);
		web.setTitle(subject);
		web.setThumb(image);
		web.setDescription(summary);

		postDetailTask = new PostDetailTask(PostDetailActivity.this, "addShare");
		postDetailTask.start();
		shareAction.setPlatform(share_media).setCallback(new UMShareListener() {
			@Override
			public void onStart(SHARE_MEDIA share_media) {}
			@Override
			public void onResult(SHARE_MEDIA share_media) {
				if (shareInProgress) {
					if (!haveTeam) {
						CustomDialogToast.makeBlackToast(PostDetailActivity.this, "转发成功", Toast.LENGTH_SHORT).show();
					} else {
						shareSuccessDialog = new ShareSuccessDialog(PostDetailActivity.this, new ShareSuccessDialog.ShareSuccessListener() {
							@Override
							public void onShareClick(View v) {
								showTeamShareDialog();
								shareSuccessDialog.dismiss();
							}
						});
						shareSuccessDialog.show();
						// The team share prompt closes itself after 2000 ms if it is still showing
						// and the activity is not finishing.
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								if (shareSuccessDialog != null && shareSuccessDialog.isShowing() && !PostDetailActivity.this.isFinishing()) {
									shareSuccessDialog.dismiss();
								}
							}
						}, 2000);
					}
					shareInProgress = false;
				}
			}
			@Override
			public void onError(SHARE_MEDIA share_media, Throwable throwable) {
				postDetailTask = new PostDetailTask(PostDetailActivity.this, "delShare");
				postDetailTask.start();
			}
			@Override
			public void onCancel(SHARE_MEDIA share_media) {
				postDetailTask = new PostDetailTask(PostDetailActivity.this, "delShare");
				postDetailTask.start();
			}
		}).withMedia(web).share();
	}

	// Copies the header and author fields that share and follow screens read from postInfo.
	// userUid relies on postUid, which renderPostInfo sets first. goodtitle and lastuptime are
	// added only for picks, with a fixed title for managers.
	protected void fillShareInfo(JSONObject foruminfo, JSONObject postuser, JSONObject threadinfo, JSONObject loginuser) throws JSONException {
		postInfo.put("isgoods", threadinfo.get("isgoods"));
		postInfo.put("digests", threadinfo.get("digests"));
		postInfo.put("forumname", foruminfo.get("forumname"));
		postInfo.put("userUid", postUid);
		postInfo.put("avatar", postuser.get("avatar"));
		postInfo.put("username", postuser.get("username"));
		postInfo.put("digest", postuser.get("digest"));
		postInfo.put("classic", postuser.get("classic"));
		postInfo.put("ustars", postuser.get("ustars"));
		postInfo.put("lang_issuperuser", postuser.get("lang_issuperuser"));
		postInfo.put("ismanage", postuser.get("ismanage"));
		postInfo.put("dateline", threadinfo.get("dateline"));
		postInfo.put("isfollowpostuser", loginuser.get("isfollowpostuser"));

		if (isDigest) {
			postInfo.put("lastuptime", threadinfo.get("lastuptime"));
			if (isManage) {
				postInfo.put("goodtitle", "已是本社精选");
			} else {
				String goodTitle = getGoodTitle(threadinfo, loginuser);
				postInfo.put("goodtitle", goodTitle);
			}
		}
	}

	// Builds the pick title from digests and whether the user recommended it (state 5). digests 0
	// is worded as one person; digests 4 without the user reads as 4 people; digests 1 by the user
	// reads as the user's first recommendation; digests 4 with the user reads as the user and 3
	// others.
	public String getGoodTitle(JSONObject threadinfo, JSONObject loginuser) throws JSONException {
		int digestsCount = Integer.parseInt(threadinfo.get("digests").toString());
		int recommended = 0;
		if (recommendState == 5) {
			recommended = 1;
		} else {
			recommended = 0;
		}
		String digestsStr = digestsCount == 0 ? "社长将1人推荐的"
				: ((recommended == 0) ? "社长将" + digestsCount + "人推荐的"
						: (digestsCount == 1 ? "社长将我首推的"
								: ("社长将我和" + (digestsCount - 1) + "人推荐的")));
		return digestsStr + "文章选入本社精选";
	}

	// Counts ACTION_DOWN events. A press more than 300 ms after the first one resets the count,
	// and a second press within 300 ms posts to handler. Presses at 0 and 200 ms give count 2; a
	// third at 250 ms makes count 3 and does nothing. Returning true consumes every touch on the
	// bar.
	public void initTitleTouch() {
		titleBarLayout = (RelativeLayout) findViewById(R.id.rl_post_detail_title);
		titleBarLayout.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					if (firstClickTime != 0
							&& System.currentTimeMillis() - firstClickTime > 300) {
						clickCount = 0;
					}
					clickCount++;
					if (clickCount == 1) {
						firstClickTime = System.currentTimeMillis();
					} else if (clickCount == 2) {
						secondClickTime = System.currentTimeMillis();
						if (secondClickTime - firstClickTime < 300) {
							handler.post(new Runnable() {
								@Override
								public void run() {
								}
							});
						}
					}
					break;
				}
				return true;
			}
		});
	}

	protected void showNewGuide() {
		// This local uses a separate preference file from the field of the same name, and its flag
		// makes the guide show once.
		SharedPreferences firstStartPrefs = getSharedPreferences("isFirstStart", MODE_PRIVATE);
		boolean isFirstStart = firstStartPrefs.getBoolean("isShowNewGuideInPostDetail", false);
		if (!isFirstStart) {
			final RelativeLayout guideLayout = (RelativeLayout) findViewById(R.id.rl_forum_detail_guide);
			final LinearLayout guideTextLayout = (LinearLayout) findViewById(R.id.ll_forum_detail_guide);
			ImageView imageView = (ImageView) findViewById(R.id.iv_forum_detail_guide1);
			Glide.with(PostDetailActivity.this)
					.load(R.drawable.guide_down_jiantou)
					.into(imageView);
			ImageView imageView2 = (ImageView) findViewById(R.id.iv_forum_detail_guide2);
			Glide.with(PostDetailActivity.this)
					.load(R.drawable.post_detail_guide_tuijainjingpintishi)
					.into(imageView2);
			guideLayout.setVisibility(View.VISIBLE);
			guideTextLayout.setVisibility(View.VISIBLE);
			guideLayout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					guideTextLayout.setVisibility(View.GONE);
					guideLayout.setVisibility(View.GONE);
				}
			});
			firstStartPrefs.edit().putBoolean("isShowNewGuideInPostDetail", true).apply();
		}
	}

	// Binds only the footer views that exist in the shell layout before the content stub is
	// inflated, and creates postInfo.
	private void initFindViews() {
		shareToTeamText = (TextView) findViewById(R.id.share_to_team);
		footLayout = (RelativeLayout) findViewById(R.id.rl_post_detail_foot_view);
		footTextLayout = (RelativeLayout) findViewById(R.id.rl_post_detail_foot_text);
		footText = (TextView) findViewById(R.id.bt_post_detail_foot_text);
		footTextFoggy = findViewById(R.id.v_post_detail_foot_text_foggy);
		commentCountText = (TextView) findViewById(R.id.tv_post_detail_foot_comment_count);
		footLeftIcon = (ImageView) findViewById(R.id.iv_post_detail_foot_text_left);
		footGoodIcon = (ImageView) findViewById(R.id.iv_post_detail_foot_text_left_good);
		commentLayout = (RelativeLayout) findViewById(R.id.rl_post_detail_foot_comment);
		postInfo = new JSONObject();
		belowTitleLayout = (RelativeLayout) findViewById(R.id.rl_post_detail_below_title);
	}

	// The comment area always shows. The recommend button fades in unless the thread is already a
	// pick (state 2, or state 1 on a pick).
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void initFootState() {
		commentLayout = (RelativeLayout) findViewById(R.id.rl_post_detail_foot_comment);
		commentLayout.setVisibility(View.VISIBLE);

		updateFootView();

		if (recommendState != 2 && !(recommendState == 1 && isDigest)) {
			footTextLayout.setVisibility(View.VISIBLE);
			YoYo.with(Techniques.FadeIn).duration(300)
					.playOn(footTextLayout);
		}

		commentLayout.setOnClickListener(footClickListener);
	}

	// State 5 gets the recommended look and picks get the pick look. State 3 on a thread that is
	// not yet a pick turns the button into a 140 dp red select button and hides the avatar row.
	private void updateFootView() {
		if (recommendState == 5) {
			setFootRecommended();
		} else if (recommendState == 2 || (recommendState == 1 && isDigest)) {
			setFootDigested();
		} else if (recommendState == 3 && !isDigest) {
			footTextLayout.getLayoutParams().width = ActivityNavigator.dpToPx(getApplicationContext(), 140);
			footTextLayout.setBackgroundResource(R.drawable.forum_detail_join_btn_red_bg);
			footText.setText("选入本社精选");
			topAvatarLayout.setVisibility(View.GONE);
		}
	}

	// Besides restyling the footer, this sets recommendState to 2, so later footer taps and menu
	// checks treat the thread as a pick.
	private void setFootDigested() {
		footTextLayout.setClickable(false);
		footEnabled = false;
		footTextLayout.setVisibility(View.VISIBLE);
		if (!isManage) {
			topAvatarLayout.setVisibility(View.VISIBLE);
		}
		footLeftIcon.setVisibility(View.GONE);
		footTextLayout.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
		footTextLayout.requestLayout();
		footText.setText("本社精选");
		footText.setTextColor(getResources().getColor(R.color.newred));
		footTextLayout.setBackgroundResource(android.R.color.transparent);
		footGoodIcon.setVisibility(View.VISIBLE);
		footGoodIcon
				.setBackgroundResource(R.drawable.post_detail_foot_xiaoj);
		recommendState = 2;
	}

	// Sets recommendState to 5 as a side effect, which getGoodTitle and updateFootView read as
	// recommended by this user.
	private void setFootRecommended() {
		footEnabled = false;
		footText.setText("已推荐");
		footTextFoggy.setVisibility(View.VISIBLE);
		recommendState = 5;
		footTextLayout.setClickable(false);
	}

	// Runs one named action on its own thread. The weak reference lets the activity be collected
	// while a request is running. The Message is obtained from activity.handler at construction,
	// so the handler must already exist. Any exception sends what 2 with arg1 3; an unknown action
	// does nothing.
	private static class PostDetailTask extends Thread {
		Message m = null;
		String action;
		WeakReference<PostDetailActivity> weakReference;

		PostDetailTask(PostDetailActivity activity, String action) {
			this.action = action;
			weakReference = new WeakReference<>(activity);
			if (activity != null) {
				m = Message.obtain(activity.handler);
			}
		}

		@Override
		public void run() {
			super.run();
			PostDetailActivity activity = weakReference.get();
			if (activity != null) {
				activity.result.setError();
				try {
					if (action.equals("addShare")) {
						JSONObject json = new ApiClient(activity).addShare(
								activity.forumId, activity.threadId,
								String.valueOf(activity.shareTime / 1000), activity.shareChannel);
						// Balances are refreshed from the reply only when both share costs parse
						// to non-zero and errno is 0; need_update_k_d tells other screens to
						// reload them.
						if (Double.parseDouble(activity.costKcoin) != 0
								&& Double.parseDouble(activity.costDiamond) != 0
								&& json.getInt("errno") == 0) {
							activity.sharePrefs
									.edit()
									.putString("kcoin",
											json.getJSONObject("data").getString("kcoin"))
									.putString("diamond",
											json.getJSONObject("data").getString("diamond"))
									.putBoolean("need_update_k_d", true)
									.apply();
						}
					} else if (action.equals("delShare")) {
						JSONObject json = new ApiClient(activity).deleteShare(
								activity.forumId, activity.threadId,
								String.valueOf(activity.shareTime / 1000), activity.shareChannel);
						if (Double.parseDouble(activity.costKcoin) != 0
								&& Double.parseDouble(activity.costDiamond) != 0
								&& json.getInt("errno") == 0) {
							activity.sharePrefs
									.edit()
									.putString("kcoin",
											json.getJSONObject("data").getString("kcoin"))
									.putString("diamond",
											json.getJSONObject("data").getString("diamond"))
									.putBoolean("need_update_k_d", true)
									.apply();
						}
					} else if (action.equals("getPostDetailData")) {
						activity.loadPostDetail();
					} else if (action.equals("setGoods")) {
						activity.setGoodsReason();
					} else if (action.equals("recommend")) {
						activity.submitRecommend();
					} else if (action.equals("")) {

					}
				} catch (Exception e) {
					if (m != null) {
						m.arg1 = 3;
						m.what = 2;
						m.sendToTarget();
					}
					e.printStackTrace();
				}
			}
		}
	}

	// Runs on the task thread. It always sends exactly one what 1, arg1 1 message: without obj
	// when offline or on error, with the JSON map for errno 0 or 1. Fields set here on the worker
	// are read by the main thread only after the message arrives.
	private void loadPostDetail() {
		if (!result.checkNetState(getApplicationContext())) {
			Message failed = Message.obtain(handler);
			failed.arg1 = 1;
			failed.what = 1;
			failed.sendToTarget();
		} else {
			Message m = Message.obtain(handler);
			try {
				JSONObject json = new ApiClient(PostDetailActivity.this)
						.getThreadView(forumId, threadId, loggedIn);
				result.setErrno(json.getInt("errno"));
				if (json.getInt("errno") == 0 || json.getInt("errno") == 1) {
					if (json.getInt("errno") == 0) {

						collected = json.getJSONObject("data")
								.getJSONObject("loginuser").get("isstore")
								.toString().equals("1") ? true : false;

						coverSrc = json.getJSONObject("data")
								.getJSONObject("threadinfo")
								.getString("coversrc");
						costKcoin = json.getJSONObject("data")
								.getJSONObject("costlist")
								.getString("cost_kcoin");
						costDiamond = json.getJSONObject("data")
								.getJSONObject("costlist")
								.getString("cost_diamond");
						isEditor = json.getJSONObject("data")
								.getJSONObject("loginuser").get("iseditor")
								.toString().equals("1") ? true : false;
						// hasTeamId is true for any non-empty teamid; haveTeam defaults to true
						// when the preference is missing.
						hasTeamId = appPrefs.getString("teamid", "").equals("") ? false : true;
						haveTeam = appPrefs.getBoolean("have_team", true);

						if (json.getJSONObject("data").getJSONObject("threadinfo").getInt("isgoods") == 1) {
							// Card info is loaded only for picks, keyed by the current account
							// uid.
							myCardInfo = GsonUtils.fromJson(cardPrefs.getString("cardinfo" + account.getUid(), ""), MyBusinessCardInfo.class);
						}
					}

					Map<String, Object> map = new HashMap<String, Object>();
					map.put("json", json);
					m.obj = map;
					m.arg1 = 1;
				} else {
					m.arg1 = 1;
				}

			} catch (Exception e) {
				m.arg1 = 1;
				e.printStackTrace();
			} finally {
				m.what = 1;
				m.sendToTarget();
			}
		}
	}

	// A fresh ShareAction per share. The channel dialog itself is created once, with its good or
	// thread mode fixed by isDigest at that moment.
	private void startShare() {
		shareAction = new ShareAction(this);
		showShareChannelDialog();
	}

	private void showShareChannelDialog() {
		if (shareCardDialog == null) {
			shareCardDialog = new ShareCardDialog(this, new ShareCardDialog.ClickListener() {
				@Override
				public void onClick(View v) {
					switch (v.getId()) {
						case R.id.pengyouquan:
							// shareChannel is set before shareTo because the addShare task reads
							// it.
							shareChannel = "timeline";
							shareTo(SHARE_MEDIA.WEIXIN_CIRCLE);
							dismissShareDialog();
							break;
						case R.id.weixin:
							shareChannel = "groupmessage";
							shareTo(SHARE_MEDIA.WEIXIN);
							dismissShareDialog();
							break;
						case R.id.tv_title:
							dismissShareDialog();
							break;
						case R.id.sina:
							shareChannel = "weibo";
							shareTo(SHARE_MEDIA.SINA);
							dismissShareDialog();
							break;
						case R.id.qqkongjian:
							shareChannel = "qzone";
							shareTo(SHARE_MEDIA.QZONE);
							dismissShareDialog();
							break;
						case R.id.qq:
							shareChannel = "qq";
							shareTo(SHARE_MEDIA.QQ);
							dismissShareDialog();
							break;
						default:
							break;
					}
				}
			}, isDigest ? "good" : "thread");
		}
		shareCardDialog.show();
	}

	private void initTopBarViews() {
		menuImageButton = (ImageButton) findViewById(R.id.ib_post_detail_menu);
		digestLayout = (FrameLayout) findViewById(R.id.fl_forum_detail_digest);
		headLayout = (RelativeLayout) findViewById(R.id.rl_post_detail_head_view);
		failedLoadView = (FrameLayout) findViewById(R.id.empty_view_failed_to_load);
		// Ignored while the reason panel is open. In state 2 with the forward guide unseen, the
		// guide replaces the menu. Otherwise the dialog is built on first use and then toggled.
		menuImageButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					if (digestLayout.isShown()) {
						return;
					}
					if (newCardGuideLayout != null && newCardGuideLayout.isShown()) {
						newCardGuideLayout.setVisibility(View.GONE);
					}
					if (recommendState == 2 && appPrefs.getInt("card_guide_ya", 0) == 0) {
						showForwardGuide(null);
						return;
					}
					if (topRightDialog == null) {
						showTopRightMenu();
						topRightDialog.show();
					} else if (topRightDialog.isShowing()) {
						topRightDialog.dismiss();
					} else {
						topRightDialog.show();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		});
	}

	// Returns true, after showing the join dialog with this handler, when the user is neither
	// editor nor manager; callers stop the action in that case. The join reply arrives as arg1
	// 1001.
	public boolean checkPermission(String action) {
		if (!isEditor && !isManage) {
			JoinDialogs.showJoinDialog(PostDetailActivity.this, forumId, forumName, action, handler);
			return true;
		}
		if (!isEditor && !isManage) {
			isEditor = true;
			recommendState = 0;
		}
		return false;
	}

	// Sends arg1 3 whatever the errno; the handler checks result.isRight. digest_success is raised
	// for other screens only on errno 0.
	private void submitRecommend() throws ApiException, JSONException {
		Message msg = Message.obtain(handler);
		digestReason = reasonEdit.getText().toString().trim();
		JSONObject json = new ApiClient(this).digest(forumId, threadId,
				digestReason);
		result.setError(json.getInt("errno"), json.getString("errstr"));
		msg.obj = json;
		if (json.get("errno").toString().equals("0")) {
			appPrefs.edit().putBoolean("digest_success", true).apply();
		}
		msg.arg1 = 3;
		msg.what = 1;
		msg.sendToTarget();
	}

	private void setGoodsReason() throws ApiException, JSONException {
		digestReason = reasonEdit.getText().toString().trim();
		JSONObject json = new ApiClient(this).levelUp(forumId, threadId,
				digestReason);
		result.setError(json.getInt("errno"), json.getString("errstr"));
		// A successful reply is sent to the handler as arg1 2, and a rejection as what 2. The
		// server's replyid is kept so that tapping the new reason row opens that reply.
		if (result.isRight()) {
			replyId = json.getJSONObject("data").getInt("replyid");
			Message msg = Message.obtain(handler);
			msg.arg1 = 2;
			msg.obj = json;
			msg.what = 1;
			msg.sendToTarget();
			// postInfo is patched to the pick state; classic is incremented, so 2 becomes 3.
			if (json.get("errno").toString().equals("0")) {
				postInfo.put("isgoods", "1");
				postInfo.put("goodtitle", "已是本社精选");
				postInfo.put("lastuptime", "刚刚");
				postInfo.put("classic", Integer.parseInt(postInfo.get("classic").toString()) + 1);
			}
		} else {
			Message msg = Message.obtain(handler);
			msg.what = 2;
			msg.sendToTarget();
		}
	}

	// The spinner is padded by the header height so it shows below the header. Images are blocked
	// in settings until progress reaches 100. onPageFinished wires the footer recommend button,
	// fades the overlay, runs guides unless reloading, enables scrolling and injects the image
	// script. Load errors show a failed view that retries with the same webUrl.
	public void loadWebPage(String url) {
		try {
			dismissLoadingDialog();
			addLoadingBar.setPadding(0, headLayout.getHeight(), 0, 0);
			addLoadingBar.setVisibility(View.VISIBLE);
			addLoadingBar.start();
			webUrl = url;
			WebSettings ws = webView.getSettings();

			configureWebSettings(ws);

			webView.setWebChromeClient(new WebChromeClient() {
				@Override
				public void onProgressChanged(WebView view, int progress) {
					super.onProgressChanged(view, progress);

					if (progress >= 100) {
						if (webView != null) {
							if (view.getSettings().getBlockNetworkImage()) {
								view.getSettings().setBlockNetworkImage(false);
							}
						}
					}
				}
			});

			webView.setWebViewClient(new WebViewClient() {
				@Override
				public void onPageStarted(WebView view, String url, Bitmap favicon) {
					super.onPageStarted(view, url, favicon);
				}

				@Override
				public void onPageFinished(WebView view, String url) {

					footTextLayout.setOnClickListener(footClickListener);

					if (PostDetailActivity.this != null) {
						if (!PostDetailActivity.this.isFinishing()) {
							pageLoading = false;
						}
					}
					addLoadingBar.setVisibility(View.GONE);
					addLoadingBar.stop();
					if (!reloading) {
						super.onPageFinished(view, url);
						try {
							if (!PostDetailActivity.this.isFinishing()) {
								YoYo.with(Techniques.FadeOut)
										.duration(300)
										.withListener(new Animator.AnimatorListener() {
											@Override
											public void onAnimationStart(
													Animator animator) {}
											@Override
											public void onAnimationEnd(
													Animator animator) {
												foggyView
														.setVisibility(View.GONE);
											}
											@Override
											public void onAnimationCancel(
													Animator animator) {}
											@Override
											public void onAnimationRepeat(
													Animator animator) {}
										}).playOn(foggyView);

								// Guide order: the micro-card guide first; only when it is not
								// shown, the new-card guide, and then the team guide for picks
								// whose card_guide_yb is 0 (default 1) and that have a team id.
								if (!showMicroCardGuide()) {
									showNewCardGuide();
									if (isDigest && appPrefs.getInt("card_guide_yb", 1) == 0 && hasTeamId) {
										showTeamGuide();
									}
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						reloading = false;
						foggyView.setVisibility(View.GONE);
					}
					scrollLayout.setCanScroll(true);

					injectImageScript();
				}

				@Override
				public void onReceivedError(WebView view, int errorCode,
                                            String description, String failingUrl) {
					super.onReceivedError(view, errorCode, description,
							failingUrl);
					dismissLoadingDialog();
					addLoadingBar.setVisibility(View.GONE);
					addLoadingBar.stop();
					if (failedLoadView.getChildCount() == 0) {
						failedLoadView
								.addView(LayoutInflater
										.from(PostDetailActivity.this)
										.inflate(
												R.layout.empty_view_failed_to_load,
												null));
					}
					failedLoadView
							.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									failedLoadView.setVisibility(View.GONE);

									loadWebPage(webUrl);
								}
							});
					failedLoadView.setVisibility(View.VISIBLE);

				}
			});
			ImageJsBridge jsBridge = new ImageJsBridge(PostDetailActivity.this);
			// The name must match window.imagelistner used in the injected script.
			webView.addJavascriptInterface(jsBridge, "imagelistner");
		} catch (Exception e1) {
			CustomDialogToast.makeCustomToast(PostDetailActivity.this,
					"网络不给力", 0, Toast.LENGTH_SHORT).show();
		}
		webView.loadUrl(webUrl);
	}

	// Appended by the bridge on every injection, so reloads add duplicates; getUniqueImageUrls
	// removes them while keeping first-seen order.
	private ArrayList<String> imageUrls = new ArrayList<>();

	private ArrayList<String> getUniqueImageUrls() {
		ArrayList<String> imageUrlsTemp = new ArrayList<>();
		Set<String> set = new HashSet<>();
		for (String imageUrl : imageUrls) {
			if (set.add(imageUrl)) {
				imageUrlsTemp.add(imageUrl);
			}
		}
		return imageUrlsTemp;
	}

	// Reports every img src to the bridge and makes each image open the viewer through openImage
	// with its own src.
	private void injectImageScript() {
		webView.loadUrl("javascript:(function(){"
				+ "var objs = document.getElementsByTagName(\"img\"); "
				+ "for(var i=0;i<objs.length;i++)  " + "{"
				+ "window.imagelistner.readImageUrl(objs[i].src); "
				+ "  objs[i].onclick=function()   " + "{   "
				+ "window.imagelistner.openImage(this.src);  "
				+ "  }  " + "}" + "})()");
	}

	private class ImageJsBridge {
		private Context context;

		public ImageJsBridge(Context context) {
			this.context = context;
		}

		@JavascriptInterface
		public void readImageUrl(String url) {
			imageUrls.add(url);
		}

		/**
		 * Finds the tapped image in the de-duplicated list: [a, b, a, c] becomes [a, b, c], and
		 * tapping c gives index 2. An src that is not in the list opens at index 0.
		 */
		@JavascriptInterface
		public void openImage(String img) {
			ArrayList<String> urls = getUniqueImageUrls();
			int position = 0;
			for (String url : urls) {
				if (url.equals(img)) {
					position = urls.indexOf(img);
				}
			}
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putStringArrayList("list_image", urls);
			bundle.putInt("index", position);
			intent.putExtra("bundle", bundle);
			intent.setClass(context, ShowWebImage.class);
			context.startActivity(intent);
		}
	}

	private void showTeamGuide() {
		if (appPrefs.getInt("team_guide_y8", 0) == 0) {
			final FrameLayout teamGuideLayout = (FrameLayout) findViewById(R.id.fl_team_guide);
			final View guideLayoutItem = LayoutInflater.from(PostDetailActivity.this).inflate(R.layout.activity_post_detail_team_guide, null);
			ImageLoader2.loadImage(R.drawable.team_guide_y8, (ImageView) guideLayoutItem.findViewById(R.id.iv_team_guide_y8), PostDetailActivity.this);
			teamGuideLayout.addView(guideLayoutItem);
			teamGuideLayout.setVisibility(View.VISIBLE);
			teamGuideLayout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					teamGuideLayout.removeAllViews();
					teamGuideLayout.setVisibility(View.GONE);
				}
			});
			appPrefs.edit().putInt("team_guide_y8", 1).apply();
		}
	}

    // Zoom is off via setSupportZoom(false) even though built-in controls are on; the on-screen
    // controls are hidden on API 11 and later. Images start blocked, and the chrome client
    // unblocks them at progress 100.
    @SuppressLint("NewApi")
    private void configureWebSettings(WebSettings ws) {
		ws.setJavaScriptEnabled(true);
		ws.setBuiltInZoomControls(true);

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
			ws.setDisplayZoomControls(false);
		}
		ws.setSupportZoom(false);
		ws.setDomStorageEnabled(true);
		ws.setDatabaseEnabled(true);
		ws.setLoadWithOverviewMode(true);
		ws.setUseWideViewPort(true);
		ws.setBlockNetworkImage(true);
	}

	// Picks show the moderator as the selector, with postUid set to modid. Other threads show the
	// author as first recommender, with postUid set to uid. Non-managers see up to three
	// recommender avatars, filled into slots 4, 3, 2 in order. digests "0" is shown as one
	// recommender.
	public void renderPostInfo(JSONObject foruminfo, JSONObject postuser,
							   JSONObject threadinfo, JSONObject loginuser,
							   JSONArray digestavatar, final JSONObject reason) throws JSONException {
		subject = threadinfo.getString("subject");
		summary = threadinfo.getString("summary");

		digestReasonLayout = (LinearLayout) findViewById(R.id.ll_post_digest_reason);
		digestReasonText = (TextView) findViewById(R.id.tv_forum_detail_digest_reason);
		digestReasonType = (TextView) findViewById(R.id.tv_forum_detail_digest_reason_type);
		blueNameRight = (ImageView) findViewById(R.id.iv_blue_name_right);
		blueNameRightManager = (ImageView) findViewById(R.id.iv_blue_name_right_manager);
		topBlueName = (TextView) findViewById(R.id.tv_top_blue_name);
		digestLeftText = (TextView) findViewById(R.id.tv_post_detail_digest_left);
		postIcon = (ImageView) findViewById(R.id.iv_post_detail_icon);
		gdIcon = (ImageView) findViewById(R.id.iv_post_detail_gd);
		digestRightText = (TextView) findViewById(R.id.tv_post_detail_digest_right);
		firstDigestText = (TextView) findViewById(R.id.tv_post_detail_first_digest);
		topLeftType = (TextView) findViewById(R.id.tv_top_left_type);
		topLeftTime = (TextView) findViewById(R.id.tv_top_left_time);

		topLeftTime.setText(threadinfo.get("lastuptime").toString());
		postUserName = postuser.get("username").toString();
		if (isDigest) {
			postUid = foruminfo.getInt("modid");
			topAvatarLayout.setVisibility(View.GONE);
			topLeftType.setText("选入");
			digestRightText.setVisibility(View.VISIBLE);
			firstDigestText.setVisibility(View.VISIBLE);
			if (!threadinfo.get("digests").toString().equals("0")
					&& !threadinfo.get("digests").toString().equals("1")) {
				digestRightText.setText("等" + threadinfo.get("digests").toString() + "人推荐");
			} else {
				digestRightText.setText("推荐");
			}
			firstDigestText.setText(postUserName);
			topBlueName.setText(modName);
			ImageLoader2.loadImage(R.drawable.post_detail_top_54j, postIcon, getApplicationContext());
			digestLeftText.setTextColor(getResources().getColor(R.color.newred));
			digestLeftText.setText("本社精选");
			blueNameRightManager.setVisibility(View.VISIBLE);
			blueNameRight.setVisibility(View.GONE);
			topAvatarImage.setVisibility(View.VISIBLE);
			ImageLoader2.loadImage(modAvatar, topAvatarImage, PostDetailActivity.this);
		} else {
			postUid = postuser.getInt("uid");
			topLeftType.setText("首推");
			topBlueName.setText(postUserName);
			if (isManage) {
				ImageLoader2.loadImage(R.drawable.post_detail_top_gdh, gdIcon, getApplicationContext());
				digestRightText.setText("推荐值" + credits);
				digestRightText.setTextColor(getResources().getColor(R.color.newred));
				digestRightText.setVisibility(View.VISIBLE);
			} else {
				if (digestavatar.length() > 0) {
					topAvatarLayout.setVisibility(View.VISIBLE);
					ImageLoader2.loadImage(digestavatar.getJSONObject(0).get("avatar").toString(), topAvatar4, PostDetailActivity.this);
					topAvatar4.setVisibility(View.VISIBLE);
					if (digestavatar.length() > 1) {
						ImageLoader2.loadImage(digestavatar.getJSONObject(1).get("avatar").toString(), topAvatar3, PostDetailActivity.this);
						topAvatar3.setVisibility(View.VISIBLE);
					}
					if (digestavatar.length() > 2) {
						ImageLoader2.loadImage(digestavatar.getJSONObject(2).get("avatar").toString(), topAvatar2, PostDetailActivity.this);
						topAvatar2.setVisibility(View.VISIBLE);
					}
				}
			}
			ImageLoader2.loadImage(R.drawable.post_detail_top_54t, postIcon, getApplicationContext());
			if (threadinfo.get("digests").toString().equals("0")) {
				digestLeftText.setText("1人已推荐");
			} else {
				digestLeftText.setText(threadinfo.get("digests").toString() + "人已推荐");
			}
			topAvatarImage.setVisibility(View.GONE);
			// ustars 0 hides the badge, 6 shows the manager badge, and 1 to 5 load the matching
			// level image. ismanage 1 replaces a level badge with the manager badge.
			if (!postuser.get("ustars").toString().equals("0")) {
				if (postuser.get("ustars").toString().equals("6")) {
					blueNameRightManager.setVisibility(View.VISIBLE);
					blueNameRight.setVisibility(View.GONE);
				} else {
					blueNameRight.setVisibility(View.VISIBLE);
					if (postuser.get("ustars").toString().equals("1")) {
						Glide.with(PostDetailActivity.this)
								.load(R.drawable.lv1)
								.dontAnimate()
								.into(blueNameRight);
					} else if (postuser.get("ustars").toString().equals("2")) {
						Glide.with(PostDetailActivity.this)
								.load(R.drawable.lv2)
								.dontAnimate()
								.into(blueNameRight);
					} else if (postuser.get("ustars").toString().equals("3")) {
						Glide.with(PostDetailActivity.this)
								.load(R.drawable.lv3)
								.dontAnimate()
								.into(blueNameRight);
					} else if (postuser.get("ustars").toString().equals("4")) {
						Glide.with(PostDetailActivity.this)
								.load(R.drawable.lv4)
								.dontAnimate()
								.into(blueNameRight);
					} else if (postuser.get("ustars").toString().equals("5")) {
						Glide.with(PostDetailActivity.this)
								.load(R.drawable.lv5)
								.dontAnimate()
								.into(blueNameRight);
					}
					if (postuser.get("ismanage").toString().equals("1")) {
						blueNameRightManager.setVisibility(View.VISIBLE);
						blueNameRight.setVisibility(View.GONE);
					}
				}
			} else {
				blueNameRight.setVisibility(View.GONE);
			}
		}

		// The reason row opens the reply given by its replyid, addressed to the moderator for
		// picks and to the author otherwise.
		if (reason != null && !reason.toString().equals("[]")) {
			digestReasonLayout.setVisibility(View.VISIBLE);
			digestReasonText.setText(reason.get("message").toString());
			if (isDigest) {
				digestReasonType.setText("选入理由：");
			}
			digestReasonLayout
					.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							try {
								ActivityNavigator
										.openReplyToCommentWithSubject(
												PostDetailActivity.this,
												forumId,
												threadId,
												Integer.parseInt(reason.get(
														"replyid").toString()),
												isDigest ? modName : postUserName,
												false,
												"thread",
												Integer.parseInt((account
														.getUid())),
												false, subject);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
		}

		// Header, icon and left text all open the same digest list page.
		OnClickListener onClickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				ActivityNavigator.openDigestAndReply(
						PostDetailActivity.this, forumId, threadId, 0, 1,
						"digest");
			}
		};
		findViewById(R.id.v_post_detail_head_click).setOnClickListener(
				onClickListener);
		postIcon.setOnClickListener(onClickListener);
		digestLeftText.setOnClickListener(onClickListener);
	}

	// Share SDK results must be forwarded to UMShareAPI, whose failures are only logged. The
	// editor dialog closes after 2000 ms from a Timer task, which then cancels its own timer.
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		try {
			UMShareAPI.get(PostDetailActivity.this).onActivityResult(requestCode, resultCode, data);
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (requestCode == postDetailLayout && resultCode == PostDetailActivity.advertisementLayout) {
			editorTitle = "一级小编";
			final Dialog dialog = new Dialog(PostDetailActivity.this, R.style.ForumDetailDialog);
			dialog.setContentView(R.layout.to_be_editor_dialog);
			dialog.show();
			final Timer timer = new Timer();
			timer.schedule(new TimerTask() {
				public void run() {
					dialog.dismiss();
					timer.cancel();
				}
			}, 2000);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		if (webView != null) {
			webView.onPause();
	        // Also calls onPause by reflection, and only logs its failure.
	        try {
	            webView.getClass().getMethod("onPause").invoke(webView, (Object[]) null);
	        } catch (Exception e) {
	            System.out.println("文章详情播放视频Exception：" + e.getMessage());
	        }
		}

	}

	@Override
	protected void onStart() {
		super.onStart();
		if (shareCardDialog != null && shareCardDialog.isShowing()) {
			if (appPrefs.getInt("cardstatus", -1) > -1) shareCardDialog.updateViews();
		}
		// myCardInfo must be non-null whenever needRefreshCard is true, because it is dereferenced
		// here.
		if (needRefreshCard) {
			needRefreshCard = false;
			myCardInfo.setInfonum(1);
		}
	}

	// Back closes the reason panel first, then the share dialog, and only otherwise finishes with
	// the slide animation.
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (digestLayout != null && digestLayout.isShown()) {
				digestLayout.setVisibility(View.GONE);
				return true;
			}
			if (shareCardDialog != null && shareCardDialog.isShowing()) {
				dismissShareDialog();
				return true;
			}
			finish();
			overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
		}
		return super.onKeyDown(keyCode, event);
	}

	public void dismissShareDialog() {
		shareCardDialog.dismiss();
	}

	// Releases the receiver, Rx subscription, dialogs and queued handler messages first. If that
	// block throws, it calls super.onDestroy and returns, so the WebView teardown below is
	// skipped. The WebView is detached and destroyed before the content view is replaced.
	@Override
	protected void onDestroy() {
		try {
			if (cardReceiver != null) {
				unregisterReceiver(cardReceiver);
			}
			if (subscription != null) {
				subscription.unsubscribe();
			}
			dismissDialog(shareCardDialog);
			dismissDialog(cardListDialog);
			dismissDialog(sourceDialog);
			dismissDialog(topRightDialog);
			dismissDialog(forumMenuDialog);
			dismissDialog(forumMenuDialog);
			dismissDialog(informDialog);
			dismissDialog(shareSuccessDialog);
			dismissDialog(shareToTeamDialog);
			JoinDialogs.dismissAll();
			handler.removeCallbacksAndMessages(null);
			handler = null;
		} catch (Exception e2) {
			e2.printStackTrace();
			super.onDestroy();
			return;
		}

		try {
			if (webView != null) {
				belowTitleLayout.removeAllViews();
				webView.removeAllViews();
				webView.destroy();
				webView = null;
				setContentView(R.layout.view_null);
                Glide.with(PostDetailActivity.this).pauseRequests();
			}
		} catch (Exception e) {}
		super.onDestroy();
	}

	// Runs only for logged-in users with a network connection. The worker always sends arg1 20,
	// with the JSON reply or null on exception.
	private void toggleFavorite() {
		if (loggedIn) {
			if (result.checkNetStateShowToast(getApplicationContext())) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						Message m = Message.obtain(handler);
						JSONObject json;
						try {
							if (collected) {
								json = new ApiClient(PostDetailActivity.this)
										.unstoreThread(forumId, threadId);
							} else {
								json = new ApiClient(PostDetailActivity.this)
										.storeThread(forumId, threadId);
							}
							m.obj = json;
						} catch (Exception e) {
							m.obj = null;
							e.printStackTrace();
						} finally {
							m.arg1 = 20;
							m.what = 1;
							m.sendToTarget();
						}
					}
				}).start();
			}
		}
	}

	// 弹出举报对话框
	private void showInformDialog() {
		if (loggedIn) {
			informDialog = new InformDialog(PostDetailActivity.this, R.style.ForumDetailDialog, new InformDialog.InformClickListener() {
				@Override
				public void onInformSubmit(View view) {
					switch (view.getId()) {
					case R.id.bt_inform_dialog_commit:
						final String content = informDialog.getContent();
						// Types 0 (the default, also chosen by the sixth option) and 4 require a
						// written reason; the others may be sent empty.
						if (content.trim().equals("") && (informType.equals("0") || informType.equals("4"))) {
							CustomDialogToast.makeCustomToast(PostDetailActivity.this,
									"请简要说明举报理由!", 0, Toast.LENGTH_SHORT).show();
						} else {
							informDialog.showLoading();
							new Thread(new Runnable() {
								@Override
								public void run() {
									Message m = Message.obtain(handler);
									try {
										JSONObject json = new ApiClient(
												PostDetailActivity.this)
												.reportThread(
														forumId,
														threadId,
														content,informType);
										m.arg2 = json.getInt("errno");
										m.obj = json.get("errstr").toString();
									} catch (Exception e) {
										m.arg2 = -1;
										e.printStackTrace();
									} finally {
										m.arg1 = 10;
										m.what = 1;
										m.sendToTarget();
									}
								}
							}).start();
						}
						break;
					}
				}
			}, new InformDialog.InformRadioListener() {
				@Override
				public void onRadioChanged(RadioGroup group, int checkedId) {
					switch(checkedId){
						case R.id.rb_inform_dialog_radio1:
							informType = "1";
							break;
						case R.id.rb_inform_dialog_radio2:
							informType = "2";
							break;
						case R.id.rb_inform_dialog_radio3:
							informType = "3";
							break;
						case R.id.rb_inform_dialog_radio4:
							informType = "4";
							break;
						case R.id.rb_inform_dialog_radio5:
							informType = "5";
							break;
						case R.id.rb_inform_dialog_radio6:
							informType = "0";
							break;
					}
				}
			});

			informDialog.show();
		}
	}

	// The three menu ids are reused for the normal, larger and smaller text sizes, stored as 0, 1
	// and -1 under TextSize. After showing, the stored value picks which option is highlighted,
	// defaulting to 0.
	private void showTextSizeDialog() {
		forumMenuDialog = new ForumMenuDialog(this, "小", "中", "大",
				R.style.ForumDetailDialog, new ForumMenuDialog.ForumMenuListener() {
            @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            @Override
            public void onMenuItemClick(View v) {
                WebSettings ws = webView.getSettings();
                switch (v.getId()) {
                case R.id.id_forum_detail_collect:
                    ws.setTextSize(WebSettings.TextSize.NORMAL);
                    firstStartPrefs.edit().putInt("TextSize", 0).apply();

                    forumMenuDialog.highlightCollect();
                    forumMenuDialog.dismiss();
                    break;
                case R.id.id_forum_detail_inform:
                    ws.setTextSize(WebSettings.TextSize.LARGER);
                    firstStartPrefs.edit().putInt("TextSize", 1).apply();

                    forumMenuDialog.highlightInform();
                    forumMenuDialog.dismiss();
                    break;
                case R.id.id_forum_detail_share:
                    ws.setTextSize(WebSettings.TextSize.SMALLER);
                    firstStartPrefs.edit().putInt("TextSize", -1).apply();

                    forumMenuDialog.highlightShare();
                    forumMenuDialog.dismiss();
                    break;
                }
            }
        });

		forumMenuDialog.show();

		if (firstStartPrefs.getInt("TextSize", 0) == -1) {
			forumMenuDialog.highlightShare();
		} else if (firstStartPrefs.getInt("TextSize", 0) == 0) {
			forumMenuDialog.highlightCollect();
		} else if (firstStartPrefs.getInt("TextSize", 0) == 1) {
			forumMenuDialog.highlightInform();
		}
	}

	// Builds a new dialog each time without showing it; the caller shows it. The first item
	// reflects collected, and managers get remove in place of report.
	private void showTopRightMenu() {
		String btText = collected ? "取消收藏" : "收藏";
		String btText2 = null;
		if (isManage) {
			btText2 = "下架";
		}
		topRightDialog = new PostTopRightDialog(this, R.style.FootButtonDialog, new PostTopRightDialog.PopupListener() {
			@Override
			public void onMenuItemClick(View v) {
				switch (v.getId()) {
				case R.id.ll_titile_popup_item1:// 收藏或取消收藏
					toggleFavorite();
					topRightDialog.dismiss();
					break;
				case R.id.ll_titile_popup_item2:// 下架或者举报
					if (isManage) {
						showRemoveDialog();
					} else {
						showInformDialog();
					}
					topRightDialog.dismiss();
					break;
				case R.id.ll_titile_popup_item3:// 字号调节
					showTextSizeDialog();
					topRightDialog.dismiss();
					break;
				case R.id.ll_titile_popup_item6:// 重新加载页面
					// reloading makes the next onPageFinished skip the fade-out and guides.
					reloading = true;
					pageLoading = true;
					addLoadingBar.setVisibility(View.VISIBLE);
					addLoadingBar.start();
					webView.reload();
					topRightDialog.dismiss();
					break;
				case R.id.ll_titile_popup_item4:
					// Sharing is free only when both costs parse to 0; otherwise the purchase
					// dialog opens first.
					if (Integer.parseInt(costKcoin) == 0
							&& Integer.parseInt(costDiamond) == 0) {
						startShare();
					} else {
						showPurchaseDialog();
					}
					topRightDialog.dismiss();
					break;
				default:
					break;
				}
			}
		}, btText, btText2, costKcoin, costDiamond);
	}

	// Built once with the costs and stored balances at the first call and reused afterwards. The
	// left button pays with kcoin when the cost does not exceed the balance. The right button pays
	// with diamonds, or refetches the diamond balance when short. Recharge and error open the
	// recharge page.
	private void showPurchaseDialog() {
		if (paymentData == null && paymentDialog == null) {
			paymentData = new HashMap<>();
			paymentData.put("top", "购买文章转发");
			paymentData.put("costkcoin", costKcoin);
			paymentData.put("costdiamond", costDiamond);
			paymentData.put("kcoin", sharePrefs.getString("kcoin", "0.0"));
			paymentData.put("diamond", sharePrefs.getString("diamond", "0.0"));
			paymentDialog = new PaymentDialog(this, paymentData, new PaymentDialog.PaymentListener() {
				Bundle bundle = new Bundle();

				@Override
				public void onPaymentClick(View v) {
					double kcoin, diamond;
					switch (v.getId()) {
					case R.id.left:
						kcoin = Double.valueOf(paymentData.get("kcoin").toString());
						if (Double.valueOf(costKcoin) <= kcoin) {
							startShare();
							paymentDialog.dismiss();
						} else {
							paymentDialog.showError("余额不足，立即充值 >>");
						}
						break;
					case R.id.right:
						diamond = Double.valueOf(paymentData.get("diamond").toString());
						if (Double.valueOf(costDiamond) <= diamond) {
							startShare();
							paymentDialog.dismiss();
						} else {
							loadDiamondBalance();
						}
						break;
					case R.id.recharge:
					case R.id.error:
						bundle.putString("type", "recharge");
						ActivityNavigator.openMyMineMore(PostDetailActivity.this, bundle);
						break;
					default:
						break;
					}
				}
			});
		}
		paymentDialog.show();
	}

	// Refetches the account on the io scheduler. When the new diamond balance covers the cost,
	// sharing starts and both stored balances are saved with need_update_k_d raised; otherwise the
	// dialog shows the balance or network error.
	private void loadDiamondBalance() {
		subscription = Observable.fromCallable(new Callable<JSONObject>() {
			@Override
			public JSONObject call() {
				return requestAccount();
			}

			public JSONObject requestAccount() {
				return new ApiClient(PostDetailActivity.this).getAccountInfo();
			}
		}).subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Observer<JSONObject>() {

					@Override
					public void onCompleted() {}

					@Override
					public void onError(Throwable e) {
						paymentDialog.showError("网络不给力");
					}

					@Override
					public void onNext(JSONObject jsonObject) {
						try {
							if (jsonObject.getInt("errno") == 0) {
								JSONObject data = jsonObject.getJSONObject("data");
								paymentData.put("diamond", data.getString("diamond"));
								if (Double.valueOf(costDiamond) <= Double.valueOf(paymentData.get("diamond").toString())) {
									startShare();
									sharePrefs.edit()
											.putString("kcoin", paymentData.get("kcoin").toString())
											.putString("diamond", paymentData.get("diamond").toString())
											.putBoolean("need_update_k_d", true)
											.apply();
								} else {
									paymentDialog.showError("余额不足，立即充值 >>");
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

	// Uses its own handler with codes 30 for success and 31 for failure. Success records
	// remove_post_success with the tid for other screens and finishes this screen.
	protected void showRemoveDialog() {
		final Handler removeHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if (msg.what == 1) {
					if (msg.arg1 == 30) {
						RightToast.makeRightToast(PostDetailActivity.this, (String) msg.obj, Toast.LENGTH_SHORT).show();
						appPrefs.edit()
								.putBoolean("remove_post_success", true)
								.putInt("remove_post_success_tid", threadId)
								.apply();
						finish();
					} else if (msg.arg1 == 31) {
						CustomDialogToast.makeBlackToast(PostDetailActivity.this, (String) msg.obj, Toast.LENGTH_SHORT).show();
					}
				}
			}
		};

		cancelSubscribeDialog = new CancelSubscribeDialog(this, R.style.ForumDetailDialog, "是否下架此文章", "下架", "取消",
				new CancelSubscribeDialog.DialogClickListener() {
					@Override
					public void onButtonClick(View v) {
						switch(v.getId()){
							case R.id.left:
								cancelSubscribeDialog.dismiss();
								break;
							case R.id.right:
								new Thread(new Runnable() {
									@Override
									public void run() {
										Message msg = Message.obtain(removeHandler);
										try {
											JSONObject json = new ApiClient(PostDetailActivity.this).getThreadDown(forumId, threadId);
											if (json.getInt("errno") == 0) {
												msg.arg1 = 30;
											} else {
												msg.arg1 = 31;
											}
											msg.obj = json.getString("errstr");
										} catch (Exception e) {
											msg.arg1 = 31;
											msg.obj = getString(R.string.network_not_to_force);
											e.printStackTrace();
										} finally {
											msg.what = 1;
											msg.sendToTarget();
										}
									}
								}).start();
								cancelSubscribeDialog.dismiss();
								break;
						}
					}
				});
		cancelSubscribeDialog.show();
	}

	public void openReply() {
		ActivityNavigator.openDigestAndReply(PostDetailActivity.this, forumId, threadId, 0, 1, "reply");
	}

	// Shown for picks while isnewcardchangetext is true, its default. The tap only fades it out,
	// and the menu button sets it GONE if it is still shown.
	private void showNewCardGuide() {
		if (appPrefs.getBoolean("isnewcardchangetext", true)) {
			if (isDigest) {
				if (!guideInflated) {
					guideStub.inflate();
					guideInflated = true;
				}
				newCardGuideLayout = (RelativeLayout) findViewById(R.id.rl_new_card_guide);
				newCardGuideLayout.setVisibility(View.VISIBLE);
				ImageView imageView = (ImageView) findViewById(R.id.iv_new_card_guide);
                Glide.with(PostDetailActivity.this)
                        .load(R.drawable.post_detail_zhuanfa)
                        .dontAnimate()
                        .into(imageView);
				YoYo.with(Techniques.FadeIn).duration(300).playOn(newCardGuideLayout);
				findViewById(R.id.v_new_card_guide).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						YoYo.with(Techniques.FadeOut).duration(300).playOn(newCardGuideLayout);
					}
				});
			}
		}
	}

	// The retry listener is added only on the first inflation. A retry sets reloading and reruns
	// the full fetch, not just the page load.
	private void showLoadFailed() {
		if (failedLoadView == null) {
			failedLoadView = (FrameLayout) findViewById(R.id.empty_view_failed_to_load);
		}
		if (failedLoadView.getChildCount() == 0) {
			failedLoadView.addView(LayoutInflater.from(PostDetailActivity.this).inflate(R.layout.empty_view_failed_to_load, null));
			failedLoadView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					failedLoadView.setVisibility(View.GONE);
					reloading = true;
					pageLoading = true;
					postDetailTask = new PostDetailTask(PostDetailActivity.this, "getPostDetailData");
					postDetailTask.start();
				}
			});
		}
		failedLoadView.setVisibility(View.VISIBLE);
		if (topAvatarImage != null) {
			topAvatarImage.setVisibility(View.INVISIBLE);
		}
		if (topTextLayout != null) {
			topTextLayout.setVisibility(View.INVISIBLE);
		}
	}

	// Reloads the cached business card for the current uid whenever the vipexpires broadcast
	// arrives.
	private class CardInfoReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			myCardInfo = GsonUtils.fromJson(cardPrefs.getString("cardinfo" + account.getUid(), ""), MyBusinessCardInfo.class);
		}
	}
}
