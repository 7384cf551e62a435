/*
 * Shows one thread's digest entries and replies as two swipeable pages under a shared scrolling
 * header, and lets editors and managers recommend the thread and post replies or recommendation
 * reasons. onCreate binds views, builds the pager and then reads the intent, which picks the first
 * page to load. Each server call runs on an RxJava io thread and is observed on the main thread.
 * Those callbacks fill the header from the thread info, grow the list adapters page by page and
 * update the counters. The activity shares role flags, page counters, footState and isSendReason
 * across these callbacks, the click listeners and ReplyHandler, which applies a join result sent
 * back from the join dialog.
 */
package com.zenvivik.android.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.zenvivik.android.R;
import com.zenvivik.android.activitys.BaseActivity;
import com.zenvivik.android.adapter.DigestDetailAdapter;
import com.zenvivik.android.adapter.ReplyListAdapter3;
import com.zenvivik.android.adapter.ViewListPagerAdapter;
import com.zenvivik.android.appwidget.ApiClient;
import com.zenvivik.android.appwidget.ApiException;
import com.zenvivik.android.appwidget.ActivityNavigator;
import com.zenvivik.android.bean.Mresult;
import com.zenvivik.android.dialog.JoinDialogs;
import com.zenvivik.android.dialog.LevelToastDialog;
import com.zenvivik.android.emoji.FaceRelativeLayout;
import com.zenvivik.android.scrollablelayout.ScrollableLayout;
import com.zenvivik.android.util.ImageLoader2;
import com.zenvivik.android.util.JsonUtils;
import com.zenvivik.android.view.CustomDialogToast;
import com.zenvivik.android.view.PullableListView;
import com.nineoldandroids.animation.ObjectAnimator;

import rx.Observable;
import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements JoinForumListener so the face layout can ask this activity to open the join dialog
 * when a non-member tries to speak.
 */
public class DigestAndReply extends BaseActivity implements FaceRelativeLayout.JoinForumListener {

    private PullableListView digestList, replyList;
    private ViewPager pager;
    private ScrollableLayout scrollLayout;
    private View digestPage, replyPage, loadView;

    private TextView digestCountText, digestText, replyCountText, replyText, replyEmptyText;

    private RelativeLayout digestFootLayout, commentFootLayout, viewDownLayout;
    private View digestFootFoggy;

    private View digestCountLine, replyCountLine, speakFoggy;
    private LinearLayout digestCountLayout, replyCountLayout, replyFootView;

    /**
     * Each page number holds the last page requested: 0 before any request, 1 after the first. The
     * max-page values are the server's max_page, and 0 makes the list show its load-error footer.
     */
    private int digestPageNo = 0, digestMaxPage = 0, replyPageNo = 0, replyMaxPage = 0, forumId = 0, threadId = 0;
    /**
     * currentTab is 0 for the digest page and 1 for the reply page and is set only in
     * onPageSelected. footState is set to 0 after a successful join, 2 after a company pick and 5
     * after a plain recommendation, and the foot click tests it against 3 and 0.
     */
    private int currentTab = 0, userStars = 1, footState = 0, replyCount = 0;

    /**
     * When isSendReason is true, the next reply goes to the server as a reason (flag 1) instead of
     * a plain reply. scrolledFlag records whether the collapsed title is showing, so the fade runs
     * once for each crossing.
     */
    private boolean isSendReason, isEditor, isManager, scrolledFlag = false;

    private DigestDetailAdapter digestAdapter;
    private ReplyListAdapter3 replyAdapter;

