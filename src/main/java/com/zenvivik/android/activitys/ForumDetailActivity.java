/*
 * Drives a forum's detail screen: a head with forum and membership info sits above three bottom
 * tabs, where tabType 1 is the feed list in the activity's own EasyRecyclerView, 2 is a good-post
 * list fragment and 3 is a my-information fragment. Head data travels through RxJava, from the
 * disk cache on first start and then from the network, into applyForumHead. List pages are fetched
 * on plain threads or RxJava and handed to the one Handler built in initHandler, whose what codes
 * pick the outcome: 2 rows, 3 or 4 empty, 5 failure, and 1 with arg1 naming load-more, polling,
 * join or exit results. Page counters, tabType and the shared Mresult are touched by worker
 * threads and by that Handler, so the tab that is current when a result arrives decides where it
 * lands. A Timer polls post counts every minute for the new badges; it is cancelled in onPause and
 * on back and rebuilt from the second onResume.
 */
package com.zenvivik.android.activitys;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.zenvivik.android.R;
import com.zenvivik.android.activity.CropForumTopImage;
import com.zenvivik.android.activity.EditorList;
import com.zenvivik.android.activity.PushSetting;
import com.zenvivik.android.adapter.ForumDetailAdapter;
import com.zenvivik.android.appwidget.ActivityNavigator;
import com.zenvivik.android.appwidget.ApiClient;
import com.zenvivik.android.appwidget.ApiException;
import com.zenvivik.android.bean.Mresult;
import com.zenvivik.android.dialog.DataQuotaDialog;
import com.zenvivik.android.dialog.ForumMenuDialog;
import com.zenvivik.android.dialog.InformDialog;
import com.zenvivik.android.dialog.JoinDialogs;
import com.zenvivik.android.dialog.JoinForumDialog;
import com.zenvivik.android.dialog.LevelToastDialog;
import com.zenvivik.android.dialog.LevelUpDialog;
import com.zenvivik.android.dialog.PostDetailDialog;
import com.zenvivik.android.dialog.ShareCardDialog;
import com.zenvivik.android.fragment.ForumDetailSearchFragment;
import com.zenvivik.android.fragment.ForumMyInformationFragment;
import com.zenvivik.android.fragment.GoodListFragment;
import com.zenvivik.android.glide.BlurTransformation;
import com.zenvivik.android.jude95.EasyAdapter;
import com.zenvivik.android.jude95.EasyRecyclerView;
import com.zenvivik.android.materialloadingprogressbar.CircleProgressBar;
import com.zenvivik.android.swipe.SwipeMode;
import com.zenvivik.android.util.BitmapUtil;
import com.zenvivik.android.util.JsonUtils;
import com.zenvivik.android.util.ImageLoader2;
import com.zenvivik.android.util.AppLog;
import com.zenvivik.android.view.BigToast;
import com.zenvivik.android.view.CancelSubscribeDialog;
import com.zenvivik.android.view.CustomDialogToast;
import com.zenvivik.android.view.RightToast;
import com.makeramen.roundedimageview.RoundedImageView;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;

