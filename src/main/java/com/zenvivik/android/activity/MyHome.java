/*
 * Runs the app's home screen: a four-page ViewPager whose first page is the home feed inflated
 * here and whose other three pages are the decor views of embedded team, news and mine activities,
 * started through a LocalActivityManager and switched from the foot bar. Home data follows one
 * path: cached JSON from appState is shown first, then refreshHomeData fetches the head, a thread
 * page and card statistics on an RxJava IO thread, and applyHomeData binds them on the main
 * thread. Errors are recorded in the shared Mresult, and successful network responses are cached
 * for thirty days. A 60-second poll and two broadcast receivers keep the team and message badges
 * current and queue reward messages, which are shown one dialog at a time once the first-run
 * guides, driven by preference flags, are finished. Lifecycle callbacks are forwarded to the
 * embedded activities, and polling stops in onPause and is restarted in onResume.
 */
package com.zenvivik.android.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.zenvivik.android.R;
import com.zenvivik.android.activitys.BaseActivity;
import com.zenvivik.android.adapter.MyHomeHeadAdapter;
import com.zenvivik.android.adapter.MyHomePostAdapter;
import com.zenvivik.android.adapter.ViewListPagerAdapter;
import com.zenvivik.android.appwidget.ActivityNavigator;
import com.zenvivik.android.appwidget.ApiClient;
import com.zenvivik.android.appwidget.ApiException;
import com.zenvivik.android.bean.Mresult;
import com.zenvivik.android.bean.VIPInfo;
import com.zenvivik.android.dialog.JoinForumDialog;
import com.zenvivik.android.dialog.MessageDialog;
import com.zenvivik.android.dialog.RewardTipDialog;
import com.zenvivik.android.fragment.home.ChangeBgFragment;
import com.zenvivik.android.fragment.home.MemberLevelFragment;
import com.zenvivik.android.fragment.home.RankingFragment;
import com.zenvivik.android.jude95.PtrDefaultHeadlerLayout;
import com.zenvivik.android.service.LoopService;
import com.zenvivik.android.service.MyCardInfoService;
import com.zenvivik.android.util.BitmapUtil;
import com.zenvivik.android.util.GsonUtils;
import com.zenvivik.android.util.ImageLoader2;
import com.zenvivik.android.util.JsonUtils;
import com.zenvivik.android.view.PullableListView;
import com.makeramen.roundedimageview.RoundedImageView;
import com.taobao.sophix.SophixManager;
import com.umeng.socialize.UMShareAPI;

import rx.Subscription;
import rx.schedulers.Schedulers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Besides hosting the tabs, it is the load-more listener of the thread list and receives
 * EasyPermissions results for the storage and Wi-Fi request made in onCreate and loadMorningInfo.
 */
public class MyHome extends BaseActivity implements PullableListView.OnLoadListener, pub.devrel.easypermissions.EasyPermissions.PermissionCallbacks {
    private FrameLayout bgContainer, rankingContainer, fragmentContainer;
    private ImageView bgImage, searchIcon, suspensionImage;
    private PullableListView listView;
    private RoundedImageView avatarView;
    private LinearLayout headLinear, changeBgLayout;
    private View vipView, usedHeadView, headView, topView, fogView;
    private TextView menuText;
    private PtrDefaultHeadlerLayout refreshLayout;
    private TextView cardCountText, statusText, moreDataText;
    private LinearLayout indicatorLayout;
    private ViewPager forumPager;
    private View indicatorLine;
    private FrameLayout failedView;
    private ViewListPagerAdapter forumAdapter;
    private ArrayList<View> forumPages;
    private Subscription dataSubscription, morningSubscription, pollSubscription;
    private JoinForumDialog forumDialog;
    private MessageDialog pendingDialog;
    private ChangeBgFragment bgFragment;
    private RankingFragment rankingFragment;
    private MyHomePostAdapter threadAdapter;
    private List<Map<String, Object>> forumList;
    private SharedPreferences cardPrefs;
    /**
     * firstStart stays true until the end of the first onStart, so onStart skips its preference
     * checks at launch (onCreate has already loaded everything) and initPrefs downloads the splash
     * image only then.
     */
    private boolean firstStart = true, hasLoaded = false;
    private String avatarUrl = "", kcoin = "", diamond = "";
    /**
     * Indexes 0 to 4 hold whether the last poll reported new replies, private messages, fans, team
     * invites and user messages; they are written on the poll's IO thread, read in its main-thread
     * observer, and reset by onStart on the home tab.
     */
    private boolean[] newFlags = new boolean[5];
    /**
     * resumeCount lets onResume skip restarting the poll the first time, because onCreate already
     * started it; replyCount and pmCount keep the counts last shown on the message badge.
     */
    private int resumeCount = 0, replyCount = 0, pmCount = 0;
    private TextView teamFootText, teamNewCount, messageFootText, messageNewCount;
    /**
     * Shared error holder: setHeightError records the head-index response and setError the
     * thread-list response, and applyHomeData and onLoad read them through isHeightRight, isRight
     * and the error strings; it is written on IO threads and read on the main thread.
     */
    private Mresult result = new Mresult();
    /**
     * pageIndex is pre-incremented before every thread-list request, so after a reset to 0 the
     * next request asks for page 1; maxPage comes from the latest max_page.
     */
    private int pageIndex = 0, maxPage = 0;
    /**
     * hasMore gates onLoad so only one page request runs at a time; headHidden remembers which
     * top-bar animation ran last; refreshing is true during a pull-to-refresh or forced refresh
     * and is cleared when a load ends; dataLoaded turns true once data has been bound, after which
     * failures no longer replace the list with the failure view.
     */
    private boolean hasMore = false, headHidden = false, refreshing = false, dataLoaded = false;
    /**
     * rewardPending marks that a shown message carried rewards, so the diamond total is
     * re-fetched; medalPending marks a medal list not yet broadcast; interceptTouch is true while
     * a horizontal forum-grid gesture is in progress and makes the list and refresh layout consume
     * touches; firstData lets showCardGuide start loadMorningInfo only once.
     */
    private boolean resumed = false, rewardPending, medalPending, unusedFlag = false, interceptTouch = false,
            firstData = true;
    /**
     * Current page of the forum grid, kept across rebuilds and clamped by refreshForumGrid when a
     * page disappears.
     */
    private int forumPageIndex = 0;
    /**
     * True when the head data had a non-empty myforum, which then sits in forumList ahead of the
     * added forums.
     */
    private boolean hasMyForum = false;
    /**
     * Taken from infonum in the card info, though onStart may force it to 1 or 0; the card guide
     * and its click choose their image and the card-setting mode by whether it is positive.
     */
    private int infoNum = 0;
    private VIPInfo vipInfo;
    private LocalActivityManager activityManager;
    private RelativeLayout homeFoot, teamFoot, messageFoot, myFoot;
    private ImageView homeFootIcon, teamFootIcon, messageFootIcon;
    private TextView homeFootText;
    private FrameLayout newClassContainer;
    private LinearLayout footLayout;
    private ViewPager mainPager;
    private ArrayList<View> mainPages = new ArrayList<>();
    private ViewListPagerAdapter mainAdapter;
    private View mainView;
    private View teamNewDot;
    private Intent teamIntent, newsIntent;
    private int currentTab = 0;
    /**
     * lastTeamCount is the invite count from the previous team-badge update, used to detect a
     * change between one and two digits; guideTop is the pixel offset from a type-3 state
     * broadcast that positions the third team guide, and 0 means that guide is not shown.
     */
    private int lastTeamCount = 0, teamCount = 0, guideTop = 0;
    private JSONObject statisticsJson;
    RelativeLayout teamGuideOne, teamGuideTwo, teamGuideThree;
    /**
     * Morning poster costs from the head data, stored as Double under morning_cost_kcoin and
     * morning_cost_diamond on every head bind.
     */
    public Map<String, Object> morningCosts = new HashMap<>();
    RelativeLayout cardGuide;
    private RewardTipDialog messageDialog;
    /**
     * messageList is the queue of messages shown in RewardTipDialogs; medalList holds the user's
     * medals as last bound or as updated by a medal reward.
     */
    private JSONArray messageList, medalList;
    /**
     * Position in messageList of the next message to examine; reset to 0 whenever a new list
     * replaces the queue.
     */
    private int messageIndex = 0;
    public MessageReceiver2 messageReceiver;
    public StateReceiver stateReceiver;
    private Toast toast = null;
    /**
     * Time of the last back press that showed the exit toast; it starts at 0, so the first press
     * always falls outside the two-second window.
     */
    private long lastBackTime = 0;