    private ImageView digestFootGoodIcon, coverImage, digestFootLeftIcon, blueReasonIcon, footLoadingIcon;
    private TextView digestFootText, commentCountText, viewDownText, blueReasonText, subjectText, titleText;
    private EditText replyInput;
    private Button sendButton;
    private ImageButton faceButton;
    private FaceRelativeLayout faceLayout;
    private ReplyHandler replyHandler;
    private ViewListPagerAdapter pagerAdapter;
    /**
     * Shared by every request: the io-thread callable stores errno and errstr here, and the
     * main-thread onError reads errstr for its toast.
     */
    private Mresult result;
    private String forumName;
    private Intent intent;
    /**
     * Holds only the most recently started request. Each load, recommend or send overwrites it,
     * and onDestroy unsubscribes whatever it holds then.
     */
    private Subscription task;
    private FrameLayout failedView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_digest_and_reply);
        initTitleBar();
        bindHeaderViews();
        bindFooterViews();
        initPages();
        loadIntentData();
    }

    /**
     * Reads fid, tid and isSendReason (1 means true) from the intent, then either shows the
     * failure view when there is no network or starts the first load for the requested "type".
     */
    private void loadIntentData() {
        result = new Mresult();
        intent = getIntent();
        forumId = intent.getIntExtra("fid", 0);
        threadId = intent.getIntExtra("tid", 0);
        isSendReason = intent.getIntExtra("isSendReason", 0) == 1;
        replyHandler = new ReplyHandler(this);
        if (!result.checkNetStateShowToast(getApplicationContext())) {
            showNetworkError();
        } else {
            showDefaultLoadingDialog();
            // The pager starts on page 0 and setting page 0 fires no selection event, so the
            // digest load has to be started here directly.
            if (intent.getStringExtra("type").equals("digest")) {
                loadDigestPage();
            } else if (intent.getStringExtra("type").equals("reply")) {
                // Moving to page 1 fires onPageSelected(1). With no reply adapter yet, that
                // listener starts loadReplyPage and calls initReplyInput itself.
                pager.setCurrentItem(1);
                initReplyInput();
            }
        }
    }

    /**
     * Loads the next reply page for this thread. The first page also fills the header and the role
     * flags through bindThreadInfo. Later pages are appended to the existing adapter.
     */
    private void loadReplyPage() {
        task = Observable.fromCallable(new Callable<JSONObject>() {
            @Override
            public JSONObject call() throws ApiException, JSONException {
                JSONObject resultJson;
                // replyPageNo is pre-incremented on the io thread; onError steps it back when the
                // request fails. The first request asks for page 1, which is why "<= 1"
                // below means "first page".
                resultJson = new ApiClient(DigestAndReply.this).getReplyOneList(forumId, threadId, ++replyPageNo,
                        loggedIn);
                // errno and errstr are recorded before the JSON goes back, so a later failure on
                // the main thread can still toast the server's message.
                result.setError(resultJson.getInt("errno"), resultJson.getString("errstr"));
                return resultJson;
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<JSONObject>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                dismissLoadingDialog();
                // This runs before the step back. A failed first request has replyPageNo at 1, so
                // it shows the full-screen failure view. A failed page 3 only rolls the counter
                // back to 2, so the next load asks for page 3 again.
                if (replyPageNo <= 1) {
                    showNetworkError();
                }
                replyPageNo--;
                showToast(result.getErrstr());
                replyList.setHaveNetState(false);
            }

            @Override
            public void onNext(JSONObject jsonObject) {
                try {
                    dismissLoadingDialog();
                    if (jsonObject != null) {
                        replyList.setHaveNetState(true);
                        // Only the first page carries the header values worth binding. The face
                        // layout is enabled for input only when bindThreadInfo found the user to
                        // be an editor or a manager.
                        if (replyPageNo <= 1) {
                            bindThreadInfo(jsonObject);
                            faceLayout.setIsEditor(isEditor || isManager);
                            // Compares the text that bindThreadInfo just wrote from "posts". A
                            // count of "0" reveals the empty-reply message.
                            if (replyCountText.getText().toString().trim().equals("0")) {
                                replyEmptyText.setVisibility(View.VISIBLE);
                            }
                        }
                        replyMaxPage = jsonObject.getInt("max_page"); // 最大页码
                        // A manager who arrived in reason mode sees the manager's reason hint
                        // instead of the one set in initReplyInput.
                        if (isManager && isSendReason) {
                            replyInput.setHint(" 选入理由...");
                        }
                        List<Map<String, Object>> dataList = JsonUtils.jsonArrayToList(getApplicationContext(),
                                jsonObject.getJSONObject("data").getJSONArray("replylist"));
                        // The first successful page creates the adapter with manage controls and a
                        // filter built from the forum name and the current username. Later pages
                        // append to it.
                        if (replyAdapter == null) {
                            replyAdapter = new ReplyListAdapter3(DigestAndReply.this, dataList, forumId, threadId);
                            replyAdapter.setShowManage(true);
                            replyAdapter.setFilter(forumName, account.getUsername());
                            replyList.setAdapter(replyAdapter);
                        } else {
                            replyAdapter.appendItems(dataList);
                        }
                        replyAdapter.notifyDataSetChanged();
                        pagerAdapter.notifyDataSetChanged();
                        // max_page of 0 means the server reported no pages, so the list shows its
                        // error footer instead of a loading footer.
                        if (replyMaxPage == 0) {
                            replyList.showLoadError();
                        } else {
                            replyList.showLoading();
                        }
                        // loadView covers the pages until the first data arrives and is hidden
                        // once either list has loaded.
                        if (loadView.isShown()) {
                            loadView.setVisibility(View.GONE);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Mirrors loadReplyPage for the digest list, except that an empty digestlist array creates no
     * adapter and a parse failure on the main thread also shows the network error.
     */
    private void loadDigestPage() {
        // 请求摘要列表数据
        task = Observable.fromCallable(new Callable<JSONObject>() {
            @Override
            public JSONObject call() throws ApiException, JSONException {
                JSONObject resultJson;
                // Same paging rule as the reply list: pre-incremented, stepped back on failure,
                // first request is page 1.
                resultJson = new ApiClient(DigestAndReply.this)
                        .getDigestThreadList(forumId, threadId, ++digestPageNo);
                result.setError(resultJson.getInt("errno"), resultJson.getString("errstr"));
                return resultJson;
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<JSONObject>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                dismissLoadingDialog();
                // Tested before the decrement, so a failure on the first page shows the failure
                // view, while a failure on a later page only rolls the counter back for a retry.
                if (digestPageNo <= 1) {
                    showNetworkError();
                }
                digestPageNo--;
                showToast(result.getErrstr());
                digestList.setHaveNetState(false);
            }

            @Override
            public void onNext(JSONObject jsonObject) {
                try {
                    dismissLoadingDialog();
                    if (jsonObject != null) {
                        digestList.setHaveNetState(true);
                        if (digestPageNo <= 1) {
                            bindThreadInfo(jsonObject);
                        }
                        digestMaxPage = jsonObject.getInt("max_page"); // 最大页码
                        JSONArray jsonArray = jsonObject.getJSONObject("data").getJSONArray("digestlist");
                        // An empty array leaves digestAdapter null. This can happen on the very
                        // first page, which is why the notify below is guarded.
                        if (jsonArray != null && jsonArray.length() > 0) {
                            List<Map<String, Object>> dataList = JsonUtils.jsonArrayToList(DigestAndReply.this, jsonArray);
                            if (digestAdapter == null) {
                                // The adapter takes the forum name straight from foruminfo in this
                                // response, because forumName is set only by bindThreadInfo on the
                                // first page.
                                digestAdapter = new DigestDetailAdapter(DigestAndReply.this, dataList, account,
                                        forumId, jsonObject.getJSONObject("data").getJSONObject("foruminfo").get("name").toString());
                                digestList.setAdapter(digestAdapter);
                            } else {
                                digestAdapter.appendItems(dataList);
                            }
                        }
                        if (digestAdapter != null) {
                            digestAdapter.notifyDataSetChanged();
                        }
                        pagerAdapter.notifyDataSetChanged();
                        if (digestMaxPage == 0) {
                            digestList.showLoadError();
                        } else {
                            digestList.showLoading();
                        }
                        if (loadView.isShown()) {
                            loadView.setVisibility(View.GONE);
                        }
                    }
                } catch (Exception e) {
                    // Any exception while binding (a missing key, a bad number) lands here. The
                    // first page gets the full failure view, and every page also gets the context
                    // overload of showNetworkError.
                    if (digestPageNo <= 1) {
                        showNetworkError();
                    }
                    showNetworkError(getApplicationContext());
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Fills the header from data.threadinfo and reads the user's roles and stars from
     * data.loginuser and the forum name from data.foruminfo. Any missing key throws JSONException
     * to the caller's catch block. It is called only for a first page.
     */
    private void bindThreadInfo(JSONObject jsonObject) throws JSONException {
        JSONObject data = jsonObject.getJSONObject("data").getJSONObject("threadinfo");
        if (data.get("isgood").toString().equals("1")) {
            String subject = data.get("subject").toString();
            // For example, a 30-character subject keeps its first 25 characters plus "...", which
            // is 28 characters. Two spaces are then appended before the span is added.
            if (subject.length() > 25) {
                subject = subject.substring(0, 25) + "...";
            }
            Drawable drawable = getResources().getDrawable(R.drawable.forum_detail_gengduojing);
            drawable.setBounds(0, 0, ActivityNavigator.dpToPx(getApplicationContext(), 12), ActivityNavigator.dpToPx(
                    getApplicationContext(), 12));
            SpannableString spannableString = new SpannableString(subject + "  ");
            // The 12 dp icon replaces only the last of the two appended spaces, leaving one plain
            // space between the text and the icon.
            spannableString.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE), spannableString.length() - 1, spannableString.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            subjectText.setText(spannableString);
        } else {
            subjectText.setText(data.get("subject").toString());
        }
        // The collapsed title always gets the full subject, with no truncation or icon.
        titleText.setText(data.get("subject").toString());
        // An empty coversrc hides the image with INVISIBLE, not GONE, so the header keeps its
        // layout height.
        if (data.get("coversrc").toString().equals("")) {
            coverImage.setVisibility(View.INVISIBLE);
        } else {
            coverImage.setVisibility(View.VISIBLE);
            ImageLoader2.loadImage(data.get("coversrc").toString(),
                    coverImage, getApplicationContext(), R.drawable.ic_launcher);
        }
        digestCountText.setText(data.get("digests").toString());
        // replyCount is kept as an int because the send path increments it locally. A non-numeric
        // "posts" value throws NumberFormatException into the caller's catch.
        replyCount = Integer.parseInt(data.get("posts").toString());
        replyCountText.setText(String.valueOf(replyCount));
        // Both roles count only when the server sends exactly "1". Together they decide whether
        // the foot, the input and the send button act or open the join dialog.
        isEditor = jsonObject.getJSONObject("data").getJSONObject("loginuser").get("iseditor").toString()
                .equals("1");
        isManager = jsonObject.getJSONObject("data").getJSONObject("loginuser").get("ismanage").toString()
                .equals("1");
        userStars = Integer.parseInt(jsonObject.getJSONObject("data").getJSONObject("loginuser")
                .get("login_ustars").toString());
        forumName = jsonObject.getJSONObject("data").getJSONObject("foruminfo").get("name").toString();
    }

    /**
     * Inflates the two pages, wires their load-more listeners, the tab-selection logic, the header
     * scroll fade and the tab clicks. It expects bindHeaderViews to have run first.
     */
    private void initPages() {
        // 将要分页显示的View装入数组中
        LayoutInflater mLi = LayoutInflater.from(this);
        digestPage = mLi.inflate(R.layout.activity_digest_and_reply_page1, null);
        replyPage = mLi.inflate(R.layout.activity_digest_and_reply_page2, null);
        digestList = (PullableListView) digestPage.findViewById(R.id.lv_digest_list);
        replyList = (PullableListView) replyPage.findViewById(R.id.lv_reply_list);
        replyEmptyText = (TextView) replyPage.findViewById(R.id.tv_reply_null);
        // Loads more only when the server's max_page equals 1 and the digest tab is showing.
        // Otherwise the callback returns at once. With no network the list only records that
        // state.
        digestList.setOnLoadListener(new PullableListView.OnLoadListener() {
            @Override
            public void onLoad() {
                // 翻页或加载更多
                if (digestMaxPage != 1 || currentTab != 0) return;
                if (!result.checkNetStateShowToast(getApplicationContext())) {
                    digestList.setHaveNetState(false);
                } else {
                    digestList.setHaveNetState(true);
                    loadDigestPage();
                }
            }
        });
        // Same rule for replies: a load runs only when replyMaxPage equals 1 and the reply tab is
        // current.
        replyList.setOnLoadListener(new PullableListView.OnLoadListener() {
            @Override
            public void onLoad() {
                // 翻页或加载更多
                if (replyMaxPage != 1 || currentTab != 1) return;
                if (!result.checkNetStateShowToast(getApplicationContext())) {
                    replyList.setHaveNetState(false);
                } else {
                    replyList.setHaveNetState(true);
                    loadReplyPage();
                }
            }
        });
        // pageList is handed to the adapter while still empty. The two pages are added after
        // setAdapter and followed by notifyDataSetChanged, so the pager refreshes to show both.
        ArrayList<View> pageList = new ArrayList<>();
        pagerAdapter = new ViewListPagerAdapter(pageList);
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {

            }

            @Override
            public void onPageSelected(int i) {
                // Page 0 is styled as the active digest tab, the reply footer is hidden, and the
                // scrollable layout is told which list to follow. The digest list is loaded lazily
                // the first time its page is shown without an adapter.
                if (i == 0) {
                    currentTab = 0;
                    digestCountLine.setVisibility(View.VISIBLE);
                    digestCountText.setTextColor(getResources().getColor(R.color.newblue));
                    digestText.setTextColor(getResources().getColor(R.color.newblue));

                    replyCountLine.setVisibility(View.INVISIBLE);
                    replyText.setTextColor(getResources().getColor(R.color.changgray));
                    replyCountText.setTextColor(getResources().getColor(R.color.changgray));

                    replyFootView.setVisibility(View.GONE);
                    scrollLayout.getHelper().setCurrentScrollableContainer(digestList);
                    if (digestAdapter == null) {
                        showLoadingDialog(0, ActivityNavigator.dpToPx(getApplicationContext(), 75));
                        loadDigestPage();
                    }
                } else {
                    // Page 1 shows the reply footer and follows replyList. The first visit without
                    // a reply adapter starts the reply load and builds the input, which gives
                    // replyInput its value.
                    currentTab = 1;
                    digestCountLine.setVisibility(View.INVISIBLE);
                    replyText.setTextColor(getResources().getColor(R.color.newblue));
                    replyCountText.setTextColor(getResources().getColor(R.color.newblue));

                    replyCountLine.setVisibility(View.VISIBLE);
                    digestCountText.setTextColor(getResources().getColor(R.color.changgray));
                    digestText.setTextColor(getResources().getColor(R.color.changgray));

                    replyFootView.setVisibility(View.VISIBLE);
                    scrollLayout.getHelper().setCurrentScrollableContainer(replyList);
                    if (replyAdapter == null) {
                        showLoadingDialog(0, ActivityNavigator.dpToPx(getApplicationContext(), 75));
                        loadReplyPage();
                        initReplyInput();
                    }
                    // The slide-up reason bar belongs to the digest page, so it is hidden whenever
                    // the reply page is shown.
                    if (viewDownLayout.isShown()) {
                        viewDownLayout.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

        pager.setAdapter(pagerAdapter);
        pageList.add(digestPage);
        pageList.add(replyPage);
        pagerAdapter.notifyDataSetChanged();
        scrollLayout.setOnScrollListener(new ScrollableLayout.OnScrollListener() {
            @Override
            public void onScroll(int currentY, int maxY) {
                // The title appears once the header is more than 60% scrolled. With maxY 500 it
                // fades in above 300 and fades out at 300 or less, and scrolledFlag keeps each
                // fade from repeating on every scroll event.
                if (currentY > (maxY * 0.6)) {
                    if (!scrolledFlag) {
                        scrolledFlag = true;
                        titleText.setVisibility(View.VISIBLE);
                        YoYo.with(Techniques.FadeIn).duration(300).playOn(titleText);
                    }
                } else {
                    if (scrolledFlag) {
                        scrolledFlag = false;
                        titleText.setVisibility(View.INVISIBLE);
                        YoYo.with(Techniques.FadeOut).duration(300).playOn(titleText);
                    }
                }
            }
        });

        // Tabs switch by moving the pager only. All styling and loading then happen in
        // onPageSelected.
        View.OnClickListener tabClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.ll_digest_count) {
                    pager.setCurrentItem(0);
                } else {
                    pager.setCurrentItem(1);
                }
            }
        };

        digestCountLayout.setOnClickListener(tabClickListener);
        replyCountLayout.setOnClickListener(tabClickListener);
    }

    /**
     * Turns the foot into a non-clickable label that wraps its content: the left icon is hidden,
     * the red text and the good icon are shown, and footState becomes 2.
     */
    private void markCompanyPick() {
        digestFootLayout.setClickable(false);
        digestFootLeftIcon.setVisibility(View.GONE);
        // Changing the width through the existing layout params needs requestLayout so the new
        // WRAP_CONTENT width is measured.
        digestFootLayout.getLayoutParams().width = RelativeLayout.LayoutParams.WRAP_CONTENT;
        digestFootLayout.requestLayout();
        digestFootText.setText("本社精选");
        digestFootText.setTextColor(getResources().getColor(R.color.newred));
        digestFootLayout.setBackgroundResource(android.R.color.transparent);
        digestFootGoodIcon.setVisibility(View.VISIBLE);
        digestFootGoodIcon.setBackgroundResource(R.drawable.post_detail_foot_xiaoj);
        footState = 2;
    }

    /**
     * Marks the thread as recommended: the foot gets its foggy overlay, stops taking clicks, and
     * footState becomes 5.
     */
    private void markRecommended() {
        digestFootText.setText("已推荐");
        digestFootFoggy.setVisibility(View.VISIBLE);
        footState = 5;
        digestFootLayout.setClickable(false);
    }

    /**
     * Looks up the header, tab, pager and status views that initPages and the load callbacks use.
     */
    private void bindHeaderViews() {
        subjectText = (TextView) findViewById(R.id.iv_post_subject);
        titleText = (TextView) findViewById(R.id.tv_digest_reply_title);
        coverImage = (ImageView) findViewById(R.id.iv_post_img);
        digestCountLine = findViewById(R.id.v_digest_count_line);
        digestCountText = (TextView) findViewById(R.id.tv_digest_count);
        digestText = (TextView) findViewById(R.id.tv_digest_text);
        digestCountLayout = (LinearLayout) findViewById(R.id.ll_digest_count);
        replyCountLine = findViewById(R.id.v_reply_count_line);
        replyCountText = (TextView) findViewById(R.id.tv_reply_count);
        replyText = (TextView) findViewById(R.id.tv_reply_text);
        replyCountLayout = (LinearLayout) findViewById(R.id.ll_reply_count);
        pager = (ViewPager) findViewById(R.id.vp_digest_reply);
        scrollLayout = (ScrollableLayout) findViewById(R.id.sl_digest_reply_scrollable);
        replyFootView = (LinearLayout) findViewById(R.id.ll_reply_foot_view);
        failedView = (FrameLayout) findViewById(R.id.empty_view_failed_to_load);
        loadView = findViewById(R.id.v_digest_reply_load_view);
    }

    /**
     * Looks up the foot views and sets their click handlers. Recommending needs an editor or
     * manager role. The comment and view-down areas both open reason entry on the reply page.
     */
    private void bindFooterViews() {
        digestFootLayout = (RelativeLayout) findViewById(R.id.rl_digest_foot_text);
        digestFootGoodIcon = (ImageView) findViewById(R.id.iv_digest_foot_text_left_good);
        footLoadingIcon = (ImageView) findViewById(R.id.iv_digest_foot_loading);
        digestFootLeftIcon = (ImageView) findViewById(R.id.iv_digest_foot_text_left);
        digestFootText = (TextView) findViewById(R.id.bt_digest_foot_text);
        digestFootFoggy = findViewById(R.id.v_digest_foot_text_foggy);
        commentFootLayout = (RelativeLayout) findViewById(R.id.rl_digest_foot_comment);
        commentCountText = (TextView) findViewById(R.id.tv_digest_foot_comment_count);
        viewDownLayout = (RelativeLayout) findViewById(R.id.ll_digest_foot_view_down);
        viewDownText = (TextView) findViewById(R.id.tv_digest_foot_view_down);
        blueReasonText = (TextView) findViewById(R.id.tv_digest_blue_reason_text);
        blueReasonIcon = (ImageView) findViewById(R.id.iv_digest_blue_reason_icon);

        digestFootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without either role, a tap opens the join dialog instead of recommending.
                if (!isEditor && !isManager) {
                    JoinDialogs.showJoinDialog(DigestAndReply.this, forumId, forumName, "推荐", replyHandler);
                } else {
                    // The spinning icon marks a request in progress and is cleared in both onError
                    // and onNext.
                    footLoadingIcon.setVisibility(View.VISIBLE);
                    footLoadingIcon.startAnimation(createRotateAnimation());
                    task = Observable.fromCallable(new Callable<JSONObject>() {
                        @Override
                        public JSONObject call() {
                            return null;
                        }
                    }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<JSONObject>() {
                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable e) {
                            footLoadingIcon.clearAnimation();
                            footLoadingIcon.setVisibility(View.GONE);
                            showToast(getString(R.string.network_not_to_force));
                        }

                        @Override
                        public void onNext(JSONObject jsonObject) {
                            try {
                                footLoadingIcon.clearAnimation();
                                footLoadingIcon.setVisibility(View.GONE);
                                // Only errno 0 changes the foot, and which change depends on
                                // footState. A non-zero errno just toasts the server's errstr.
                                if (jsonObject != null && jsonObject.getInt("errno") == 0) {
                                    // For state 3, the foot becomes the company pick and an entry
                                    // built locally for the current user is put at the top of the
                                    // digest list. The entry has editor flag 1, the user's stars
                                    // and avatar, and a relative "just now" time.
                                    if (footState == 3) {
                                        markCompanyPick();
                                        Map<String, Object> item = new HashMap<>();
                                        item.put("follow", 0);
                                        item.put("is_editor", 1);
                                        item.put("is_superuser", 0);
                                        item.put("ustars", userStars);
                                        item.put("dateline", "刚刚");
                                        item.put("avatar", account.getAvatar());
                                        item.put("ispostuser", 0);
                                        item.put("username", account.getUsername());
                                        item.put("uid", account.getUid());
                                        item.put("ismanage", isManager ? 1 : 0);
                                        // digestAdapter must already exist here. It is created
                                        // only when the digest list has loaded at least one item.
                                        digestAdapter.prependItem(item);
                                        digestAdapter.notifyDataSetChanged();
                                        pagerAdapter.notifyDataSetChanged();
                                        // The key joins forumId and threadId with no separator:
                                        // forum 12 and thread 345 give "isRecommend12345". The
                                        // value is the new footState, 2 here and 5 below.
                                        appPrefs.edit().putInt("isRecommend" + forumId + threadId, 2).apply();
                                        viewDownText.setText("分享推荐理由...");
                                    } else if (footState == 0) {
                                        markRecommended();
                                        appPrefs.edit().putInt("isRecommend" + forumId + threadId, 5).apply();
                                        viewDownText.setText("填写选入理由...");
                                    }
                                    // Every success slides up the reason bar, whose text was
                                    // chosen above. That call also turns on isSendReason, so the
                                    // next reply counts as a reason.
                                    animateFootShow();
                                    CustomDialogToast.makeBlackToast(getApplicationContext(), jsonObject.getString("errstr"), Toast.LENGTH_SHORT).show();
                                } else if (jsonObject != null) {
                                    showToast(jsonObject.getString("errstr"));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }
        });
        // Shared by the comment area and the view-down bar. It opens the reply page in reason mode
        // and sets a hint that differs for managers and other users.
        View.OnClickListener commentClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If this is the first visit to page 1, the selection listener runs initReplyInput
                // during this call, so replyInput is set before the hint line.
                pager.setCurrentItem(1);
                isSendReason = true;
                replyInput.setHint(isManager ? " 选入理由..." : " 推荐理由...");
            }
        };
        commentFootLayout.setOnClickListener(commentClickListener);
        viewDownLayout.setOnClickListener(commentClickListener);
    }

    /**
     * Builds the reply bar. It links the emoji panel to the input, sets the hint and focus by
     * isSendReason, and wires the blank-text overlay, the tap-to-edit check and the send request.
     */
    private void initReplyInput() {
        speakFoggy = findViewById(R.id.bt_user_speak_foggy);
        replyInput = (EditText) findViewById(R.id.et_user_speak_content);
        faceLayout = (FaceRelativeLayout) findViewById(R.id.FaceRelativeLayout);
        faceLayout.setEditText(replyInput);
        faceLayout.setJoinForum(this);
        faceButton = (ImageButton) findViewById(R.id.btn_face);
        sendButton = (Button) findViewById(R.id.bt_user_speak_send);

        if (!isSendReason) {
            replyInput.setHint(" 我想说");
        } else {
            replyInput.setHint(" 推荐理由");
        }

        // Outside reason mode the input cannot take focus, so a tap reaches the click listener
        // below, which checks the user's role before any keyboard appears. In reason mode it takes
        // focus at once.
        if (!isSendReason) {
            replyInput.setFocusable(false);
            replyInput.setFocusableInTouchMode(false);
            replyInput.clearFocus();
        } else {
            if (!replyInput.hasFocus()) {
                replyInput.setFocusable(true);
                replyInput.setFocusableInTouchMode(true);
                replyInput.requestFocus();
            }
        }
        replyInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Whitespace-only text counts as blank. speakFoggy shows whenever trimmed text is
                // empty and hides as soon as real text is typed.
                if (!replyInput.getText().toString().trim().equals("")) {
                    speakFoggy.setVisibility(View.GONE);
                } else {
                    speakFoggy.setVisibility(View.VISIBLE);
                }
            }
        });

        replyInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Non-members get the join dialog. Members get a focusable input, the soft
                // keyboard and a closed face panel, so the two input panels never show together.
                if (!isEditor && !isManager) {
                    JoinDialogs.showJoinDialog(DigestAndReply.this, forumId, forumName, "回应", replyHandler);
                } else {
                    if (!replyInput.hasFocus()) {
                        replyInput.setFocusable(true);
                        replyInput.setFocusableInTouchMode(true);
                        replyInput.requestFocus();
                    }
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(replyInput, 0);
                    faceLayout.hideFacePanel();
                }
            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isManager || isEditor) {
                    // The button is disabled until the request ends, so a double tap cannot post
                    // twice. onError and the end of onNext both re-enable it, and the onNext line
                    // sits outside the try so it runs even after an exception.
                    sendButton.setClickable(false);
                    // The trimmed text is captured at tap time. The same string is sent, shown in
                    // the local entry and saved to preferences.
                    final String content = replyInput.getText().toString().trim();
                    task = Observable.fromCallable(new Callable<JSONObject>() {
                        @Override
                        public JSONObject call() throws ApiException, JSONException {
                            JSONObject resultJson;
                            resultJson = new ApiClient(DigestAndReply.this).replyOne(forumId,
                                    threadId, content, isSendReason ? 1 : 0);
                            result.setError(resultJson.getInt("errno"), resultJson.getString("errstr"));
                            return resultJson;
                        }
                    }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<JSONObject>() {
                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable e) {
                            sendButton.setClickable(true);
                        }

                        @Override
                        public void onNext(JSONObject jsonObject) {
                            try {
                                // On success the new reply is put into the list locally instead of
                                // reloading. With no adapter yet, a new one is created holding
                                // just this item.
                                if (jsonObject != null && jsonObject.getInt("errno") == 0) {
                                    if (replyEmptyText.isShown()) {
                                        replyEmptyText.setVisibility(View.GONE);
                                    }
                                    Map<String, Object> item = new HashMap<>();
                                    item.put("replies", 0);
                                    item.put("replyid", jsonObject.getJSONObject("data").getInt("replyid"));
                                    // fordigest is 3 for a manager's reason, 1 for anyone else's
                                    // reason and 0 for a plain reply.
                                    item.put("fordigest", isSendReason ? (isManager ? 3 : 1) : 0);
                                    item.put("ustars", userStars);
                                    item.put("dateline", "刚刚");
                                    item.put("avatar", account.getAvatar());
                                    item.put("message", content);
                                    item.put("username", account.getUsername());
                                    item.put("uid", account.getUid());
                                    item.put("ismanage", isManager ? 1 : 0);
                                    if (replyAdapter == null) {
                                        List<Map<String, Object>> dataList = new ArrayList<>();
                                        dataList.add(item);
                                        replyAdapter = new ReplyListAdapter3(DigestAndReply.this, dataList, forumId, threadId);
                                        replyList.setAdapter(replyAdapter);
                                    } else {
                                        replyAdapter.prependItem(item);
                                    }
                                    // The local count also updates the header tab and the foot
                                    // comment badge, so all three stay in step with the new item.
                                    replyCount++;
                                    replyCountText.setText(String.valueOf(replyCount));
                                    commentCountText.setText(String.valueOf(replyCount));
                                    replyAdapter.notifyDataSetChanged();
                                    pagerAdapter.notifyDataSetChanged();
                                    // After one send the bar goes back to plain mode. Only the
                                    // reply sent while isSendReason was true is marked as a
                                    // reason.
                                    replyInput.setText("");
                                    replyInput.setHint(" 我想说");
                                    isSendReason = false;
                                    // Saves the sent reason text, its reply id and the new count
                                    // under a key built from forumId and threadId, like the
                                    // recommend key.
                                    appPrefs.edit().putBoolean("is_send_reason", true).putString("reason_content", content)
                                            .putInt("replyid", jsonObject.getJSONObject("data").getInt("replyid"))
                                            .putInt("replyCount" + forumId + threadId, replyCount).apply();
                                } else if (jsonObject != null) {
                                    showToast(jsonObject.getString("errstr"));
                                } else {
                                    showNetworkError(getApplicationContext());
                                }
                                // The keyboard is hidden after any response that reaches onNext,
                                // whether it succeeded or carried an error.
                                toggleSoftInput(false, sendButton);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            sendButton.setClickable(true);
                        }
                    });
                } else {
                    JoinDialogs.showJoinDialog(DigestAndReply.this, forumId, forumName, "回应", replyHandler);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        if (task != null && !task.isUnsubscribed()) {
            task.unsubscribe();
        }
        super.onDestroy();
    }

    @Override
    public void onJoinForum() {
        JoinDialogs.showJoinDialog(this, forumId, forumName, "回应", replyHandler);
    }

    /**
     * Static, holding the activity only weakly, so a message still waiting in the queue does not
     * keep a destroyed activity in memory.
     */
    private static class ReplyHandler extends Handler {
        WeakReference<DigestAndReply> ref;

        ReplyHandler(DigestAndReply activity) {
            ref = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // A collected or destroyed activity makes the message a no-op.
            DigestAndReply activity = ref.get();
            if (activity != null) {
                // Only arg1 1001 is handled. It expects msg.obj to be the join response as a
                // JSONObject, and a wrong type is caught below.
                switch (msg.arg1) {
                    case 1001: // 加入本板
                        try {
                            JSONObject object = (JSONObject) msg.obj;
                            // A successful join gives the user editor rights locally without
                            // reloading. The input and manage controls are enabled, footState is
                            // reset to 0, stars become 1, and a dialog shows the credit and ustars
                            // from the response.
                            if (object.getInt("errno") == 0) {
                                activity.faceLayout.setIsEditor(true);
                                appPrefs.edit().putBoolean("join_forum", true)
                                        .putString("join_forum_name", activity.forumName).apply();
                                activity.isEditor = true;
                                activity.footState = 0;
                                activity.userStars = 1;
                                if (activity.replyAdapter != null) {
                                    activity.replyAdapter.setShowManage(true);
                                }
                                new LevelToastDialog(activity, object.getJSONObject("data").get("credit")
                                        .toString(), object.getJSONObject("data").get("ustars").toString(),
                                        account.getAvatar()).show();
                            } else {
                                CustomDialogToast.makeBlackToast(activity, object.getString("errstr"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Shows the full-screen failure view. Its content and retry listener are added only the first
     * time, when failedView has no children, so repeated failures neither stack views nor add
     * listeners.
     */
    private void showNetworkError() {
        if (failedView.getChildCount() == 0) {
            LayoutInflater inflater = LayoutInflater.from(this);
            View view = inflater.inflate(R.layout.empty_view_failed_to_load, null);
            failedView.addView(view);
            failedView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap hides the view and checks the network again. With no network it shows
                    // the view again. Otherwise it retries the load that matches the intent's
                    // "type".
                    failedView.setVisibility(View.GONE);
                    if (!result.checkNetStateShowToast(getApplicationContext())) {
                        showNetworkError();
                    } else {
                        showDefaultLoadingDialog();
                        if (intent.getStringExtra("type").equals("digest")) {
                            loadDigestPage();
                        } else if (intent.getStringExtra("type").equals("reply")) {
                            // Here the reply load is started directly before the pager moves. If
                            // the reply adapter is still null, the move to page 1 also starts a
                            // reply load from onPageSelected.
                            loadReplyPage();
                            pager.setCurrentItem(1);
                        }
                    }
                }
            });
        }
        failedView.setVisibility(View.VISIBLE);
    }

    /**
     * Slides the reason bar up from 45 dp below its place over 200 ms. When the slide ends, it
     * raises the digest list's bottom margin to 90 dp so the bar does not cover the last items.
     */
    private void animateFootShow() {
        try {
            ObjectAnimator animator = ObjectAnimator.ofFloat(viewDownLayout, "translationY",
                    ActivityNavigator.dpToPx(this, 45), 0F);
            animator.setDuration(200);
            animator.setInterpolator(new DecelerateInterpolator());
            viewDownLayout.setVisibility(View.VISIBLE);
            animator.start();
            // The 200 ms delay matches the animation length. The isFinishing check skips the
            // layout change when the activity is closing by then.
            viewDownLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isFinishing()) {
                        ((RelativeLayout.LayoutParams) digestList.getLayoutParams())
                                .setMargins(0, 0, 0, ActivityNavigator.dpToPx(DigestAndReply.this, 90));
                        digestList.requestLayout();
                    }
                }
            }, 200);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Set even when the animation throws, so the next reply from this screen is sent as a
        // reason.
        isSendReason = true;
    }
}
