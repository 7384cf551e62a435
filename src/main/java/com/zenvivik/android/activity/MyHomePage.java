package com.zenvivik.android.activity;

import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.zenvivik.android.R;
import com.zenvivik.android.activitys.BaseActivity;
import com.zenvivik.android.activitys.ForumDetailActivity;
import com.zenvivik.android.activitys.UserHomeSettingActivity;
import com.zenvivik.android.adapter.MineMenuAdapter;
import com.zenvivik.android.appwidget.ActivityNavigator;
import com.zenvivik.android.appwidget.ApiClient;
import com.zenvivik.android.appwidget.ApiException;
import com.zenvivik.android.bean.Mresult;
import com.zenvivik.android.dialog.ForumMenuDialog;
import com.zenvivik.android.dialog.JoinDialogs;
import com.zenvivik.android.dynamicgrid.ForumPageGrid;
import com.zenvivik.android.dynamicgrid.PagedDragDropGrid;
import com.zenvivik.android.util.BitmapUtil;
import com.zenvivik.android.util.ImageLoader2;
import com.zenvivik.android.util.JsonUtils;
import com.zenvivik.android.util.AppLog;
import com.zenvivik.android.jude95.PtrDefaultHeadlerLayout;
import com.umeng.analytics.MobclickAgent;

import rx.Observable;
import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;

import org.json.JSONObject;