    /**
     * Handles the search icon and the change-background entry in the home page's top bar, both
     * wired in initTopViews.
     */
    OnClickListener topClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {

            switch (v.getId()) {
                case R.id.iv_my_home_page_search:
                    ActivityNavigator.openSearch(MyHome.this, "");
                    hideGuides();
                    break;
                case R.id.ll_my_home_change_bg:
                    // hideBgPanel removes the fragment and nulls this field, so each opening of
                    // the panel adds a fresh ChangeBgFragment.
                    if (bgFragment == null) {
                        bgFragment = new ChangeBgFragment();
                    }
                    // showFragment adds only when the container is not shown, so a second tap
                    // while the panel is open adds nothing; the fog view dims the page until
                    // hideBgPanel hides it.
                    showFragment(bgFragment, bgContainer, R.id.fl_my_home_change_bg);
                    fogView.setVisibility(View.VISIBLE);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_home);
        // Cleared at each launch; exitOnSecondBack sets it to true just before the process exits.
        appPrefs.edit().putBoolean("all_kill", false).apply();

        // Order matters: initMainViews inflates mainView and finds the pager, then initTopViews
        // finds the list, containers and cardPrefs inside it, which loadHomeData's observer and
        // setBackgroundImage then use.
        initMainViews(savedInstanceState);
        initTopViews();
        loadHomeData();
        // The first poll tick comes two seconds after creation, then every 60 seconds.
        startPolling(2);
        // The background drawable id is stored per user id, with R.raw.b1 as the default.
        setBackgroundImage(appPrefs.getInt("my_home_bg_id" + account.getUid(), R.raw.b1));
        registerReceivers();
        initPrefs();
        // When storage read permission is already granted, the hot-patch query runs at once;
        // otherwise storage and Wi-Fi state are requested and onPermissionsGranted runs the query
        // after both are granted. Any exception here is only logged.
        try {
            if (!pub.devrel.easypermissions.EasyPermissions.hasPermissions(MyHome.this,
                    Manifest.permission.READ_EXTERNAL_STORAGE))
                pub.devrel.easypermissions.EasyPermissions.requestPermissions(MyHome.this, "允许示例应用访问手机，拒绝可能会导致无法正常运行。",
                        1, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_WIFI_STATE);
            else
                SophixManager.getInstance().queryAndLoadNewPatch();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Both receivers are kept in fields so onDestroy can unregister them.
     */
    private void registerReceivers() {
        // 注册自定义消息接收器
        IntentFilter intentFilter = new IntentFilter();
        // MessageReceiver2 handles this action, which carries either a message array or a request
        // to repaint the card count.
        intentFilter.addAction("myhome.action.updateUI");
        messageReceiver = new MessageReceiver2();
        registerReceiver(messageReceiver, intentFilter);

        IntentFilter filter2 = new IntentFilter();
        // StateReceiver handles this action and switches on its integer extra type.
        filter2.addAction("myteam.action.update.foot.new");
        stateReceiver = new StateReceiver();
        registerReceiver(stateReceiver, filter2);
    }

    /**
     * Builds the four tab pages in foot-bar order: 0 home, 1 team, 2 news, 3 mine; currentTab, the
     * foot clicks and the tab checks in onStart and in the poll all rely on these positions.
     */
    private void initMainViews(Bundle savedInstanceState) {
        // The second argument true makes the manager keep one embedded activity current;
        // dispatchCreate hands the saved state to the activities it will start.
        activityManager = new LocalActivityManager(this, true);
        activityManager.dispatchCreate(savedInstanceState);
        // Must run first, since it finds mainPager and footLayout, which are used below.
        findFootViews();
        mainView = LayoutInflater.from(this).inflate(R.layout.activity_my_home_main, null);
        teamIntent = new Intent(this, MyTeam.class);
        // Each embedded activity is started under a fixed id, and only its decor view is kept as a
        // page; the dispatch calls in onPause, onResume, onStop and onDestroy keep these
        // activities in step with this one.
        View teamView = activityManager.startActivity("activity_my_team", teamIntent).getDecorView();
        newsIntent = new Intent(this, MyNews.class);
        View newsView = activityManager.startActivity("activity_my_news", newsIntent).getDecorView();
        Intent mineIntent = new Intent(this, MyMine.class);
        View mineView = activityManager.startActivity("activity_my_mine", mineIntent).getDecorView();
        mainPages.add(mainView);
        mainPages.add(teamView);
        mainPages.add(newsView);
        mainPages.add(mineView);

        mainAdapter = new ViewListPagerAdapter(mainPages);
        mainPager.setAdapter(mainAdapter);
        mainAdapter.notifyDataSetChanged();
        setPagerListeners();
    }

    private void setPagerListeners() {
        mainPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int arg0) {

            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            // The newly selected tab gets the blue icon and text color, and the previous tab,
            // still held in currentTab, gets the grey ones; this is why currentTab is updated only
            // afterwards.
            @Override
            public void onPageSelected(int arg0) {
                setFootIcons(arg0, R.drawable.home_foot_b, R.drawable.team_foot_b,
                        R.drawable.message_foot_b, R.drawable.my_foot_b);
                setFootIcons(currentTab, R.drawable.home_foot_g, R.drawable.team_foot_g,
                        R.drawable.message_foot_g, R.drawable.my_foot_g);
                ((TextView) ((RelativeLayout) footLayout.getChildAt(arg0)).getChildAt(1)).setTextColor(android.support.v4.content.ContextCompat.getColor(getApplicationContext(), R.color.blue559be9));
                ((TextView) ((RelativeLayout) footLayout.getChildAt(currentTab)).getChildAt(1)).setTextColor(android.support.v4.content.ContextCompat.getColor(getApplicationContext(), R.color.replygary));
                currentTab = arg0;
                // The team guide appears on the team tab only once a type-3 broadcast has supplied
                // a positive guideTop.
                if (guideTop > 0 && arg0 == 1) {
                    showTeamGuide();
                }
                // A medal reward received while another tab was showing is broadcast when the home
                // tab is selected again.
                if (arg0 == 0) {
                    showMedalReward();
                }
            }
        });

        // setCurrentItem with smoothScroll false jumps straight to the page and triggers
        // onPageSelected above, which restyles the foot bar.
        homeFoot.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mainPager.setCurrentItem(0, false);
            }
        });
        teamFoot.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mainPager.setCurrentItem(1, false);
            }
        });
        messageFoot.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mainPager.setCurrentItem(2, false);
            }
        });
        myFoot.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mainPager.setCurrentItem(3, false);
            }
        });
    }

    /**
     * Broadcasts whether polling is running: onPause sends 0 and onResume sends 1, under the same
     * action onStart uses to refresh the news tab.
     */
    private void sendPollingBroadcast(int i) {
        Intent intent = new Intent();
        intent.putExtra("polling", i);
        intent.setAction("myteam.action.update.mynews");
        sendBroadcast(intent);
    }

    /**
     * Each child of footLayout is a RelativeLayout whose child 0 is the icon and child 1 the
     * label; i picks both the child and the matching drawable, and an index outside 0 to 3 changes
     * nothing.
     */
    public void setFootIcons(int i, int HomeRes, int TeamRes, int MessageRes, int MyRes) {
        if (i == 0)
            ImageLoader2.loadImage(HomeRes, (ImageView) ((RelativeLayout) footLayout.getChildAt(i)).getChildAt(0), getApplicationContext());
        else if (i == 1)
            ImageLoader2.loadImage(TeamRes, (ImageView) ((RelativeLayout) footLayout.getChildAt(i)).getChildAt(0), getApplicationContext());
        else if (i == 2)
            ImageLoader2.loadImage(MessageRes, (ImageView) ((RelativeLayout) footLayout.getChildAt(i)).getChildAt(0), getApplicationContext());
        else if (i == 3)
            ImageLoader2.loadImage(MyRes, (ImageView) ((RelativeLayout) footLayout.getChildAt(i)).getChildAt(0), getApplicationContext());
    }

    /**
     * Finds the foot bar and pager in the activity layout; the badge views found here are updated
     * by updateTeamBadge and updateNewCounts.
     */
    private void findFootViews() {
        mainPager = (ViewPager) findViewById(R.id.vp_view_pager);
        footLayout = (LinearLayout) findViewById(R.id.ll_foot_view);
        homeFoot = (RelativeLayout) findViewById(R.id.ll_home_foot);
        homeFootIcon = (ImageView) findViewById(R.id.iv_home_foot);
        homeFootText = (TextView) findViewById(R.id.tv_home_foot);
        teamFoot = (RelativeLayout) findViewById(R.id.ll_team_foot);
        teamFootIcon = (ImageView) findViewById(R.id.iv_team_foot);
        teamFootText = (TextView) findViewById(R.id.tv_team_foot);
        teamNewCount = (TextView) findViewById(R.id.tv_team_new);
        teamNewDot = findViewById(R.id.v_team_new);
        messageNewCount = (TextView) findViewById(R.id.tv_message_new);
        messageFoot = (RelativeLayout) findViewById(R.id.ll_message_foot);
        messageFootIcon = (ImageView) findViewById(R.id.iv_message_foot);
        messageFootText = (TextView) findViewById(R.id.tv_message_foot);
        myFoot = (RelativeLayout) findViewById(R.id.ll_my_foot);
    }

    /**
     * Runs at most once per day per user on the IO thread: unless the oneday entry is gone, the
     * first call on a given day clears the cached MorningInfo, repeats the permission and patch
     * check, and records the day. The observer ignores the result.
     */
    private void loadMorningInfo() {
        morningSubscription = rx.Observable.fromCallable(new Callable<JSONObject>() {

            @Override
            public JSONObject call() {
                // Per-user preferences file that ends up holding only the current day's counter,
                // because the first visit of each day clears it.
                SharedPreferences sharedPreferences = getSharedPreferences("dateCount" + account.getUid(), Activity.MODE_PRIVATE);
                String oneday_state = sharedPreferences.getString("oneday" + account.getUid(), "");
                if (!oneday_state.equals("gone")) {
                    Date dt = new Date();
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
                    //存储每天的活跃天数
                    String key = sdf.format(dt);
                    // The key is the date formatted as yyyyMMdd followed by the user id, so a new
                    // day finds no entry and day is 0.
                    int day = sharedPreferences.getInt(key + account.getUid(), 0);
                    if (day == 0) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                appState.remove("MorningInfo");
                            }
                        }).start();
                        if (!pub.devrel.easypermissions.EasyPermissions.hasPermissions(MyHome.this,
                                Manifest.permission.READ_EXTERNAL_STORAGE))
                            pub.devrel.easypermissions.EasyPermissions.requestPermissions(MyHome.this, "允许示例应用访问手机，拒绝可能会导致无法正常运行。",
                                    1, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_WIFI_STATE);
                        else
                            SophixManager.getInstance().queryAndLoadNewPatch();
                        // Clear and put are two separate edits applied in order, so the file keeps
                        // only today's key, set to 1 because day was 0; clearing also drops any
                        // oneday entry in this file.
                        sharedPreferences.edit().clear().apply();
                        sharedPreferences.edit().putInt(key + account.getUid(), day + 1).apply();
                    }
                }
                // The null return carries no data; the observer's callbacks are empty.
                return null;
            }
        }).subscribeOn(Schedulers.io()).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new rx.Observer<JSONObject>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onNext(JSONObject jobj) {

            }
        });
    }

    /**
     * Forwards activity results to UMShareAPI so share flows started from this activity receive
     * them; failures there are only logged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the invite count on the team foot badge when positive, otherwise a red dot when there
     * is team news, and tells the team tab the count during a refresh.
     */
    private void updateTeamBadge(int invitenum, int hasteamnews) {
        if (invitenum > 0) {
            teamCount = invitenum;
            // The badge is resized only when the count moves between one and two digits: from 8 to
            // 12 it widens to an 18dp pill, from 12 to 8 it shrinks to a 13dp circle, and from 3
            // to 5 its size stays.
            if (lastTeamCount < 10 && teamCount > 9) {
                teamNewCount.getLayoutParams().width = ActivityNavigator.dpToPx(MyHome.this, 18);
                teamNewCount.requestLayout();
                teamNewCount.setBackgroundResource(R.drawable.my_home_page_xcd);
            } else if (lastTeamCount > 9 && teamCount < 10) {
                teamNewCount.getLayoutParams().width = ActivityNavigator.dpToPx(MyHome.this, 13);
                teamNewCount.requestLayout();
                teamNewCount.setBackgroundResource(R.drawable.guide_circle_bg_r);
            }
            teamNewCount.setText(String.valueOf(teamCount));
            teamNewCount.setVisibility(View.VISIBLE);
            teamNewDot.setVisibility(View.GONE);
        } else {
            // teamCount is assigned only when invitenum is positive, so here it and lastTeamCount
            // still hold the last positive count; if a count was shown before, the dot appears
            // after 3 seconds, otherwise at once.
            if (hasteamnews > 0) {
                if (lastTeamCount > 0)
                    teamNewDot.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (null != teamNewDot)
                                teamNewDot.setVisibility(View.VISIBLE);
                        }
                    }, 3000);
                else
                    teamNewDot.setVisibility(View.VISIBLE);
            } else
                teamNewDot.setVisibility(View.GONE);
            teamNewCount.setVisibility(View.GONE);
        }
        // Recorded for the next call's digit-change test.
        lastTeamCount = teamCount;
        // Only during a refresh is the team tab told the count, with lastinviteid -1; the poll
        // sends its own update with a real lastinviteid.
        if (teamCount > 0 && refreshing) {
            Intent intent = new Intent();
            intent.putExtra("invitenum", teamCount);
            intent.putExtra("lastinviteid", -1);
            intent.setAction("myteam.action.update.myteam");
            sendBroadcast(intent);
        }
    }

    /**
     * Shows the cached head, thread and statistics JSON for the user at once, then always
     * continues with refreshHomeData; the loading dialog stays up until a network result or error
     * dismisses it.
     */
    private void loadHomeData() {
        showDefaultLoadingDialog();
        dataSubscription = rx.Observable.fromCallable(new Callable<Map<String, JSONObject>>() {
            @Override
            public Map<String, JSONObject> call() throws JSONException {
                Map<String, JSONObject> map = new HashMap<>();
                JSONObject upjson = appState.getJson("My_Home_Head" + account.getUid());
                JSONObject downJson = appState.getJson("My_Home_Thread" + account.getUid());
                JSONObject jobjj = appState.getJson("My_Home_Statistics" + account.getUid());
                // Cache entries are recorded in the shared result just as network responses are,
                // so applyHomeData handles both the same way.
                result.setHeightError(upjson);
                result.setError(downJson);
                // If reading or parsing the cache throws here or above, onError goes straight to
                // the network.
                jobjj = addMaxTimeSlot(jobjj);
                map.put("upJson", upjson);
                map.put("downJson", downJson);
                map.put("statisticsJson", jobjj);
                return map;
            }
        }).subscribeOn(Schedulers.io()).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new rx.Observer<Map<String, JSONObject>>() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
                refreshHomeData();
            }

            // applyHomeData catches its own exceptions, so dataLoaded is set even if binding
            // failed partway; the network refresh follows either way.
            @Override
            public void onNext(Map<String, JSONObject> map) {
                try {
                    applyHomeData(map, true);
                    dataLoaded = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                refreshHomeData();
            }
        });
    }

    /**
     * Fetches the head index and the next thread page on the IO thread; callers that want page 1
     * reset pageIndex to 0 and set refreshing first.
     */
    private void refreshHomeData() {
        dataSubscription = rx.Observable.fromCallable(new Callable<Map<String, JSONObject>>() {
            @Override
            public Map<String, JSONObject> call() throws JSONException {
                Map<String, JSONObject> map = new HashMap<>();
                JSONObject upJson = new ApiClient(MyHome.this).getHomeIndex();
                // Pre-increment: after a reset to 0 this asks for page 1, and at launch pageIndex
                // also starts at 0.
                JSONObject downJson = new ApiClient(MyHome.this).getThreadList(++pageIndex);
                result.setHeightError(upJson);
                result.setError(downJson);
                // Statistics are fetched on the first non-refresh load only; the field is reused
                // by every later refresh, so pulls do not update them.
                if (!refreshing && statisticsJson == null) {
                    statisticsJson = new ApiClient(MyHome.this).getCardStatistics("");
                    statisticsJson = addMaxTimeSlot(statisticsJson);
                }
                map.put("statisticsJson", statisticsJson);
                map.put("upJson", upJson);
                map.put("downJson", downJson);
                return map;
            }
        }).subscribeOn(Schedulers.io()).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new rx.Observer<Map<String, JSONObject>>() {

            @Override
            public void onCompleted() {
            }

            // Any network or parse exception ends the refresh header and the dialog; the failure
            // view replaces the list only if nothing was ever bound, so cached content otherwise
            // stays visible.
            @Override
            public void onError(Throwable e) {
                refreshLayout.refreshComplete();
                dismissLoadingDialog();
                showDefaultNetworkError();
                if (!dataLoaded)
                    showLoadFailed();
                refreshing = false;
            }

            @Override
            public void onNext(Map<String, JSONObject> map) {
                applyHomeData(map, false);
            }
        });
    }

    /**
     * Adds data.maxtime, the label of the two-hour slot whose shownum is highest, when errno is 0;
     * otherwise the object is returned unchanged.
     */
    private JSONObject addMaxTimeSlot(JSONObject jobjj) throws JSONException {
        if (jobjj.getInt("errno") == 0) {
            JSONObject jobj1 = jobjj.getJSONObject("data");
            List<String> times = new ArrayList<>();
            times.add("0:00-2:00");
            times.add("2:00-4:00");
            times.add("4:00-6:00");
            times.add("6:00-8:00");
            times.add("8:00-10:00");
            times.add("10:00-12:00");
            times.add("12:00-14:00");
            times.add("14:00-16:00");
            times.add("16:00-18:00");
            times.add("18:00-20:00");
            times.add("20:00-22:00");
            times.add("22:00-24:00");
            JSONArray timearr = jobjj.getJSONObject("data").getJSONArray("timelist");
            // Entries map to slot labels by position, so timelist holds at most twelve. The strict
            // comparison keeps the earliest of tied maxima and sets nothing when every shownum is
            // 0: with shownums 0, 5, 3, 5 the label becomes 2:00-4:00.
            int showNum = 0;
            for (int y = 0; y < timearr.length(); y++) {
                if (timearr.getJSONObject(y).getInt("shownum") > showNum) {
                    showNum = timearr.getJSONObject(y).getInt("shownum");
                    jobj1.put("maxtime", times.get(y));
                }
            }
            jobjj.put("data", jobj1);
        }
        return jobjj;
    }

    /**
     * Binds a head and thread response map to the home page. With fromCache true it skips every
     * side effect (badges, preferences, services, cache writes, guides) and every error toast, so
     * only network data changes state.
     */
    private void applyHomeData(Map<String, JSONObject> map, boolean fromCache) {
        try {
            // Ends the pull-to-refresh animation before binding; refreshing itself is cleared only
            // at the end, so the binding below can still read it.
            if (refreshing)
                refreshLayout.refreshComplete();
            if (result.isHeightRight()) {
                // The list starts hidden; the first good head response shows it and fades the top
                // bar out.
                if (!listView.isShown()) {
                    listView.setVisibility(View.VISIBLE);
                    hideTopBar();
                }
                JSONObject jobj1 = map.get("upJson").getJSONObject("data");
                if (!fromCache)
                    updateHeaderInfo(map.get("upJson"));
                // The header is inflated and added to the list once; later binds only swap the
                // inner used-head view at index 0 of headLinear, keeping the forumPager and
                // indicators created here.
                if (headView == null) {
                    headView = LayoutInflater.from(this).inflate(R.layout.activity_my_home_head, null);
                    headLinear = (LinearLayout) headView.findViewById(R.id.ll_my_home_head_linear);
                    forumPager = (ViewPager) headView.findViewById(R.id.gv_forum);
                    indicatorLayout = (LinearLayout) headView.findViewById(R.id.ll_indicator);
                    indicatorLine = headView.findViewById(R.id.v_indicator);
                    listView.addHeaderView(headView);
                }

                if (usedHeadView != null)
                    headLinear.removeView(usedHeadView);

                usedHeadView = LayoutInflater.from(this).inflate(R.layout.activity_my_home_head_used, null);
                fillHeadView(map, usedHeadView);
                headLinear.addView(usedHeadView, 0);

                final int selectedWidth = ActivityNavigator.dpToPx(this, 24);
                final int normalWidth = ActivityNavigator.dpToPx(this, 12);

                // Rebuilt from scratch on each bind; a myforum that is neither an empty array nor
                // an empty object goes to the front, and hasMyForum tells the grid adapter about
                // it.
                hasMyForum = false;
                forumList = JsonUtils.jsonArrayToList(MyHome.this, jobj1.getJSONArray("added_forum_list"));
                if (!jobj1.get("myforum").toString().equals("[]") && !jobj1.get("myforum").toString().equals("{}")) {
                    hasMyForum = true;
                    forumList.add(0, JsonUtils.jsonObjectToMap(MyHome.this, jobj1.getJSONObject("myforum")));
                }

                // Three columns share the screen width less 75dp: at 1080px and density 3 this is
                // (1080 - 225) / 3 = 285px. More than two forums (before the more tile is added)
                // need two rows plus a 15dp gap, 615px; otherwise one row.
                int columnWidth = (getScreenWidth() - ActivityNavigator.dpToPx(MyHome.this, 75)) / 3;
                if (forumList.size() > 2)
                    forumPager.getLayoutParams().height = columnWidth * 2 + ActivityNavigator.dpToPx(MyHome.this, 15);
                else
                    forumPager.getLayoutParams().height = columnWidth;
                forumPager.requestLayout();
                refreshForumGrid(false);
                // Set again on every bind; the drag state sets interceptTouch, so the list and
                // refresh layout consume touches while the grid is being swiped.
                forumPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                    @Override
                    public void onPageScrollStateChanged(int arg0) {
                        if (arg0 == ViewPager.SCROLL_STATE_DRAGGING)
                            interceptTouch = true;
                        else
                            interceptTouch = false;
                    }

                    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
                    @Override
                    public void onPageScrolled(int arg0, float arg1, int arg2) {
                        // Interpolates the two indicator widths by the scroll offset: at density 2
                        // (selected 48px, normal 24px) and offset 0.5 both become 36px, while
                        // their highlights cross-fade. With no next indicator, as on the last page
                        // or when indicators are hidden, the exception is only logged.
                        if (arg1 > 0.0f)
                            try {
                                indicatorLayout.getChildAt(arg0).getLayoutParams().width = (int) (selectedWidth - normalWidth * arg1);
                                indicatorLayout.getChildAt(arg0).requestLayout();
                                indicatorLayout.getChildAt(arg0 + 1).getLayoutParams().width = (int) (normalWidth + normalWidth * arg1);
                                indicatorLayout.getChildAt(arg0 + 1).requestLayout();
                                ((RelativeLayout) indicatorLayout.getChildAt(arg0)).getChildAt(0).setAlpha(1.0f - arg1);
                                ((RelativeLayout) indicatorLayout.getChildAt(arg0 + 1)).getChildAt(0).setAlpha(arg1);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                    }

                    // Snaps the highlights: the page recorded in forumPageIndex loses its
                    // highlight and the selected page gains it.
                    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
                    @Override
                    public void onPageSelected(int arg0) {
                        ((RelativeLayout) indicatorLayout.getChildAt(forumPageIndex)).getChildAt(0).setAlpha(0.0f);
                        ((RelativeLayout) indicatorLayout.getChildAt(arg0)).getChildAt(0).setAlpha(1.0f);
                        forumPageIndex = arg0;
                    }
                });

                // Decides from the direction of movement whether the grid owns the gesture: down
                // claims it, up releases it, and each move claims it when horizontal distance
                // exceeds vertical distance.
                forumPager.setOnTouchListener(new OnTouchListener() {
                    // x and y hold the position of the previous move event (0 before the first
                    // one), not of the down event.
                    float x = 0, y = 0, moveX = 0, moveY = 0;

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_UP:
                                interceptTouch = false;
                                break;
                            case MotionEvent.ACTION_DOWN:
                                interceptTouch = true;
                                break;
                            case MotionEvent.ACTION_MOVE:
                                if (event.getX() > x)
                                    moveX = event.getX() - x;
                                else
                                    moveX = x - event.getX();

                                if (event.getY() > y)
                                    moveY = event.getY() - y;
                                else
                                    moveY = y - event.getY();
                                if (moveX > moveY)
                                    interceptTouch = true;
                                else
                                    interceptTouch = false;
                                x = event.getX();
                                y = event.getY();
                                break;
                        }
                        // Returning false leaves the event to the pager's own scrolling.
                        return false;
                    }
                });

                // A new adapter replaces the thread rows on each bind, so a refresh shows page 1
                // only and onLoad appends later pages.
                if (result.isRight()) {
                    JSONObject downJson = map.get("downJson").getJSONObject("data");
                    threadAdapter = new MyHomePostAdapter(this, JsonUtils.jsonArrayToList(this, downJson.getJSONArray("threadlist")), refreshing);
                    listView.setAdapter(threadAdapter);
                    threadAdapter.notifyDataSetChanged();
                    maxPage = downJson.getInt("max_page");
                    // With a single page the footer shows the end-of-list state at once, otherwise
                    // the loading state.
                    if (maxPage == 1)
                        listView.showNoMore();
                    else
                        listView.showLoading();
                    hasMore = true;
                    // Everything below runs only for network data; the card guide starts only on a
                    // non-refresh load.
                    if (!fromCache) {
                        if (!refreshing)
                            showCardGuide();
                        // An empty myteaminfo arrives as an empty array; otherwise its team id and
                        // name are saved to appPrefs.
                        if (!jobj1.getString("myteaminfo").equals("[]")) {
                            JSONObject myteamJSON = jobj1.getJSONObject("myteaminfo");
                            appPrefs.edit().putString("teamid", myteamJSON.getString("teamid"))
                                    .putString("teamname", myteamJSON.getString("teamname")).apply();
                        }

                        JSONObject cardJSON = jobj1.getJSONObject("mycardinfo");
                        // vipInfo is kept in the field and also stored as JSON under vipinfo plus
                        // the user id; onStart compares the two to trigger a refresh after the
                        // status leaves 2.
                        vipInfo = new VIPInfo();
                        vipInfo.setVipLen(cardJSON.getString("vip_len"));
                        vipInfo.setVipstatus(cardJSON.getString("vipstatus"));
                        vipInfo.setViplevel(cardJSON.getString("viplevel"));
                        vipInfo.setVipEnd(cardJSON.getString("vip_end"));
                        vipInfo.setVipStart(cardJSON.getString("vip_start"));
                        // Status 1 clears a set expired-shown flag; status 2 is stored below as
                        // is_vip_expired.
                        if (cardJSON.getString("vipstatus").equals("1")
                                && cardPrefs.getBoolean("is_vip_expired_is_showed" + account.getUid(), false))
                            cardPrefs.edit().putBoolean("is_vip_expired_is_showed" + account.getUid(), false).apply();

                        cardPrefs.edit().putString("cardlastuptime" + account.getUid(), cardJSON.getString("cardlastuptime"))
                                .putString("newtemplastuptime" + account.getUid(), cardJSON.getString("templastuptime"))
                                .putInt("hascard" + account.getUid(), cardJSON.getInt("hascard"))
                                .putInt("cardcount" + account.getUid(), cardJSON.getInt("cardcount"))
                                .putString("vipinfo" + account.getUid(), GsonUtils.toJson(vipInfo))
                                .putBoolean("is_vip_expired" + account.getUid(), cardJSON.getString("vipstatus").equals("2"))
                                .apply();


                        // LoopService starts only when the user has a card and cardstatus is 0 or
                        // 4, the same values updateCardCount shows as under review.
                        if (cardJSON.getInt("hascard") != 0) {
                            if (cardJSON.getString("cardstatus").equals("0") || cardJSON.getString("cardstatus").equals("4"))
                                startService(new Intent(MyHome.this, LoopService.class));
                        }

                        // MyCardInfoService receives both timestamps whenever the template
                        // timestamp differs from the stored oldtemplastuptime, including when none
                        // is stored.
                        if (!cardJSON.getString("templastuptime").equals(cardPrefs.getString("oldtemplastuptime" + account.getUid(), ""))) {
                            Intent intent = new Intent(MyHome.this, MyCardInfoService.class);
                            intent.putExtra("templastuptime", cardJSON.getString("templastuptime"));
                            intent.putExtra("cardlastuptime", cardJSON.getString("cardlastuptime"));
                            startService(intent);
                        }

                        //如果cardinfo_status为-1 即不存在cardinfo_status 则把cardinfo_status设置为当前cardstatus
                        if (cardPrefs.getInt("cardinfo_status" + account.getUid(), -1) == -1)
                            cardPrefs.edit().putInt("cardinfo_status" + account.getUid(), cardJSON.getInt("cardstatus")).apply();

                        // Cache writes run on a one-off IO worker, which is unsubscribed in
                        // finally so it is released even if a write throws. Entries live 60 * 60 *
                        // 24 * 30 = 2,592,000 seconds, thirty days, the same lifetime
                        // loadSplashImage uses.
                        final rx.Scheduler.Worker cacheWorker = Schedulers.io().createWorker();
                        cacheWorker.schedule(new rx.functions.Action0() {
                            @Override
                            public void call() {
                                try {
                                    appState.put("My_Home_Head" + account.getUid(), map.get("upJson").toString(), 60 * 60 * 24 * 30);
                                    appState.put("My_Home_Thread" + account.getUid(), map.get("downJson").toString(), 60 * 60 * 24 * 30);
                                    if (map.get("statisticsJson") != null)
                                        appState.put("My_Home_Statistics" + account.getUid(), map.get("statisticsJson").toString(), 60 * 60 * 24 * 30);
                                } finally {
                                    cacheWorker.unsubscribe();
                                }
                            }
                        });
                        // sharecard is updated only on a non-refresh load.
                        if (!refreshing)
                            sharePrefs.edit().putString("sharecard", jobj1.getString("sharecard")).apply();
                    }
                } else {
                    // The thread list failed while the head succeeded: the list gets an empty
                    // adapter and the error footer, and the failure view appears only if nothing
                    // was bound before.
                    if (!fromCache) {
                        threadAdapter = new MyHomePostAdapter();
                        listView.setAdapter(threadAdapter);
                        threadAdapter.notifyDataSetChanged();
                        listView.showLoadError();
                        showToast(result.getErrstr());
                        if (!dataLoaded) {
                            listView.setVisibility(View.GONE);
                            showLoadFailed();
                        }
                    }
                }
            } else {
                // The head failed: cached data, if any, stays on screen; only network failures
                // toast.
                if (!fromCache) {
                    showToast(result.getHeightErrstr());
                    if (!dataLoaded) {
                        listView.setVisibility(View.GONE);
                        showLoadFailed();
                    }
                }
            }
            // Reached on every path that does not throw, so the next refresh starts from a clean
            // state.
            refreshing = false;
            dismissLoadingDialog();
        } catch (Exception e) {
            refreshing = false;
            dismissLoadingDialog();
            if (!dataLoaded) {
                listView.setVisibility(View.GONE);
                showLoadFailed();
            }
            showToast(result.getHeightErrstr());
            e.printStackTrace();
        }
    }

    /**
     * Splits forumList into pages of six tiles, each a GridView, and rebuilds the pager and its
     * indicators; forumList must be set first, and after a removal this is called again to
     * re-page.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void refreshForumGrid(boolean b) {
        final int columnWidth = (getScreenWidth() - ActivityNavigator.dpToPx(this, 75)) / 3;
        final int selectedWidth = ActivityNavigator.dpToPx(this, 24);
        final int normalWidth = ActivityNavigator.dpToPx(this, 12);
        int size = 6;
        Map<String, Object> moreTile = new HashMap<>();
        // The more tile is inserted at index 0 of forumList itself, so a later rebuild finds it
        // there and adds no second one; when myforum is present, the more tile goes ahead of it.
        if (forumList.size() != 0 && forumList.get(0).containsKey("ismore"))
            ;
        else {
            moreTile.put("ismore", 1);
            forumList.add(0, moreTile);
        }
        // Ceiling division: 8 tiles give 8 / 6 = 1, and since 1.33 > 1, two pages; 6 tiles give
        // exactly one. The more tile keeps the list non-empty, so there is always at least one
        // page.
        int pages = forumList.size() / size;
        if (forumList.size() / (float) size > forumList.size() / size)
            pages++;
        forumPages = new ArrayList<>();
        indicatorLayout.removeAllViews();

        // After a forum is removed the page count can drop by one; stepping back keeps the stored
        // page in range, so index 2 with 2 pages becomes 1.
        if (pages <= forumPageIndex)
            forumPageIndex = forumPageIndex - 1;
        int listIndex = 0;
        // Page i takes tiles 6i to 6i+5, with fewer on the last page.
        for (int i = 0; i < pages; i++) {
            List<Map<String, Object>> smallList = new ArrayList<>();
            for (int j = 0; j < size; j++) {
                if (forumList.size() > listIndex + j)
                    smallList.add(forumList.get(listIndex + j));
            }
            listIndex += size;
            View view = LayoutInflater.from(this).inflate(R.layout.grid_view, null);
            GridView gridView = (GridView) view.findViewById(R.id.grid);
            MyHomeHeadAdapter headAdapter = new MyHomeHeadAdapter(this, smallList, hasMyForum, columnWidth);
            gridView.setAdapter(headAdapter);
            forumPages.add(view);

            RelativeLayout layout = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.indicator_view, indicatorLayout, false);
            // Indicators appear only with more than six tiles, that is, more than one page; each
            // page gets one bar, 24dp wide with full highlight when current and 12dp with none
            // otherwise.
            if (forumList.size() > 6) {
                indicatorLayout.setVisibility(View.VISIBLE);
                indicatorLine.setVisibility(View.VISIBLE);
                if (i == forumPageIndex) {
                    layout.getLayoutParams().width = selectedWidth;
                    layout.getChildAt(0).setAlpha(1.0f);
                } else {
                    layout.getLayoutParams().width = normalWidth;
                    layout.getChildAt(0).setAlpha(0.0f);
                }
                layout.getChildAt(0).setBackgroundColor(android.support.v4.content.ContextCompat.getColor(this, R.color.newblue));
                layout.setBackgroundColor(android.support.v4.content.ContextCompat.getColor(this, R.color.textgray));
                layout.requestLayout();
                indicatorLayout.addView(layout);
            } else {
                indicatorLayout.setVisibility(View.GONE);
                indicatorLine.setVisibility(View.GONE);
            }
        }
        // A new adapter is made each time; setCurrentItem restores the remembered page without
        // animation.
        forumAdapter = new ViewListPagerAdapter(forumPages);
        forumPager.setAdapter(forumAdapter);
        forumAdapter.notifyDataSetChanged();
        forumPager.setCurrentItem(forumPageIndex, false);
    }

    /**
     * The onStop flag lets the delayed team guide skip showing while the activity is stopped, and
     * onStart removes it; dispatchStop then stops the embedded activities.
     */
    @Override
    protected void onStop() {
        appPrefs.edit().putBoolean("onStop", true).apply();
        super.onStop();
        activityManager.dispatchStop();
    }

    /**
     * Hides every guide overlay and nulls its field; the nulls matter because showCardGuide and
     * the message poll check them to decide what to show next.
     */
    public void hideGuides() {
        if (null != cardGuide) {
            cardGuide.setVisibility(View.GONE);
            cardGuide = null;
        }
        if (null != teamGuideOne) {
            teamGuideOne.setVisibility(View.GONE);
            teamGuideOne = null;
        }
        if (null != teamGuideTwo) {
            teamGuideTwo.setVisibility(View.GONE);
            teamGuideTwo = null;
        }
        if (null != teamGuideThree) {
            teamGuideThree.setVisibility(View.GONE);
            teamGuideThree = null;
        }

    }

    /**
     * Two-step team-tab guide: the second guide appears once, and tapping it removes it and calls
     * this again for the third, which needs a non-zero guideTop. Each flag is written when its
     * guide is shown, so no guide is shown twice.
     */
    private void showTeamGuide() {
        if (appPrefs.getInt("team_guide_y2", 0) == 0) {
            teamGuideTwo = (RelativeLayout) findViewById(R.id.rl_team_guide_y2);
            ImageLoader2.loadImage(R.drawable.team_guide_y2, (ImageView) findViewById(R.id.iv_team_guide_y2), getApplicationContext());
            teamGuideTwo.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    teamGuideTwo.setVisibility(View.GONE);
                    teamGuideTwo = null;
                    showTeamGuide();
                }
            });
            teamGuideTwo.setVisibility(View.VISIBLE);
            appPrefs.edit().putInt("team_guide_y2", 1).apply();
        } else if (appPrefs.getInt("team_guide_y3", 0) == 0 && guideTop != 0) {
            // The spacer above the third guide is guideTop pixels tall, so its highlight lines up
            // with the position the team tab reported.
            teamGuideThree = (RelativeLayout) findViewById(R.id.rl_team_guide_y3);
            View guideView_ = findViewById(R.id.v_team_guide_y3);
            guideView_.getLayoutParams().height = guideTop;
            guideView_.requestLayout();
            teamGuideThree.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Resetting guideTop stops onPageSelected from calling this again.
                    guideTop = 0;
                    if (null != teamGuideThree)
                        teamGuideThree.setVisibility(View.GONE);
                    teamGuideThree = null;
                }
            });
            teamGuideThree.setVisibility(View.VISIBLE);
            appPrefs.edit().putInt("team_guide_y3", 1).apply();
        }
    }

    /**
     * Advances the first-run home guide until my_home_guide_over is set: step one highlights the
     * card entry, step two the share entry, step three the team tab. Each step's flag is written
     * when the step is scheduled, and closing a step calls this again to move on.
     */
    private void showCardGuide() {
        if (!appPrefs.getBoolean("my_home_guide_over", false)) {
            if (appPrefs.getInt("card_guide_y4", 0) == 0) { //第一个我的名片的引导
                showCardGuideAt(R.id.click_businesscardsetting, 2, 165, 113);
                appPrefs.edit().putInt("card_guide_y4", 1).apply();
            } else if (appPrefs.getInt("team_guide_y4_2", 0) == 0 && (null == cardGuide || !cardGuide.isShown())) {  //分享名片的引导
                // Step two waits while the step-one overlay is still visible; dismissing that
                // overlay nulls cardGuide and calls back here.
                showCardGuideAt(R.id.ll_my_home_share, 3, 190, 114);
                appPrefs.edit().putInt("team_guide_y4_2", 1).apply();
            } else if (null == cardGuide) {  //最后一个的引导
                // Step three runs only once no card guide overlay exists, and shows after a
                // 3-second delay.
                teamGuideOne = (RelativeLayout) findViewById(R.id.rl_team_guide_y1);
                final View guideView = findViewById(R.id.v_team_guide_y1_view);
                teamGuideOne.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Rechecked after the delay, since the activity may have stopped or the
                        // guide been finished in the meantime.
                        if (!appPrefs.getBoolean("onStop", false) && !appPrefs.getBoolean("my_home_guide_over", false)) {
                            ImageLoader2.loadImage(R.drawable.team_guide_y1, (ImageView) findViewById(R.id.iv_team_guide_y1), getApplicationContext());
                            OnClickListener guideClickListener = new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (teamGuideOne != null)
                                        teamGuideOne.setVisibility(View.GONE);
                                    teamGuideOne = null;
                                    // Tapping the highlighted area opens the team tab; tapping
                                    // elsewhere shows any queued messages, which were held back
                                    // while the guide ran. Either way the guide is marked over and
                                    // the step flags are removed.
                                    if (v.getId() == R.id.v_team_guide_y1_view)
                                        mainPager.setCurrentItem(1, false);
                                    else if (messageList != null && messageList.length() > 0)
                                        showNextMessage();
                                    appPrefs.edit().putBoolean("my_home_guide_over", true)
                                            .remove("card_guide_y4").remove("team_guide_y4_2").apply();
                                }

                            };
                            // hideGuides may have nulled the field during the delay, so it is
                            // looked up again.
                            if (teamGuideOne == null)
                                teamGuideOne = (RelativeLayout) findViewById(R.id.rl_team_guide_y1);
                            teamGuideOne.setOnClickListener(guideClickListener);
                            guideView.setOnClickListener(guideClickListener);
                            teamGuideOne.setVisibility(View.VISIBLE);
                        }
                    }
                }, 3000);
            }

        }

        // firstData is cleared on the first call whether or not loadMorningInfo ran, so if that
        // first call happens during a refresh, loadMorningInfo does not run for this activity
        // instance.
        if (firstData && !refreshing)
            loadMorningInfo();
        firstData = false;
    }

    /**
     * Places the shared overlay over a view in the used-head view: type 2 (card entry) or type 3
     * (share entry) sets the highlight width to screen width / type and picks the image, and width
     * and height in dp size the image where they are applied.
     */
    private void showCardGuideAt(int viewId, final int type, final int width, final int height) {
        final View guideView = usedHeadView.findViewById(viewId);
        // The 30 ms post lets the header lay out first, so getLocationOnScreen below returns the
        // real position.
        guideView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (null != headView) {
                    cardGuide = (RelativeLayout) findViewById(R.id.rl_guide_y4);
                    ImageView guideImage = (ImageView) findViewById(R.id.iv_guide_y4);
                    // This local View named guideTop is the top spacer and is unrelated to the int
                    // field of the same name.
                    View guideTop = findViewById(R.id.v_guide_y4_1);
                    final View guideView2 = findViewById(R.id.v_guide_y4_2);
                    View guideView3 = findViewById(R.id.v_guide_y4_3);
                    View guideBottom = findViewById(R.id.v_guide_y4_4);
                    guideView2.getLayoutParams().width = getScreenWidth() / type;
                    guideView2.getLayoutParams().height = ActivityNavigator.dpToPx(MyHome.this, type == 3 ? 87.5f : 97.5f);
                    guideView3.getLayoutParams().height = ActivityNavigator.dpToPx(MyHome.this, type == 3 ? 87.5f : 97.5f);
                    int[] xId = new int[]{0, 0};
                    guideView.getLocationOnScreen(xId);
                    int statusHeight = (int) getStatusBarHeight();
                    // The top spacer reaches the target's screen y less 25dp for type 2 or 15dp
                    // for type 3; the highlight is 97.5dp or 87.5dp tall.
                    guideTop.getLayoutParams().height = xId[1] - ActivityNavigator.dpToPx(MyHome.this, type == 3 ? 15 : 25);
                    guideTop.requestLayout();
                    guideView2.requestLayout();
                    guideView3.requestLayout();
                    cardGuide.setVisibility(View.VISIBLE);
                    if (type == 2) {
                        if (infoNum > 0)
                            ImageLoader2.loadImage(R.drawable.card_guide_y4, guideImage, getApplicationContext());
                        else {
                            ImageLoader2.loadImage(R.drawable.card_guide_y40, guideImage, getApplicationContext());
                            guideImage.getLayoutParams().width = ActivityNavigator.dpToPx(MyHome.this, width);
                            guideImage.getLayoutParams().height = ActivityNavigator.dpToPx(MyHome.this, height);
                            guideImage.requestLayout();
                        }
                    } else {
                        ImageLoader2.loadImage(R.drawable.card_guide_y4_2, guideImage, getApplicationContext());
                        guideImage.getLayoutParams().width = ActivityNavigator.dpToPx(MyHome.this, width);
                        guideImage.getLayoutParams().height = ActivityNavigator.dpToPx(MyHome.this, height);
                        guideImage.requestLayout();
                    }

                    // Tapping the highlight closes the overlay and acts on it: type 2 opens card
                    // setting in mode 1 if infoNum > 0, else mode 0; type 3 scrolls the header
                    // almost off screen and moves to the next guide step.
                    guideView2.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            cardGuide.setVisibility(View.GONE);
                            cardGuide = null;
                            if (type == 2) {
                                if (infoNum > 0)
                                    ActivityNavigator.openBusinessCardSetting(MyHome.this, 1);
                                else
                                    ActivityNavigator.openBusinessCardSetting(MyHome.this, 0);
                            } else {
                                listView.smoothScrollBy(headView.getHeight() - ActivityNavigator.dpToPx(MyHome.this, 50), 300);
                                showCardGuide();
                            }
                        }
                    });

                    // Tapping outside the highlight only closes it and advances to the next step.
                    cardGuide.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            cardGuide.setVisibility(View.GONE);
                            cardGuide = null;
                            showCardGuide();
                        }
                    });
                }
            }
        }, 30);
    }

    /**
     * Back closes the level panel when it is open and otherwise goes to the double-press exit; for
     * the back key super is not called and false is returned.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (fragmentContainer.isShown())
                hideBottomPanel();
            else
                exitOnSecondBack();
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Exits on a second back press within 2000 ms: presses at 10,000 and 11,500 ms exit, while
     * presses at 10,000 and 12,500 ms show the hint again and restart the window.
     */
    private void exitOnSecondBack() {
        if ((System.currentTimeMillis() - lastBackTime) > 2000) {
            toast = Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT);
            toast.show();
            lastBackTime = System.currentTimeMillis();
        } else {
            // commit writes synchronously, so the flag is stored before System.exit ends the
            // process; toast is non-null here because an earlier press must have shown it.
            appPrefs.edit().putBoolean("all_kill", true).commit();
            toast.cancel();
            System.exit(0);
        }
    }

    /**
     * Called only for network head data: updates the message badge with the notice count (not
     * during a refresh, and with 0 private messages), then the team badge, then stores the avatar
     * URL.
     */
    private void updateHeaderInfo(JSONObject jobjj) throws JSONException {
        if (!refreshing)
            updateNewCounts(jobjj.getJSONObject("data").getInt("new_notice_count"), 0);
        updateTeamBadge(jobjj.getJSONObject("data").getInt("invitenum"), jobjj.getJSONObject("data").getInt("hasteamnews"));
        // The middle-size avatar path becomes the big one by replacing "middle"; a non-empty
        // avatarUrl is what lets onStart reload the avatar later.
        avatarUrl = jobjj.getJSONObject("data").getJSONObject("user_info").getString("modavatar").replace("middle", "big");
        appPrefs.edit().putString("avatar", avatarUrl).apply();
    }

    /**
     * Binds the head data to a freshly inflated used-head view and records values other tabs need:
     * kcoin and diamond in fields and sharePrefs, the medal list, and a broadcast to the mine tab.
     */
    private void fillHeadView(final Map<String, JSONObject> map, View view) throws JSONException {
        final JSONObject data = map.get("upJson").getJSONObject("data");
        final JSONObject toolsJson = data.getJSONObject("toolslist");
        final JSONObject cardJSON = data.getJSONObject("mycardinfo");
        avatarView = (RoundedImageView) view.findViewById(R.id.iv_my_home_avatar);
        vipView = view.findViewById(R.id.v_my_home_vip);
        cardCountText = (TextView) view.findViewById(R.id.tv_my_home_bc_count);
        statusText = (TextView) view.findViewById(R.id.tv_my_home_status);
        moreDataText = (TextView) view.findViewById(R.id.tv_my_home_more_data);
        TextView showCountText = (TextView) view.findViewById(R.id.tv_my_home_bc_show_count);
        TextView mineText = (TextView) view.findViewById(R.id.tv_my_home_mine);
        final RelativeLayout clickBC = (RelativeLayout) view.findViewById(R.id.click_businesscardsetting);
        TextView rankingText = (TextView) view.findViewById(R.id.tv_ranking_my_home);
        rankingText.setText(new StringBuffer("排名").append(cardJSON.getString("mycardrank")).append(">"));
        mineText.setText("Hi，" + data.getJSONObject("user_info").getString("username"));
        ImageLoader2.loadImage(data.getJSONObject("user_info").getString("modavatar"), avatarView,
                getApplicationContext(), R.drawable.ic_launcher_user_icon_y);
        OnClickListener headClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.tv_my_home_more_data:
                        ActivityNavigator.openDataStatistics(MyHome.this);
                        break;
                    case R.id.iv_my_home_avatar:
                        ActivityNavigator.openPersonalInformation(MyHome.this, false);
                        break;
                    default:
                        break;
                }
            }
        };
        avatarView.setOnClickListener(headClickListener);
        moreDataText.setOnClickListener(headClickListener);
        vipView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideGuides();
            }
        });

        rankingText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The ranking fragment is added once; later taps only show its container again,
                // since hideRankingPanel just hides it.
                if (rankingFragment == null) {
                    rankingFragment = new RankingFragment();
                    showFragment(rankingFragment, rankingContainer, R.id.fl_my_home_ranking);
                } else
                    rankingContainer.setVisibility(View.VISIBLE);
                fogView.setVisibility(View.VISIBLE);
            }
        });

        // A zero or negative count shows 0.
        if (cardJSON.getInt("cardcount") <= 0)
            cardCountText.setText("0");
        else
            cardCountText.setText(cardJSON.getString("cardcount"));
        // Refusals take precedence over reviews; with both at zero the status label is hidden.
        if (cardJSON.getInt("inforefusenum") > 0) {
            statusText.setVisibility(View.VISIBLE);
            statusText.setText(new StringBuilder("未通过(").append(cardJSON.getString("inforefusenum")).append(")"));
            statusText.setTextColor(android.support.v4.content.ContextCompat.getColor(getApplicationContext(), R.color.newred));
        } else if (cardJSON.getInt("inforeviewnum") > 0) {
            statusText.setVisibility(View.VISIBLE);
            statusText.setText(new StringBuilder("审核中(").append(cardJSON.getString("inforeviewnum")).append(")"));
            statusText.setTextColor(android.support.v4.content.ContextCompat.getColor(getApplicationContext(), R.color.newblue));
        } else
            statusText.setVisibility(View.GONE);
        // The statistics are read only when their text is longer than five characters, so an empty
        // object "{}" leaves the count unchanged; a longer object must hold data.total.
        if (map.get("statisticsJson") != null && map.get("statisticsJson").toString().length() > 5)
            showCountText.setText(map.get("statisticsJson").getJSONObject("data").getString("total"));
        // Feeds the card guide, and onStart may later override it.
        infoNum = cardJSON.getInt("infonum");

        clickBC.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Opens card setting in mode 0 when there is no info at all, else mode 1; the
                    // click also hides the guides.
                    if (cardJSON.getInt("infototalnum") <= 0)
                        ActivityNavigator.openBusinessCardSetting(MyHome.this, 0);
                    else
                        ActivityNavigator.openBusinessCardSetting(MyHome.this, 1);
                    hideGuides();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        LinearLayout shrareLL = (LinearLayout) view.findViewById(R.id.ll_my_home_share);
        LinearLayout morningLL = (LinearLayout) view.findViewById(R.id.ll_my_home_morning);
        LinearLayout eventLL = (LinearLayout) view.findViewById(R.id.ll_my_home_event);
        LinearLayout classLL = (LinearLayout) view.findViewById(R.id.ll_my_home_class);
        LinearLayout newyearLL = (LinearLayout) view.findViewById(R.id.ll_my_home_new_year);
        LinearLayout line2tool = (LinearLayout) view.findViewById(R.id.ll_my_home_line2_tool);
        TextView unfinishedText = (TextView) view.findViewById(R.id.tv_my_home_unfinished);
        RelativeLayout levelRL = (RelativeLayout) view.findViewById(R.id.ll_level);
        TextView transthread = (TextView) view.findViewById(R.id.transthread);
        TextView morningposter = (TextView) view.findViewById(R.id.morningposter);
        TextView activityposter = (TextView) view.findViewById(R.id.activityposter);
        final TextView marketingclass = (TextView) view.findViewById(R.id.marketingclass);

        transthread.setText(toolsJson.getJSONObject("transthread").getString("message"));
        morningposter.setText(toolsJson.getJSONObject("morningposter").getString("message"));
        activityposter.setText(toolsJson.getJSONObject("activityposter").getString("message"));
        // The three tool captions are shown or hidden together: only when all three are empty are
        // they all hidden.
        if (transthread.getText().toString().length() == 0 && morningposter.getText().toString().length() == 0 && activityposter.getText().toString().length() == 0) {
            transthread.setVisibility(View.GONE);
            morningposter.setVisibility(View.GONE);
            activityposter.setVisibility(View.GONE);
        } else {
            transthread.setVisibility(View.VISIBLE);
            morningposter.setVisibility(View.VISIBLE);
            activityposter.setVisibility(View.VISIBLE);
        }
        marketingclass.setVisibility(View.VISIBLE);
        marketingclass.setText(new StringBuffer("- ").append(toolsJson.getJSONObject("marketingclass").getString("message")).append(" -"));
        // A positive newclassnum makes a tap on the class entry clear the caption.
        final int newClassNum = toolsJson.getJSONObject("marketingclass").getInt("newclassnum");
        morningCosts.put("morning_cost_kcoin", data.getJSONObject("morning_costlist").getDouble("kcoin"));
        morningCosts.put("morning_cost_diamond", data.getJSONObject("morning_costlist").getDouble("diamond"));
        final String unfinishedtask = cardJSON.getString("unfinishedtask");

        // Level progress within the current stage: score 150, lastscore 100 and nextscore 200 give
        // (150 - 100) / (200 - 100) = 0.5. This is double arithmetic, so equal lastscore and
        // nextscore give NaN or infinity rather than an exception.
        final Double percentage = (cardJSON.getDouble("score") - cardJSON.getDouble("lastscore")) / (cardJSON.getDouble("nextscore") - cardJSON.getDouble("lastscore"));

        // Shared handler for the head's tool entries; each case fills its own Bundle for the
        // target screen.
        OnClickListener botClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                switch (v.getId()) {
                    case R.id.ll_level:
                        showLevelDialog(cardJSON, percentage);
                        break;
                    case R.id.ll_my_home_new_year:
                        try {
                            bundle.putString("type", "morning");
                            bundle.putInt("newyear", 1);
                            bundle.putDouble("kcoin", data.getJSONObject("morning_costlist").getDouble("kcoin"));
                            bundle.putDouble("diamond", data.getJSONObject("morning_costlist").getDouble("diamond"));
                            ActivityNavigator.openPoster(MyHome.this, bundle);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case R.id.ll_my_home_morning:
                        try {
                            bundle.putString("type", "morning");
                            bundle.putDouble("kcoin", data.getJSONObject("morning_costlist").getDouble("kcoin"));
                            bundle.putDouble("diamond", data.getJSONObject("morning_costlist").getDouble("diamond"));
                            ActivityNavigator.openPoster(MyHome.this, bundle);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case R.id.ll_my_home_event:
                        try {
                            bundle.putString("type", "event");
                            bundle.putDouble("kcoin", data.getJSONObject("activity_costlist").getDouble("kcoin"));
                            bundle.putDouble("diamond", data.getJSONObject("activity_costlist").getDouble("diamond"));
                            ActivityNavigator.openPoster(MyHome.this, bundle);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case R.id.ll_my_home_class:
                        // Clearing the caption is only local; the caption is set again on the next
                        // bind.
                        if (newClassNum > 0) {
                            marketingclass.setText("");
                        }
                        bundle.putString("type", "courses");
                        ActivityNavigator.openMyMineMore(MyHome.this, bundle);
                        break;
                    case R.id.tv_my_home_unfinished:
                        bundle.putString("type", "task");
                        ActivityNavigator.openAchievement(MyHome.this, bundle);
                        break;
                    // Scrolls by the header height less 50dp over 300 ms, bringing the list below
                    // the header into view.
                    case R.id.ll_my_home_share:
                        listView.smoothScrollBy(headView.getHeight() - ActivityNavigator.dpToPx(MyHome.this, 50), 300);
                        break;
                    default:
                        break;
                }
            }
        };
        shrareLL.setOnClickListener(botClickListener);
        morningLL.setOnClickListener(botClickListener);
        eventLL.setOnClickListener(botClickListener);
        unfinishedText.setOnClickListener(botClickListener);
        levelRL.setOnClickListener(botClickListener);
        classLL.setOnClickListener(botClickListener);
        newyearLL.setOnClickListener(botClickListener);
        // The new-year entry and the second tool row appear only between two fixed
        // epoch-millisecond instants; outside them the entry stays invisible but keeps its space,
        // and the row is removed.
        if (System.currentTimeMillis() > 1518624000000L && System.currentTimeMillis() < 1520006400000L) {
            newyearLL.setVisibility(View.VISIBLE);
            line2tool.setVisibility(View.VISIBLE);
        } else {
            newyearLL.setVisibility(View.INVISIBLE);
            line2tool.setVisibility(View.GONE);
        }
        unfinishedText.setText("未完成任务" + cardJSON.getString("unfinishedtask"));

        // Kept as the baseline that refreshDiamond and syncKcoinDiamond compare against before
        // broadcasting.
        kcoin = cardJSON.getString("kcoin");
        diamond = cardJSON.getString("diamond");
        sharePrefs.edit().putString("kcoin", cardJSON.getString("kcoin"))
                .putString("diamond", cardJSON.getString("diamond"))
                .putString("vip_end", cardJSON.getString("vip_end"))
                .putString("vipstatus", cardJSON.getString("vipstatus")).apply();

        broadcastUserInfo(cardJSON.getString("kcoin"), cardJSON.getString("diamond"),
                cardJSON.getString("vip_end"), cardJSON.getString("mymedalnum"), cardJSON.getString("medallist"));
        medalList = cardJSON.getJSONArray("medallist");

        // A changed medal-icon timestamp is stored together with honor_need_update set to true.
        if (!cardJSON.getString("medalicon_lastuptime").equals(sharePrefs.getString("medalicon_lastuptime", "")))
            sharePrefs.edit().putString("medalicon_lastuptime", cardJSON.getString("medalicon_lastuptime"))
                    .putBoolean("honor_need_update", true).apply();

        // Invite and diamond values are rewritten only when hasinvitednum changes.
        if (!sharePrefs.getString("hasinvitednum", "").equals(cardJSON.getString("hasinvitednum")))
            sharePrefs.edit()
                    .putString("hasinvitednum", cardJSON.getString("hasinvitednum"))
                    .putString("getdiamond", cardJSON.getString("getdiamond"))
                    .putString("giftdiamond", cardJSON.getString("giftdiamond"))
                    .apply();

        ImageView percentageView = (ImageView) view.findViewById(R.id.percentage);

        // updateLevelBadge returns the percentage view passed to it, so that view's width is the
        // one scaled below.
        ImageView levelImageView = updateLevelBadge(view, percentageView, cardJSON.getInt("stage"),
                cardJSON.getString("score"), cardJSON.getString("nextscore"));

        // The width is 110dp times the progress: at density 2 and 0.5 this is 220 * 0.5 = 110px.
        levelImageView.getLayoutParams().width = (int) (ActivityNavigator.dpToPx(getApplicationContext(), 110) * percentage);
        levelImageView.requestLayout();
    }

    /**
     * Styles the level badge for stages 1 to 5 with a text color, a gradient and an icon; any
     * other stage keeps the current style, while the score label is always updated.
     */
    private ImageView updateLevelBadge(View view, ImageView percentageView, int stage, String score, String nextscore) {
        ImageView levelImageView = (ImageView) view.findViewById(R.id.iv_level);
        TextView percentText = (TextView) view.findViewById(R.id.tv_level);
        switch (stage) {
            case 1:
                percentText.setTextColor(0xff997b5c);
                percentageView.setBackgroundResource(R.drawable.member_level_s_sradient_1);
                ImageLoader2.loadImage(R.drawable.member_level_s_1, levelImageView, getApplicationContext());
                break;
            case 2:
                percentText.setTextColor(0xff888888);
                percentageView.setBackgroundResource(R.drawable.member_level_s_sradient_2);
                ImageLoader2.loadImage(R.drawable.member_level_s_2, levelImageView, getApplicationContext());
                break;
            case 3:
                percentText.setTextColor(0xffb5a036);
                percentageView.setBackgroundResource(R.drawable.member_level_s_sradient_3);
                ImageLoader2.loadImage(R.drawable.member_level_s_3, levelImageView, getApplicationContext());
                break;
            case 4:
                percentText.setTextColor(0xffba8e36);
                percentageView.setBackgroundResource(R.drawable.member_level_s_sradient_4);
                ImageLoader2.loadImage(R.drawable.member_level_s_4, levelImageView, getApplicationContext());
                break;
            case 5:
                percentText.setTextColor(0xff3c99bf);
                percentageView.setBackgroundResource(R.drawable.member_level_s_sradient_5);
                ImageLoader2.loadImage(R.drawable.member_level_s_5, levelImageView, getApplicationContext());
                break;
            default:
                break;
        }
        percentText.setText(new StringBuffer("积分：").append(score).append("/").append(nextscore));
        return percentageView;
    }

    /**
     * Opens the member-level panel with the stage, the progress and the points still needed,
     * sliding it in over 400 ms; back or hideBottomPanel slides it out.
     */
    public void showLevelDialog(JSONObject cardJSON, Double percentage) {
        try {
            MemberLevelFragment fragment = new MemberLevelFragment();
            // Points needed are read as ints, so nextscore 200 and score 150 give 50.
            fragment.setLevelInfo(cardJSON.getInt("stage"), percentage.doubleValue(), (cardJSON.getInt("nextscore") - cardJSON.getInt("score")));
            showFragment(fragment, fragmentContainer, R.id.fl_fragment_view);
            com.daimajia.androidanimations.library.YoYo.with(com.daimajia.androidanimations.library.Techniques.SlideInRight)
                    .withListener(new com.nineoldandroids.animation.AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationStart(com.nineoldandroids.animation.Animator animator) {
                        }

                        @Override
                        public void onAnimationEnd(com.nineoldandroids.animation.Animator animator) {
                        }

                        @Override
                        public void onAnimationCancel(com.nineoldandroids.animation.Animator animator) {
                        }
                    })
                    .duration(400L)
                    .playOn(fragmentContainer);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Repaints the card count and review status from preference values; cardCountText is null
     * until the header has been bound, and then nothing happens.
     */
    private void updateCardCount(int cardcount, int cardstatus) {
        if (null != cardCountText) {
            if (cardcount <= 0)
                cardCountText.setText("0");
            else
                cardCountText.setText(String.valueOf(cardcount));
            // A status of -1 means none was stored and leaves the label as it is; 0 or 4 shows
            // under review and 2 or 6 refused, with counts from appPrefs defaulting to 1; any
            // other status hides the label.
            if (cardstatus != -1) {
                if (cardstatus == 0 || cardstatus == 4) {
                    statusText.setVisibility(View.VISIBLE);
                    statusText.setText("审核中(" + appPrefs.getInt("inforeviewnum", 1) + ")");
                    statusText.setTextColor(android.support.v4.content.ContextCompat.getColor(getApplicationContext(), R.color.newblue));
                } else if (cardstatus == 2 || cardstatus == 6) {
                    statusText.setVisibility(View.VISIBLE);
                    statusText.setText("未通过(" + appPrefs.getInt("inforefusenum", 1) + ")");
                    statusText.setTextColor(android.support.v4.content.ContextCompat.getColor(getApplicationContext(), R.color.newred));
                } else
                    statusText.setVisibility(View.GONE);
            }
        }
    }

    private void initTopViews() {
        // Opened here, before loadHomeData's observer can reach applyHomeData, which writes to it.
        cardPrefs = getSharedPreferences("card", Activity.MODE_PRIVATE);
        topView = mainView.findViewById(R.id.v_my_home_top);
        menuText = (TextView) mainView.findViewById(R.id.menu_textview);
        fogView = (View) findViewById(R.id.fragment_foggy);

        newClassContainer = (FrameLayout) findViewById(R.id.new_class);

        searchIcon = (ImageView) mainView.findViewById(R.id.iv_my_home_page_search);
        searchIcon.setOnClickListener(topClickListener);
        changeBgLayout = (LinearLayout) mainView.findViewById(R.id.ll_my_home_change_bg);
        changeBgLayout.setOnClickListener(topClickListener);
        fragmentContainer = (FrameLayout) findViewById(R.id.fl_fragment_view);
        bgContainer = (FrameLayout) findViewById(R.id.fl_my_home_change_bg);
        rankingContainer = (FrameLayout) findViewById(R.id.fl_my_home_ranking);
        bgImage = (ImageView) mainView.findViewById(R.id.iv_my_home_bg);
        listView = (PullableListView) mainView.findViewById(R.id.lv_collect_list);
        listView.setFootBackground(this, R.color.white);
        listView.setOnLoadListener(this);
        initListListeners();
        failedView = (FrameLayout) mainView.findViewById(R.id.empty_view_failed_to_load);
        refreshLayout = (PtrDefaultHeadlerLayout) mainView.findViewById(R.id.srl_my_home_page_refresh);
        refreshLayout.updateHeader("MyHomePage", null, R.color.transparent);
        refreshLayout.disableWhenHorizontalMove(true);
        // A pull starts a refresh only when the header is fully at the top and the first row is
        // visible; onRefreshBegin resets to page 1 and sets refreshing, which makes applyHomeData
        // skip the card guide and refreshHomeData skip the statistics fetch.
        refreshLayout.setPtrHandler(new in.srain.cube.views.ptr.PtrHandler() {
            @Override
            public boolean checkCanDoRefresh(in.srain.cube.views.ptr.PtrFrameLayout frame, View content, View header) {
                return headView.getTop() >= 0 && listView.getFirstVisiblePosition() == 0 && refreshLayout.getIsCanRefresh();
            }

            @Override
            public void onRefreshBegin(in.srain.cube.views.ptr.PtrFrameLayout frame) {
                refreshing = true;
                pageIndex = 0;
                refreshHomeData();
            }
        });
        // Returning interceptTouch consumes the event while the forum grid is dragged sideways, so
        // a horizontal swipe does not start a pull.
        refreshLayout.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return interceptTouch;
            }
        });
        // Floating image that opens the invite section of the mine screen.
        suspensionImage = (ImageView) mainView.findViewById(R.id.iv_my_home_suspension);
        ImageLoader2.loadImage(R.drawable.my_home_suspension_vip, suspensionImage, this);
        suspensionImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString("type", "invite");
                ActivityNavigator.openMyMineMore(MyHome.this, bundle);
            }
        });
    }

    /**
     * Swaps the top bar with the header: while the header is fully visible the bar is faded out,
     * and once the header scrolls away the bar fades in.
     */
    private void initListListeners() {
        listView.setOnTheScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView listView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (null != headView) {
                    final int headPosition = headView.getTop();
                    if (firstVisibleItem == 0 && headView.getTop() >= 0) {
                        // headHidden makes each animation run once per transition rather than on
                        // every scroll callback.
                        if (headHidden) {
                            headHidden = false;
                            hideTopBar();
                        }
                    } else {
                        if (!headHidden) {
                            headHidden = true;
                            showTopBar();
                        }
                    }
                }
            }
        });

        listView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return interceptTouch;
            }
        });

    }

    /**
     * Fades the bar and title out without changing their visibility, and switches the search icon
     * to the variant used over the header.
     */
    private void hideTopBar() {
        com.daimajia.androidanimations.library.YoYo.with(com.daimajia.androidanimations.library.Techniques.FadeOut).duration(300L).playOn(topView);
        com.daimajia.androidanimations.library.YoYo.with(com.daimajia.androidanimations.library.Techniques.FadeOut).duration(300L).playOn(menuText);
        ImageLoader2.loadImage(R.drawable.my_home_shousuo, searchIcon, getApplicationContext());
    }

    /**
     * Makes the bar and title visible before fading them in, and switches the search icon to the
     * other variant.
     */
    private void showTopBar() {
        topView.setVisibility(View.VISIBLE);
        menuText.setVisibility(View.VISIBLE);
        com.daimajia.androidanimations.library.YoYo.with(com.daimajia.androidanimations.library.Techniques.FadeIn).duration(300L).playOn(topView);
        com.daimajia.androidanimations.library.YoYo.with(com.daimajia.androidanimations.library.Techniques.FadeIn).duration(300L).playOn(menuText);
        ImageLoader2.loadImage(R.drawable.my_home_shousuo_h, searchIcon, getApplicationContext());
    }

    /**
     * Adds the fragment only when its container is not shown, so repeated taps do not add
     * duplicates; isShown is also false when an ancestor is hidden.
     */
    private void showFragment(Fragment fragment, FrameLayout layout, int id) {
        if (!layout.isShown()) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(id, fragment);
            // commitAllowingStateLoss avoids the exception a plain commit throws after
            // onSaveInstanceState.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                transaction.commitAllowingStateLoss();
            else
                transaction.commit();
            layout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Slides the panel out over 400 ms and only then clears and hides the container.
     */
    public void hideBottomPanel() {
        if (fragmentContainer.isShown()) {
            com.daimajia.androidanimations.library.YoYo.with(com.daimajia.androidanimations.library.Techniques.SlideOutRight)
                    .withListener(new com.nineoldandroids.animation.AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationStart(com.nineoldandroids.animation.Animator animator) {
                        }

                        @Override
                        public void onAnimationEnd(com.nineoldandroids.animation.Animator animator) {
                            fragmentContainer.removeAllViews();
                            fragmentContainer.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationCancel(com.nineoldandroids.animation.Animator animator) {
                        }
                    })
                    .duration(400L)
                    .playOn(fragmentContainer);
        }
    }

    /**
     * Removes the background fragment, empties and hides its container and clears the field so the
     * next opening creates a new one; the fog view is hidden in every case.
     */
    public void hideBgPanel() {
        if (bgContainer.isShown()) {
            if (bgFragment != null)
                getSupportFragmentManager().beginTransaction().remove(bgFragment).commitAllowingStateLoss();
            bgContainer.removeAllViews();
            bgFragment = null;
            bgContainer.setVisibility(View.GONE);
        }
        fogView.setVisibility(View.GONE);
    }

    /**
     * The ranking fragment stays attached; only its container and the fog view are hidden.
     */
    public void hideRankingPanel() {
        if (rankingContainer.isShown())
            rankingContainer.setVisibility(View.GONE);
        fogView.setVisibility(View.GONE);
    }

    /**
     * The null check covers calls made before initTopViews has found bgImage.
     */
    public void setBackgroundImage(int id) {
        if (bgImage != null)
            ImageLoader2.loadImage(id, bgImage, getApplicationContext());
    }

    @SuppressLint("SimpleDateFormat")
    public void initPrefs() {
        // appPrefs is reopened from the named preferences file.
        appPrefs = getSharedPreferences("zenvivik", Activity.MODE_PRIVATE);
        // Runs only during creation, since firstStart turns false at the end of the first onStart.
        if (firstStart)
            loadSplashImage();
    }

    /**
     * Downloads the startup picture on a plain thread when nothing is stored or its end time
     * changed; any exception is only logged.
     */
    private void loadSplashImage() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject cachedImg = appState.getJson("SplashImgJSON");
                try {
                    JSONObject info = new ApiClient(MyHome.this).getStartupPic();
                    // Any one of these triggers the download: no stored JSON string in appPrefs,
                    // no cached JSON in appState, or a different endtime.
                    if (appPrefs.getString("SplashImgJSON", "").equals("") || cachedImg == null || !info.getString("endtime").equals(cachedImg.getString("endtime"))) {
                        Bitmap bitmap = BitmapUtil.downloadBitmap(info.getString("imagepath_android"));
                        // The bitmap and JSON are cached for thirty days, the same lifetime as the
                        // home data.
                        appState.put("SplashImgBitmap", bitmap, 60 * 60 * 24 * 30);
                        appState.put("SplashImgJSON", info, 60 * 60 * 24 * 30);
                        appPrefs.edit().putString("SplashImgJSON", info.toString()).apply();
                        Glide.with(MyHome.this).load(info.getString("imagepath_android"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Polls the new-message counts; firstTime is the delay in seconds before the first tick, 2
     * from onCreate and 0 from onResume, and the period is 60 seconds.
     */
    private void startPolling(int firstTime) {
        // Guards against a second running poll; onPause unsubscribes, which lets onResume start a
        // new one.
        if (pollSubscription == null || pollSubscription.isUnsubscribed()) {
            pollSubscription = rx.Observable.interval(firstTime, 60L, TimeUnit.SECONDS).subscribe(new rx.Observer<Long>() {
                @Override
                public void onCompleted() {
                }

                @Override
                public void onError(Throwable e) {
                }

                @Override
                public void onNext(Long aLong) {
                    dataSubscription = rx.Observable.fromCallable(new Callable<JSONObject>() {

                        @Override
                        public JSONObject call() throws ApiException, JSONException {
                            // Runs on the IO thread and stores the counts and the five flags in
                            // fields that the main-thread observer reads afterwards.
                            JSONObject jobj = new ApiClient(MyHome.this).getNewMessageCount();
                            replyCount = jobj.getJSONObject("data").getInt("new_reply");
                            pmCount = jobj.getJSONObject("data").getInt("new_pm");
                            boolean new_repos = (replyCount > 0), new_pm = (pmCount > 0);
                            boolean new_fans = (jobj.getJSONObject("data").getInt("new_fans") > 0),
                                    new_team = (jobj.getJSONObject("data").getInt("invitenum") > 0),
                                    new_flag = (jobj.getJSONObject("data").getInt("newumsgnum") > 0);
                            newFlags[0] = new_repos;
                            newFlags[1] = new_pm;
                            newFlags[2] = new_fans;
                            newFlags[3] = new_team;
                            newFlags[4] = new_flag;
                            // A null result means nothing is new; the observer checks for it.
                            if (!new_repos && !new_pm && !new_fans && !new_team && !new_flag)
                                return null;
                            return jobj.getJSONObject("data");
                        }
                    }).subscribeOn(Schedulers.io()).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new rx.Observer<JSONObject>() {
                        @Override
                        public void onCompleted() {
                        }

                        @Override
                        public void onError(Throwable e) {
                            e.printStackTrace();
                        }

                        @Override
                        public void onNext(JSONObject jobj) {
                            if (jobj != null)
                                try {
                                    // A new invite is passed to the team tab with invitenum,
                                    // lastinviteid and hasteamnews.
                                    if (newFlags[3]) {
                                        Intent intent = new Intent();
                                        intent.putExtra("invitenum", jobj.getInt("invitenum"));
                                        intent.putExtra("lastinviteid", jobj.getInt("lastinviteid"));
                                        intent.putExtra("hasteamnews", jobj.getInt("hasteamnews"));
                                        intent.setAction("myteam.action.update.myteam");
                                        sendBroadcast(intent);
                                    }
                                    if (newFlags[0] || newFlags[1])
                                        updateNewCounts(replyCount, pmCount);
                                    // While a message dialog is open, new messages join the queue
                                    // without restarting it; otherwise the queue is replaced and
                                    // shown only if the current tab's guides are finished: on home
                                    // once my_home_guide_over is set, on the team tab once both
                                    // team guides were shown and the third is not open. Other tabs
                                    // keep the queue without showing it.
                                    if (newFlags[4])
                                        if (messageDialog != null && messageDialog.isShowing())
                                            appendMessages(jobj.getJSONArray("messagelist"));
                                        else {
                                            messageIndex = 0;
                                            messageList = jobj.getJSONArray("messagelist");
                                            if (currentTab == 0) {
                                                if (appPrefs.getBoolean("my_home_guide_over", false))
                                                    showNextMessage();
                                            } else if (currentTab == 1) {
                                                if (null == teamGuideThree && appPrefs.getInt("team_guide_y3", 0) == 1 && appPrefs.getInt("team_guide_y2", 0) == 1)
                                                    showNextMessage();
                                            }
                                        }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                        }
                    });
                }
            });
        }
    }

    /**
     * Appends only messages whose messageid is not already in messageList; hasExists turns false
     * on a match. Incoming ids 5 and 7 against a queue holding 5 append just 7.
     */
    private void appendMessages(JSONArray messagearray) throws JSONException {
        for (int j = 0; j < messagearray.length(); j++) {
            boolean hasExists = true;
            for (int k = 0; k < messageList.length(); k++) {
                if (messagearray.getJSONObject(j).getInt("messageid") == messageList.getJSONObject(k).getInt("messageid"))
                    hasExists = false;
            }
            if (hasExists) {
                messageList.put(messagearray.getJSONObject(j));
            }
        }
    }

    /**
     * Shows the message at messageIndex unless its id is already recorded; each dialog's dismiss
     * callback calls this again, so the queue plays one dialog at a time until messageIndex passes
     * the end.
     */
    private void showNextMessage() {
        try {
            if (messageList.length() > messageIndex) {
                JSONObject jobj = messageList.getJSONObject(messageIndex);
                final String messageIdlist = sharePrefs.getString("messageids", "");
                final String messageId = jobj.getString("messageid");
                // Ids are stored as "(id)" tokens, and the parentheses keep "(12)" from matching
                // inside "(112)".
                if (!messageIdlist.contains("(" + messageId + ")")) {
                    if (null != messageDialog && messageDialog.isShowing())
                        messageDialog.hide();
                    messageDialog = new RewardTipDialog(MyHome.this, jobj, new RewardTipDialog.DismissCallback() {
                        @Override
                        public void onDismiss() {
                            showNextMessage();
                        }
                    });
                    messageDialog.show();

                    if (jobj.getString("type").equals("levelup"))
                        updateLevelBadge(usedHeadView,
                                (ImageView) usedHeadView.findViewById(R.id.percentage),
                                jobj.getJSONObject("para").getInt("stage"),
                                "0", jobj.getJSONObject("para").getString("nextscore"));

                    // Recording runs on a thread: once the stored list exceeds 150 characters,
                    // only the part from the first "(" at or after length - 75 is kept, about the
                    // last 75 characters; at 160 characters the search starts at 85. The id is
                    // then appended and marked read on the server.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            String newMessageids = messageIdlist;
                            if (messageIdlist.length() > 150) {
                                int cut = messageIdlist.indexOf("(", messageIdlist.length() - 75);
                                newMessageids = cut >= 0 ? messageIdlist.substring(cut) : "";
                            }
                            newMessageids += "(" + messageId + ")";
                            sharePrefs.edit().putString("messageids", newMessageids).apply();
                            new ApiClient(MyHome.this).markMessageRead(messageId);
                        }
                    }).start();

                    if (jobj.getString("rewardsinfo").length() > 3) //如果返回了一个rewards的字段就增加diamond
                        rewardPending = true;
                    // The diamond total is re-fetched when the last queued message is shown and a
                    // message had rewards.
                    if (rewardPending && messageList.length() - 1 == messageIndex)
                        refreshDiamond();
                    // Medal rewards are merged into medalList and broadcast now on the home tab,
                    // or later when the home tab is selected.
                    if (jobj.getString("type").equals("medalreward")) {
                        addMedalInfo(jobj.getJSONObject("para"));
                        if (currentTab == 0)
                            showMedalReward();
                    }
                    ++messageIndex;
                } else {
                    // An already recorded message is skipped by recursing to the next index
                    // without showing a dialog.
                    ++messageIndex;
                    if (messageList.length() > messageIndex)
                        showNextMessage();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches the account info and broadcasts the diamond total only when it differs from the last
     * one, passing the current kcoin and empty VIP and medal values.
     */
    private void refreshDiamond() {
        dataSubscription = rx.Observable.fromCallable(new Callable<JSONObject>() {
            @Override
            public JSONObject call() {
                return new ApiClient(MyHome.this).getAccountInfo();
            }
        }).subscribeOn(Schedulers.io()).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new rx.Observer<JSONObject>() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
            }

            @Override
            public void onNext(JSONObject jobj) {
                try {
                    if (jobj.getInt("errno") == 0) {
                        jobj = jobj.getJSONObject("data");
                        if (!jobj.getString("diamond").equals(diamond)) {
                            diamond = jobj.getString("diamond");
                            broadcastUserInfo(kcoin, diamond, "", "0", "");
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Broadcasts the updated medal list once per pending reward; the other fields are sent empty
     * or as 0.
     */
    private void showMedalReward() {
        if (medalPending) {
            medalPending = false;
            broadcastUserInfo("", "", "", "0", medalList.toString());
        }
    }

    /**
     * The mine tab receives user values under this action; callers pass empty strings or 0 for the
     * fields they do not change.
     */
    private void broadcastUserInfo(String kcoin, String diamond, String vip_end, String mymedalnum, String medallist) {
        Intent intent = new Intent();
        intent.putExtra("kcoin", kcoin);
        intent.putExtra("diamond", diamond);
        intent.putExtra("vip_end", vip_end);
        intent.putExtra("mymedalnum", mymedalnum);
        intent.putExtra("medallist", medallist);
        intent.setAction("mymine.action.update.mymine");
        sendBroadcast(intent);
    }

    /**
     * Puts the rewarded medal at the front of medalList, replacing the first entry with the same
     * medalid, and sets medalPending so showMedalReward broadcasts it.
     */
    private void addMedalInfo(JSONObject jobj) {
        try {
            // The icon URL is switched from the big variant to the small one.
            jobj.put("icon", jobj.getString("icon").replaceAll("big", "small"));
            List<Map<String, Object>> oldList = JsonUtils.jsonArrayToList(getApplicationContext(), medalList);
            Map<String, Object> newMedal = JsonUtils.jsonObjectToMap(getApplicationContext(), jobj);
            for (int j = 0; j < oldList.size(); j++) {
                if (oldList.get(j).get("medalid").toString().equals(newMedal.get("medalid").toString())) {
                    oldList.remove(j);
                    break;
                }
            }
            oldList.add(0, newMedal);
            medalList = JsonUtils.listToJsonArray(getApplicationContext(), oldList);
            medalPending = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows reply plus message count on the message badge, resizing between the circle and the
     * pill based on the count currently displayed; the badge text must hold an integer, or
     * parseInt throws.
     */
    private void updateNewCounts(int reply, int message) {
        replyCount = reply;
        pmCount = message;
        if (reply + message > 0) {
            // With 5 displayed and 12 arriving the badge widens to 18dp; with 12 displayed, or a
            // displayed value below 1, and 3 arriving, it returns to the 13dp circle.
            if (reply + message > 9 && Integer.parseInt(messageNewCount.getText().toString()) < 10) {
                messageNewCount.setBackgroundResource(R.drawable.my_home_page_xcd);
                messageNewCount.getLayoutParams().width = ActivityNavigator.dpToPx(getApplicationContext(), 18);
                messageNewCount.requestLayout();
            } else if (Integer.parseInt(messageNewCount.getText().toString()) > 9 || Integer.parseInt(messageNewCount.getText().toString()) < 1) {
                if (reply + message < 10) {
                    messageNewCount.setBackgroundResource(R.drawable.guide_circle_bg_r);
                    messageNewCount.getLayoutParams().width = ActivityNavigator.dpToPx(getApplicationContext(), 13);
                    messageNewCount.requestLayout();
                }
            }
            messageNewCount.setVisibility(View.VISIBLE);
            messageNewCount.setText(String.valueOf(reply + message));
        } else
            messageNewCount.setVisibility(View.GONE);
    }

    /**
     * Asks before leaving a forum; on success the forum with a matching fid is removed from
     * forumList and the grid is re-paged. Without a match, remove(null) leaves the list as it is.
     */
    public void showQuitDialog(final String forumName, final int forumId, final int position) {
        forumDialog = new JoinForumDialog(this, R.style.ForumDetailDialog, new JoinForumDialog.JoinForumListener() {

            @Override
            public void onJoinAction(View v) {
                switch (v.getId()) {
                    case R.id.bt_left:
                        forumDialog.dismiss();
                        break;
                    case R.id.bt_right:
                        dataSubscription = rx.Observable.fromCallable(new Callable<JSONObject>() {
                            @Override
                            public JSONObject call() {
                                return new ApiClient(MyHome.this).cancelEditor(forumId);
                            }
                        }).subscribeOn(Schedulers.io()).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new rx.Observer<JSONObject>() {

                            @Override
                            public void onCompleted() {
                            }

                            @Override
                            public void onError(Throwable e) {
                                e.printStackTrace();
                                forumDialog.dismiss();
                            }

                            @Override
                            public void onNext(JSONObject jobj) {
                                try {
                                    forumDialog.dismiss();
                                    if (jobj != null && jobj.length() > 0) {
                                        // errno 0 means success; a non-zero errno toasts errstr,
                                        // and an empty or null response shows the network error.
                                        if (jobj.getInt("errno") == 0) {
                                            Map<String, Object> map = null;
                                            for (Map<String, Object> m : forumList) {
                                                if (m.containsKey("fid")) {
                                                    if (Integer.parseInt(m.get("fid").toString()) == forumId) {
                                                        map = m;
                                                        break;
                                                    }
                                                }
                                            }
                                            forumList.remove(map);
                                            refreshForumGrid(true);
                                        } else
                                            showToast(jobj.getString("errstr"));
                                    } else
                                        showNetworkError(getApplicationContext());
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        break;
                    default:
                        break;
                }
            }
        }, "确认退出" + forumName, "退出后,你将无法继续关注本社的点点滴滴", "我再想想", "退出");
        forumDialog.show();
    }

    /**
     * Skipped on the first start; afterwards it works out on the IO thread which single refresh
     * action the last visit to another screen calls for, consuming the preference flag that
     * triggered it, and runs that action on the main thread.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (!firstStart) {
            dataSubscription = rx.Observable.fromCallable(new Callable<String>() {

                @Override
                public String call() {
                    String action = "";
                    // Home-tab flags are checked in a fixed priority order, and only the first one
                    // set is consumed; the others stay for a later start.
                    if (currentTab == 0) {
                        if (appPrefs.getBoolean("is_editDatum_change", false)) {
                            appPrefs.edit().putBoolean("is_editDatum_change", false).apply();
                            action = "is_editDatum_change";
                        } else if (appPrefs.getBoolean("join_forum", false)) {
                            appPrefs.edit().putBoolean("join_forum", false).apply();
                            action = "isRefresh";
                        } else if (appPrefs.getBoolean("add_card_info", false)) {
                            appPrefs.edit().putBoolean("add_card_info", false).apply();
                            action = "isRefresh";
                        } else if (cardPrefs.getBoolean("infonum_change", false)) {
                            infoNum = 1;
                            cardPrefs.edit().putBoolean("infonum_change", false).apply();
                            action = "isRefresh";
                        } else if (cardPrefs.getBoolean("infonum_clear", false)) {
                            infoNum = 0;
                            cardPrefs.edit().putBoolean("infonum_clear", false).apply();
                            action = "isRefresh";
                        } else if (appPrefs.getInt("cardstatus", -1) != -1) {
                            action = "cardstatus";
                        } else if (sharePrefs.getBoolean("need_update_k_d", false))
                            action = "need_update_k_d";
                        else {
                            // A stored VIP status of 2 with a current status other than 2 triggers
                            // a full refresh.
                            String json_vip = cardPrefs.getString("vipinfo" + account.getUid(), "");
                            VIPInfo vipInfo_old = GsonUtils.fromJson(json_vip, VIPInfo.class);
                            if (vipInfo_old != null && vipInfo != null && "2".equals(vipInfo_old.getVipstatus()) && !"2".equals(vipInfo.getVipstatus()))
                                action = "isRefresh";
                            else {
                                // With nothing else to do, the new-message flags are reset, and a
                                // pending reply count leads to clearing both count keys.
                                newFlags = new boolean[5];
                                if (appPrefs.getInt("newReplyCount", -1) != -1)
                                    action = "newReplyCount";
                            }
                        }
                    }
                    // Tabs 1 and 2 always ask their embedded activity to refresh; tab 3 handles
                    // logout and a pending kcoin and diamond sync.
                    if (currentTab == 1)
                        action = "MyTeam";
                    else if (currentTab == 2)
                        action = "MyNews";
                    else if (currentTab == 3) {
                        if (appPrefs.getBoolean("logout", false)) {
                            appPrefs.edit().putBoolean("logout", false).apply();
                            action = "logout";
                        } else if (sharePrefs.getBoolean("need_update_k_d", false))
                            action = "need_update_k_d";
                    }
                    return action;
                }
            }).subscribeOn(Schedulers.io()).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new rx.Observer<String>() {

                @Override
                public void onCompleted() {
                }

                @Override
                public void onError(Throwable e) {
                }

                @Override
                public void onNext(String action) {
                    try {
                        // On logout the login screen replaces this activity.
                        if (action.equals("logout")) {
                            Intent intent = new Intent(MyHome.this, LoginOrRegister.class);
                            startActivity(intent);
                            finish();
                        } else if (action.equals("is_editDatum_change")) {
                            // The avatar is reloaded from the account only when one was bound
                            // before.
                            if (!avatarUrl.equals("")) {
                                avatarUrl = account.getAvatar();
                                ImageLoader2.loadImage(avatarUrl, avatarView,
                                        MyHome.this, R.drawable.ic_launcher_user_icon_y);
                            }
                        } else if (action.equals("isRefresh")) {
                            // Forced refresh: refreshing makes applyHomeData skip the card guide,
                            // and refreshHomeData skips the statistics fetch.
                            refreshing = true;
                            refreshHomeData();
                        } else if (action.equals("cardstatus")) {
                            updateCardCount(appPrefs.getInt("cardcount", -1), appPrefs.getInt("cardstatus", -1));
                            appPrefs.edit().remove("cardstatus").apply();
                            if (sharePrefs.getBoolean("need_update_k_d", false))
                                syncKcoinDiamond();
                        } else if (action.equals("need_update_k_d"))
                            syncKcoinDiamond();
                        else if (action.equals("newReplyCount")) {
                            appPrefs.edit().remove("newReplyCount").remove("newMessageCount").apply();
                        } else if (action.equals("MyTeam")) {
                            Intent intent = new Intent();
                            intent.setAction("myteam.action.update.myteam");
                            sendBroadcast(intent);
                        } else if (action.equals("MyNews")) {
                            Intent intent = new Intent();
                            intent.setAction("myteam.action.update.mynews");
                            sendBroadcast(intent);
                        }

                        // The onStop flag is cleared after the action, and showCardGuide resumes
                        // the first-run guide even when nothing changed.
                        if (appPrefs.getBoolean("onStop", false))
                            appPrefs.edit().remove("onStop").apply();
                        showCardGuide();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
        firstStart = false;
    }

    /**
     * Broadcasts the stored kcoin and diamond only when they differ from the values last bound;
     * only then is need_update_k_d removed.
     */
    private void syncKcoinDiamond() {
        if (!sharePrefs.getString("kcoin", "").equals(kcoin) || !sharePrefs.getString("diamond", "").equals(diamond)) {
            broadcastUserInfo(sharePrefs.getString("kcoin", ""), sharePrefs.getString("diamond", ""), "", "0", "");
            sharePrefs.edit().remove("need_update_k_d").apply();
        }
    }

    @Override
    protected void onDestroy() {
        if (dataSubscription != null)
            dataSubscription.unsubscribe();
        if (pollSubscription != null)
            pollSubscription.unsubscribe();
        if (morningSubscription != null)
            morningSubscription.unsubscribe();
        dismissDialog(forumDialog);
        dismissDialog(pendingDialog);
        dismissDialog(messageDialog);
        // If the card guide overlay is still up, step one is marked done so it is not shown again.
        if (null != cardGuide)
            appPrefs.edit().putInt("card_guide_y4", 1).apply();
        // Unregistering is wrapped in try because unregisterReceiver throws for a receiver that is
        // not registered.
        try {
            if (null != messageReceiver)
                unregisterReceiver(messageReceiver);
            if (null != stateReceiver)
                unregisterReceiver(stateReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The embedded activities are destroyed after this activity's own teardown.
        super.onDestroy();
        activityManager.dispatchDestroy(isFinishing());
    }

    @Override
    protected void onPause() {
        super.onPause();
        activityManager.dispatchPause(isFinishing());
        // Stops MessageReceiver2 from repainting the card count while paused.
        resumed = false;
        // Polling stops while paused; onResume restarts it, and each broadcast reports the state.
        if (pollSubscription != null)
            pollSubscription.unsubscribe();
        sendPollingBroadcast(0);
    }

    @Override
    protected void onResume() {
        ++resumeCount;
        super.onResume();
        activityManager.dispatchResume();
        resumed = true;
        // The first resume keeps the poll started in onCreate; later resumes restart it with no
        // delay.
        if (resumeCount > 1)
            startPolling(0);
        sendPollingBroadcast(1);
    }

    /**
     * Called when the list reaches its end, to load the next thread page.
     */
    @Override
    public void onLoad() {
        // For a single-page list with no network, the footer switches to its no-network state.
        if (maxPage == 1 && !result.checkNetStateShowToast(this))
            listView.setHaveNetState(false);
        else {
            listView.setHaveNetState(true);
            // hasMore is cleared before the request, so further end-of-list calls do nothing until
            // the page arrives; it turns true again only while pages remain.
            if (hasMore) {
                hasMore = false;
                dataSubscription = rx.Observable.fromCallable(new Callable<JSONObject>() {
                    @Override
                    public JSONObject call() throws JSONException {
                        JSONObject jobj = new ApiClient(MyHome.this).getThreadList(++pageIndex);
                        result.setError(jobj);
                        return jobj;
                    }
                }).subscribeOn(Schedulers.io()).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new rx.Observer<JSONObject>() {

                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                    }

                    @Override
                    public void onNext(JSONObject jobj) {
                        try {
                            if (jobj.length() > 0) {
                                jobj = jobj.getJSONObject("data");
                                threadAdapter.addData(
                                        JsonUtils.jsonArrayToList(MyHome.this, jobj.getJSONArray("threadlist")), false);
                                threadAdapter.notifyDataSetChanged();
                                maxPage = jobj.getInt("max_page");
                                // With maxPage 3, page 2 shows the loading footer and re-enables
                                // loading; page 3 shows the end state and leaves hasMore false.
                                if (pageIndex >= maxPage)
                                    listView.showNoMore();
                                else
                                    listView.showLoading();
                                hasMore = pageIndex < maxPage;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }
    }

    /**
     * Inflates the failure view once; tapping it starts a full refresh from page 1 and hides it.
     * The top bar is shown so the screen keeps its title above the failure view.
     */
    private void showLoadFailed() {
        if (failedView.getChildCount() == 0) {
            failedView.addView(LayoutInflater.from(this).inflate(R.layout.empty_view_failed_to_load, null));
            failedView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDefaultLoadingDialog();
                    refreshing = true;
                    pageIndex = 0;
                    refreshHomeData();
                    failedView.setVisibility(View.GONE);
                }
            });
        }
        failedView.setVisibility(View.VISIBLE);
        showTopBar();
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // The patch query needs both storage read and Wi-Fi state permission; a partial grant does
        // nothing.
        if (pub.devrel.easypermissions.EasyPermissions.hasPermissions(MyHome.this, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_WIFI_STATE))
            SophixManager.getInstance().queryAndLoadNewPatch();
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // EasyPermissions then calls onPermissionsGranted or onPermissionsDenied on this activity.
        pub.devrel.easypermissions.EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, MyHome.this);
    }

    /**
     * Handles home UI updates: a message extra holding JSON array text feeds the message queue,
     * and no extra means a card count repaint.
     */
    private class MessageReceiver2 extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (intent.getStringExtra("message") != null) {
                    // Same queue rules as the poll, except that messages are shown on any tab once
                    // the home guide is over.
                    if (messageDialog != null && messageDialog.isShowing())
                        appendMessages(new JSONArray(intent.getStringExtra("message")));
                    else {
                        messageIndex = 0;
                        messageList = new JSONArray(intent.getStringExtra("message"));
                        if (appPrefs.getBoolean("my_home_guide_over", false))
                            showNextMessage();
                    }
                } else {
                    // The card count is repainted only while resumed, with values taken from
                    // appPrefs.
                    if (resumed)
                        updateCardCount(appPrefs.getInt("cardcount", -1), appPrefs.getInt("cardstatus", -1));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Foot-bar updates from the tabs: type 1 sets the team badge, type 2 the message badge, and
     * type 3 the team guide offset; other types are ignored.
     */
    private class StateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getIntExtra("type", 0) == 1)
                updateTeamBadge(intent.getIntExtra("invitenum", 0), intent.getIntExtra("hasteamnews", 0));
            else if (intent.getIntExtra("type", 0) == 2)
                updateNewCounts(intent.getIntExtra("newReplyCount", 0), intent.getIntExtra("newMessageCount", 0));
            else if (intent.getIntExtra("type", 0) == 3)
                guideTop = intent.getIntExtra("top", 0);
        }
    }
}