import rx.Subscription;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint({"CutPasteId", "ResourceAsColor", "NewApi"})
public class ForumDetailActivity extends BaseActivity implements EasyAdapter.OnLoadMoreListener {
    ForumMenuDialog menuDialog;
    InformDialog informDialog;
    CancelSubscribeDialog cancelDialog;
    public RelativeLayout menuBadgeLayout;
    // Dot on the feed tab; updateTabBadges shows it when feedNewCount is positive, and opening the
    // feed tab while it is visible switches the filter to allfeeds, reloads from page 1 and then
    // hides it.
    public ImageView feedNewBadge;
    // Dot on the good tab; opening the good tab while it is visible resets the filter to
    // upgradefeeds, reloads, scrolls the fragment list to the top and hides the dot.
    public ImageView goodNewBadge;
    // Forum open time taken from foruminfo in readForumInfo and passed on as the opentime extra
    // when the member list screen is opened.
    public String openTime;
    // Card guide overlay; non-null from the moment showCardGuide displays it until the user taps
    // it away, and onStop uses a non-null value to record the guide as seen.
    RelativeLayout guideLayout;
    // Polling timer created in initViews; onPause and the back key cancel it, and onResume builds
    // a fresh one from the second resume on, because a cancelled Timer cannot take new tasks.
    private Timer refreshTimer;
    // Task run by refreshTimer; a TimerTask cannot be scheduled again once cancelled, so each new
    // Timer gets a new RefreshTask.
    private RefreshTask refreshTask;
    private Intent launchIntent;
    // Main preferences file; besides settings it carries flags such as join_forum, thread_success,
    // remove_post_success and post_store_change that onStart reads and clears on every start after
    // the first.
    private SharedPreferences prefs;
    // Leave-forum confirmation, rebuilt on each showExitForumDialog call and dismissed by the arg1
    // 1002 handler branch once the server reports success.
    private JoinForumDialog exitDialog;
    private TextView feedTabText;
    private TextView goodTabText;
    private TextView moreTabText;
    // Number label on the more tab, filled from newCount by initViews and updateTabBadges.
    private TextView feedMoreText;
    private ImageView feedTabIcon;
    private ImageView goodTabIcon;
    private ImageView moreTabIcon;
    private RelativeLayout moreTabLayout;
    private RelativeLayout feedTabLayout;
    private RelativeLayout goodTabLayout;
    // Holder of that number; while it is shown, opening the more tab reloads the my-information
    // list with auto load on and then hides the holder.
    private RelativeLayout feedMoreLayout;
    private LinearLayout footLayout;
    // Cover banner container in the head; applyForumInfo and the crop result set its height to 42
    // percent of the screen width, and manager guide three is positioned from that height.
    RelativeLayout coverLayout;
    private RelativeLayout forumIconLayout;
    private TextView digestTotalText;
    ImageView headForumIcon;
    private ImageView coverImage;
    private ImageView headJoinIcon;
    private TextView forumNameText;
    private TextView memberCountText;
    TextView headForumIconText;
    // Stub for the topic card in the head; inflated at most once, guarded by stopicInflated,
    // because a ViewStub replaces itself on its first inflate and cannot be inflated again.
    private ViewStub stopicStub;
    private RelativeLayout avatarLayout;
    // Top-right menu button; its background is swapped between the plain and x variants whenever
    // the top bar changes between opaque and transparent.
    ImageView threadButton;
    private ImageView threadNewBadge;
    private int provinceCount;
    private SharedPreferences isFirstPrefs;
    private LayoutInflater inflater;
    private ImageView titleNewBadge;
    private TextView titleCountText;
    private SharedPreferences footMarkPrefs;
    private ShareCardDialog shareDialog;
    // Head data object from the last successful network response; onNext caches it, and the join
    // and exit branches edit its userinfo.is_editor so the head state stays consistent with
    // membership.
    private JSONObject forumHeadJson;
    private ImageView backButton;
    private ImageView topFoggyImage;
    private ImageView topBgImage;
    private View titlePlaceholder;
    // Join button in the head; a tap disables it and starts the spinner, and the arg1 1001 handler
    // branch makes it clickable again.
    private RelativeLayout joinButtonLayout;
    private TextView joinLoadingText;
    private ImageView joinLoadingImage;
    float touchDownX;
    float touchDownY;
    float touchX;
    float touchY;
    // Traffic detail dialog for managers, built from foruminfo.viewlist when the head is applied
    // and rebuilt on tap if it is null.
    private DataQuotaDialog viewListDialog;
    private CancelSubscribeDialog coverDialog;
    private GoodListFragment goodListFragment;
    private ForumMyInformationFragment myInformationFragment;
    // Four member avatar slots in the head, filled from the first four entries of forumuserlist in
    // applyForumHead.
    private RoundedImageView avatar1;
    private RoundedImageView avatar2;
    private RoundedImageView avatar3;
    private RoundedImageView avatar4;
    private TextView uvpvText;
    private RelativeLayout uvpvLayout;
    private LinearLayout forumIconAddLayout;
    private LinearLayout forumIconChangeLayout;
    private TextView headMemberText;
    private TextView descriptionText;
    // Truncated description with a grey tail span; built once by showDescriptionExpand and reused
    // each time the text collapses again.
    private SpannableStringBuilder expandedDescription;
    private TextView managerNameText;
    private RelativeLayout joinedLayout;
    private ImageView myAvatarImage;
    private ImageView myLevelImage;
    private TextView myUsernameText;
    private TextView myDigestValueText;
    private TextView myDigestCountText;
    private TextView myGoodCountText;
    // Rows showing the +N digested and +N upgraded counts; applyCounts shows them for positive
    // counts and hideHeadCounters hides both with their divider.
    private LinearLayout digestCountLayout;
    private LinearLayout goodCountLayout;
    private View myDividerView;
    // Menu popup under the top-right button; its labels are fixed when it is built, so it is set
    // to null after join, exit and most item clicks to force a rebuild with current membership.
    private PostDetailDialog threadPopup;
    private ForumDetailSearchFragment searchFragment;
    // Containers stacked over the feed list for the good tab, the my-information tab and the
    // search panel; tab switches toggle them while the list is set INVISIBLE, which keeps its
    // layout and scroll position.
    private FrameLayout goodListLayout;
    private FrameLayout myInformationLayout;
    private FrameLayout searchLayout;
    private FrameLayout newCardLayout;
    private LevelUpDialog levelUpDialog;
    // Subscription of the first-page feed request made by loadFeeds; unsubscribed in onDestroy so
    // its main-thread callback does not run after the screen is gone.
    private Subscription feedSubscription;
    private CircleProgressBar loadingProgress;
    private View moreView;
    private View noMoreView;
    // Full-screen failed-to-load frame; its child is inflated on first use by showLoadFailed and
    // its visibility follows loadedTabs when tabs change.
    private FrameLayout failedLoadView;
    // Feed tab adapter; readForumInfo hands it the handler and membership flags, and the head view
    // is added to it as a header row at position 0.
    public ForumDetailAdapter feedAdapter;
    // Forum id from the fid launch extra, -1 when absent; it is part of every cache key and
    // request.
    public int forumId;
    public int superuserCount;
    public EasyRecyclerView recyclerView;
    // The single main-thread Handler that worker threads report to; it is public and is passed to
    // the adapter and the join dialog, and onDestroy clears its queue and sets it to null.
    public Handler handler;
    public String forumTitle;
    public String forumIcon;
    private String tag = getClass().getSimpleName();
    private boolean isMyCenter = false;
    private boolean isLoadingHead = false;
    // True until the first onStart completes; while true, loadForumHead and loadFeedData read
    // their disk caches, and onStart skips its return-from-other-screen checks.
    private boolean firstStart = true;
    // One-shot guard so the good list cache is read at most once; reloadFeeds also treats a
    // consumed cache as nothing left to show offline.
    private boolean goodCacheEnabled = true;
    // One-shot guard so the my-information cache is read at most once, with the same offline role
    // in reloadFeeds.
    private boolean myInfoCacheEnabled = true;
    // Rows of the feed tab, kept in the same order as the adapter so onStart can patch a row by
    // index and the scroll listener can mark rows by position.
    private List<Map<String, Object>> dataList = new ArrayList<>();
    // Error state shared by worker threads and the Handler: requests write errno and errstr into
    // it, and the Handler reads isRight and getErrstr to choose how to show the result.
    private Mresult result = new Mresult();
    public boolean isEditor = false;
    public boolean isManager = false;
    private boolean isSuperuser = false;
    private boolean isUpgrade = false;
    // Makes the global layout listener in applyForumInfo run showDescriptionExpand only once, on
    // the first layout pass after the description is set.
    private boolean needsExpandCheck = true;
    public boolean hasTopicDetail = false;
    // Feed total from the previous poll; -1 means no poll has arrived yet, and the first poll
    // copies the new total into it so the first difference is 0.
    private int oldAllCount = -1;
    private int newAllCount = -1;
    // Upgraded-post total from the previous poll, with the same -1 start and baseline rule as
    // oldAllCount.
    private int oldUpgradeCount = -1;
    private int newUpgradeCount = -1;
    // Unread message count: starts from the newCount launch extra, each poll replaces it with
    // newmessagecount, and reloading the more tab resets it to 0.
    private int newCount = -1;
    // New feed posts since the baseline; a poll only overwrites it while it is zero or negative,
    // so a pending badge is not lost, and opening or reloading the feed tab zeroes it.
    private int feedNewCount = -1;
    // New upgraded posts since the baseline, computed and reset the same way as feedNewCount but
    // cleared by the good tab.
    private int goodNewCount = -1;
    // Current tab: 1 feed list, 2 good list, 3 my information; loaders, the Handler and the retry
    // logic all branch on its value at the moment they run.
    public int tabType = 1;
    private String lastTopTitle = null;
    private boolean isHeadCached = false;
    // Set by parseFeedMessage; the next what 2 message on the feed tab then adds the head view as
    // a header if that has not happened yet.
    private boolean pendingHeadUpdate = false;
    // Whether the head has been added to the adapter; checked by both the Handler and loadFeeds so
    // the header is added once.
    private boolean headAdded = false;
    private View headView = null;
    private View footView = null;
    private boolean headInitialized = false;
    // Last page fetched for the feed tab; reloadFeeds resets it to 0 and requests pre-increment
    // it, so the first request after a reset asks for page 1.
    private int feedPage = 0;
    private int goodPage = 0;
    private int myInfoPage = 0;
    private int pageOffset = 0;
    // Last max_page value for the feed tab; 0 stops load-more in the adapter, and onLoadMore only
    // requests another page while it is 1.
    private int feedMaxPage = 0;
    private int goodMaxPage = 0;
    private int myInfoMaxPage = 0;
    private int lastScrollY = 0;
    // Set by calculatePullOffset when the returned offset is negative and cleared otherwise.
    boolean isPulledUp = false;
    // Counts onResume calls; the first resume follows onCreate, which has already scheduled the
    // timer, so only later resumes create a new one.
    private int resumeCount = 0;
    public String forumName = "";
    public String userAvatar = "";
    public String forumDescription = "";
    private int scrollX = 0;
    private int scrollY = 0;
    private boolean isScrolling = false;
    // Set by every reloadFeeds; the next feed result switches an opaque bar back to the
    // transparent one, and good or my-information results just clear it.
    private boolean needsTopRefresh = false;
    // Tip flags for the scroll listener; while either is true, scrolling to even positions marks
    // rows with is_show.
    private boolean showFeedTip = false;
    private boolean showGoodTip = false;
    private int feedTipCount = 0;
    private int goodTipCount = 0;
    // Sum of the good and feed tip counts, set when a list is parsed; it bounds how far down the
    // scroll listener keeps marking rows.
    private int maxOffset = 0;
    private int tipOffset = 0;
    private boolean isExiting = false;
    private boolean stopicInflated = false;
    // Member count from forumusers; the join and exit branches add or subtract one while it is
    // below 1000 and show it, and it is passed to the member list screen.
    public int userCount = 0;
    private boolean autoHeadCheck = true;
    private List<View> headViews = new ArrayList<>();
    private boolean isDescriptionExpanded = false;
    private int headTop = 0;
    private int headBottom = 0;
    private int digestCount = 0;
    private int headHeight = 0;
    private boolean pushCustomized = false;
    // Whether the head uses the wide cover banner; when false applyForumInfo shows the small icon
    // layout instead, and a successful cover crop turns it on.
    public boolean showBanner = true;
    float scaleFactor = 1.0F;
    boolean isListScrolled = false;
    boolean isTouchDown = false;
    // Public flag; when true, the next showGoodTab on an existing fragment reloads with the
    // default filter and clears it.
    public boolean goodNeedRefresh = false;
    // Set once the card guide has covered the good tab, so the good list keeps its own guide for a
    // later visit.
    public boolean hideGuide = false;
    // True until the first network list request finishes; while true, the what 2 branch shows rows
    // even when result carries an error.
    private boolean isFirstLoad = true;
    public String sourceKey = "";
    public String sourceLabel = "";
    public String sourceTag = "";
    // True while the head has scrolled past hideStart and the opaque bar is up; several methods
    // check it before switching the bar back.
    private boolean headHidden = false;
    // Filter sent to getFeedList for the feed tab; allfeeds is the default, and digestformod_all
    // adds a title row to empty results and triggers the digest guide.
    public String feedType = "allfeeds";
    public String goodFeedType = "upgradefeeds";
    // Filter of the last feed request actually sent; re-entering the feed tab restores feedType
    // from it.
    public String lastFeedType = "allfeeds";
    public String lastGoodFeedType = "upgradefeeds";
    // Row to drop when another screen reports a removed post; onStart removes it from the feed
    // adapter or the good list fragment.
    private int removePosition = -1;
    public String userRank = "";
    public String userCredit = "";
    public String bannerUrl = "";
    // The moderator's name, shown as the author when a digest reason is opened for a reply.
    public String replyToName = "";
    // True from launch, when the good tab opens first, until the first good list result arrives;
    // while true the feed tab button only swaps views and colours.
    private boolean feedsInitialized = false;
    public boolean showFootTab = true;
    private Subscription cacheSubscription = null;
    private Subscription netSubscription = null;
    // True while no usable head has been applied; it decides whether a failure shows the
    // full-screen frame or an in-list failed row, and whether a retry reloads the head.
    public boolean headPending = true;
    // Set when a cached list was shown for the tab, so a later offline or failed request does not
    // replace it with the failure view.
    private boolean feedLoaded = false;
    private boolean goodLoaded = false;
    private boolean myInfoLoaded = false;
    private boolean goodListShown = false;
    private boolean myInfoShown = false;
    // Record of tabs showing the failure view, each digit preceded by a space; for example
    // failures on tabs 1 and 2 give " 1 2", a retry on tab 2 strips the digit to " 1 ", and
    // switching tabs shows or hides the frame by checking contains for the new tab.
    private String loadedTabs = "";
    // Menu button handler: the popup labels depend on the per-forum custom push preference, so the
    // popup is rebuilt only when that preference differs from the value it was built with; a
    // second tap while showing closes it.
    @SuppressLint("ResourceAsColor")
    View.OnClickListener threadButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.iv_forum_detail_thread:
                    if (threadPopup == null) {
                        pushCustomized = getSharedPreferences("push_setting" + account.getUid() + 0, MODE_PRIVATE)
                                .getInt("custom_made_all" + account.getUid() + forumId, 0) == 0 ? false : true;
                        showThreadPopup();
                        threadPopup.show();
                    } else if (threadPopup.isShowing()) {
                        threadPopup.dismiss();
                    } else {
                        if (pushCustomized != (getSharedPreferences("push_setting" + account.getUid() + 0, MODE_PRIVATE)
                                .getInt("custom_made_all" + account.getUid() + forumId, 0) == 0 ? false : true)) {
                            pushCustomized = !pushCustomized;
                            showThreadPopup();
                        }
                        threadPopup.show();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Everything below runs in one try, so an exception in setup is printed and the activity
        // stays open with whatever views were already bound.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forum_detail);
        try {
            readIntentExtras();
            initViews();
            initTopViews();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Applies the start-up look of the good tab, which initViews opened: opaque bar, good
    // container visible and the red good tab icon; findFootViews had set feed colours first.
    private void initTopViews() {
        if (showFootTab) {
            titlePlaceholder.setVisibility(View.VISIBLE);
            topBgImage.setVisibility(View.VISIBLE);
            topFoggyImage.setVisibility(View.GONE);
            goodListLayout.setVisibility(View.VISIBLE);
            goodTabText.setTextColor(0xFFF6746A);
            feedTabText.setTextColor(Color.GRAY);
            Glide.with(this).load(R.drawable.forum_detail_foot_button_dongtai).dontAnimate().into(feedTabIcon);
            Glide.with(this).load(R.drawable.forum_detail_foot_button_jingpinhong).dontAnimate().into(goodTabIcon);
        }
    }

    // Reads the launch intent and the three preference files that later steps rely on, and wires
    // the back button; it must run before initViews because readForumExtras reads launchIntent.
    private void readIntentExtras() {
        launchIntent = getIntent();
        prefs = getSharedPreferences("zenvivik", Context.MODE_PRIVATE);
        isFirstPrefs = getSharedPreferences("is_first", Context.MODE_PRIVATE);
        footMarkPrefs = getSharedPreferences("FootMark", Context.MODE_PRIVATE);
        provinceCount = prefs.getInt("provinceCount", 1);
        newCount = launchIntent.getIntExtra("newCount", -1);
        backButton = (ImageView) findViewById(R.id.iv_forum_detail_top_left);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                finish();
                // The right-slide transition mirrors the left-slide used when screens are opened
                // from here.
                overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
            }
        });
    }

    @SuppressLint({"HandlerLeak", "NewApi"})
    private void initViews() {
        // Order matters: bindViews creates the RecyclerView and top views that later steps use,
        // and initHandler must run before any request can post a result.
        bindViews();
        readForumExtras();
        initHandler();
        findFootViews();
        initFootClicks();
        // A positive newCount extra shows the more tab count at once; applyCounts only writes once
        // the head views exist, and the head is not inflated yet at this point.
        if (newCount > 0) {
            feedMoreText.setText(String.valueOf(newCount));
            feedMoreLayout.setVisibility(View.VISIBLE);
            applyCounts(launchIntent.getIntExtra("upgradecount", -1), launchIntent.getIntExtra("digestedcount", -1));
        }
        // The adapter must exist before loadForumHead, because readForumInfo configures it from
        // the head data, even on the background cache thread.
        feedAdapter = new ForumDetailAdapter(this);
        feedAdapter.setSwipeListener(SwipeMode.SwipeListener.Single);
        feedAdapter.setActivity(this);
        feedAdapter.setImageSize(forumId);
        moreView = LayoutInflater.from(this).inflate(R.layout.view_more, null);
        loadingProgress = (CircleProgressBar) moreView.findViewById(R.id.loadingImageView);
        loadingProgress.setColorSchemeResources(R.color.newblue, R.color.newred);
        loadingProgress.setVisibility(View.VISIBLE);
        // The same moreView serves as the list's loading view and the adapter's load-more footer,
        // with onLoadMore as its callback.
        recyclerView.setLoadingView(moreView);
        feedAdapter.setMore(moreView, this);
        noMoreView = LayoutInflater.from(this).inflate(R.layout.view_nomore, null);
        feedAdapter.setNoMore(noMoreView);
        showDefaultLoadingDialog();
        loadForumHead(false);
        // The good tab becomes the visible start tab, while loadFeeds fetches the feed tab's first
        // page in the background so it is ready when the user switches.
        if (!isFinishing()) {
            showGoodTab();
            feedsInitialized = true;
        }
        loadFeeds();
        initScrollListener();
        refreshTimer = new Timer();
        refreshTask = new RefreshTask();
        // First poll 3 seconds after start, then one every 60 seconds until the timer is
        // cancelled.
        refreshTimer.schedule(refreshTask, 3000L, 60000L);
    }

    // Builds a fresh menu popup; its third item label and the push flag string are fixed at
    // construction, which is why callers null and rebuild it when membership or the push
    // preference changes.
    protected void showThreadPopup() {
        threadPopup = new PostDetailDialog(ForumDetailActivity.this,
                R.style.ThreadSuccessDialog,
                new PostDetailDialog.ItemClickListener() {
                    @Override
                    public void onItemClick(View v) {
                        switch (v.getId()) {
                            case R.id.ll_titile_popup_item1:
                                openPushSetting();
                                break;
                            case R.id.ll_titile_popup_item2:
                                createShortcut();
                                break;
                            case R.id.ll_titile_popup_item3:
                                // Only editors who are not managers can leave from here; for other
                                // users the third item does nothing but close the popup.
                                if (isEditor && !isManager) {
                                    showExitForumDialog();
                                }
                                break;
                            case R.id.ll_titile_popup_item4:
                                showShareDialog();
                                break;
                            case R.id.ll_titile_popup_item5:
                                showSearchPanel();
                                break;
                            default:
                                break;
                        }
                        threadPopup.dismiss();
                        // The popup is kept only when the push_setting_from_forum preference is
                        // set; otherwise it is discarded so the next tap builds it with current
                        // state.
                        if (!prefs.getBoolean("push_setting_from_forum", false)) {
                            threadPopup = null;
                        }
                    }
                }, isEditor && !isManager ? "退出精选社" : "加入精选社",
                pushCustomized ? "true" : "false");
        // Anchors the popup at the top-right corner under the menu button.
        threadPopup.getWindow().getAttributes().gravity = Gravity.TOP | Gravity.RIGHT;
    }

    // The share dialog is created once and reused; each platform button shares and dismisses, and
    // the title area just dismisses.
    private void showShareDialog() {
        if (shareDialog == null) {
            shareDialog = new ShareCardDialog(ForumDetailActivity.this, new ShareCardDialog.ClickListener() {
                @Override
                public void onClick(View v) {
                    switch (v.getId()) {
                        case R.id.pengyouquan:
                            shareTo(SHARE_MEDIA.WEIXIN_CIRCLE);
                            shareDialog.dismiss();
                            break;
                        case R.id.qq:
                            shareTo(SHARE_MEDIA.QQ);
                            shareDialog.dismiss();
                            break;
                        case R.id.qqkongjian:
                            shareTo(SHARE_MEDIA.QZONE);
                            shareDialog.dismiss();
                            break;
                        case R.id.sina:
                            shareTo(SHARE_MEDIA.SINA);
                            shareDialog.dismiss();
                            break;
                        case R.id.tv_title:
                            shareDialog.dismiss();
                            break;
                        case R.id.weixin:
                            shareTo(SHARE_MEDIA.WEIXIN);
                            shareDialog.dismiss();
                            break;
                        default:
                            break;
                    }
                }
            }, "forum");
        }
        shareDialog.show();
    }

    // Builds a web share card whose link carries the forum id and the current user's uid, with the
    // forum icon as thumbnail and the forum name plus a suffix as title; the callbacks are empty,
    // so the outcome of sharing is not reported.
    private void shareTo(SHARE_MEDIA shareMedia) {
        String shareUrl = "http://wap.site.example/?m=thread&a=index&fid=" + forumId + "&uid=" + account.getUid();
        ShareAction action = new ShareAction(ForumDetailActivity.this);
        UMImage image = new UMImage(ForumDetailActivity.this, forumIcon);
        UMWeb web = new UMWeb(shareUrl);
        web.setTitle(forumName + " 精选社");//标题
        web.setThumb(image);  //缩略图
        web.setDescription(forumDescription);//描述
        action.setPlatform(shareMedia).setCallback(new UMShareListener() {
            @Override
            public void onStart(SHARE_MEDIA share_media) {

            }

            @Override
            public void onResult(SHARE_MEDIA share_media) {

            }

            @Override
            public void onError(SHARE_MEDIA share_media, Throwable throwable) {

            }

            @Override
            public void onCancel(SHARE_MEDIA share_media) {

            }
        }).withMedia(web).share();
    }

    // Asks the launcher to add a home-screen shortcut named after the forum that starts the splash
    // screen with forum_name and fid extras; the icon is fetched off the main thread before the
    // broadcast is sent.
    private void createShortcut() {
        final Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, forumName);
        // The duplicate extra set to false asks the launcher not to add a second shortcut with the
        // same name.
        shortcut.putExtra("duplicate", false);
        Intent shortcutIntent = new Intent(Intent.ACTION_MAIN);
        shortcutIntent.putExtra("forum_name", forumName);
        shortcutIntent.putExtra("fid", forumId);
        shortcutIntent.setClassName("com.zenvivik.android", "com.zenvivik.android.activitys.SplashActivity");
        shortcutIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        // Created on the calling main thread, so handleMessage, the broadcast and the toast run
        // there once the download thread posts its result.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                final Bitmap pBitmap = (Bitmap) msg.obj;
                // A failed download yields null, in which case the app launcher icon is used as a
                // resource icon instead of the bitmap.
                if (pBitmap != null) {
                    shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON, pBitmap);
                } else {
                    Intent.ShortcutIconResource iconRes = Intent.ShortcutIconResource.fromContext(ForumDetailActivity.this, R.drawable.ic_launcher_icon);
                    shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconRes);
                }
                sendBroadcast(shortcut);
                RightToast.makeRightToast(ForumDetailActivity.this, "添加成功", Toast.LENGTH_SHORT).show();
            }
        };
        new Thread(new Runnable() {
            @Override
            public void run() {
                Message obtain = Message.obtain(handler);
                obtain.obj = BitmapUtil.downloadBitmap(forumIcon);
                obtain.sendToTarget();
            }
        }).start();
    }

    // Members and managers go straight to push settings with flags for the forum; others get the
    // join dialog, which receives the activity handler.
    private void openPushSetting() {
        if (isEditor || isManager) {
            Intent intent = new Intent(ForumDetailActivity.this, PushSetting.class);
            intent.putExtra("isFromForum", true);
            intent.putExtra("isForumManage", isManager);
            intent.putExtra("fid", forumId);
            startActivity(intent);
            overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
        } else {
            JoinDialogs.showJoinDialog(ForumDetailActivity.this, forumId, forumName, "设置推送", handler);
        }
    }

    // Opens the search panel: the fragment is added on the first call, and later calls show the
    // keyboard and clear the previous search; the panel then slides in from the right edge over
    // 400 ms.
    private void showSearchPanel() {
        hideFootCard();
        if (searchFragment == null) {
            searchFragment = new ForumDetailSearchFragment();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.fl_forum_detail_search, searchFragment);
            // From Honeycomb on, the commit tolerates an already saved instance state instead of
            // throwing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                transaction.commitAllowingStateLoss();
            } else {
                transaction.commit();
            }
        } else {
            toggleKeyboard(true);
            searchFragment.resetSearch();
        }
        searchLayout.setVisibility(View.VISIBLE);
        com.nineoldandroids.animation.ObjectAnimator.ofFloat(searchLayout, "translationX", new float[]{getScreenWidth(), 0.0F}).setDuration(400L).start();
    }

    // Sends head data from two sources into one observer: the disk cache, only on first start with
    // the feed tab current, and the network when connected; both run on the IO scheduler and
    // deliver on the main thread, and the isrefresh flag tells applyForumHead whether to rebuild
    // the head's static parts.
    private void loadForumHead(final boolean isRefresh) {
        final rx.Observer<JSONObject> headObserver = new rx.Observer<JSONObject>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable throwable) {
                // Head failures only surface when the feed tab is current, because only that tab
                // shows the head.
                if (tabType == 1) {
                    headPending = true;
                    showLoadFailed();
                }
            }

            @Override
            public void onNext(JSONObject object) {
                if (object != null) {
                    // A fresh result hides any failure frame left from an earlier attempt before
                    // the head is applied.
                    if (failedLoadView.isShown()) {
                        failedLoadView.setVisibility(View.GONE);
                    }
                    applyForumHead(object);
                    // The cache write happens on an IO worker so the main thread does not wait on
                    // storage; forumHeadJson is only set after a successful network response.
                    if (forumHeadJson != null && forumHeadJson.length() > 0) {
                        rx.schedulers.Schedulers.io().createWorker().schedule(new rx.functions.Action0() {
                            @Override
                            public void call() {
                                appState.put("ForumDetailActivity_Head" + account.getUid() + forumId, forumHeadJson, 2592000);
                            }
                        });
                    }
                } else if (headPending) {
                    showLoadFailed();
                }
            }
        };
        if (firstStart && tabType == 1) {
            cacheSubscription = rx.Observable.fromCallable(new Callable<JSONObject>() {
                @Override
                public JSONObject call() throws JSONException {
                    JSONObject jObject = appState.getJson("ForumDetailActivity_Head" + account.getUid() + forumId);
                    if (jObject != null) {
                        // readForumInfo runs here on the IO thread, so forum fields and membership
                        // flags are ready before onNext applies the head.
                        readForumInfo(jObject);
                        if (isRefresh) {
                            jObject.put("isrefresh", "1");
                        } else {
                            jObject.put("isrefresh", "0");
                        }
                    } else {
                        // A cache miss counts as nothing pending, so a later failure chooses the
                        // in-list failed row rather than the full-screen frame.
                        headPending = false;
                    }
                    return jObject;
                }
            }).subscribeOn(rx.schedulers.Schedulers.io()).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).subscribe(headObserver);
        }
        if (result.checkNetState(ForumDetailActivity.this)) {
            netSubscription = rx.Observable.fromCallable(new Callable<JSONObject>() {
                @Override
                public JSONObject call() throws ApiException, JSONException {
                    JSONObject jsonObject = new ApiClient(ForumDetailActivity.this).getForumInfo(forumId, loggedIn);
                    // Head errors are kept in their own errno field of result, apart from the list
                    // request's error.
                    result.setHeightError(jsonObject.getInt("errno"), jsonObject.getString("errstr"));
                    // Only errno 0 unwraps data and stores it; otherwise the raw response still
                    // reaches onNext with isrefresh added.
                    if (jsonObject.getInt("errno") == 0) {
                        jsonObject = jsonObject.getJSONObject("data");
                        readForumInfo(jsonObject);
                        forumHeadJson = jsonObject;
                    }
                    if (isRefresh) {
                        jsonObject.put("isrefresh", "1");
                    } else {
                        jsonObject.put("isrefresh", "0");
                    }
                    // headPending is cleared only when the head request succeeded.
                    if (result.getHeightErrno() == 0) {
                        headPending = false;
                    }
                    return jsonObject;
                }
            }).subscribeOn(rx.schedulers.Schedulers.io()).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).subscribe(headObserver);
        }
    }

    // One listener serves all three tab buttons; each case switches tab state and then makes the
    // failure frame follow loadedTabs for the newly selected tab.
    private void initFootClicks() {
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.ll_forum_detail_foot_left_feed:
                        // The full switch to the feed tab runs when coming from another tab once
                        // the start-up good list has loaded; before that, the else branch only
                        // swaps views and colours.
                        if (tabType != 1 && !feedsInitialized) {
                            if (guideLayout != null && guideLayout.isShown()) {
                                guideLayout.setVisibility(View.GONE);
                            }
                            showFeedGuide();
                            feedTabText.setTextColor(0xFF6C9ED6);
                            goodTabText.setTextColor(Color.GRAY);
                            moreTabText.setTextColor(Color.GRAY);
                            Glide.with(ForumDetailActivity.this).load(R.drawable.forum_detail_foot_button_dongtailan).dontAnimate().into(feedTabIcon);
                            Glide.with(ForumDetailActivity.this).load(R.drawable.forum_detail_foot_button_jing).dontAnimate().into(goodTabIcon);
                            Glide.with(ForumDetailActivity.this).load(R.drawable.forum_detail_foot_button_qita).dontAnimate().into(moreTabIcon);
                            // Opening the feed tab consumes the new feed count.
                            feedNewCount = 0;
                            // With the head still in view, the bar goes back to the transparent
                            // form without the title.
                            if (!headHidden) {
                                switchToTransparentBar();
                                hideTitleText();
                            }
                            // The tab being left fades out for 300 ms and is set GONE only when
                            // the animation ends, so it stays visible during the fade.
                            if (tabType == 2) {
                                com.daimajia.androidanimations.library.YoYo.with(com.daimajia.androidanimations.library.Techniques.FadeOut).duration(300L).withListener(new com.nineoldandroids.animation.AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationStart(com.nineoldandroids.animation.Animator animator) {

                                    }

                                    @Override
                                    public void onAnimationEnd(com.nineoldandroids.animation.Animator animator) {
                                        goodListLayout.setVisibility(View.GONE);
                                    }

                                    @Override
                                    public void onAnimationCancel(com.nineoldandroids.animation.Animator animator) {

                                    }
                                }).playOn(goodListLayout);
                            } else if (tabType == 3) {
                                com.daimajia.androidanimations.library.YoYo.with(com.daimajia.androidanimations.library.Techniques.FadeOut).duration(300L).withListener(new com.nineoldandroids.animation.AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationStart(com.nineoldandroids.animation.Animator animator) {

                                    }

                                    @Override
                                    public void onAnimationEnd(com.nineoldandroids.animation.Animator animator) {
                                        myInformationLayout.setVisibility(View.GONE);
                                    }

                                    @Override
                                    public void onAnimationCancel(com.nineoldandroids.animation.Animator animator) {

                                    }
                                }).playOn(myInformationLayout);
                            }
                            // The filter used by the last feed request is restored, so the list
                            // matches what was shown before leaving.
                            feedType = lastFeedType;
                            tabType = 1;
                            recyclerView.setVisibility(View.VISIBLE);
                            // A visible new badge overrides that with allfeeds and reloads from
                            // page 1.
                            if (feedNewBadge.isShown()) {
                                feedType = "allfeeds";
                                reloadFeeds();
                                feedNewBadge.setVisibility(View.GONE);
                            }
                            updateTabBadges();
                        } else {
                            if (feedsInitialized) {
                                if (goodListLayout != null) {
                                    goodListLayout.setVisibility(View.GONE);
                                }
                                recyclerView.setVisibility(View.VISIBLE);
                                feedTabText.setTextColor(0xFF6C9ED6);
                                goodTabText.setTextColor(Color.GRAY);
                                Glide.with(ForumDetailActivity.this).load(R.drawable.forum_detail_foot_button_dongtailan).dontAnimate().into(feedTabIcon);
                                Glide.with(ForumDetailActivity.this).load(R.drawable.forum_detail_foot_button_jing).dontAnimate().into(goodTabIcon);
                                hideTitleText();
                                switchToTransparentBar();
                            }
                        }
                        // Example: with loadedTabs " 1" and the frame hidden, choosing the feed
                        // tab shows it; with loadedTabs " 2" and the frame shown, choosing the
                        // feed tab hides it.
                        if (failedLoadView.isShown() && !loadedTabs.contains("1")) {
                            failedLoadView.setVisibility(View.GONE);
                        } else if (!failedLoadView.isShown() && loadedTabs.contains("1")) {
                            failedLoadView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case R.id.ll_forum_detail_foot_left_good:
                        // Tapping the good tab while on it does nothing but recheck the failure
                        // frame.
                        if (tabType != 2) {
                            showGoodTab();
                            updateTabBadges();
                        }
                        if (failedLoadView.isShown() && !loadedTabs.contains("2")) {
                            failedLoadView.setVisibility(View.GONE);
                        } else if (!failedLoadView.isShown() && loadedTabs.contains("2")) {
                            failedLoadView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case R.id.ll_forum_detail_foot_left_more:
                        // The card guide overlay belongs to the good tab, so it is hidden before
                        // the my-information tab opens.
                        if (guideLayout != null && guideLayout.isShown()) {
                            guideLayout.setVisibility(View.GONE);
                        }
                        if (tabType != 3) {
                            showMyInformationTab();
                            updateTabBadges();
                        }
                        if (failedLoadView.isShown() && !loadedTabs.contains("3")) {
                            failedLoadView.setVisibility(View.GONE);
                        } else if (!failedLoadView.isShown() && loadedTabs.contains("3")) {
                            failedLoadView.setVisibility(View.VISIBLE);
                        }
                        break;
                    default:
                        break;
                }
            }
        };
        feedTabLayout.setOnClickListener(onClickListener);
        goodTabLayout.setOnClickListener(onClickListener);
        moreTabLayout.setOnClickListener(onClickListener);
    }

    // Switches to the my-information tab: the head counters are hidden, tab colours change,
    // tabType becomes 3 before any load so the loaders and the Handler route results to this tab,
    // and the fragment is created or refreshed.
    private void showMyInformationTab() {
        hideHeadCounters();
        feedTabText.setTextColor(Color.GRAY);
        goodTabText.setTextColor(Color.GRAY);
        moreTabText.setTextColor(0xFF6C9ED6);
        Glide.with(this).load(R.drawable.forum_detail_foot_button_dongtai).dontAnimate().into(feedTabIcon);
        Glide.with(this).load(R.drawable.forum_detail_foot_button_jing).dontAnimate().into(goodTabIcon);
        Glide.with(this).load(R.drawable.forum_detail_foot_button_qita_b).dontAnimate().into(moreTabIcon);
        tabType = 3;
        // The opaque bar is applied unless it is already showing with the head scrolled away.
        if (!headHidden || !topBgImage.isShown()) {
            showHeadBackground();
            showTitleText();
        }
        if (myInformationFragment == null) {
            myInformationFragment = new ForumMyInformationFragment();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.fl_forum_detail_my_information, myInformationFragment);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                transaction.commitAllowingStateLoss();
            } else {
                transaction.commit();
            }
            // Non-members who are online get the empty content placeholder, posted 100 ms later
            // rather than called right after the commit; members, and anyone offline, get a load
            // that can fall back to the cache.
            if (!isEditor && !isManager && result.checkNetState(getApplicationContext())) {
                myInformationLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        myInformationFragment.showEmptyContent();
                    }
                }, 100L);
            } else {
                showDefaultLoadingDialog();
                reloadFeeds();
            }
        } else {
            // An existing fragment has its placeholder removed once the user is a member.
            if (isEditor || isManager) {
                myInformationFragment.hideEmptyContent();
            }
            // A visible count on the more tab means new messages: the list reloads from page 1
            // with auto load on; otherwise auto load is turned off and the current list stays.
            if (feedMoreLayout.isShown()) {
                goodFeedType = "upgradefeeds";
                myInformationFragment.setAutoLoad(true);
                showDefaultLoadingDialog();
                reloadFeeds();
            } else {
                myInformationFragment.setAutoLoad(false);
            }
        }
        myInformationLayout.setVisibility(View.VISIBLE);
        goodListLayout.setVisibility(View.GONE);
        com.daimajia.androidanimations.library.YoYo.with(com.daimajia.androidanimations.library.Techniques.FadeIn).duration(300L).playOn(myInformationLayout);
        // INVISIBLE rather than GONE keeps the feed list laid out and its scroll position intact
        // while the fragment covers it.
        recyclerView.setVisibility(View.INVISIBLE);
        if (feedMoreLayout.isShown()) {
            feedMoreLayout.setVisibility(View.GONE);
        }
    }

    // Switches to the good tab: tabType becomes 2 before any load, new good counts are consumed,
    // and the fragment is created on first use or refreshed when its badge or goodNeedRefresh asks
    // for it.
    public void showGoodTab() {
        feedTabText.setTextColor(Color.GRAY);
        goodTabText.setTextColor(0xFFF6746A);
        moreTabText.setTextColor(Color.GRAY);
        Glide.with(this).load(R.drawable.forum_detail_foot_button_dongtai).dontAnimate().into(feedTabIcon);
        Glide.with(this).load(R.drawable.forum_detail_foot_button_jingpinhong).dontAnimate().into(goodTabIcon);
        Glide.with(this).load(R.drawable.forum_detail_foot_button_qita).dontAnimate().into(moreTabIcon);
        goodNewCount = 0;
        tabType = 2;
        // The title is shown only after start-up, since during launch the head is not loaded yet.
        if (!headHidden || !topBgImage.isShown()) {
            showHeadBackground();
            if (feedsInitialized) {
                showTitleText();
            }
        }
        // First visit: the fragment is added and the first page of the upgradefeeds filter is
        // loaded.
        if (goodListFragment == null) {
            goodFeedType = "upgradefeeds";
            goodListFragment = new GoodListFragment();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.fl_forum_detail_good_list, goodListFragment);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                transaction.commitAllowingStateLoss();
            } else {
                transaction.commit();
            }
            showDefaultLoadingDialog();
            reloadFeeds();
            if (goodNewBadge.isShown()) {
                goodNewBadge.setVisibility(View.GONE);
            }
        } else {
            // Later visits keep the filter of the last good request unless a refresh is due, in
            // which case the filter, the fragment's filter control and its scroll position are
            // reset.
            goodFeedType = lastGoodFeedType;
            if (goodNewBadge.isShown() || goodNeedRefresh) {
                goodFeedType = "upgradefeeds";
                showDefaultLoadingDialog();
                reloadFeeds();
                goodListFragment.resetFilter();
                goodListFragment.listView.scrollTo(0, 0);
                goodNewBadge.setVisibility(View.GONE);
                goodNeedRefresh = false;
            }
        }
        goodListLayout.setVisibility(View.VISIBLE);
        myInformationLayout.setVisibility(View.GONE);
        com.daimajia.androidanimations.library.YoYo.with(com.daimajia.androidanimations.library.Techniques.FadeIn).duration(300L).playOn(goodListLayout);
        recyclerView.setVisibility(View.INVISIBLE);
        titleCountText.setVisibility(View.VISIBLE);
    }

    // Binds the bottom bar views and paints the feed tab as selected; initTopViews repaints it for
    // the good tab after setup.
    private void findFootViews() {
        feedTabLayout = (RelativeLayout) findViewById(R.id.ll_forum_detail_foot_left_feed);
        goodTabLayout = (RelativeLayout) findViewById(R.id.ll_forum_detail_foot_left_good);
        moreTabLayout = (RelativeLayout) findViewById(R.id.ll_forum_detail_foot_left_more);
        feedTabIcon = (ImageView) findViewById(R.id.iv_forum_detail_foot_left_feed);
        goodTabIcon = (ImageView) findViewById(R.id.iv_forum_detail_foot_left_good);
        moreTabIcon = (ImageView) findViewById(R.id.iv_forum_detail_foot_left_more);
        feedNewBadge = (ImageView) findViewById(R.id.iv_forum_detail_foot_left_feed_new);
        goodNewBadge = (ImageView) findViewById(R.id.iv_forum_detail_foot_left_good_new1);
        feedMoreText = (TextView) findViewById(R.id.iv_forum_detail_foot_left_feed_more);
        feedMoreLayout = (RelativeLayout) findViewById(R.id.rl_forum_detail_foot_left_feed_more);
        feedTabText = (TextView) findViewById(R.id.tv_forum_detail_foot_left_feed);
        goodTabText = (TextView) findViewById(R.id.tv_forum_detail_foot_left_good);
        moreTabText = (TextView) findViewById(R.id.tv_forum_detail_foot_left_more);
        feedTabText.setTextColor(getResources().getColor(R.color.newblue));
        Glide.with(this).load(R.drawable.forum_detail_foot_button_dongtailan).dontAnimate().into(feedTabIcon);
        Glide.with(this).load(R.drawable.forum_detail_foot_button_jing).dontAnimate().into(goodTabIcon);
    }

    public void setFeedType(String feedType) {
        this.feedType = feedType;
    }

    public void setGoodFeedType(String goodFeedType) {
        this.goodFeedType = goodFeedType;
    }

    public String getFeedType() {
        return feedType;
    }

    // Drives the top bar from the head's position while the feed list scrolls, shows the manager
    // guide when the head has mostly left the screen, and marks tip rows.
    private void initScrollListener() {
        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            int lastPosition;
            // Thresholds relative to the head's top: with a 1080 px wide screen at density 3 the
            // cover is 453 px, so hideStart is -(453 - 138) = -315 and showStart is -(453 + 30) =
            // -483.
            int hideStart = -((int) (getScreenWidth() * 0.42) - ActivityNavigator.dpToPx(ForumDetailActivity.this, 46.0F));
            int showStart = -((int) (getScreenWidth() * 0.42) + ActivityNavigator.dpToPx(ForumDetailActivity.this, 10.0F));
            // Local bar state so the fade animations only run when the head crosses a threshold,
            // not on every scroll event.
            boolean isHeadBackgroundShown = false;
            // Starts from the title's visibility at the time the listener is attached.
            boolean isTitleShown = titleCountText != null ? titleCountText.isShown() : false;
            LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getRecyclerView().getLayoutManager();
            // The manager guide fires once the head's bottom is above 340 dp from the list top.
            int guideOffset = ActivityNavigator.dpToPx(getApplicationContext(), 340.0F);

            @Override
            public void onScrollStateChanged(RecyclerView view, int newState) {
                super.onScrollStateChanged(view, newState);
                // When scrolling stops with the head top at or below showStart, the title and its
                // new dot are hidden.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    scrollX = recyclerView.getScrollX();
                    scrollY = recyclerView.getScrollY();
                    if (headView != null && headView.getTop() >= showStart) {
                        titleCountText.setVisibility(View.GONE);
                        titleNewBadge.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                super.onScrolled(view, dx, dy);
                // Only managers on the feed tab get this guide; showManagerGuide itself makes sure
                // it appears once.
                if (headView != null && headView.getBottom() < guideOffset
                        && tabType == 1 && isManager) {
                    showManagerGuide();
                }
                int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
                // The head is header row 0, so its position is only meaningful while row 0 or 1 is
                // the first visible one.
                if (firstVisibleItem < 2 && headView != null) {
                    int topViewTop = headView.getTop();
                    // Opaque bar below hideStart, transparent again above it; headHidden mirrors
                    // the result for the rest of the class.
                    if (topViewTop < hideStart && !isHeadBackgroundShown) {
                        isHeadBackgroundShown = showHeadBackground();
                        headHidden = true;
                    } else if (topViewTop > hideStart && isHeadBackgroundShown) {
                        isHeadBackgroundShown = switchToTransparentBar();
                        headHidden = false;
                    }
                    // Past showStart the title appears and the description collapses to two lines
                    // if it is not collapsed yet.
                    if (topViewTop < showStart) {
                        isTitleShown = showTitleText();
                        if (!isDescriptionExpanded) {
                            showDescriptionExpand();
                        }
                    } else if (topViewTop >= showStart) {
                        isTitleShown = hideTitleText();
                    }
                }
                if (showFeedTip || showGoodTip) {
                    // Marks one row per two positions scrolled; with maxOffset 3, first visible
                    // positions 4, 6 and 8 mark rows 0, 2 and 4, and reaching 10 ends the tips.
                    if (lastPosition != firstVisibleItem && firstVisibleItem % 2 == 0 && firstVisibleItem > 2) {
                        if (firstVisibleItem < maxOffset * 2 + 4 && (showFeedTip || showGoodTip)) {
                            dataList.get(firstVisibleItem - 4).put("is_show", 1);
                            feedAdapter.notifyDataSetChanged();
                        } else {
                            showFeedTip = false;
                            showGoodTip = false;
                        }
                    }
                    lastPosition = firstVisibleItem;
                }
            }
        });
    }

    // Returns false so the scroll listener can store the title state in one step.
    private boolean hideTitleText() {
        titleCountText.setVisibility(View.GONE);
        return false;
    }

    // Showing the title also refreshes the tab badges, since the title dot depends on the title
    // being visible.
    private boolean showTitleText() {
        titleCountText.setVisibility(View.VISIBLE);
        updateTabBadges();
        return true;
    }

    /**
     * @return 返回更新后的隐藏标记状态
     */
    private boolean switchToTransparentBar() {
        // Transparent bar: x-variant back and menu icons, solid top image faded out over 300 ms,
        // foggy image and title label shown, placeholder removed.
        backButton.setImageResource(R.drawable.forum_detail_xback);
        threadButton.setBackgroundResource(R.drawable.user_home_xmore);
        com.daimajia.androidanimations.library.YoYo.with(com.daimajia.androidanimations.library.Techniques.FadeOut).duration(300L).playOn(topBgImage);
        topFoggyImage.setVisibility(View.VISIBLE);
        titlePlaceholder.setVisibility(View.GONE);
        titleCountText.setVisibility(View.VISIBLE);
        return false;
    }

    // Opaque bar: normal back and menu icons, solid top image faded in, placeholder shown and the
    // title label kept INVISIBLE so it still takes its space; returns true for the listener's
    // state.
    private boolean showHeadBackground() {
        backButton.setImageResource(R.drawable.forum_detail_back);
        threadButton.setBackgroundResource(R.drawable.user_home_more);
        topFoggyImage.setVisibility(View.GONE);
        com.daimajia.androidanimations.library.YoYo.with(com.daimajia.androidanimations.library.Techniques.FadeIn).duration(300L).playOn(topBgImage);
        topBgImage.setVisibility(View.VISIBLE);
        titlePlaceholder.setVisibility(View.VISIBLE);
        titleCountText.setVisibility(View.INVISIBLE);
        return true;
    }

    // Puts the list back at row position and resets the bar over it: transparent with the title
    // hidden when a head of headHeight px sits under the bar, as at the top of the list.
    private void showTransparentBar(int position, int headHeight) {
        recyclerView.scrollToPosition(position);
        if (headHeight > 0) {
            switchToTransparentBar();
            hideTitleText();
        }
    }

    // Creates the main-thread Handler that receives every list, polling, join and exit result;
    // what picks the kind of result and arg1 names the sub-request when what is 1.
    private void initHandler() {
        handler = new Handler() {
            @SuppressLint("NewApi")
            @Override
            public void handleMessage(Message msg) {
                @SuppressWarnings("unused")
                Message message = obtainMessage();
                // Empty results: 4 comes from the feed tab and 3 from the good and my-information
                // tabs, and each tab builds its own empty state.
                if (msg.what == 4 || msg.what == 3) {
                    if (tabType == 1) {
                        feedAdapter.clear();
                        recyclerView.setAdapter(feedAdapter);
                        dataList.clear();
                        List<Map<String, Object>> showTypeList = new ArrayList<>();
                        // The digest filter adds a title row above the empty row and shows the
                        // poster controls to managers; the empty row carries the tab and the
                        // manager flag for the adapter to render.
                        if (feedType.equals("digestformod_all") || goodFeedType.equals("digestformod_all")) {
                            feedAdapter.setShowPoster(isManager);
                            Map<String, Object> titleItem = new HashMap<>();
                            titleItem.put("type", "title");
                            showTypeList.add(titleItem);
                        }
                        Map<String, Object> emptyItem = new HashMap<>();
                        emptyItem.put("type", "empty");
                        emptyItem.put("showtype", tabType);
                        emptyItem.put("ismanage", isManager ? 1 : 0);
                        showTypeList.add(emptyItem);
                        dataList.addAll(showTypeList);
                        feedAdapter.addAll(dataList);
                        // Load-more is paused so the footer does not request pages for an empty
                        // list.
                        feedAdapter.pauseMore();
                        feedAdapter.notifyDataSetChanged();
                    } else if (tabType == 2) {
                        try {
                            goodListFragment.showEmptyState();
                            // An empty good list also counts as the first good result, ending the
                            // start-up state of the feed tab button.
                            if (feedsInitialized) {
                                feedsInitialized = false;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (tabType == 3) {
                        try {
                            // Here msg.obj is the my-information data object, passed with the
                            // replace flag off before the empty guide is shown.
                            myInformationFragment.loadMyInformation((JSONObject) msg.obj, false, myInfoPage, myInfoMaxPage);
                            myInformationFragment.showEmptyGuide();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else if (msg.what == 5) {
                    if (tabType == 1) {
                        // With the head loaded, the feed tab shows a title row and an empty row
                        // flagged failedtoload inside the list, so the head stays visible;
                        // otherwise the full-screen frame is used.
                        if (!feedLoaded && oldAllCount <= 1) {
                            if (!headPending) {
                                feedAdapter.clear();
                                recyclerView.setAdapter(feedAdapter);
                                dataList.clear();
                                List<Map<String, Object>> showTypeList = new ArrayList<>();
                                Map<String, Object> titleItem = new HashMap<>();
                                titleItem.put("type", "title");
                                showTypeList.add(titleItem);
                                Map<String, Object> emptyItem = new HashMap<>();
                                emptyItem.put("type", "empty");
                                emptyItem.put("showtype", tabType);
                                emptyItem.put("failedtoload", "1");
                                showTypeList.add(emptyItem);
                                dataList.addAll(showTypeList);
                                feedAdapter.addAll(dataList);
                                feedAdapter.notifyDataSetChanged();
                                feedAdapter.pauseMore();
                            } else {
                                showLoadFailed();
                            }
                        }
                        recyclerView.setHaveNetState(false);
                    } else if (tabType == 2) {
                        if (!goodLoaded && goodPage <= 1) {
                            showLoadFailed();
                        }
                        goodListFragment.setNetworkState(false);
                    } else if (tabType == 3) {
                        if (myInfoPage <= 1) {
                            showLoadFailed();
                        }
                        myInformationFragment.setHaveNetState(false);
                    }
                    showToast(result.getErrstr());
                    result.setError();
                } else if (msg.what == 2) {
                    recyclerView.setHaveNetState(true);
                    if (tabType == 1) {
                        // A header requested by parseFeedMessage is added once, before the adapter
                        // is reattached.
                        if (pendingHeadUpdate) {
                            if (!headAdded) {
                                initHeadView();
                                headAdded = true;
                            }
                            pendingHeadUpdate = false;
                        }
                        recyclerView.setAdapter(feedAdapter);
                        titleCountText.setText(forumName);
                        // After the first load, a result carrying an error returns here without
                        // touching the rows.
                        if (!result.isRight() && !isFirstLoad) {
                            return;
                        }
                        try {
                            @SuppressWarnings("unchecked")
                            List<Map<String, Object>> dates = (List<Map<String, Object>>) msg.obj;
                            if (dates == null) {
                                return;
                            }
                            dataList.clear();
                            dataList.addAll(dates);
                            feedAdapter.clear();
                            feedAdapter.addAll(dataList);
                            feedAdapter.notifyDataSetChanged();
                            // Guides follow the role: the digest guide for the digest filter, the
                            // manager guide for managers without a topic card, and the feed guide
                            // for non-members; each one appears once.
                            if (feedType != null && feedType.equals("digestformod_all")) {
                                showDigestGuide();
                            }
                            if (isManager && !hasTopicDetail && tabType == 1) {
                                showManagerGuide();
                            }
                            if (!isEditor && !isManager) {
                                showFeedGuide();
                            }
                            // After a reload, an opaque bar is switched back to the transparent
                            // one.
                            if (needsTopRefresh) {
                                needsTopRefresh = false;
                                if (titlePlaceholder.isShown()) {
                                    switchToTransparentBar();
                                    hideTitleText();
                                }
                            }
                            // Within this branch tabType is 1, so only a feed max_page of 0 stops
                            // load-more.
                            if ((tabType == 1 && (feedMaxPage == 0))
                                    || (tabType == 2 && (goodMaxPage == 0))
                                    || (tabType == 3 && (myInfoMaxPage == 0))) {
                                feedAdapter.stopMore();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (tabType == 2) {
                        try {
                            @SuppressWarnings("unchecked")
                            List<Map<String, Object>> dates = (List<Map<String, Object>>) msg.obj;
                            // The first good result also shows the first-visit card guide.
                            showCardGuide(dates);
                            goodListShown = true;
                            // The true flag makes the fragment show this page as a fresh list;
                            // finishLoading follows when there are no more pages.
                            goodListFragment.showList(dates, true, goodPage, goodMaxPage);
                            needsTopRefresh = false;
                            if (goodMaxPage == 0) {
                                goodListFragment.finishLoading();
                            }
                            if (feedsInitialized) {
                                feedsInitialized = false;
                            }
                            goodListFragment.setNetworkState(true);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (tabType == 3) {
                        try {
                            myInfoShown = true;
                            // The true flag marks this as a first-page result for the
                            // my-information list.
                            myInformationFragment.loadMyInformation((JSONObject) msg.obj, true, myInfoPage, myInfoMaxPage);
                            myInformationFragment.setHaveNetState(true);
                            needsTopRefresh = false;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else if (msg.what == 1) {
                    if (msg.arg1 == 1) {
                        if (msg.obj != null) {
                            JSONObject jObject = (JSONObject) msg.obj;
                        }
                    } else if (msg.arg1 == 3) {
                        if (msg.obj != null) {
                            JSONObject jObject = (JSONObject) msg.obj;
                            try {
                                if (jObject.getInt("errno") == 0) {
                                    RightToast.makeRightToast(getApplicationContext(), jObject.getString("errstr"), Toast.LENGTH_SHORT).show();
                                    feedAdapter.notifyDataSetChanged();
                                    AppLog.log(tag, "存储isUpdate");
                                    prefs.edit().putBoolean("isMyHomeDataUpdated", true).apply();
                                } else {
                                    CustomDialogToast.makeCustomToast(getApplicationContext(), jObject.getString("errstr"), 0, Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            CustomDialogToast.makeCustomToast(getApplicationContext(), "加入失败", 0, Toast.LENGTH_SHORT).show();
                        }
                    } else if (msg.arg1 == 8) {//上拉加载更多
                        if ((tabType == 1 && (feedMaxPage == 0))
                                || (tabType == 2 && (goodMaxPage == 0))
                                || (tabType == 3 && (myInfoMaxPage == 0))) {
                            feedAdapter.stopMore();
                        }
                        if (msg.obj != null) {
                            JSONObject jObject = (JSONObject) msg.obj;
                            try {
                                result.setErrno(jObject.getInt("errno"));
                                if (result.isRight()) {
                                    if (tabType == 3) {
                                        try {
                                            // My-information pages go to the fragment with the
                                            // replace flag off so they are appended.
                                            myInformationFragment.loadMyInformation(jObject.getJSONObject("data"), false, myInfoPage, myInfoMaxPage);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    } else {
                                        JSONArray jArray = jObject.getJSONObject("data").getJSONArray("feedlist");
                                        List<Map<String, Object>> list = null;
                                        // An empty feedlist leaves list null, which is what gets
                                        // passed on.
                                        if (jArray != null && jArray.length() > 0) {
                                            list = JsonUtils.jsonArrayToList(ForumDetailActivity.this, jArray);
                                        }
                                        if (tabType == 1) {
                                            if (feedAdapter != null) {
                                                feedAdapter.addAll(list);
                                                feedAdapter.notifyDataSetChanged();
                                            }
                                        } else {
                                            try {
                                                goodListFragment.showList(list, false, goodPage, goodMaxPage);
                                                if (goodMaxPage == 0) {
                                                    goodListFragment.finishLoading();
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    } else if (msg.arg1 == 9) {
                        if (msg.obj != null) {
                            JSONObject jObject = (JSONObject) msg.obj;
                            try {
                                result.setErrno(jObject.getInt("errno"));
                                if (result.isRight()) {
                                    JSONObject jObjectTop = jObject.getJSONObject("top_stopic");
                                    if (lastTopTitle != null && !jObjectTop.getString("title").equals(lastTopTitle)) {
                                        parseFeedMessage(jObject, msg, true);
                                    }
                                    JSONArray jArray = jObject.getJSONArray("data");
                                    if (jArray != null && jArray.length() > 0) {
                                        List<Map<String, Object>> list = JsonUtils.jsonArrayToList(ForumDetailActivity.this, jArray);
                                        dataList.addAll(0, list);
                                    }
                                    feedAdapter.addAll(dataList);
                                    feedAdapter.notifyDataSetChanged();
                                    recyclerView.scrollToPosition(0);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    } else if (msg.arg1 == 100) {
                        AppLog.log("10秒钟消息得到了");
                        updateTabBadges();
                        // The new totals become the baseline: polls of 120, 125 and 127 feed posts
                        // give feedNewCount 0, then 5, and it stays 5 on the third poll until the
                        // feed tab clears it.
                        oldAllCount = newAllCount;
                        oldUpgradeCount = newUpgradeCount;
                        try {
                            final JSONObject jObject = (JSONObject) msg.obj;
                            if (jObject != null) {
                                applyCounts(jObject.getJSONObject("data").getInt("upgradecount"), jObject.getJSONObject("data").getInt("digestedcount"));
                                // When logoutisupgrade is "1", the level-up dialog is built once
                                // with the stars, credit and avatar from this response and shown
                                // if not already showing; its right button opens the
                                // my-information tab.
                                if (jObject.getJSONObject("data").get("logoutisupgrade").equals("1")) {
                                    if (levelUpDialog == null) {
                                        levelUpDialog = new LevelUpDialog(ForumDetailActivity.this, new LevelUpDialog.LevelUpListener() {
                                            @Override
                                            public void onLevelUpAction(View v) {
                                                switch (v.getId()) {
                                                    case R.id.bt_left:
                                                        levelUpDialog.dismiss();
                                                        break;
                                                    case R.id.bt_right:
                                                        levelUpDialog.dismiss();
                                                        showMyInformationTab();
                                                        reloadFeeds();
                                                        if (guideLayout != null) {
                                                            guideLayout.setVisibility(View.GONE);
                                                        }
                                                        break;
                                                    default:
                                                        break;
                                                }
                                            }
                                        }, jObject.getJSONObject("data").get("ustars").toString(), jObject.getJSONObject("data").get("credit").toString(), account.getAvatar());
                                    }
                                    if (!levelUpDialog.isShowing()) {
                                        levelUpDialog.show();
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (msg.arg1 == 200) {
                        try {
                            JSONObject jObject = (JSONObject) msg.obj;
                            if (jObject != null && (!jObject.isNull("errno") && !jObject.get("errno").toString().equals("0"))) {
                                CustomDialogToast.makeCustomToast(getApplicationContext(), jObject.getString("errstr"), 0, Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (msg.arg1 == 1001) {
                        try {
                            if (msg.arg2 == 0 || msg.arg2 == 1) {
                                joinButtonLayout.setClickable(true);
                                joinLoadingImage.clearAnimation();
                                joinLoadingImage.setVisibility(View.GONE);
                                if (msg.arg2 == 1) {
                                    showNetworkError(getApplicationContext());
                                    return;
                                }
                            }
                            JSONObject jObject = (JSONObject) msg.obj;
                            if (jObject.getInt("errno") == 0) {
                                if (tabType == 4) {
                                }
                                // The shown member count is only adjusted while it is below 1000.
                                if (headMemberText != null && userCount < 1000) {
                                    userCount++;
                                    headMemberText.setText("" + userCount);
                                }
                                prefs.edit().putBoolean("join_forum", true).apply();
                                isEditor = true;
                                // New members start at rank and credit "1" until fresh head data
                                // replaces them.
                                userRank = "1";
                                userCredit = "1";
                                onJoinedForum();
                                feedAdapter.setShowDigest(true);
                                feedAdapter.notifyDataSetChanged();
                                new LevelToastDialog(ForumDetailActivity.this,
                                        jObject.getJSONObject("data").get("credit").toString(),
                                        jObject.getJSONObject("data").get("ustars").toString(), account.getAvatar()).show();
                                // The in-memory head is marked as editor and the cached head is
                                // removed, so the next first start fetches it again.
                                if (forumHeadJson != null) {
                                    forumHeadJson.getJSONObject("userinfo").put("is_editor", "1");
                                }
                                appState.remove("ForumDetailActivity_Head" + account.getUid() + forumId);
                                if (myInformationFragment != null) {
                                    myInformationFragment.hideEmptyContent();
                                }
                                // On the my-information tab the fragment is dropped and rebuilt,
                                // so it loads member content instead of the placeholder.
                                if (tabType == 3) {
                                    myInformationLayout.removeAllViews();
                                    myInformationFragment = null;
                                    showMyInformationTab();
                                }
                                // Dropping the popup makes the next menu tap build it with the
                                // leave label.
                                threadPopup = null;
                            } else {
                                showToast(jObject.getString("errstr"));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (msg.arg1 == 1002) {
                        try {
                            JSONObject jObject = (JSONObject) msg.obj;
                            if (jObject == null) {
                                showNetworkError(getApplicationContext());
                            } else if (jObject.getInt("errno") == 0) {
                                exitDialog.dismiss();
                                if (tabType == 4) {
                                }
                                if (headMemberText != null && userCount < 1000) {
                                    userCount--;
                                    headMemberText.setText("" + userCount);
                                }
                                joinedLayout.setVisibility(View.GONE);
                                joinButtonLayout.setVisibility(View.VISIBLE);
                                // A collapsed description is restored to full text, since
                                // collapsing applies to members only.
                                if (isDescriptionExpanded) {
                                    descriptionText.setText(forumDescription);
                                }
                                isEditor = false;
                                feedAdapter.setShowDigest(false);
                                feedAdapter.notifyDataSetChanged();
                                prefs.edit().putBoolean("join_forum", false)
                                        .putString("exit_forum_name", forumName)
                                        .apply();
                                forumHeadJson.getJSONObject("userinfo").put("is_editor", "0");
                                appState.put("ForumDetailActivity_Head" + account.getUid() + forumId, forumHeadJson, 2592000);
                                // The push topic for this forum is dropped and the custom push
                                // preference reset, so the menu shows default push state.
                                com.xiaomi.mipush.sdk.MiPushClient.unsubscribe(getApplicationContext(), "forum" + forumId, null);
                                getSharedPreferences("push_setting" + account.getUid() + 0, MODE_PRIVATE).edit()
                                        .putInt("custom_made_all" + account.getUid() + forumId, 0).apply();
                                // The placeholder is shown after 50 ms, and only then is the
                                // fragment reference dropped, so the next visit builds a new one.
                                if (myInformationFragment != null) {
                                    myInformationLayout.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            myInformationFragment.showEmptyContent();
                                            myInformationFragment = null;
                                        }
                                    }, 50L);
                                }
                                threadPopup = null;
                            } else {
                                showToast(jObject.getString("errstr"));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (msg.arg1 == 1003) {
                    }
                }
                // Every message that does not return early ends by closing the loading dialog.
                dismissLoadingDialog();
            }
        };
    }

    // Writes the +N labels for positive counts; for example digested 0 and upgraded 3 shows only
    // the upgraded row and no divider. Nothing happens before the head views exist.
    private void applyCounts(int upgradeCount, int digestedCount) {
        if (myGoodCountText != null) {
            if (digestedCount > 0) {
                myDigestCountText.setText(getString(R.string.forum_detail_plus, String.valueOf(digestedCount)));
                digestCountLayout.setVisibility(View.VISIBLE);
            }
            if (upgradeCount > 0) {
                myGoodCountText.setText(getString(R.string.forum_detail_plus, String.valueOf(upgradeCount)));
                goodCountLayout.setVisibility(View.VISIBLE);
            }
            if (digestCountLayout.isShown() && goodCountLayout.isShown()) {
                myDividerView.setVisibility(View.VISIBLE);
            }
        }
    }

    // Hides both counter rows and the divider, skipped until the head views exist.
    private void hideHeadCounters() {
        if (myGoodCountText != null) {
            digestCountLayout.setVisibility(View.GONE);
            goodCountLayout.setVisibility(View.GONE);
            myDividerView.setVisibility(View.GONE);
        }
    }

    // Applies head data to the head view, inflating it on first use: the topic card on every call,
    // the forum info, avatars, join state and touch listener only when isrefresh is "0"; any JSON
    // error aborts the rest and leaves headPending as it was.
    private void applyForumHead(JSONObject jObjectHead) {
        try {
            if (headView == null) {
                initHeadView();
            }
            // newstopic is compared as text; "[]" means no topic, anything else is shown in the
            // card.
            if (!jObjectHead.getJSONObject("foruminfo").get("newstopic").toString().trim().equals("[]")) {
                if (!stopicInflated) {
                    stopicStub.inflate();
                    stopicInflated = true;
                }
                showCandidateCard(jObjectHead.getJSONObject("foruminfo"));
                hasTopicDetail = true;
            } else if (jObjectHead.getString("isrefresh").equals("1")) {
                if (!stopicInflated) {
                    stopicStub.inflate();
                    stopicInflated = true;
                }
                LinearLayout detialCandidate = (LinearLayout) headView.findViewById(R.id.ll_detail_candidate);
                detialCandidate.setVisibility(View.GONE);
            }
            if (jObjectHead.getString("isrefresh").equals("0")) {	//刷新时不改变head图标状态
                // Managers get the traffic line and the view-list dialog in place of the join
                // button.
                if (isManager) {
                    applyForumInfo(jObjectHead);
                    uvpvLayout.setVisibility(View.VISIBLE);
                    joinButtonLayout.setVisibility(View.GONE);
                    try {
                        final List<Map<String, Object>> viewList = JsonUtils.jsonArrayToList(this,
                                jObjectHead.getJSONObject("foruminfo").getJSONArray("viewlist"));
                        createViewListDialog(viewList);
                        headView.findViewById(R.id.bt_forum_detail_head_uvpv).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (viewListDialog == null) {
                                    createViewListDialog(viewList);
                                }
                                viewListDialog.show();
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    applyForumInfo(jObjectHead);
                }
                if (jObjectHead.getString("isrefresh").equals("0")) {
                    JSONArray friendsArray = jObjectHead.getJSONObject("foruminfo").getJSONArray("forumuserlist");
                    // Slots fill from the last needed one down; for example two users show avatar2
                    // and avatar1 and leave slots 3 and 4 as they are, while zero users hide the
                    // whole avatar row.
                    if (friendsArray.length() > 3) {
                        avatar4.setVisibility(View.VISIBLE);
                        ImageLoader2.loadImage(friendsArray.getJSONObject(3).getString("avatar"), avatar4, getApplicationContext(), R.drawable.ic_launcher_user_icon_y);
                    }
                    if (friendsArray.length() > 2) {
                        avatar3.setVisibility(View.VISIBLE);
                        ImageLoader2.loadImage(friendsArray.getJSONObject(2).getString("avatar"), avatar3, getApplicationContext(), R.drawable.ic_launcher_user_icon_y);
                    }
                    if (friendsArray.length() > 1) {
                        avatar2.setVisibility(View.VISIBLE);
                        ImageLoader2.loadImage(friendsArray.getJSONObject(1).getString("avatar"), avatar2, getApplicationContext(), R.drawable.ic_launcher_user_icon_y);
                    }
                    if (friendsArray.length() > 0) {
                        ImageLoader2.loadImage(friendsArray.getJSONObject(0).getString("avatar"), avatar1, getApplicationContext(), R.drawable.ic_launcher_user_icon_y);
                    } else {
                        avatarLayout.setVisibility(View.GONE);
                    }
                }
                titleCountText.setVisibility(View.GONE);
                titleNewBadge.setVisibility(View.GONE);
                initTouchListener();
                titlePlaceholder.setVisibility(View.GONE);
                // The join tap disables the button and spins until the arg1 1001 message arrives.
                joinButtonLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        try {
                            joinButtonLayout.setClickable(false);
                            joinLoadingImage.setVisibility(View.VISIBLE);
                            joinLoadingImage.startAnimation(createRotateAnimation());
                            joinForum();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                // Non-members see the join button; members and managers see their joined row
                // instead.
                if (!isEditor && !isManager) {
                    joinedLayout.setVisibility(View.GONE);
                    joinButtonLayout.setVisibility(View.VISIBLE);
                } else {
                    joinButtonLayout.setVisibility(View.GONE);
                    showJoinedInfo();
                }
            }
            // Reached only if nothing above threw.
            headPending = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Fills the joined row with the current account's avatar and name and a level badge: the
    // manager badge for managers, otherwise the badge for rank "1" to "5" plus the digest value;
    // any other rank leaves the badge image unchanged. Tapping the row opens the my-information
    // tab.
    private void showJoinedInfo() {
        joinedLayout.setVisibility(View.VISIBLE);
        ImageLoader2.loadImage(account.getAvatar(), myAvatarImage, getApplicationContext(), R.drawable.ic_launcher_user_icon_y);
        if (isManager) {
            ImageLoader2.loadImage(R.drawable.lv_shezhang1, myLevelImage, getApplicationContext());
        } else {
            if (userRank.equals("1")) {
                ImageLoader2.loadImage(R.drawable.lv1, myLevelImage, getApplicationContext());
            } else if (userRank.equals("2")) {
                ImageLoader2.loadImage(R.drawable.lv2, myLevelImage, getApplicationContext());
            } else if (userRank.equals("3")) {
                ImageLoader2.loadImage(R.drawable.lv3, myLevelImage, getApplicationContext());
            } else if (userRank.equals("4")) {
                ImageLoader2.loadImage(R.drawable.lv4, myLevelImage, getApplicationContext());
            } else if (userRank.equals("5")) {
                ImageLoader2.loadImage(R.drawable.lv5, myLevelImage, getApplicationContext());
            }
            myDigestValueText.setText(getString(R.string.forum_detail_digest_value, userCredit));
        }
        myUsernameText.setText(account.getUsername());
        joinedLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMyInformationTab();
                showHeadBackground();
                showTitleText();
            }
        });
    }

    // Fills the topic card from foruminfo (moderator name and avatar, topic icon and title) and
    // opens that topic's list on tap, with write access when the user is a member or manager; ids
    // that fail to parse are only printed.
    private void showCandidateCard(final JSONObject jObject) throws JSONException {
        LinearLayout detialCandidate = (LinearLayout) headView.findViewById(R.id.ll_detail_candidate);
        ImageView avatar = (ImageView) headView.findViewById(R.id.iv_forum_detail_avatar);
        TextView usernameText = (TextView) headView.findViewById(R.id.tv_forum_detail_username);
        ImageView stopicIcon = (ImageView) headView.findViewById(R.id.iv_forum_detail_stopic_icon);
        TextView stopicSubject = (TextView) headView.findViewById(R.id.tv_forum_detail_stopic_subject);
        usernameText.setText(jObject.get("modname").toString());
        ImageLoader2.loadImage(jObject.getJSONObject("newstopic").get("icon").toString(), stopicIcon, getApplicationContext(), R.drawable.ic_launcher_huatik);
        ImageLoader2.loadImage(jObject.get("modavatar").toString(), avatar, getApplicationContext(), R.drawable.ic_launcher_user_icon_y);
        stopicSubject.setText(jObject.getJSONObject("newstopic").get("title").toString());
        detialCandidate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    ActivityNavigator.openStopicList(ForumDetailActivity.this, Integer.parseInt(jObject.getJSONObject("newstopic").get("stopicid").toString()),
                            Integer.parseInt(jObject.getJSONObject("newstopic").get("fid").toString()),
                            isEditor || isManager);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        detialCandidate.setVisibility(View.VISIBLE);
    }

    // Shows the card guide overlay the first time a good list arrives; the preference is set to 1
    // on every call, so later calls skip the overlay.
    private void showCardGuide(List<Map<String, Object>> list) {
        if (prefs.getInt("card_guide_y2", 0) == 0) {
            guideLayout = (RelativeLayout) findViewById(R.id.rl_guide_y2);
            hideGuide = true;
            ImageView imageView = (ImageView) findViewById(R.id.iv_guide_y2);
            View view = findViewById(R.id.v_guide_y2);
            guideLayout.setVisibility(View.VISIBLE);
            // An empty click listener on the image absorbs taps so only the dim area closes the
            // guide.
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                }
            });
            ImageLoader2.loadImage(R.drawable.card_guide_y2, imageView, getApplicationContext());
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    guideLayout.setVisibility(View.GONE);
                    guideLayout = null;
                }
            });
        }
        prefs.edit().putInt("card_guide_y2", 1).apply();
    }

    public void hideFootCard() {
        if (guideLayout != null) {
            guideLayout.setVisibility(View.GONE);
        }
    }

    /**
     * 切换tab和刷新clear时同时操作，也在结束自动刷新时操作
     */
    private void updateTabBadges() {
        // Only shows badges, never hides them except the good dot on the good tab; for the tab in
        // view the count goes to the title dot instead of the tab dot, and only while the title is
        // visible.
        if (tabType == 1) {
            if (feedNewCount > 0 && titleCountText.isShown() && headHidden) {
                titleNewBadge.setVisibility(View.VISIBLE);
            }
            if (goodNewCount > 0) {
                ImageLoader2.loadImage(R.drawable.guide_circle_bg_r, goodNewBadge, getApplicationContext());
                goodNewBadge.setVisibility(View.VISIBLE);
            }
            if (newCount > 0) {
                feedMoreText.setText("" + newCount);
                feedMoreLayout.setVisibility(View.VISIBLE);
            }
        } else if (tabType == 2) {
            if (goodNewBadge.isShown()) {
                goodNewBadge.setVisibility(View.GONE);
            }
            if (feedNewCount > 0) {
                feedNewBadge.setVisibility(View.VISIBLE);
            }
            if (goodNewCount > 0 && titleCountText.isShown()) {
                titleNewBadge.setVisibility(View.VISIBLE);
            }
            if (newCount > 0) {
                feedMoreText.setText("" + newCount);
                feedMoreLayout.setVisibility(View.VISIBLE);
            }
        } else if (tabType == 3) {
            if (feedNewCount > 0) {
                feedNewBadge.setVisibility(View.VISIBLE);
            }
            if (goodNewCount > 0) {
                ImageLoader2.loadImage(R.drawable.guide_circle_bg_r, goodNewBadge, getApplicationContext());
                goodNewBadge.setVisibility(View.VISIBLE);
            }
            if (newCount > 0 && titleCountText.isShown()) {
                titleNewBadge.setVisibility(View.VISIBLE);
            }
        }
    }

    // Rebuilt from the current viewlist each time the head is applied.
    private void createViewListDialog(List<Map<String, Object>> list) {
        viewListDialog = new DataQuotaDialog(ForumDetailActivity.this, R.style.FootButtonDialog, list);
    }

    // Records the touch positions on the feed list
    private void initTouchListener() {
        // Returns false so the list still handles every touch.
        recyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        isTouchDown = true;
                        touchDownX = event.getX();
                        touchDownY = event.getY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        touchX = event.getX();
                        touchY = event.getY();
                        break;
                    default:
                        isTouchDown = false;
                        break;
                }
                return false;
            }
        });
    }

    // Marks isPulledUp when the returned offset is negative and clears it otherwise.
    public float calculatePullOffset(float start, float current) {
        float offset = current - start / 10.0F;
        if (offset < 0.0F) {
            if (!isPulledUp) {
                isPulledUp = true;
            }
        } else {
            isPulledUp = false;
        }
        return offset;
    }

    // True only when the head view's y is exactly 0; the head must already be inflated.
    final boolean isHeadAtTop() {
        return headView.getY() == 0.0F;
    }

    // Membership look for the head: hides the join button, collapses the description and fills the
    // joined row.
    private void onJoinedForum() {
        joinButtonLayout.setVisibility(View.GONE);
        showDescriptionExpand();
        showJoinedInfo();
    }

    // Shows the join guide once per install to non-members, positioned 400 ms later under the join
    // row so that row has been laid out.
    protected void showFeedGuide() {
        SharedPreferences sharedPreferences = getSharedPreferences("isFirstStart", MODE_PRIVATE);
        if (!sharedPreferences.getBoolean("isShowNewGuideInForumDetail", false) && !isEditor && !isManager) {
            final RelativeLayout guideRoot = (RelativeLayout) findViewById(R.id.rl_forum_detail_guide);
            final LinearLayout guideContent = (LinearLayout) findViewById(R.id.ll_forum_detail_guide);
            ImageView guideArrow = (ImageView) findViewById(R.id.iv_forum_detail_guide);
            Glide.with(this).load(R.drawable.guide_down_right).into(guideArrow);
            Glide.with(this).load(R.drawable.forum_detail_guide_jiaru)
                    .into((ImageView) findViewById(R.id.iv_forum_detail_guide_icon));
            guideRoot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    guideContent.setVisibility(View.GONE);
                    guideRoot.setVisibility(View.GONE);
                }
            });
            guideRoot.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The offset is the row's top plus 30 dp, minus 1 dp; at density 3 with a
                        // top of 450 px the margin is 450 + 90 - 3 = 537 px.
                        int top = headView.findViewById(R.id.ll_forum_detail_head_join_top).getTop();
                        int marginTop = ActivityNavigator.dpToPx(getApplicationContext(), 30.0F) + top;
                        ((RelativeLayout.LayoutParams) guideContent.getLayoutParams())
                                .setMargins(0, marginTop - ActivityNavigator.dpToPx(ForumDetailActivity.this, 1.0F), 0, 0);
                        guideContent.requestLayout();
                        guideContent.setVisibility(View.VISIBLE);
                        guideRoot.setVisibility(View.VISIBLE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, 400L);
            sharedPreferences.edit().putBoolean("isShowNewGuideInForumDetail", true).apply();
        }
    }

    // Shows the manager guide once; scrolling is stopped so the overlay lines up with the list,
    // and when the forum has no banner its tap chains into guide three.
    private void showManagerGuide() {
        SharedPreferences sharedPreferences = getSharedPreferences("isFirstStart", MODE_PRIVATE);
        if (!sharedPreferences.getBoolean("isShowNewGuideInForumDetailManager", false)) {
            recyclerView.stopScroll();
            final RelativeLayout guideLayout = (RelativeLayout) findViewById(R.id.rl_forum_detail_manager_guide);
            Glide.with(this).load(R.drawable.forum_detail_guide_manager_text)
                    .into((ImageView) findViewById(R.id.iv_manager_guide));
            Glide.with(this).load(R.drawable.forum_detail_guide_manager_img)
                    .into((ImageView) findViewById(R.id.iv_manager_guide_below));
            guideLayout.setVisibility(View.VISIBLE);
            guideLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    guideLayout.setVisibility(View.GONE);
                    if (bannerUrl.equals("")) {
                        showManagerGuideThree();
                    }
                }
            });
            sharedPreferences.edit().putBoolean("isShowNewGuideInForumDetailManager", true).apply();
        }
    }

    // Shows the digest guide once; a tap hides it.
    private void showDigestGuide() {
        SharedPreferences sharedPreferences = getSharedPreferences("isFirstStart", MODE_PRIVATE);
        if (!sharedPreferences.getBoolean("isShowNewGuideInForumDetailManager2", false)) {
            final LinearLayout guideLayout = (LinearLayout) findViewById(R.id.rl_forum_detail_manager_guide2);
            Glide.with(this).load(R.drawable.forum_detail_guide2_manager_text)
                    .into((ImageView) findViewById(R.id.iv_manager_guide2_above));
            Glide.with(this).load(R.drawable.forum_detail_guide2_manager_img)
                    .into((ImageView) findViewById(R.id.iv_manager_guide2));
            guideLayout.setVisibility(View.VISIBLE);
            guideLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    guideLayout.setVisibility(View.GONE);
                }
            });
            sharedPreferences.edit().putBoolean("isShowNewGuideInForumDetailManager2", true).apply();
        }
    }

    // Shows guide three once, placed against the cover height: with a 453 px cover at density 3
    // the text sits at 423 px and the marker at 408 px.
    private void showManagerGuideThree() {
        SharedPreferences sharedPreferences = getSharedPreferences("isFirstStart", MODE_PRIVATE);
        if (!sharedPreferences.getBoolean("isShowNewGuideInForumDetailManager3", false)) {
            final RelativeLayout guideLayout = (RelativeLayout) findViewById(R.id.rl_forum_detail_manager_guide3);
            ImageView guideText = (ImageView) findViewById(R.id.iv_manager_guide3);
            View guideValue = findViewById(R.id.v_manager_guide3);
            Glide.with(this).load(R.drawable.forum_detail_manager_guide_3).into(guideText);
            ((RelativeLayout.LayoutParams) guideText.getLayoutParams()).setMargins(0, coverLayout.getLayoutParams().height - ActivityNavigator.dpToPx(this, 10.0F), 0, 0);
            guideText.requestLayout();
            ((RelativeLayout.LayoutParams) guideValue.getLayoutParams()).setMargins(0, coverLayout.getLayoutParams().height - ActivityNavigator.dpToPx(this, 15.0F), 0, 0);
            guideValue.requestLayout();
            guideLayout.setVisibility(View.VISIBLE);
            guideLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    guideLayout.setVisibility(View.GONE);
                }
            });
            sharedPreferences.edit().putBoolean("isShowNewGuideInForumDetailManager3", true).apply();
        }
    }

    // Binds the top bar and the containers, sets up the list, and makes a tap on the title with
    // its new dot scroll the current tab to the top and reload it.
    private void bindViews() {
        titleCountText = (TextView) findViewById(R.id.menu_textview_num);
        titleNewBadge = (ImageView) findViewById(R.id.menu_textview_new);
        threadNewBadge = (ImageView) findViewById(R.id.iv_forum_detail_thread_new);
        footLayout = (LinearLayout) findViewById(R.id.rl_forum_detail_foot);
        menuBadgeLayout = (RelativeLayout) findViewById(R.id.rl_menu_textview_num);
        topFoggyImage = (ImageView) findViewById(R.id.iv_forum_detail_top_foggy);
        topBgImage = (ImageView) findViewById(R.id.iv_forum_detail_top_bg);
        titlePlaceholder = findViewById(R.id.v_forum_detail_title_placeholder);
        goodListLayout = (FrameLayout) findViewById(R.id.fl_forum_detail_good_list);
        myInformationLayout = (FrameLayout) findViewById(R.id.fl_forum_detail_my_information);
        searchLayout = (FrameLayout) findViewById(R.id.fl_forum_detail_search);
        failedLoadView = (FrameLayout) findViewById(R.id.empty_view_failed_to_load);
        topBgImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        titleCountText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (titleNewBadge.isShown()) {
                    titleNewBadge.setVisibility(View.GONE);
                    if (tabType == 1) {
                        if (showBanner) {
                            switchToTransparentBar();
                            hideTitleText();
                        }
                        recyclerView.scrollToPosition(0);
                    } else if (tabType == 2) {
                        goodFeedType = "upgradefeeds";
                        goodListFragment.resetFilter();
                        goodListFragment.listView.scrollTo(0, 0);
                    } else {
                        myInformationFragment.recyclerView.scrollToPosition(0);
                    }
                    showDefaultLoadingDialog();
                    reloadFeeds();
                }
            }
        });
        inflater = LayoutInflater.from(this);
        dataList = new ArrayList<Map<String, Object>>();
        // The menu layout from the base activity is hidden on this screen.
        menuLayout.setVisibility(View.INVISIBLE);
        recyclerView = (EasyRecyclerView) findViewById(R.id.xlv_forum_detail_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        threadButton = (ImageView) findViewById(R.id.iv_forum_detail_thread);
        threadButton.setOnClickListener(threadButtonListener);
    }

    // Reads the forum id and name extras and records the launching screen in topActivity and
    // topActivityId with a synchronous commit, which onStart compares on later starts.
    private String readForumExtras() {
        forumId = launchIntent.getIntExtra("fid", -1);
        String nameExtra = launchIntent.getStringExtra("name");
        // forum_name wins over name when both are present.
        String name = launchIntent.getStringExtra("forum_name") != null ? launchIntent.getStringExtra("forum_name") : nameExtra;
        try {
            String topActivity = launchIntent.getStringExtra("topActivity");
            prefs.edit().putString("topActivity", topActivity == null ? "" : topActivity)
                    .putString("topActivityId", "" + forumId).commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
        isMyCenter = launchIntent.getBooleanExtra("myCenter", false);
        return name;
    }

    // Runs the join request on a new thread and reports it as what 1, arg1 1001, with arg2 0 and
    // the response, or arg2 1 when the request throws.
    @SuppressLint("HandlerLeak")
    public void joinForum() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Message msg = Message.obtain(handler);
                try {
                    JSONObject object = new ApiClient(ForumDetailActivity.this).getEditor(forumId);
                    msg.arg1 = 1001;
                    msg.arg2 = 0;
                    msg.what = 1;
                    msg.obj = object;
                    msg.sendToTarget();
                } catch (Exception e) {
                    msg.arg1 = 1001;
                    msg.arg2 = 1;
                    e.printStackTrace();
                    msg.what = 1;
                    msg.sendToTarget();
                }
            }
        }).start();
    }

    // Loads the current tab: first-start cache for the default feed list, the one-shot good and
    // my-information caches, then the network page on a new thread, or the failure view when
    // offline with nothing shown.
    private void loadFeedData() {
        Message message = handler.obtainMessage();
        if (firstStart) {
            try {
                if (tabType == 1 && feedType.equals("allfeeds")) {
                    JSONObject object = appState.getJson("ForumDetailActivity_Data" + account.getUid() + forumId + tabType);
                    if (object != null) {
                        result.setError(0, "");
                        feedLoaded = true;
                        // An empty cached feed list ends the method here, before the other caches
                        // and the network request.
                        if (object.get("feedlist").toString().equals("[]")) {
                            message.what = 4;
                            return;
                        }
                        feedMaxPage = object.getInt("max_page");
                        List<Map<String, Object>> list = JsonUtils.jsonArrayToList(this, object.getJSONArray("feedlist"));
                        if (message.what != 3 && message.what != 4) {
                            message.what = 2;
                        }
                        message.obj = list;
                        message.sendToTarget();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } catch (Error e) {
                e.printStackTrace();
            }
        }
        loadGoodCache();
        loadMyInfoCache();
        if (!result.checkNetState(this)) {
            // && binds before ||, so each tab is judged by its own loaded flag; for example an
            // offline good tab with cached rows keeps them and only gets the offline state.
            if (!feedLoaded && tabType == 1 || !goodLoaded && tabType == 2 || !myInfoLoaded && tabType == 3) {
                showLoadFailed();
                showNetworkError(getApplicationContext());
            }
            recyclerView.setHaveNetState(false);
            dismissLoadingDialog();
        } else {
            if (!needsTopRefresh) {
            }
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Message msg = handler.obtainMessage();
                    JSONObject object = null;
                    try {
                        if (tabType == 1) {
                            // The pre-increment turns page 0 after a reset into request page 1.
                            object = new ApiClient(ForumDetailActivity.this).getFeedList(forumId, isMyCenter, loggedIn, ++feedPage, feedType);
                            result.setError(object.getInt("errno"), object.getString("errstr"));
                            lastFeedType = feedType;
                            // The return still runs the finally block, which keeps what 4 and
                            // sends the message.
                            if (object.getJSONObject("data").get("feedlist").toString().equals("[]")) {
                                msg.what = 4;
                                return;
                            }
                            object = object.getJSONObject("data");
                            // Only page 1 gets the title and upgraded thread rows in front.
                            if (feedPage == 1) {
                                object = addHeaderItems(object);
                            }
                            feedMaxPage = object.getInt("max_page");
                        } else if (tabType == 2) {
                            object = new ApiClient(ForumDetailActivity.this).getFeedList(forumId, isMyCenter, loggedIn, ++goodPage, goodFeedType);
                            result.setError(object.getInt("errno"), object.getString("errstr"));
                            lastGoodFeedType = goodFeedType;
                            if (object.getJSONObject("data").get("feedlist").toString().equals("[]")) {
                                msg.what = 3;
                                return;
                            }
                            object = object.getJSONObject("data");
                            goodMaxPage = object.getInt("max_page");
                        } else if (tabType == 3) {
                            object = new ApiClient(ForumDetailActivity.this).getNewsList(forumId, ++myInfoPage);
                            result.setError(object.getInt("errno"), object.getString("errstr"));
                            if (myInformationFragment != null) {
                                myInformationFragment.setAutoLoad(true);
                            }
                            object = object.getJSONObject("data");
                            // An empty my-information list still carries its data object for the
                            // fragment.
                            if (object.get("messagelist").toString().equals("[]")) {
                                msg.obj = object;
                                msg.what = 3;
                                return;
                            }
                            myInfoMaxPage = object.getInt("max_page");
                        } else {
                            object = null;
                        }
                        // List pages become rows in msg.obj and ask for the head to be added;
                        // my-information data is passed as is.
                        if (result.isRight()) {
                            if (tabType != 3) {
                                parseFeedMessage(object, msg, true);
                            } else {
                                msg.obj = object;
                            }
                        }
                    } catch (Exception e) {
                        // Any exception, from the request or from parsing, becomes what 5.
                        msg.what = 5;
                        e.printStackTrace();
                    } finally {
                        // Anything not marked empty or failed counts as rows.
                        if (msg.what != 3 && msg.what != 4 && msg.what != 5) {
                            msg.what = 2;
                        }
                        // Only the first page of each tab is cached
                        if (object != null) {
                            // Only the first page of the tab that is current when the request
                            // finishes is written under that tab's key.
                            if (tabType == 1 && feedPage == 1) {
                                appState.put("ForumDetailActivity_Data" + account.getUid() + forumId + tabType, object, 2592000);
                            } else if (tabType == 2 && goodPage == 1) {
                                appState.put("ForumDetailActivity_Good_Data" + account.getUid() + forumId + tabType, object, 2592000);
                            } else if (tabType == 3 && myInfoPage == 1) {
                                appState.put("ForumDetailActivity_My_Information" + account.getUid() + forumId + tabType, object, 2592000);
                            }
                        }
                        // After the first network answer, error results no longer replace the
                        // rows.
                        isFirstLoad = false;
                        msg.sendToTarget();
                    }
                }
            }).start();
        }
    }

    // Reads the cached first page of the my-information tab once, only while that tab is current,
    // and turns auto load off when the cache is used.
    private void loadMyInfoCache() {
        if (myInfoCacheEnabled && tabType == 3) {
            myInfoCacheEnabled = false;
            Message message = handler.obtainMessage();
            try {
                JSONObject object = appState.getJson("ForumDetailActivity_My_Information" + account.getUid() + forumId + tabType);
                if (object != null) {
                    myInfoLoaded = true;
                    if (object.get("messagelist").toString().equals("[]")) {
                        message.obj = object;
                        message.what = 3;
                    } else {
                        message.what = 2;
                        message.obj = object;
                    }
                    myInfoMaxPage = object.getInt("max_page");
                    message.sendToTarget();
                    if (myInformationFragment != null) {
                        myInformationFragment.setAutoLoad(false);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // Puts the title item and the upgraded thread in front of the feed list
    private JSONObject addHeaderItems(JSONObject object) throws JSONException {
        // Returns the same object with feedlist replaced: a title row, then the upgraded thread if
        // present, then the original rows; 10 feed rows plus an upgraded thread give 12 rows.
        JSONArray feedArray = object.getJSONArray("feedlist");
        JSONArray array = new JSONArray();
        JSONObject titleItem = new JSONObject();
        titleItem.put("type", "title");
        array.put(titleItem);
        // upgradethread comes as "{}" or "[]" when there is none; otherwise it is tagged
        // threadgrade and given the moderator's name, avatar and uid.
        if (!object.get("upgradethread").toString().equals("{}") && !object.get("upgradethread").toString().equals("[]")) {
            JSONObject upgradeThread = object.getJSONObject("upgradethread");
            upgradeThread.put("type", "threadgrade");
            upgradeThread.put("username", object.getJSONObject("foruminfo").get("modname").toString());
            upgradeThread.put("avatar", object.getJSONObject("foruminfo").get("modavatar").toString());
            upgradeThread.put("uid", object.getJSONObject("foruminfo").get("modid").toString());
            array.put(upgradeThread);
        }
        for (int i = 0; i < feedArray.length(); i++) {
            array.put(feedArray.get(i));
        }
        object.put("feedlist", array);
        return object;
    }

    // Converts feedlist into rows in message.obj, records whether the head should be added, and
    // refreshes maxOffset from the tip counts.
    private void parseFeedMessage(JSONObject object, Message message, boolean pendingHeadUpdate) throws JSONException {
        this.pendingHeadUpdate = pendingHeadUpdate;
        List<Map<String, Object>> list = JsonUtils.jsonArrayToList(this, object.getJSONArray("feedlist"));
        maxOffset = goodTipCount + feedTipCount;
        message.obj = list;
    }

    // Reads the cached first page of the good tab once, only for the default upgradefeeds filter
    // and while the good tab is current.
    public void loadGoodCache() {
        if (goodCacheEnabled && tabType == 2 && goodFeedType.equals("upgradefeeds")) {
            goodCacheEnabled = false;
            try {
                Message message = handler.obtainMessage();
                JSONObject object = appState.getJson("ForumDetailActivity_Good_Data" + account.getUid() + forumId + tabType);
                if (object != null) {
                    result.setError(0, "");
                    goodLoaded = true;
                    if (object.get("feedlist").toString().equals("[]")) {
                        message.what = 4;
                    } else {
                        goodMaxPage = object.getInt("max_page");
                        List<Map<String, Object>> list = JsonUtils.jsonArrayToList(this, object.getJSONArray("feedlist"));
                        if (message.what != 3 && message.what != 4) {
                            message.what = 2;
                        }
                        message.obj = list;
                        message.sendToTarget();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // Fetches the feed tab's first page through RxJava at start-up, in parallel with the good tab
    // shown first; errors become a what 5 message and success fills the adapter and adds the head
    // once.
    public void loadFeeds() {
        feedSubscription = rx.Observable.fromCallable(new Callable<List<Map<String, Object>>>() {
            @Override
            public List<Map<String, Object>> call() throws ApiException, JSONException {
                JSONObject object = new ApiClient(ForumDetailActivity.this)
                        .getFeedList(forumId, isMyCenter, loggedIn, ++feedPage, feedType);
                result.setError(object.getInt("errno"), object.getString("errstr"));
                JSONObject data = object.getJSONObject("data");
                if (feedPage == 1) {
                    data = addHeaderItems(data);
                }
                feedMaxPage = data.getInt("max_page");
                JSONArray feedArray = data.getJSONArray("feedlist");
                List<Map<String, Object>> list = JsonUtils.jsonArrayToList(ForumDetailActivity.this, feedArray);
                maxOffset = goodTipCount + feedTipCount;
                return list;
            }
        }).subscribeOn(rx.schedulers.Schedulers.io()).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new rx.Observer<List<Map<String, Object>>>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable throwable) {
                throwable.printStackTrace();
                handler.sendEmptyMessage(5);
            }

            @Override
            public void onNext(List<Map<String, Object>> list) {
                // Rows are shown only when errno is 0.
                if (result.isRight()) {
                    recyclerView.setHaveNetState(true);
                    if (!headAdded) {
                        initHeadView();
                        headAdded = true;
                    }
                    recyclerView.setAdapter(feedAdapter);
                    titleCountText.setText(forumName);
                    if (list != null) {
                        try {
                            dataList.clear();
                            dataList.addAll(list);
                            feedAdapter.clear();
                            feedAdapter.addAll(dataList);
                            feedAdapter.notifyDataSetChanged();
                            if (tabType == 1 && feedMaxPage == 0) {
                                feedAdapter.stopMore();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        titleCountText.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
    }

    // Back cancels polling; with the search panel open it resets and slides the panel out and
    // skips the superclass handling, so the panel closes instead of the screen.
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0 && refreshTimer != null) {
            AppLog.log(tag, "取消定时器...");
            refreshTask.cancel();
            refreshTimer.cancel();
        }
        if (keyCode == KeyEvent.KEYCODE_BACK && searchLayout.isShown()) {
            searchFragment.resetSearch();
            hideSearchPanel();
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    // Polling stops whenever the screen leaves the foreground.
    @Override
    protected void onPause() {
        super.onPause();
        if (refreshTimer != null) {
            AppLog.log(tag, "取消定时器...");
            refreshTask.cancel();
            refreshTimer.cancel();
        }
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
    }

    // The first resume comes right after onCreate, which already scheduled a timer, so only later
    // resumes build a new Timer and task.
    @Override
    protected void onResume() {
        resumeCount++;
        super.onResume();
        if (resumeCount > 1) {
            refreshTimer = new Timer();
            refreshTask = new RefreshTask();
            refreshTimer.schedule(refreshTask, 3000L, 60000L);
        }
    }

    // On starts after the first, applies changes that other screens left in preferences, then
    // clears each flag so it is handled once.
    @Override
    protected void onStart() {
        super.onStart();
        handleSplashIntent();
        if (!firstStart) {
            // A finish request clears its flag and closes the screen.
            if (prefs.getBoolean("isNeedFinishForumDetail", false)) {
                prefs.edit().remove("isNeedFinishForumDetail").apply();
                finish();
            }
            // When the recorded top screen is this class with this forum id, the record is cleared
            // and the screen finishes.
            if (prefs.getString("topActivity", "").equals("com.zenvivik.android.activitys.ForumDetailActivity")
                    && prefs.getString("topActivityId", "").equals("" + forumId)) {
                prefs.edit().putString("topActivity", "").putString("topActivityId", "").apply();
                finish();
            }
            // Login state is refreshed from the stored auth token on every return.
            loggedIn = prefs.getString("kaoder_auth", null) != null;
            try {
                // A join recorded under this forum's name marks the user as a member with starter
                // rank and credit; the head views are only updated once they exist.
                if (prefs.getBoolean("join_forum", false) &&
                        prefs.getString("join_forum_name", "").equals(forumName) && !isEditor) {
                    isEditor = true;
                    userRank = "1";
                    userCredit = "1";
                    if (joinButtonLayout != null) {
                        onJoinedForum();
                    }
                    feedAdapter.setShowDigest(true);
                    feedAdapter.notifyDataSetChanged();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // A pending post-success flag shows the long toast with the stored message once.
            if (prefs.getBoolean("thread_success", false)) {
                BigToast.makeBigToast(getApplicationContext(), "发布成功",
                        prefs.getString("thread_success_message", "已提交到审核区"), Toast.LENGTH_LONG).show();
                prefs.edit().putBoolean("thread_success", false).commit();
            }
            if (prefs.getBoolean("digest_success", false)) {
                digestCount++;
                if (digestTotalText != null) {
                    digestTotalText.setText("" + digestCount);
                }
                prefs.edit().putBoolean("digest_success", false).apply();
            }
            // The removed post is dropped from the current tab at removePosition; when row 0 of
            // the feed adapter has view type 0, the rows are only refreshed.
            if (prefs.getBoolean("remove_post_success", false)) {
                prefs.edit().remove("remove_post_success").apply();
                try {
                    if (tabType == 1) {
                        if (feedAdapter.getViewType(0) == 0) {
                            feedAdapter.notifyDataSetChanged();
                        } else {
                            feedAdapter.remove(removePosition);
                            feedAdapter.notifyDataSetChanged();
                        }
                    } else if (tabType == 2) {
                        goodListFragment.removeItem(removePosition);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (prefs.getBoolean("post_store_change", false)) {
                prefs.edit().putBoolean("post_store_change", false).apply();
                try {
                    JSONObject jObject = new JSONObject(prefs.getString("post_store_change_data", ""));
                    int num = 0;
                    // The first row with the matching tid is skipped and the second one gets the
                    // new is_store value; with tid 42 at rows 3 and 7, row 7 is updated.
                    for (int i = 0; i < dataList.size(); i++) {
                        if (dataList.get(i).containsKey("tid") && Integer.parseInt(dataList.get(i).get("tid").toString()) == jObject.getInt("tid")) {
                            if (0 == num) {
                                num++;
                                continue;
                            }
                            Map<String, Object> item = dataList.get(i);
                            item.put("is_store", jObject.getInt("is_store"));
                            dataList.remove(i);
                            dataList.add(i, item);
                            feedAdapter.notifyDataSetChanged();
                            break;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (prefs.getBoolean("CommentsList_change", false)) {
                prefs.edit().putBoolean("CommentsList_change", false).commit();
                try {
                    // The row index comes from forum_detail_position in app state, and the row is
                    // updated only if its tid matches; posts falls back to the count inside
                    // threadinfo.
                    int position = Integer.parseInt(appState.get("forum_detail_position").toString());
                    if (dataList.get(position).containsKey("tid") && Integer.parseInt(dataList.get(position).get("tid").toString()) == prefs.getInt("CommentsList_change_tid", 0)) {
                        Map<String, Object> item = dataList.get(position);
                        item.put("posts", prefs.getInt("CommentsListCount", Integer.parseInt(new JSONObject(item.get("threadinfo").toString()).get("posts").toString())));
                        item.put("subnum", prefs.getInt("CommentsListCount", 0));
                        String message = prefs.getString("CommentsListChangeContent", "");
                        dataList.remove(position);
                        dataList.add(position, item);
                        feedAdapter.notifyDataSetChanged();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // The non-short-circuit | evaluates both preference checks; either condition hides the
            // new card layout.
            if (newCardLayout != null && ((prefs.getInt("isnewcard", 0) == 0 ? true : false)
                    | (prefs.getInt("isnewcard3", 0) == 1 ? true : false))) {
                newCardLayout.setVisibility(View.GONE);
            }
        }
        // From here on, onStart runs the checks above on every start.
        firstStart = false;
    }

    public void setRemovePosition(int position) {
        removePosition = position;
    }

    public int getRemovePosition() {
        return removePosition;
    }

    // Handles a launch from the splash screen for a push: thread pushes open the post screen with
    // the tid; the extras are removed from the launch intent so a later onStart does not forward
    // again.
    private void handleSplashIntent() {
        if (getIntent().getBooleanExtra("is_from_splash", false) && getIntent().getStringExtra("forum_name") != null) {
            Intent originIntent = getIntent();
            getIntent().removeExtra("is_from_splash");
            Intent intent2 = new Intent();
            if (originIntent.getStringExtra("forum_name").equals("push")) {
                String type = originIntent.getStringExtra("push_type");
                intent2.putExtra("push_type", type);
                if (type.equals("thread")) {
                    intent2.putExtra("tid", originIntent.getIntExtra("tid", 0));
                    intent2.setClass(this, PostDetailActivity.class);
                }
                if (!type.equals("forumnotice")) {
                    intent2.putExtra("is_from_splash", true);
                    intent2.putExtra("forum_name", originIntent.getStringExtra("forum_name"));
                    originIntent.removeExtra("forum_name");
                    intent2.putExtra("fid", getIntent().getIntExtra("fid", 0));
                    startActivity(intent2);
                }
            }
        }
    }

    // The header returns the already inflated head view, so the same views stay bound to the
    // fields set in inflateHeadView.
    private void bindHeadAdapter() {
        feedAdapter.addHeader(new EasyAdapter.ItemView() {
            @Override
            public View onCreateView(ViewGroup parent) {
                return headView;
            }

            @Override
            public void onBindView(View view) {

            }
        });
    }

    // A card guide still open when leaving is recorded as seen.
    @Override
    protected void onStop() {
        if (guideLayout != null) {
            prefs.edit().putInt("card_guide_y2", 1).apply();
        }
        super.onStop();
    }

    // Inflates and registers the head once; headInitialized is set even if that throws, so a
    // failed attempt is not repeated.
    private void initHeadView() {
        if (!headInitialized && headView == null) {
            try {
                inflateHeadView();
                bindHeadAdapter();
            } catch (Exception e) {
                e.printStackTrace();
            }
            headInitialized = true;
        }
    }

    private void inflateHeadView() {
        // Inflating against a throwaway LinearLayout without attaching gives the root proper
        // layout params before it is handed to the adapter.
        headView = LayoutInflater.from(this).inflate(R.layout.activity_forum_detail2_item_head_short, new LinearLayout(this), false);
        uvpvLayout = (RelativeLayout) headView.findViewById(R.id.rl_forum_detail_head_uvpv);
        uvpvText = (TextView) headView.findViewById(R.id.tv_forum_detail_head_uvpv);
        joinButtonLayout = (RelativeLayout) headView.findViewById(R.id.bt_forum_detail_join);
        joinLoadingText = (TextView) headView.findViewById(R.id.tv_forum_detail_join_loading);
        joinLoadingImage = (ImageView) headView.findViewById(R.id.iv_forum_detail_join_loading);
        descriptionText = (TextView) headView.findViewById(R.id.tv_forum_detail_head_description);
        managerNameText = (TextView) headView.findViewById(R.id.tv_forum_detail_head_manager_name);
        forumNameText = (TextView) headView.findViewById(R.id.tv_forum_detail_head_forumname);
        headForumIcon = (ImageView) headView.findViewById(R.id.iv_forum_detail_head_forumicon);
        headForumIconText = (TextView) headView.findViewById(R.id.tv_forum_detail_head_forumicon);
        headJoinIcon = (ImageView) headView.findViewById(R.id.iv_forum_detail_head_joinicon);
        forumIconLayout = (RelativeLayout) headView.findViewById(R.id.rl_forum_detail_head_forumicon);
        coverImage = (ImageView) headView.findViewById(R.id.tv_forum_detail_head_forumicon_big);
        coverLayout = (RelativeLayout) headView.findViewById(R.id.rl_forum_detail_head_forumicon_big);
        memberCountText = (TextView) headView.findViewById(R.id.tv_forum_detail_head_goodcount);
        forumIconChangeLayout = (LinearLayout) headView.findViewById(R.id.ll_forum_detail_head_forumicon_chanage);
        forumIconAddLayout = (LinearLayout) headView.findViewById(R.id.ll_forum_detail_head_forumicon_add);
        stopicStub = (ViewStub) headView.findViewById(R.id.vs_forum_detail_stopic);
        avatarLayout = (RelativeLayout) headView.findViewById(R.id.rl_forum_detail_head_forumicon_avatar);
        avatar1 = (RoundedImageView) headView.findViewById(R.id.iv_forum_detail_head_avatar1);
        avatar2 = (RoundedImageView) headView.findViewById(R.id.iv_forum_detail_head_avatar2);
        avatar3 = (RoundedImageView) headView.findViewById(R.id.iv_forum_detail_head_avatar3);
        avatar4 = (RoundedImageView) headView.findViewById(R.id.iv_forum_detail_head_avatar4);
        joinedLayout = (RelativeLayout) headView.findViewById(R.id.rl_forum_detail_joined);
        myAvatarImage = (ImageView) headView.findViewById(R.id.iv_forum_detail_head_my_avatar);
        myLevelImage = (ImageView) headView.findViewById(R.id.iv_forum_detail_head_my_level);
        myUsernameText = (TextView) headView.findViewById(R.id.iv_forum_detail_head_my_username);
        myDigestValueText = (TextView) headView.findViewById(R.id.tv_forum_detail_head_my_digest_value);
        myDigestCountText = (TextView) headView.findViewById(R.id.tv_forum_detail_head_my_digest_count);
        myGoodCountText = (TextView) headView.findViewById(R.id.tv_forum_detail_head_my_good_count);
        digestCountLayout = (LinearLayout) headView.findViewById(R.id.ll_forum_detail_head_my_digest_count);
        goodCountLayout = (LinearLayout) headView.findViewById(R.id.ll_forum_detail_head_my_good_count);
        myDividerView = headView.findViewById(R.id.v_forum_detail_head_my);
    }

    // Closes every dialog, stops the pending RxJava callbacks, clears the handler's queue and
    // drops the handler, then swaps in an empty layout before the superclass teardown.
    @Override
    protected void onDestroy() {
        try {
            JoinDialogs.dismissAll();
            dismissDialog(cancelDialog);
            dismissDialog(menuDialog);
            dismissDialog(levelUpDialog);
            dismissDialog(informDialog);
            dismissDialog(viewListDialog);
            dismissDialog(coverDialog);
            dismissDialog(shareDialog);
            if (cacheSubscription != null) {
                cacheSubscription.unsubscribe();
            }
            if (netSubscription != null) {
                netSubscription.unsubscribe();
            }
            if (feedSubscription != null) {
                feedSubscription.unsubscribe();
            }
            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
                handler = null;
            }
            setContentView(R.layout.view_null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    // Restarts the current tab from page 1: offline with both caches consumed it only reports the
    // network error; otherwise it resets the tab's page and new count, refreshes the head on the
    // feed tab and loads.
    public void reloadFeeds() {
        try {
            if (!result.checkNetState(this) && !goodCacheEnabled && !myInfoCacheEnabled) {
                dismissLoadingDialog();
                showNetworkError(getApplicationContext());
                return;
            }
            if (titleNewBadge.isShown()) {
                titleNewBadge.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (tabType == 1) {
            feedPage = 0;
            feedNewCount = 0;
        } else if (tabType == 2) {
            goodPage = 0;
            goodNewCount = 0;
        } else if (tabType == 3) {
            myInfoPage = 0;
            newCount = 0;
        }
        // needsTopRefresh makes the next result reset the top bar state.
        pageOffset = 0;
        needsTopRefresh = true;
        if (tabType == 1) {
            loadForumHead(true);
        }
        loadFeedData();
    }

    // Requests the next page of the current tab on a new thread and always answers with what 1,
    // arg1 8; a failed request sends a null object, which the Handler skips.
    @Override
    public void onLoadMore() {
        if (tabType == 1) {
            loadingProgress.start();
        }
        if (!result.checkNetState(this)) {
            recyclerView.setHaveNetState(false);
        } else {
            // max_page is read as a flag here: 1 allows another request, 0 stops load-more.
            if ((tabType == 1 && feedMaxPage == 1)
                    || (tabType == 2 && goodMaxPage == 1)
                    || (tabType == 3 && myInfoMaxPage == 1)) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Message msg = Message.obtain(handler);
                        try {
                            JSONObject object = null;
                            if (tabType == 1) {
                                object = new ApiClient(ForumDetailActivity.this).getFeedList(forumId, isMyCenter, loggedIn, ++feedPage, feedType);
                                lastFeedType = feedType;
                                feedMaxPage = object.getJSONObject("data").getInt("max_page");
                            } else if (tabType == 2) {
                                object = new ApiClient(ForumDetailActivity.this).getFeedList(forumId, isMyCenter, loggedIn, ++goodPage, goodFeedType);
                                lastGoodFeedType = goodFeedType;
                                goodMaxPage = object.getJSONObject("data").getInt("max_page");
                            } else if (tabType == 3) {
                                object = new ApiClient(ForumDetailActivity.this).getNewsList(forumId, ++myInfoPage);
                                myInfoMaxPage = object.getJSONObject("data").getInt("max_page");
                            }
                            result.setErrno(object.getInt("errno"));
                            msg.obj = object;
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            msg.arg1 = 8;
                            msg.what = 1;
                            msg.sendToTarget();
                        }
                    }
                }).start();
            }
        }
    }

    // Share results go to the share library first; the rest handles the become-editor result and
    // the cover crop result with request code 1001.
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
        ActivityNavigator.dpToPx(this, 36.0F);
        // A success result marks the user as a member, updates the head and reloads the list.
        if (requestCode == R.id.adv01) {
            if (resultCode == R.id.adv02) {
                isEditor = true;
                userRank = "1";
                userCredit = "1";
                try {
                    onJoinedForum();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                feedAdapter.notifyDataSetChanged();
                showDefaultLoadingDialog();
                reloadFeeds();
                prefs.edit().putBoolean("join_forum", true).apply();
            } else if (resultCode == R.id.adv03) {
                AppLog.log("testUIActivity", "成为编辑失败了");
            }
        }
        if (requestCode == 1001 && data != null) {//裁剪头部封面图
            try {
                // A first cover switches the head from the small icon to a banner 42 percent of
                // the screen width tall, giving managers the change-cover dialog.
                if (!showBanner) {
                    showBanner = true;
                    coverLayout.getLayoutParams().height = (int) (getScreenWidth() * 0.42);
                    coverLayout.getLayoutParams().width = getScreenWidth();
                    coverLayout.requestLayout();
                    if (isManager) {
                        coverLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (coverDialog == null) {
                                    createCoverDialog();
                                }
                                coverDialog.show();
                            }
                        });
                    }
                    switchToTransparentBar();
                    hideTitleText();
                    forumIconLayout.setVisibility(View.GONE);
                    coverLayout.setVisibility(View.VISIBLE);
                }
                if (forumIconAddLayout.isShown()) {
                    forumIconAddLayout.setVisibility(View.GONE);
                    forumIconChangeLayout.setVisibility(View.VISIBLE);
                }
                ImageLoader2.loadImage(data.getStringExtra("banner"), coverImage, getApplicationContext());
                // The cached head and first feed page are removed so the next first start fetches
                // the new banner.
                appState.remove("ForumDetailActivity_Head" + account.getUid() + forumId);
                appState.remove("ForumDetailActivity_Data" + account.getUid() + forumId + 1);
                prefs.edit().putBoolean("ForumDetailActivity_Head", true).apply();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // Asks for confirmation before leaving, with a different warning for superusers; confirming
    // while online sends cancelEditor on a new thread, answered as what 1, arg1 1002, with a null
    // object on failure.
    @SuppressLint("HandlerLeak")
    protected void showExitForumDialog() {
        String message = isSuperuser ? "退出后,你将不再是本社牛人" : "退出后,你将无法继续关注本社的点点滴滴";
        exitDialog = new JoinForumDialog(ForumDetailActivity.this, R.style.ForumDetailDialog, new JoinForumDialog.JoinForumListener() {
            @Override
            public void onJoinAction(View v) {
                switch (v.getId()) {
                    case R.id.bt_left:
                        exitDialog.dismiss();
                        break;
                    case R.id.bt_right:
                        if (result.checkNetStateShowToast(getApplicationContext())) {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    Message msg = Message.obtain(handler);
                                    try {
                                        msg.obj = new ApiClient(ForumDetailActivity.this).cancelEditor(forumId);
                                    } catch (Exception e) {
                                        msg.obj = null;
                                        e.printStackTrace();
                                    } finally {
                                        msg.what = 1;
                                        msg.arg1 = 1002;
                                        msg.sendToTarget();
                                    }
                                }
                            }).start();
                        }
                        break;
                    default:
                        break;
                }
            }
        }, "确认退出" + forumName, message, "我再想想", "退出");
        exitDialog.show();
    }

    // Fills the head's static parts from foruminfo: traffic for managers, name, members, cover or
    // icon, moderator and description, plus the taps that open the member list.
    public void applyForumInfo(JSONObject jObject) throws JSONException {
        if (isManager) {
            uvpvText.setText(getString(R.string.forum_detail_today_traffic,
                    jObject.getJSONObject("foruminfo").getString("todayuv"),
                    jObject.getJSONObject("foruminfo").getString("todaypv")));
        }
        forumNameText.setText(jObject.getJSONObject("foruminfo").getString("name"));
        memberCountText.setText(getString(R.string.forum_detail_member, jObject.getJSONObject("foruminfo").getString("forumusers")));
        if (showBanner) {
            // An empty banner shows the blurred forum icon as cover, and managers get the
            // add-cover entry; with a banner, managers get the change-cover entry.
            if (jObject.getJSONObject("foruminfo").getString("banner").equals("")) {
                Glide.with(getApplicationContext()).load(jObject.getJSONObject("foruminfo").getString("icon")).centerCrop()
                        .bitmapTransform(new com.bumptech.glide.load.Transformation[]{new BlurTransformation(getApplicationContext())}).into(coverImage);
                coverImage.setScaleType(ImageView.ScaleType.FIT_XY);
                if (isManager) {
                    forumIconAddLayout.setVisibility(View.VISIBLE);
                    forumIconAddLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent i = new Intent(ForumDetailActivity.this, CropForumTopImage.class);
                            i.putExtra("fid", forumId);
                            startActivityForResult(i, 1001);
                        }
                    });
                }
            } else {
                ImageLoader2.loadImage(jObject.getJSONObject("foruminfo").getString("banner"), coverImage, getApplicationContext());
                if (isManager) {
                    forumIconChangeLayout.setVisibility(View.VISIBLE);
                    forumIconChangeLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent i = new Intent(ForumDetailActivity.this, CropForumTopImage.class);
                            i.putExtra("fid", forumId);
                            startActivityForResult(i, 1001);
                        }
                    });
                }
            }
            // Cover size follows screen width: 1080 px wide gives 453 px tall.
            coverLayout.getLayoutParams().height = (int) (getScreenWidth() * 0.42);
            coverLayout.getLayoutParams().width = getScreenWidth();
            coverLayout.requestLayout();
            if (isManager) {
                coverLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (coverDialog == null) {
                            createCoverDialog();
                        }
                        coverDialog.show();
                    }
                });
            }
        } else {
            coverLayout.setVisibility(View.GONE);
            forumIconLayout.setVisibility(View.VISIBLE);
            ImageLoader2.loadImage(jObject.getJSONObject("foruminfo").getString("icon"), headForumIcon, getApplicationContext());
            if (isManager) {
                ((RelativeLayout.LayoutParams) headForumIcon.getLayoutParams()).setMargins(0, ActivityNavigator.dpToPx(this, 53.0F), 0, 0);
                headForumIcon.requestLayout();
                headForumIconText.setVisibility(View.VISIBLE);
                headJoinIcon.setVisibility(View.VISIBLE);
            }
        }
        managerNameText.setText(getString(R.string.forum_detail_manager, jObject.getJSONObject("foruminfo").getString("modname")));
        replyToName = jObject.getJSONObject("foruminfo").getString("modname");
        forumDescription = jObject.getJSONObject("foruminfo").getString("description");
        descriptionText.setText(forumDescription);
        // For members the description collapses after its first layout, when its line count is
        // known.
        if (isEditor || isManager) {
            descriptionText.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (needsExpandCheck) {
                        needsExpandCheck = false;
                        showDescriptionExpand();
                    }
                }
            });
        }
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ForumDetailActivity.this, EditorList.class);
                intent.putExtra("fid", forumId);
                intent.putExtra("opentime", openTime);
                intent.putExtra("forumusers", "" + userCount);
                intent.putExtra("forumName", forumName);
                intent.putExtra("isManager", isManager);
                startActivity(intent);
                overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
            }
        };
        avatarLayout.setOnClickListener(onClickListener);
        forumNameText.setOnClickListener(onClickListener);
        memberCountText.setOnClickListener(onClickListener);
    }

    // Shortens a description longer than two lines and appends a "see more" hint
    private void showDescriptionExpand() {
        // Builds the collapsed text once, in a posted Runnable so the layout can supply line ends;
        // descriptions of two lines or fewer stay as they are.
        if (expandedDescription == null) {
            descriptionText.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (descriptionText.getLineCount() > 2) {
                        // Example: line one ends at 20 and line two at 38, so 40 - 38 = 2 is under
                        // 6 and the text is cut at 33 to make room for the tail; if line two ends
                        // at 25, 40 - 25 = 15 and the first 25 characters are kept with newlines
                        // removed.
                        int firstLine = forumDescription.substring(0, descriptionText.getLayout().getLineEnd(0)).length();
                        int secondLine = descriptionText.getLayout().getLineEnd(1);
                        String expandedString = (firstLine * 2) - secondLine < 6 ? forumDescription.substring(0, secondLine - 5)
                                : forumDescription.substring(0, secondLine).replaceAll("\\n", "");
                        expandedDescription = new SpannableStringBuilder(expandedString + "..." + "查看更多");
                        ClickableSpan clickableSpan = new ClickableSpan() {
                            @Override
                            public void onClick(View view) {

                            }

                            @Override
                            public void updateDrawState(TextPaint ds) {
                                super.updateDrawState(ds);
                                ds.setUnderlineText(false);
                                ds.setColor(android.support.v4.content.ContextCompat.getColor(getApplicationContext(), R.color.changgray));
                            }
                        };
                        // The span covers the ellipsis and hint and only sets grey with no
                        // underline; tapping the text toggles between full and collapsed.
                        expandedDescription.setSpan(clickableSpan, expandedString.length(), expandedDescription.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                        descriptionText.setText(expandedDescription);
                        isDescriptionExpanded = true;
                        descriptionText.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (isDescriptionExpanded) {
                                    descriptionText.setText(forumDescription);
                                    isDescriptionExpanded = false;
                                } else {
                                    descriptionText.setText(expandedDescription);
                                    isDescriptionExpanded = true;
                                }
                            }
                        });
                    }
                }
            }, 0L);
        } else {
            descriptionText.setText(expandedDescription);
        }
    }

    // Confirming opens the crop screen with request code 1001; hide keeps the dialog for the next
    // tap.
    private void createCoverDialog() {
        coverDialog = new CancelSubscribeDialog(ForumDetailActivity.this,
                R.style.ForumDetailDialog, "更换社封面", "确定", "取消",
                new CancelSubscribeDialog.DialogClickListener() {
                    @Override
                    public void onButtonClick(View v) {
                        switch (v.getId()) {
                            case R.id.bt_cannel_subscribe_cannel:
                                coverDialog.hide();
                                break;
                            case R.id.bt_cannel_subscribe_exit:
                                Intent intent = new Intent(ForumDetailActivity.this, CropForumTopImage.class);
                                intent.putExtra("fid", forumId);
                                startActivityForResult(intent, 1001);
                                coverDialog.hide();
                                break;
                            default:
                                break;
                        }
                    }
                });
    }

    // Reads forum and user fields into this activity and configures the adapter; it is called on
    // the IO thread by both head sources and throws if any listed field is missing.
    public void readForumInfo(JSONObject jObject) throws JSONException {
        forumName = jObject.getJSONObject("foruminfo").getString("name");
        forumTitle = forumName;
        forumIcon = jObject.getJSONObject("foruminfo").getString("icon");
        superuserCount = jObject.getJSONObject("foruminfo").getInt("superuser_count");
        openTime = jObject.getJSONObject("foruminfo").getString("opentime");
        userCount = Integer.parseInt(jObject.getJSONObject("foruminfo").getString("forumusers"));
        bannerUrl = jObject.getJSONObject("foruminfo").getString("banner");
        JSONObject jsonObject = jObject.getJSONObject("userinfo");
        userAvatar = jsonObject.getString("avatar");
        userRank = jsonObject.get("ustars").toString();
        userCredit = jsonObject.get("credit").toString();
        isManager = jsonObject.get("is_forum_manage").toString().equals("1");
        isEditor = jsonObject.get("is_editor").toString().equals("1");
        isSuperuser = jsonObject.get("is_superuser").toString().equals("1");
        isUpgrade = jsonObject.get("isupgrade").toString().equals("1");
        digestCount = jsonObject.getInt("digests");
        feedAdapter.setForumDescription(account.getUsername());
        feedAdapter.setShowDigest(isEditor);
        feedAdapter.setShowPoster(isManager);
        feedAdapter.setHandler(handler);
        feedAdapter.setForumName(forumName);
        // Integer division of the width left after 122 dp by 28 dp; 1080 px at density 3 gives
        // (1080 - 366) / 84 = 8.
        int requireWidth = (getScreenWidth() - ActivityNavigator.dpToPx(this, 122.0F)) / ActivityNavigator.dpToPx(this, 28.0F);
        feedAdapter.setViewMode(requireWidth);
        if (isEditor || isManager) {
            prefs.edit().putBoolean("push_setting_isJoin", true).apply();
        }
    }

    // Slides the panel out to the right over 400 ms and hides it once the animation ends.
    public void hideSearchPanel() {
        com.nineoldandroids.animation.ObjectAnimator hideSearch = com.nineoldandroids.animation.ObjectAnimator.ofFloat(searchLayout, "translationX", new float[]{0.0F, getScreenWidth()}).setDuration(400L);
        hideSearch.addListener(new com.nineoldandroids.animation.AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(com.nineoldandroids.animation.Animator animator) {

            }

            @Override
            public void onAnimationEnd(com.nineoldandroids.animation.Animator animator) {
                searchLayout.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(com.nineoldandroids.animation.Animator animator) {

            }
        });
        hideSearch.start();
    }

    // true toggles the soft keyboard; false hides it using the window token of the focused view.
    public void toggleKeyboard(boolean isShow) {
        if (isShow) {
            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
        } else {
            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
                    getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    // Shows the full-screen failure frame for the current tab, building its content and retry tap
    // on first use, and records the tab in loadedTabs.
    private void showLoadFailed() {
        if (failedLoadView.getChildCount() == 0) {
            View inflate = LayoutInflater.from(this).inflate(R.layout.empty_view_failed_to_load, null);
            inflate.findViewById(R.id.empty_view).setBackgroundColor(0xFFF5F5F5);
            failedLoadView.addView(inflate);
            failedLoadView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    failedLoadView.setVisibility(View.GONE);
                    loadedTabs = loadedTabs.replaceAll(String.valueOf(tabType), "");
                    if (tabType == 1) {
                        // Retry on the feed tab reloads the head if it had been applied; otherwise
                        // it scrolls the list to the top and resets the bar before loading the
                        // list again.
                        if (!headPending) {
                            loadForumHead(false);
                            showDefaultLoadingDialog();
                        } else if (headView != null) {
                            showTransparentBar(0, headView.getHeight());
                        } else {
                            showTransparentBar(0, 0);
                        }
                        loadFeedData();
                    } else {
                        showDefaultLoadingDialog();
                        reloadFeeds();
                    }
                }
            });
        }
        failedLoadView.setVisibility(View.VISIBLE);
        // When the head is shown on the feed tab the frame starts below it, so the head stays
        // visible above the failure message.
        if (!headPending && tabType == 1 && headView != null) {
            ((RelativeLayout.LayoutParams) failedLoadView.getLayoutParams()).setMargins(0, headView.getHeight(), 0, 0);
            failedLoadView.requestLayout();
        } else {
            ((RelativeLayout.LayoutParams) failedLoadView.getLayoutParams()).setMargins(0, 0, 0, 0);
            failedLoadView.requestLayout();
        }
        loadedTabs = loadedTabs + " " + tabType;
    }

    // Runs on the Timer thread: fetches the forum's post counts, posts the count update to the
    // Handler, and always sends an arg1 100 message afterward.
    private class RefreshTask extends TimerTask {
        /**
         * Records whether this run found a network connection; runs without one send nothing.
         */
        boolean isOkConnection = false;

        @Override
        public void run() {
            if (!result.checkNetState(getApplicationContext())) {
                AppLog.log(tag, "后台任务检查到网络故障...run方法就此终止");
                isOkConnection = false;
            } else {
                isOkConnection = true;
            }
            if (isOkConnection) {
                Message msg = Message.obtain(handler);
                JSONObject object = null;
                try {
                    object = new ApiClient(getApplicationContext()).getForumThreadCount(forumId);
                    final JSONObject data = object.getJSONObject("data");
                    // The counters are also reset on the UI thread, so they are updated there,
                    // ahead of the arg1 100 message.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                newAllCount = data.getInt("allfeedcount");
                                newUpgradeCount = data.getInt("upgradefeedcount");
                                newCount = data.getInt("newmessagecount");
                                // 判断新帖的数量（第二次请求的时候和以前的数量做比较）
                                if (oldAllCount == -1) {
                                    // The first poll sets the baseline, so both differences start
                                    // at 0.
                                    oldAllCount = newAllCount;
                                    oldUpgradeCount = newUpgradeCount;
                                }
                                // Counts are only recomputed while no earlier count is pending.
                                if (feedNewCount <= 0) {
                                    feedNewCount = newAllCount - oldAllCount;
                                }
                                if (goodNewCount <= 0) {
                                    goodNewCount = newUpgradeCount - oldUpgradeCount;
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Sent even when the request failed, with a null object, so the Handler still
                    // updates the badges and baselines.
                    msg.arg1 = 100;
                    msg.what = 1;
                    msg.obj = object;
                    msg.sendToTarget();
                }
            }
        }
    }
}