@SuppressLint({ "NewApi", "SimpleDateFormat" })
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class MyHomePage extends BaseActivity {

	private PagedDragDropGrid dragDropGrid;
	private MineMenuAdapter menuAdapter;
	private LinearLayout personalInfoLayout,
			rightMenuLayout, messagesLayout, newAvatarLayout;
	private RelativeLayout mainLayout, downLayout;
	private ImageView personalIcon, rightMenuFirstIcon,
			rightMenuCloseIcon, newNoticeIcon, newFansIcon, myNewsIcon,
			fuzzyView, searchIcon, userInfoIcon, userInfoNewIcon;
	private TextView personalNameText, rightMenuFirstText, newsCountText, myForumText, businessCardTitle
	, cardPassText, cardReviewText, cardRefuseText, businessCardContent, businessCardRedText;
	private DrawerLayout drawerLayout;
	private ListView slidingMenuList;
	private Handler handler;
	private Timer pollTimer;
	private PollTask pollTask;
	private List<Map<String, Object>> forumList;
	private boolean resumed = true;
	private Mresult result = new Mresult();
	private int newReplyCount = 0;
	private int newPmCount = 0;
	private boolean firstResume = true;
	private SharedPreferences dateCountPrefs;
	private View userInfoView;
	private String avatarUrl = "", userName = "";

	private View fogView;
	private View coverView;

	private FrameLayout noJoinFrame, failedView, cardHintView;
	private long exitTime = 0;
	private boolean isOpend = false, isMenuOpened = false;
	Toast exitToast = null;
	private int forumsCount = 0, menuSelect = 0, currentPageType = 2, resumeCount = 0, cellWidth, cellHeight;
	private boolean[] newMsg = new boolean[4];
	private boolean isNewFollow = false, hasNewMsg = false, isLoggedof = false,
			needsReload = false, haveForums = false,
			touchIntercept = false, exitForumFlag = false,
			cardLoaded = false, cardsLoading = false,
			newCardFlag = false, cachedLoaded = false, returnFromLogin = false;
	private boolean isFirstRun = true;
	private ForumMenuDialog pendingInfo = null;
	private JSONObject myforumsJson = null, userInfoJson;
	private String currentPageKey = "CURRENT_PAGE_KEY";
	private Subscription subscription;

	private PtrDefaultHeadlerLayout refreshLayout;

	private int businessCardState = -1;
	private ImageView businessCardArrow;
	private RelativeLayout businessCardLayout, businessCardUncreated;
	private LinearLayout ll_bc_created;
	private ForumPageGrid forumGridAdapter;
	private ScrollView forumScrollView;
	private RecyclerView noJoinRecycler;
	private RelativeLayout noJoinRootLayout;
	private final String tag = getClass().getSimpleName();

	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		setContentView(R.layout.activity_my_home_page);
		appPrefs.edit().putBoolean("all_kill", false).apply();

		// The order matters. initViews must run before initSearch and initDrawer, which use
		// searchIcon, userInfoIcon and userInfoView. initHandler must run before refreshData,
		// whose threads post to the handler. An exception stops the remaining steps, and it is
		// only printed.
		try {
			initHandler();
			initViews();
			refreshData();
			initSearch();
			initDrawer();
			initState();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Extras are removed after use, so a later onStart does not launch the same screen again. fid
	// and the ids default to 0 when absent.
	public void handleSplashIntent() {
		if (getIntent().getBooleanExtra("is_from_splash", false)) {
			if (getIntent().getStringExtra("forum_name") != null) {
				Intent intent = getIntent();
				getIntent().removeExtra("is_from_splash");
				Intent intentForum = new Intent();
				intentForum.setClass(MyHomePage.this, ForumDetailActivity.class);
				String type = intent.getStringExtra("forum_name");
				if (type.equals("push")) {// 如果是推送消息
					String pushType = intent.getStringExtra("push_type");
					intentForum.putExtra("push_type", pushType);
					if (pushType.equals("thread")) {
						intentForum.putExtra("tid",intent.getIntExtra("tid", 0));
					}
					if (pushType.equals("topic")) 
						intentForum.putExtra("topicid",intent.getIntExtra("topicid", 0));
					if (pushType.equals("pm")) {
						intentForum.putExtra("fromItem", intent.getSerializableExtra("fromItem"));
						intentForum.putExtra("from", "MessagePrivateActivity");
						intentForum.putExtra("tabNum", 1);
						intentForum.putExtra("msgType",intent.getBooleanArrayExtra("msgType"));
						intentForum.setClass(MyHomePage.this, MyMessages.class);
					}
					if (pushType.equals("reply")) {
						intentForum.putExtra("msgType",
								intent.getBooleanArrayExtra("msgType"));
						intentForum.setClass(MyHomePage.this, MyMessages.class);
					}
					if (pushType.equals("notice")) {
						intentForum.putExtra("msgType",
								intent.getBooleanArrayExtra("msgType"));
						intentForum.putExtra("tabNum", 2);
						intentForum.setClass(MyHomePage.this, MyMessages.class);
					}
				}
				intentForum.putExtra("is_from_splash", true);
				intentForum.putExtra("forum_name", intent.getStringExtra("forum_name"));
				intent.removeExtra("forum_name");
				intentForum.putExtra("fid", getIntent().getIntExtra("fid", 0));
				startActivity(intentForum);
			}
		}
	}

	private void initDrawer() {
		drawerLayout = (DrawerLayout) findViewById(R.id.ll_my_home_page_DrawerLayout);
		drawerLayout.setScrimColor(this.getResources().getColor(
				R.color.nineblack));
		rightMenuLayout = (LinearLayout) findViewById(R.id.ll_my_home_page_right_menu);
		messagesLayout = (LinearLayout) findViewById(R.id.iv_my_home_page_right_menu_messages);
		mainLayout = (RelativeLayout) findViewById(R.id.rl_my_home_page_main);
		rightMenuCloseIcon = (ImageView) findViewById(R.id.iv_my_home_page_right_menu_close);
		fuzzyView = (ImageView) findViewById(R.id.my_home_page_fuzzy);

		drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		drawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {

			@Override
			public void onDrawerStateChanged(int newState) {
				// isMenuOpened is set only by the click handlers before openDrawer, because the
				// drawer is locked closed. Settling while closed with that flag set shrinks the
				// page to 95%. Settling while open restores it. fillAfter keeps the scale after
				// the 100ms run.
				if (newState == DrawerLayout.STATE_SETTLING && isOpend
						&& !isMenuOpened) {
					Animation animation = new ScaleAnimation(0.95f, 1.0f,
							0.95f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f,
							Animation.RELATIVE_TO_SELF, 0.5f);
					animation.setDuration(100);
					animation.setFillAfter(true);
					mainLayout.startAnimation(animation);
					fuzzyView.setVisibility(View.GONE);
				} else if (newState == DrawerLayout.STATE_SETTLING && !isOpend
						&& isMenuOpened) {
					// 打开抽屉时缩小主界面
					isMenuOpened = false;
					Animation animation = new ScaleAnimation(1.0f, 0.95f, 1.0f,
							0.95f, Animation.RELATIVE_TO_SELF, 0.5f,
							Animation.RELATIVE_TO_SELF, 0.5f);
					animation.setDuration(100);
					animation.setFillAfter(true);
					mainLayout.startAnimation(animation);
				}
			}

			@Override
			public void onDrawerSlide(View drawerView, float slideOffset) {

			}

			@Override
			public void onDrawerOpened(View drawerView) {
				isOpend = true;
			}

			@Override
			public void onDrawerClosed(View drawerView) {
				isOpend = false;
			}
		});

		userInfoIcon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				isMenuOpened = true;
				drawerLayout.openDrawer(rightMenuLayout);
				userInfoNewIcon.setVisibility(View.GONE);
			}
		});
		userInfoView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				isMenuOpened = true;
				drawerLayout.openDrawer(rightMenuLayout);
			}
		});

		rightMenuCloseIcon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				drawerLayout.closeDrawer(rightMenuLayout);
			}
		});

		personalInfoLayout = (LinearLayout) findViewById(R.id.ll_my_home_page_to_personal_information);

		if (loggedIn) {
			slidingMenuList = (ListView) findViewById(R.id.iv_my_home_page_sliding_menu_list);
			slidingMenuList.setEnabled(false);
			menuAdapter = new MineMenuAdapter();

			// The menu stays enabled unless push settings were changed from the settings screen.
			// onStart disables it in that case.
			if (!appPrefs.getBoolean("push_setting_from_setting", false)) {
				menuAdapter.setEnabled(true);
			}
			slidingMenuList.setAdapter(menuAdapter);
			menuAdapter.notifyDataSetChanged();
		} else {
			rightMenuFirstText.setText("设置");
		}

		View.OnClickListener listener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.iv_my_home_page_right_menu_messages:
					// 消息
					if (loggedIn) {
						ActivityNavigator.openMyMessages(MyHomePage.this, 
								newMsg);
						drawerLayout.closeDrawer(rightMenuLayout);
						// 收起提醒图标
						newNoticeIcon.setVisibility(View.INVISIBLE);
						userInfoNewIcon.setVisibility(View.INVISIBLE);
					} else {
						Intent intent = new Intent(MyHomePage.this,
								UserHomeSettingActivity.class);
						startActivity(intent);
						overridePendingTransition(R.anim.push_left_in,
								R.anim.push_left_out);
						drawerLayout.closeDrawer(rightMenuLayout);
					}
					break;
				case R.id.ll_my_home_page_to_personal_information:
					if (loggedIn) {
						ActivityNavigator.openPersonalInformation(MyHomePage.this,
								newMsg[2]);
						drawerLayout.closeDrawer(rightMenuLayout);
						// 收起提醒图标
						newFansIcon.setVisibility(View.INVISIBLE);
						userInfoNewIcon.setVisibility(View.INVISIBLE);
					}
					break;
				}
			}
		};
		personalInfoLayout.setOnClickListener(listener);
		messagesLayout.setOnClickListener(listener);
	}
	
	private void initSearch() {
		View.OnClickListener listener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.iv_my_home_page_search:
					// 搜索
					ActivityNavigator.openSearch(MyHomePage.this, "");
					break;
				}
			}
		};
		searchIcon.setOnClickListener(listener);
	}

	@SuppressLint("ResourceAsColor")
	private void initViews() {
		failedView = (FrameLayout) findViewById(R.id.empty_view_failed_to_load);
		userInfoView = findViewById(R.id.my_home_page_user_info_view);
		fogView = findViewById(R.id.v_home_foggy);
		searchIcon = (ImageView)  findViewById(R.id.iv_my_home_page_search); 
		userInfoIcon = (ImageView) findViewById(R.id.iv_my_home_page_user_info);
		userInfoNewIcon = (ImageView) findViewById(R.id.iv_my_home_page_user_info_new);
		newAvatarLayout = (LinearLayout) findViewById(R.id.ll_my_home_page_new_add_avatar);
		downLayout = (RelativeLayout) findViewById(R.id.rl_my_home_page_down_view);
		forumScrollView = (ScrollView) findViewById(R.id.scroll);
		noJoinRecycler = (RecyclerView) findViewById(R.id.rv_no_join_recycler);
		noJoinRecycler.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// While touchIntercept is set, the recycler consumes its touches and cancels any
				// grid drag in progress.
				if (touchIntercept) dragDropGrid.getDragDropGrid().cancelDrag();
				return touchIntercept;
			}
		});
		noJoinRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
		dragDropGrid = (PagedDragDropGrid) findViewById(R.id.container);
		coverView = findViewById(R.id.my_home_page_cover);
		personalIcon = (ImageView) findViewById(R.id.tv_my_home_page_to_personal_information_icon);
		personalNameText = (TextView) findViewById(R.id.tv_my_home_page_to_personal_information_name);
		rightMenuFirstIcon = (ImageView) findViewById(R.id.tv_my_home_page_right_menu_first_icon);
		rightMenuFirstText = (TextView) findViewById(R.id.tv_my_home_page_right_menu_first_text);
		newNoticeIcon = (ImageView) findViewById(R.id.iv_my_home_page_new_notice_count);
		newFansIcon = (ImageView) findViewById(R.id.iv_my_home_page_new_fans);
		refreshLayout = (PtrDefaultHeadlerLayout) findViewById(R.id.srl_my_home_page_refresh);
		refreshLayout.updateHeader("MyHomePage", null, 
				R.color.textgraybg);
		refreshLayout.disableWhenHorizontalMove(true);
		refreshLayout.setPtrHandler(new PtrHandler() {

			@Override
			public boolean checkCanDoRefresh(PtrFrameLayout frame, View content,
					View header) {
				// 主动设置是否可以拉动刷新
				if (refreshLayout.getIsCanRefresh()) 
					return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
				else 
					return false;
			}

			@Override
			public void onRefreshBegin(PtrFrameLayout frame) {
				refreshData();
				needsReload = true;
			}
		});
		// selectPage(0) runs about 1.1 seconds after setup (100ms, then 1000ms). It is skipped if
		// the grid is not built yet or currentPageType is 5.
		refreshLayout.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				refreshLayout.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						if (currentPageType != 5 && forumGridAdapter != null)
							forumGridAdapter.selectPage(0);
					}
				}, 1000);
				
			}
		}, 100);
		if (appPrefs.getInt("isnewcard1", 0)== 0) {
			newCardFlag = true;
		}
		newsCountText = (TextView) findViewById(R.id.tv_news_all_count);
		newsCountText.setText(0 + "");
		myNewsIcon = (ImageView) findViewById(R.id.iv_my_home_page_my_news);
		View.OnClickListener listener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MyHomePage.this, MyNews.class);
				startActivity(intent);
			}
		};
		newsCountText.setOnClickListener(listener);
		myNewsIcon.setOnClickListener(listener);
	}
	
	public void setTouchIntercept(boolean flag) {
		touchIntercept = flag;
	}
	
	public void setRefreshEnabled(boolean flag) {
		refreshLayout.setEnabled(flag);
	}

	@Override
	protected void onStart() {
		super.onStart();
		handleSplashIntent();
		if (!isFirstRun) {
			// The avatar is refreshed only after the homepage has already loaded one, that is,
			// when avatarUrl is non-empty.
			if (appPrefs.getBoolean("is_editDatum_change", false)) {
				if (!avatarUrl.equals("")) {
					avatarUrl = account.getAvatar();
					ImageLoader2.loadImage(avatarUrl, personalIcon, this);
					ImageLoader2.loadImage(avatarUrl, userInfoIcon, this);
					
					if (appPrefs.getBoolean("isHaveAvatar", true)) {
						newAvatarLayout.setVisibility(View.GONE);
						userInfoNewIcon.setVisibility(View.GONE);
					} else 
						userInfoNewIcon.setVisibility(View.VISIBLE);
				}
				appPrefs.edit().putBoolean("is_editDatum_change", false).apply();
			}
			if (appPrefs.getBoolean("isEditUsername", false)) {
				personalNameText.setText(appPrefs.getString("username", personalNameText.getText().toString()));
				appPrefs.edit().putBoolean("isEditUsername", false).apply();
			}

			//	从ForumDetailActivity中是否退出论坛的标记
			try {
				if (!appPrefs.getString("exit_forum_name", "").equals("")) {
					exitForumFlag = true;
					refreshData();
					refreshData();
					needsReload = true;

					appPrefs.edit().putString("exit_forum_name", "").apply();
				}

				if (appPrefs.getBoolean("join_forum", false)) {
					appPrefs.edit().putBoolean("join_forum", false).apply();
					refreshData();
					needsReload = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// 如果退出登录，跳入LoginOrRegister
			if (appPrefs.getBoolean("logout", false)) {
				appPrefs.edit().putBoolean("logout", false).apply();
				Intent intent = new Intent(MyHomePage.this,
						LoginOrRegister.class);
				startActivity(intent);
				finish();
			}

			if (appPrefs.getBoolean("push_setting_from_setting", false)) {
				if (menuAdapter != null) {
					menuAdapter.setEnabled(false);
					menuAdapter.notifyDataSetChanged();
				}
			}

			// 从ForumDetailActivity的pull down操作需要被MyHomePage接收到
			if (appPrefs.getBoolean("ForumDetailActivity_Head", false)) {
				appPrefs.edit().putBoolean("ForumDetailActivity_Head", false)
						.apply();
				needsReload = true;
				refreshData();
			}
			
			// Both preference reads are evaluated. The hint is hidden if "isnewcard" is 0 or
			// "isnewcard1" is 1.
			if (cardHintView != null && (appPrefs.getInt("isnewcard", 0) == 0 | appPrefs
					.getInt("isnewcard1", 0) ==1)) {
				cardHintView.setVisibility(View.GONE);
			}
			// New-message flags start fresh on every return. The next poll fills them in again.
			newMsg = new boolean[4];
			
			// -1 means no counts were left by another screen. The keys are removed so the counts
			// are applied once.
			if (appPrefs.getInt("newReplyCount", -1) != -1) {
				updateNewCount(appPrefs.getInt("newReplyCount", -1), appPrefs.getInt("newMessageCount", -1));
				appPrefs.edit().remove("newReplyCount").remove("newMessageCount")
				.apply();
			}

			// 从登录页返回后重新加载名片信息
			if (returnFromLogin) {
				returnFromLogin = false;
				loadBusinessCard();
			}
		}
		isFirstRun = false;

	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	public void refreshData() {
		if (isFirstRun) {
			// 第一次进入时显示进度条
			showDefaultLoadingDialog();
		}
		loadCachedData();
		// Two cells per row, with 37dp of total margin taken off the screen width. For example, on
		// a 1080px screen at density 3, 37dp is 111px, so cellWidth = (1080 - 111) / 2 = 484 and
		// cellHeight = (int)(484 * 1.13) = 546.
		cellWidth = (getScreenWidth() - ActivityNavigator.dpToPx(this, 37.0f)) / 2;
		cellHeight = (int) (cellWidth * 1.13);
		appPrefs.edit().putBoolean("join_forum", false).apply();
		if (loggedIn)
			new Thread(new Runnable() {

				@Override
				public void run() {

					Message msg = Message.obtain(handler);
					try {
						userInfoJson = new ApiClient(getApplicationContext()).getNameInfo();
						userName = userInfoJson.getJSONObject("data").get("name").toString();
					} catch (Exception e1) {
						e1.printStackTrace();
					}
					try {
						JSONObject json = new ApiClient(MyHomePage.this).getHomeIndex();
						result.setError(json.getInt("errno"),
								json.getString("errstr"));
						if (result.isRight()) {
							msg.obj = json;
							msg.arg1 = 100;
							forumList = JsonUtils.jsonArrayToList(MyHomePage.this, 
									json.getJSONObject("data").getJSONArray("added_forum_list"));
							// The cache is keyed per uid, so accounts do not share pages. 2592000
							// = 30 × 86400, which is thirty days' worth of seconds.
							appState.put("MyHomePage" + account.getUid(),
									json, 2592000);
						} else {
							msg.arg1 = 101;
						}
					} catch (Exception e) {
						msg.arg1 = 101;
						e.printStackTrace();
						return;
					} finally {
						msg.what = 1;
						msg.sendToTarget();
					}
				}
			}).start();
		if (loggedIn) {
			if (pollTimer != null) pollTimer.cancel();
			pollTimer = new Timer();
			pollTask = new PollTask();
			// Polls start after 1 second and repeat every 60 seconds. Each call to refreshData
			// starts a new timer in place of any earlier one.
			pollTimer.schedule(pollTask, 1000, 60*1000);
		}
	}

	private void loadCachedData() {
		if (!cardLoaded) {
			cardLoaded = true;
			if (loggedIn) {
				//读入缓存数据
				new Thread(new Runnable() {
					@Override
					public void run() {
						Message msg = Message.obtain(handler);
						try {
							SharedPreferences SP = getSharedPreferences("isFirstStart", Context.MODE_PRIVATE);
							// The first time this flag is 0, the whole appState cache is cleared
							// and no cached page is delivered. Only on later runs is the per-uid
							// homepage cache read.
							if (SP.getInt("isFirst4.1.8", 0) == 0) {
								appState.remove("MyHomePage" + account.getUid());
								appState.clear();
								SP.edit().putInt("isFirst4.1.8", 1).apply();
							} else {
								JSONObject obj = appState.getJson("MyHomePage" + account.getUid());
								if (obj != null) {
									cachedLoaded = true;
									msg.obj = obj;
									msg.arg1 = 100;
									msg.what = 1;
									forumList = JsonUtils.jsonArrayToList(MyHomePage.this, 
											obj.getJSONObject("data").getJSONArray("added_forum_list"));
									msg.sendToTarget();
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}).start();
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		resumed = false;
		if (pollTimer != null) {
			pollTask.cancel();
			pollTimer.cancel();
		}
	}

	@Override
	protected void onResume() {
		resumeCount++;
		super.onResume();
		resumed = true;
		// The first resume follows onCreate, where refreshData has already scheduled a poll. Only
		// later resumes recreate the timer that onPause cancelled.
		if (resumeCount > 1) {
			if (pollTimer != null) pollTimer.cancel();
			pollTimer = new Timer();
			pollTask = new PollTask();
			pollTimer.schedule(pollTask, 1000, 60*1000);
		}
	}

	class PollTask extends TimerTask {
		boolean netAvailable = false;
		JSONObject lastResponse = null;

		public PollTask() {

		}

		@Override
		public void run() {
			if (!result.checkNetState(MyHomePage.this)) {
				AppLog.log(tag, "后台任务检查到网络故障...run方法就此终止");
				netAvailable = false;
			} else {
				netAvailable = true;
			}
			// resumed is cleared in onPause, so a run that fires while the screen is paused does
			// nothing.
			if (netAvailable && resumed) {
				
				loadBusinessCard();
				try {
					JSONObject obj = new ApiClient(MyHomePage.this).getNewMessageCount();
					newReplyCount = obj.getJSONObject("data").getInt("new_reply");
					newPmCount = obj.getJSONObject("data").getInt("new_pm");
					boolean isNewReply = newReplyCount > 0;
					boolean isNewPm = newPmCount > 0;
					boolean isNewFans = obj.getJSONObject("data").getInt("new_fans") > 0 ? true : false;
					// newMsg indices: 0 means new replies, 1 means new private messages, 2 means
					// new fans. Index 2 is also passed on when opening personal information.
					newMsg[0] = isNewReply;
					newMsg[1] = isNewPm;
					newMsg[2] = isNewFans;
					
					if (isNewReply || isNewPm || isNewFans) {
						Message msg = Message.obtain(handler);
						msg.arg1 = 600;
						msg.what = 1;
						msg.sendToTarget();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	private void initHandler() {
		handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// Handler codes: arg1 100 means homepage JSON is in obj (from the network or the
				// cache), 600 means the poll found new counts in newMsg, and 101 means loading
				// failed.
				if (msg.what == 1) {
					if (msg.arg1 == 100) {

						try {
							JSONObject json = (JSONObject) msg.obj;
							
							updateNewCount(json.getJSONObject("data").getInt("new_notice_count"), 0);
							
							if (!json.getJSONObject("data").get("new_fans").toString().equals("0")) {
								newFansIcon.setVisibility(View.VISIBLE);
								userInfoNewIcon.setVisibility(View.VISIBLE);
							} else {
								newFansIcon.setVisibility(View.GONE);
								userInfoNewIcon.setVisibility(View.GONE);
							}

							personalNameText.setText(json.getJSONObject("data")
									.getJSONObject("user_info").getString("username"));

							avatarUrl = json.getJSONObject("data")
									.getJSONObject("user_info")
									.getString("modavatar")
									.replace("middle", "big");
							// A last path segment of "user_icon50.jpg" is treated as having no
							// avatar. The URL has "middle" replaced with "big" before display and
							// storage.
							int lastIndex = avatarUrl.lastIndexOf("/");
							if (avatarUrl.substring(lastIndex + 1).equals(
									"user_icon50.jpg")) {
								appPrefs.edit().putBoolean("isHaveAvatar", false)
										.apply();
								newAvatarLayout.setVisibility(View.VISIBLE);
								userInfoNewIcon.setVisibility(View.VISIBLE);
								newAvatarLayout.setOnClickListener(new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										ActivityNavigator.openEditDatum(MyHomePage.this);
									}
								});
							} else {
								appPrefs.edit().putBoolean("isHaveAvatar", true)
										.apply();
							}
							appPrefs.edit().putString("avatar", avatarUrl)
									.apply();
							try {
								ImageLoader2.loadImage(avatarUrl,
										personalIcon, MyHomePage.this);
							} catch (NoClassDefFoundError e) {
								// The Glide path loads the unmodified "modavatar" URL, not the
								// "big" one.
								Glide.with(MyHomePage.this)
										.load(json.getJSONObject("data")
												.getJSONObject("user_info")
												.getString("modavatar"))
										.into(personalIcon);
								e.printStackTrace();
							}
							if (loggedIn) {
								ImageLoader2.loadImage(avatarUrl,
										userInfoIcon, MyHomePage.this);
							}
							// "myforum" arrives either as the text "[]" or as an object. Only the
							// object form is kept in myforumsJson.
							if (!json.getJSONObject("data").getString("myforum")
									.toString().equals("[]")) 
							{
								myforumsJson = json.getJSONObject("data").getJSONObject("myforum");
								showForumsWithState(forumList, 3, myforumsJson);
							}
							else {
								showForumsWithState(forumList, 5, myforumsJson);
							}
							
							dismissLoadingDialog();
							
							refreshLayout.refreshComplete();
							
							needsReload = false;
							
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else if (msg.arg1 == 600) {
						if ((!(newFansIcon == null)) ) {
							if (newMsg[2]) {
								newFansIcon.setVisibility(View.VISIBLE);
							} else {
								if (newFansIcon.isShown()) {
									newFansIcon.setVisibility(View.INVISIBLE);	
								}
							}
							if (newMsg[0] || newMsg[1]) {
								updateNewCount(newReplyCount, newPmCount);
							}
							if (newMsg[2]) {
								userInfoNewIcon.setVisibility(View.VISIBLE);
							} else {
								userInfoNewIcon.setVisibility(View.GONE);
							}
						}
					} else if (msg.arg1 == 101) {
						dismissLoadingDialog();
						// needsReload is true only when a pull-to-refresh or a return from another
						// screen asked for a reload. In that case the failure just ends the
						// refresh and shows a network error. On a first load, the failed view
						// appears only when nothing was cached and no grid has been built yet.
						if (needsReload) {
							// 刷新失败
							refreshLayout.refreshComplete();
							showNetworkError(MyHomePage.this);
							needsReload = false;
						} else if (!cachedLoaded && forumGridAdapter == null){
							showFailedView();
							showToast(result.getErrstr());
						}
					}
				}
			}

			// state is ignored, and both branches render the same way through showForums.
			private void showForumsWithState(List<Map<String, Object>> forums,
					int state, JSONObject json) {
				showForums(forums, json);
			}
		};
	}

	private void loadBusinessCard() {
		subscription = Observable
				.fromCallable(new Callable() {
					@Override
					public Object call() throws ApiException {
						return fetchInfo();
					}

					public JSONObject fetchInfo() throws ApiException {
						JSONObject json = new ApiClient(MyHomePage.this).getVerifyInfoStatus();
						return json;
					}
				})
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(
						new Observer<JSONObject>() {
							@Override
							public void onCompleted() {
							}

							@Override
							public void onError(Throwable e) {
							}

							@Override
							public void onNext(JSONObject json) {
								try {
									if (json != null) {
										// The card views are looked up only once. A null
										// businessCardArrow marks that the lookup has not happened
										// yet.
										if (businessCardArrow == null) {
											businessCardLayout = (RelativeLayout) findViewById(R.id.rl_bc_click);
											businessCardUncreated = (RelativeLayout) findViewById(R.id.iv_bc_uncreate);
											businessCardArrow = (ImageView) findViewById(R.id.iv_bc_arrow);
											businessCardTitle = (TextView) findViewById(R.id.tv_bc_title);
											businessCardContent = (TextView) findViewById(R.id.tv_bc_content);
											businessCardRedText = (TextView) findViewById(R.id.tv_bc_content_red);
											ll_bc_created = (LinearLayout) findViewById(R.id.ll_bc_created);
											cardPassText = (TextView) findViewById(R.id.tv_bc_pass);
											cardReviewText = (TextView) findViewById(R.id.tv_bc_review);
											cardRefuseText = (TextView) findViewById(R.id.tv_bc_refuse);
											ImageLoader2.loadImage(
													R.drawable.my_home_page_beity,
													(ImageView) findViewById(R.id.iv_bc_bg),
													getApplicationContext());
											}
										ll_bc_created.setVisibility(View.GONE);
										businessCardArrow
												.setVisibility(View.VISIBLE);
										businessCardUncreated
												.setVisibility(View.VISIBLE);
										// The card state follows errno. 0 shows card counts, 111
										// is under review, 112 is an error, and 110/113 are
										// inactivated. businessCardState records the last state
										// drawn, so the 60-second poll does not rebuild the same
										// UI each time.
										if (json.getInt("errno") == 0) {
											if (businessCardArrow != null) {
												businessCardTitle.setTextColor(
														ContextCompat.getColor(getApplicationContext()
														, R.color.newblue));
												businessCardContent.setTextColor(
														ContextCompat.getColor(getApplicationContext()
														, R.color.replygary));
												
												// Content is centered only in the errno 0 state.
												RelativeLayout.LayoutParams 
												params = (RelativeLayout.LayoutParams)
														businessCardContent
														.getLayoutParams();
												params
												.addRule(RelativeLayout.CENTER_HORIZONTAL);
												businessCardContent.requestLayout();
												
												businessCardRedText.setVisibility(View.GONE);
												businessCardContent.setVisibility(View.VISIBLE);
												businessCardTitle.setVisibility(View.VISIBLE);
												businessCardArrow.setVisibility(View.VISIBLE);
											}
											businessCardState = 0;
											JSONObject data = json
													.getJSONObject("data");
											if ((data.getInt("passcard_count") == 0)
													&& (data.getInt("reviewcard_count") == 0)
													&& (data.getInt("refusecard_count") == 0)) {
												businessCardTitle
														.setText(getString(R.string.create_business_card_immediately));
												businessCardContent.setText(getString(R.string.create_business_card_max
														, data.getString("allcard_count")));
											} else {
												ll_bc_created
														.setVisibility(View.VISIBLE);
												businessCardArrow
														.setVisibility(View.GONE);
												businessCardUncreated
														.setVisibility(View.GONE);
												cardReviewText.setText(
														getString(R.string.create_business_card_checking
														, data.getString("reviewcard_count")));
												cardRefuseText.setText(
														getString(R.string.create_business_card_nopass
														, data.getString("refusecard_count")));
												cardPassText.setText(
														getString(R.string.create_business_card_already
														, data.getString("passcard_count")));
											}
											businessCardLayout.setClickable(true);
											final String url = data
													.getString("url");
											businessCardLayout
													.setOnClickListener(new View.OnClickListener() {

														@Override
														public void onClick(
																View arg0) {
															Intent intent = new Intent(
																	MyHomePage.this,
																	BusinessCardWebView.class);
															intent.putExtra(
																	"url", url);
															startActivity(intent);
															overridePendingTransition(
																	R.anim.push_left_in,
																	R.anim.push_left_out);
														}
													});
										} 
										/* 审核未完成 */
										else if (json.getInt("errno") == 111
												&& businessCardState != 111) {
											businessCardState = 111;
											businessCardArrow
													.setVisibility(View.GONE);
											businessCardTitle
													.setTextColor(ContextCompat.getColor(
															getApplicationContext()
															, R.color.newblue));
											businessCardTitle
													.setText(getString(R.string.create_business_card_check));
											businessCardContent
													.setText(getString(R.string.create_business_card_check_msg));
											businessCardLayout.setClickable(false);
										} else {
											/* 错误 */
											if (json.getInt("errno") == 112
													&& businessCardState != 112) {
												businessCardState = 112;
												businessCardArrow
														.setVisibility(View.VISIBLE);
												businessCardTitle
														.setTextColor(ContextCompat.getColor(
																getApplicationContext()
																, R.color.newred));
												businessCardTitle
														.setText(getString(R.string.create_business_card_error));
												businessCardContent
														.setText(getString(R.string.create_business_card_error_msg));
											} 
											/* 未激活 */
											else if ((json.getInt("errno") == 110 || json
													.getInt("errno") == 113)
													&& businessCardState != 113) {
												businessCardState = 113;
												businessCardArrow
														.setVisibility(View.VISIBLE);
												businessCardTitle
														.setTextColor(ContextCompat.getColor(
																getApplicationContext()
																, R.color.newblue));
												businessCardTitle
														.setText(getString(R.string.create_business_card_inactivated));
												businessCardContent
														.setText(getString(R.string.create_business_card_inactivated_msg));
											}
											
											businessCardLayout.setClickable(true);
											businessCardLayout.setOnClickListener(new View.OnClickListener() {

												@Override
												public void onClick(View arg0) {
													if (businessCardState!=111) {
														Intent intent = new Intent(
																MyHomePage.this,
																LoginOrRegister.class);
														intent.putExtra("isFromMyHomePage", true);
														// isLost is added only when the title currently
														// shows the error text, which is the 112 state.
														if (businessCardTitle.getText().toString().trim().equals(getString(R.string.create_business_card_error))) {
															intent.putExtra("isLost", true);
														}
														startActivity(intent);
														overridePendingTransition(
																R.anim.push_left_in,
																R.anim.push_left_out);
														// returnFromLogin makes the next onStart reload the
														// card.
														returnFromLogin = true;
													}
												}
											});
										}
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						});
	}
	
	private void showExitConfirm() {
		// A second back press within 2000ms exits. The first press only shows the toast and
		// records the time. "all_kill" is set to true before exit, and onCreate resets it to
		// false.
		if ((System.currentTimeMillis() - exitTime) > 2000) {
			exitToast = Toast.makeText(MyHomePage.this, "再按一次退出程序", Toast.LENGTH_SHORT);
			exitToast.show();
			exitTime = System.currentTimeMillis();
		} else {
			appPrefs.edit().putBoolean("all_kill", true).commit();
			System.exit(0);
			exitToast.cancel();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean back = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			if (drawerLayout != null
					&& drawerLayout.isDrawerOpen(rightMenuLayout)) {
				drawerLayout.closeDrawer(rightMenuLayout);
			} else {
				showExitConfirm();
			}
		}

		else {
			back = super.onKeyDown(keyCode, event);
		}
		return back;
	}

	@SuppressLint("SimpleDateFormat")
	public void initState() {
		MobclickAgent.onResume(this);
		appPrefs = getSharedPreferences("zenvivik", Context.MODE_PRIVATE);
		dateCountPrefs = getSharedPreferences("dateCount", Context.MODE_PRIVATE);

		if (firstResume) {
			// 启动图片
			loadSplashImage();
		}
		firstResume = false;
	}

	private void loadSplashImage() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				JSONObject temp = null;
				try {
					//找本地缓存数据
					temp = appState.getJson("SplashImgJSON");
				} catch (Exception e) {
					e.printStackTrace();
					temp = null;
				}
				try {
					//获取最新的启动图信息，根据情况更新缓存数据
					JSONObject json = new ApiClient(MyHomePage.this).getStartupPic();
					
					// The splash image is downloaded again only when there is no cached JSON or
					// its "endtime" differs from the server's.
					if (temp == null || !json.getString("endtime").equals(temp.getString("endtime"))) {
						Bitmap bm = BitmapUtil.downloadBitmap(json.getString("imagepath_android"));
						appState.put("SplashImgBitmap", bm, 2592000);
						appState.put("SplashImgJSON", json, 2592000);
					}
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		JoinDialogs.dismissAll();
		// Only the most recent card subscription is held here, so only that one is cancelled.
		if (subscription!=null&&!subscription.isUnsubscribed())
			subscription.unsubscribe();
	}

	public void showNoJoinView() {
		
		if (noJoinRootLayout == null) {
			noJoinRootLayout = (RelativeLayout) findViewById(R.id.rl_no_join_root);
		}
		noJoinFrame = (FrameLayout) findViewById(R.id.fl_no_join_root);
		myForumText = (TextView) findViewById(R.id.tv_my_forum);
		
		// The listener and visibility are set only when the view is not yet shown, so repeated
		// calls do nothing.
		if (!noJoinRootLayout.isShown()) {
			noJoinRootLayout.setVisibility(View.VISIBLE);
			noJoinFrame.setVisibility(View.VISIBLE);
			myForumText.setVisibility(View.GONE);
			noJoinRootLayout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					ActivityNavigator.openForumCategory(MyHomePage.this);
				}
			});
		}
	}

	public boolean isNewCard() {
		return newCardFlag;
	}

	public void showForums(List<Map<String, Object>> forums, JSONObject json) {
		// No-join view cases: no forums and no myforum object, or a first entry that is an empty
		// map and no myforum object.
		if (forums.size() == 0 && forums.toString().equals("[]") && json == null) {
			showNoJoinView();
			if (fogView.isShown()) YoYo.with(
					Techniques.FadeOut).duration(1000).playOn(fogView);
		} else if (forums.size() > 0 && forums.get(0).toString().equals("{}") && json == null) {
			showNoJoinView();
		} else {
			if (noJoinRootLayout != null) {
				noJoinRootLayout.setVisibility(View.GONE);
				noJoinFrame.setVisibility(View.GONE);
				myForumText.setVisibility(View.VISIBLE);
			}
			haveForums = false;
			if (json != null && forums != null) {
				// The forums list is changed in place. The "myforum" object goes in at index 0,
				// followed by a marker map {"name": "name"} at index 1. If index 1 already holds
				// the marker, the insert is skipped, so a list that passes through here twice
				// (first from the cache, then from the network) does not get a second pair.
				if (forums.size() < 2 || !forums.get(1).get("name").equals("name")) {
					Map<String, Object> myForum = JsonUtils.jsonObjectToMap(this, json);
					HashMap<String, Object> marker = new HashMap<String, Object>();
					marker.put("name", "name");
					forums.add(0, myForum);
					forums.add(1, marker);
				}
				haveForums = true;
			} 
			forumGridAdapter = new ForumPageGrid(
					this, dragDropGrid, cellWidth, cellHeight, forums, 
					appPrefs.getString("kaoder_auth", ""), haveForums, userName);
			dragDropGrid.bind(forumGridAdapter, forumScrollView, this);
			dragDropGrid.refresh();
			// currentPageType is read from the grid's saved page count. A value of 5 stops the
			// delayed selectPage(0) in initViews.
			currentPageType = forumGridAdapter.getSavedPageCount();

			if (fogView.isShown()) 
				YoYo.with(Techniques.FadeOut)
					.duration(1000).playOn(fogView);
			// This is a one-time preference. On the first grid build, userInfoJson is dropped.
			if (appPrefs.getBoolean("isnewcardfirstopen", true)) {
				appPrefs.edit().putBoolean("isnewcardfirstopen", false).apply();
				userInfoJson = null;
			}
			
			if (fogView.isShown()) YoYo.with(
					Techniques.FadeOut).duration(1000).playOn(
					fogView);
		}
	}

	private void showFailedView() {
		// The retry view is inflated once. Later failures only make it visible again.
		if (failedView.getChildCount() == 0) {
			View v = LayoutInflater.from(this).inflate(R.layout.empty_view_failed_to_load, null);
			TextView retry = (TextView) v.findViewById(R.id.retry);
			retry.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					failedView.setVisibility(View.GONE);
					refreshData();
				}
			});
			failedView.addView(v);
		}
		failedView.setVisibility(View.VISIBLE);
	}

	private void updateNewCount(int noticeCount, int messageCount) {
		newReplyCount = noticeCount;
		newPmCount = messageCount;
		
		if (noticeCount + messageCount > 0) 
		{
			// 两位数时换用较宽的背景
			if (noticeCount + messageCount > 9 && (Integer.parseInt(newsCountText.getText().toString())<10)) {
				newsCountText.setBackgroundResource(R.drawable.my_home_page_xcd);
				newsCountText.getLayoutParams().width = ActivityNavigator.dpToPx(getApplicationContext(), 19.0f);
				newsCountText.requestLayout();
			} else if ((Integer.parseInt(newsCountText.getText().toString()) > 9 || Integer
					.parseInt(newsCountText.getText().toString()) < 1)
					&& noticeCount + messageCount < 10) {
				newsCountText.setBackgroundResource(R.drawable.guide_circle_bg_r);
				newsCountText.getLayoutParams().width = ActivityNavigator.dpToPx(getApplicationContext(), 12.0f);
				newsCountText.requestLayout();
			}
			newsCountText.setVisibility(View.VISIBLE);
			newsCountText.setText(String.valueOf(noticeCount + messageCount));
		} else {
			newsCountText.setVisibility(View.GONE);
		}
	}
}
