/*
 * Loads and shows display statistics for one day: a total, a twelve-bar histogram of two-hour
 * periods, a foldable list of the periods with views, and a list of threads. onCreate binds the
 * views and builds the period labels, then starts two RxJava loads: one reads a cached JSON entry
 * keyed by the account uid, and one calls ApiClient for the GMT+8 midnight one day back. Both run
 * on the io scheduler and deliver on the main thread, where parseStatistics fills itemList,
 * maxShowNum and maxIndex before showStatistics rebuilds the views from those fields. Two tabs
 * (day offsets -1 and -2) and a MonthDateView calendar pick the day, and dateMode records which
 * one is active. A failed load shows a retry view that reloads currentDate.
 */
package com.zenvivik.android.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zenvivik.android.R;
import com.zenvivik.android.activitys.BaseActivity;
import com.zenvivik.android.appwidget.ActivityNavigator;
import com.zenvivik.android.appwidget.ApiClient;
import com.zenvivik.android.bean.Mresult;
import com.zenvivik.android.calendarview.MonthDateView;
import com.zenvivik.android.dialog.LoadingDialog;
import com.zenvivik.android.util.ImageLoader2;
import com.zenvivik.android.util.JsonUtils;

import rx.Observable;
import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataStatistics extends BaseActivity {
    private View foggyView;
    private TextView showCountExposition;
    private TextView showCountText;
    private ScrollView scrollView;
    private FrameLayout emptyViewContainer;
    private TextView yScale5;
    private TextView yScale4;
    private TextView yScale3;
    private TextView yScale2;
    private TextView yScale1;
    private LinearLayout histogramLayout;
    private TextView showCountView;
    private LinearLayout calendarLayout;
    private TextView calendarSelectText;
    private ImageView calendarSelectIcon;
    private LinearLayout calendarSelectLayout;
    private TextView selectDateText;
    private ImageView selectDateIcon;
    private LinearLayout selectDateLayout;
    private LinearLayout threadShowList;
    private LinearLayout timeShowList;
    private LinearLayout emptyLayout;
    private MonthDateView monthDateView;
    private TextView yesterdayTab;
    private TextView beforeYesterdayTab;
    private TextView dateText;
    private ImageView leftArrowIcon;
    private ImageView rightArrowIcon;
    private View bottomView;
    private View leftArrowView;
    private View rightArrowView;

    /**
     * Written by parseStatistics and read by showStatistics, both on the main thread in onNext, so
     * each load overwrites the previous result.
     */
    private Mresult statisticsResult = new Mresult();
    /**
     * One map per two-hour period, in response order, with the matching label stored under
     * "period". drawHistogram reads it by position, so it must hold twelve entries whenever a
     * histogram is drawn.
     */
    private List<Map<String, Object>> itemList = new ArrayList<>();
    /**
     * Built once by initTimeLabels. parseStatistics reads it by index, so it must exist before any
     * load result arrives.
     */
    private List<String> timeLabels;
    /**
     * Position of the first period with the largest shownum. It stays -1 when every shownum is
     * zero or the list is empty, and showStatistics then shows emptyLayout instead of the chart.
     */
    private int maxIndex = -1;
    /**
     * Largest shownum seen by parseStatistics. It is greater than zero whenever maxIndex is not
     * -1, which keeps drawHistogram from dividing by zero.
     */
    private int maxShowNum = 0;
    /**
     * While true, refreshTimeList adds at most three period rows and the footer offers to show all
     * of them. While false, every non-zero period is listed. showStatistics sets it back to true
     * on each successful load.
     */
    private boolean foldExpanded = true;
    /**
     * 0 means the offset -1 tab is active, 1 means the offset -2 tab, and 2 means a calendar date.
     * updateTabStyle reads the old value to restyle the control that is losing focus.
     */
    private int dateMode = 0;
    /**
     * Seconds timestamp of the last requested day. The retry view in showEmptyView reloads it.
     */
    private String currentDate = "";
    /**
     * Holds only the subscription assigned last, because each load overwrites it. onDestroy
     * unsubscribes that one.
     */
    private Subscription loadingSubscription;

    /**
     * Shared by showLoading and dismissLoading. A null value means no dialog is currently owned.
     */
    protected LoadingDialog loader = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // bindViews must run before the loads start, because getDayTimestamp writes to
        // showCountText. initTimeLabels must run before any result is parsed.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_data_statistics);
        setMenuTitle("微名片数据统计");
        initTitleBar();
        bindViews();
        initTimeLabels();
        loadStatistics();
        // This load starts right after the cached one. Both land in the same fields, so whichever
        // onNext runs later decides what is shown.
        loadByDate(getDayTimestamp(-1));
    }

    private void loadStatistics() {
        // Shows the last stored statistics for this uid without a network call, on the io thread.
        loadingSubscription = Observable.fromCallable(new Callable<JSONObject>() {
            @Override
            public JSONObject call() throws JSONException {
                return fetchData();
            }

            public JSONObject fetchData() throws JSONException {
                JSONObject cachedData = appState.getJson("My_Home_Statistics" + account.getUid());
                return cachedData;
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<JSONObject>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                    }

                    @Override
                    public void onNext(JSONObject result) {
                        // A JSONException while parsing returns early. The view is then left
                        // unchanged and the loading dialog stays up.
                        try {
                            parseStatistics(result);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            return;
                        }
                        try {
                            // A failure while building the views shows the error toast and the
                            // retry view, but the fields updated by parseStatistics keep their new
                            // values.
                            showStatistics(result);
                        } catch (Exception e) {
                            showDefaultNetworkError();
                            showEmptyView();
                            e.printStackTrace();
                        }
                        // This can dismiss the dialog that loadByDate opened, since both loads
                        // share the same loader.
                        dismissLoading();
                    }
                });
    }

    /**
     * Runs on the main thread in onNext, before showStatistics, and only updates fields. State
     * is reset only when the result is right, so a failed result leaves the previous itemList and
     * max in place. timelist may hold at most 12 entries, since labels stop at index 11, and
     * drawHistogram reads exactly 12.
     */
    private void parseStatistics(JSONObject jsonObject) throws JSONException {
        statisticsResult.setError(jsonObject);
        if (statisticsResult.isRight()) {
            maxIndex = -1;
            maxShowNum = 0;
            itemList.clear();
            JSONArray timeList = jsonObject.getJSONObject("data").getJSONArray("timelist");
            for (int i = 0; i < timeList.length(); i++) {
                Map<String, Object> item = JsonUtils.jsonObjectToMap(this, timeList.getJSONObject(i));
                item.put("period", timeLabels.get(i));
                itemList.add(item);
                if (Integer.parseInt(item.get("shownum").toString()) > maxShowNum) {
                    maxShowNum = Integer.parseInt(item.get("shownum").toString());
                    maxIndex = i;
                }
            }
        }
    }

    /**
     * Uses the fields that parseStatistics filled and reads "threadlist" and "total" from the same
     * JSON object. A missing key throws JSONException to the caller, which then shows the retry
     * view.
     */
    private void showStatistics(JSONObject jsonObject) throws JSONException {
        // The retry view from an earlier failure is hidden first, so a successful reload replaces
        // it.
        if (emptyViewContainer.isShown()) {
            emptyViewContainer.setVisibility(View.GONE);
        }
        if (statisticsResult.isRight()) {
            // No period has a positive shownum, so the thread list, total and chart are left as
            // they were and only the empty layout is shown.
            if (maxIndex == -1) {
                emptyLayout.setVisibility(View.VISIBLE);
            } else {
                if (emptyLayout.isShown()) {
                    emptyLayout.setVisibility(View.GONE);
                }
                // Each new day opens with the period list folded to three rows.
                foldExpanded = true;
                refreshTimeList();
                JSONArray threadArray = jsonObject.getJSONObject("data").getJSONArray("threadlist");
                List<Map<String, Object>> threads = JsonUtils.jsonArrayToList(this.getApplicationContext(), threadArray);
                showThreadList(threads);
                showCountView.setText(jsonObject.getJSONObject("data").getString("total"));
                drawHistogram();
            }
        }
        // foggyView is hidden on every call that gets this far, whether or not the result was
        // right.
        if (foggyView.isShown()) {
            foggyView.setVisibility(View.GONE);
        }
    }

    // Midnight (GMT+8) of the day at the given offset from today, in seconds
    private String getDayTimestamp(int dayOffset) {
        // Only offsets -1 and -2 change the caption. Any other offset leaves the caption as it
        // was.
        if (dayOffset == -1) {
            showCountText.setText("昨日微名片展示量");
        } else if (dayOffset == -2) {
            showCountText.setText("前日微名片展示量");
        }
        // For example, offset -1 moves back one calendar day in GMT+8 and then zeroes the hour,
        // minute, second and millisecond fields. Dividing by 1000 gives the epoch seconds of that
        // midnight.
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+8"));
        calendar.add(Calendar.DAY_OF_MONTH, dayOffset);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return String.valueOf(calendar.getTimeInMillis() / 1000L);
    }

    private void loadByDate(final String timestamp) {
        // showLoading creates a dialog only when none is held, so repeated calls reuse the one
        // already showing.
        showLoading(this, "正在加载");
        // Stored before the request so the retry view can reload the same day even if this request
        // fails.
        currentDate = timestamp;
        // Brings the page back to its top for the newly requested day.
        scrollView.fullScroll(View.FOCUS_UP);
        loadingSubscription = Observable.fromCallable(new Callable<JSONObject>() {
            @Override
            public JSONObject call() throws JSONException {
                return fetchData();
            }

            public JSONObject fetchData() throws JSONException {
                ApiClient client = new ApiClient(DataStatistics.this);
                JSONObject result = client.getCardStatistics(timestamp);
                return result;
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<JSONObject>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        // A thrown network or JSON error is reported the same way as a result that
                        // is not right.
                        dismissLoading();
                        showDefaultNetworkError();
                        showEmptyView();
                        e.printStackTrace();
                    }

                    @Override
                    public void onNext(JSONObject result) {
                        try {
                            parseStatistics(result);
                            showStatistics(result);
                            // A result that is not right leaves the previous chart in the fields,
                            // and the retry view is shown over it.
                            if (!statisticsResult.isRight()) {
                                showDefaultNetworkError();
                                showEmptyView();
                            }
                        } catch (Exception e) {
                            showDefaultNetworkError();
                            showEmptyView();
                            e.printStackTrace();
                        }
                        dismissLoading();
                    }
                });
    }

    private void drawHistogram() {
        // Round the peak value up to a step that fits its magnitude for the y axis
        int scaleUnit = 0;
        if (maxShowNum > 0) {
            // Examples: 37 rounds to 37 - 7 + 10 = 40, and 120 rounds to 120 - 20 + 50 = 150.
            // Values already on a step, such as 100 or 250, fall through to the else branch
            // unchanged.
            if (maxShowNum < 101 && maxShowNum % 10 != 0) {
                scaleUnit = maxShowNum - maxShowNum % 10 + 10;
            } else if (maxShowNum > 100 && maxShowNum < 1001 && maxShowNum % 50 != 0) {
                scaleUnit = maxShowNum - maxShowNum % 50 + 50;
            } else if (maxShowNum > 1000 && maxShowNum < 10001 && maxShowNum % 500 != 0) {
                scaleUnit = maxShowNum - maxShowNum % 500 + 500;
            } else if (maxShowNum > 10000 && maxShowNum % 1000 != 0) {
                scaleUnit = maxShowNum - maxShowNum % 1000 + 1000;
            } else {
                scaleUnit = maxShowNum;
            }
        }
        yScale5.setText(String.valueOf(scaleUnit));
        // The five labels split the top value into fifths. For scaleUnit 40 they read 40, 32, 24,
        // 16 and 8, with fractions cut off by the int cast.
        yScale4.setText(String.valueOf((int) (scaleUnit * 0.8)));
        yScale3.setText(String.valueOf((int) (scaleUnit * 0.6)));
        yScale2.setText(String.valueOf((int) (scaleUnit * 0.4)));
        yScale1.setText(String.valueOf((int) (scaleUnit * 0.2)));
        ActivityNavigator.dpToPx(getApplicationContext(), 10.0F);
        // Pixel height that a bar reaches when its value equals scaleUnit.
        int totalHeight = ActivityNavigator.dpToPx(getApplicationContext(), 100.0F);
        int dataIndex = 0;
        // Bars are the odd children of the histogram layout
        for (int i = 0; i < 25; i++) {
            if (i % 2 != 0) {
                int barHeight = Integer.parseInt(itemList.get(dataIndex).get("shownum").toString());
                // Float division keeps small values visible. For example, shownum 20 with
                // scaleUnit 40 gives half of totalHeight.
                float height = (float) barHeight / scaleUnit * totalHeight;
                histogramLayout.getChildAt(i).getLayoutParams().height = (int) height;
                histogramLayout.getChildAt(i).requestLayout();
                dataIndex++;
            }
        }
    }

    private void refreshTimeList() {
        // The list is rebuilt from scratch each time, so the child count used below counts only
        // rows added in this pass.
        timeShowList.removeAllViews();
        List<String> peakPeriods = new ArrayList<>();
        for (Map<String, Object> item : itemList) {
            if (Integer.parseInt(item.get("shownum").toString()) > 0) {
                peakPeriods.add(String.valueOf(item.get("index").toString()));
            }
        }
        int displayCount = 0;
        for (int i = 0; i < itemList.size(); i++) {
            Map<String, Object> item = itemList.get(i);
            int showNum = Integer.parseInt(item.get("shownum").toString());
            if (showNum > 0) {
                displayCount++;
                // When folded, rows are added only while fewer than three children exist. Later
                // non-zero periods are still counted in displayCount so the footer knows there are
                // more.
                if ((foldExpanded && timeShowList.getChildCount() < 3) || !foldExpanded) {
                    View itemView = LayoutInflater.from(this).inflate(R.layout.activity_data_statistics_time_item, null);
                    View maxMarker = itemView.findViewById(R.id.v_max);
                    View separator = itemView.findViewById(R.id.v_line);
                    TextView timeLabel = (TextView) itemView.findViewById(R.id.tv_time);
                    TextView countLabel = (TextView) itemView.findViewById(R.id.tv_show_num);
                    timeLabel.setText(item.get("period").toString());
                    countLabel.setText(item.get("shownum").toString());
                    // Every period equal to the peak gets the marker and the red text, so ties are
                    // all highlighted.
                    if (maxShowNum == showNum) {
                        maxMarker.setVisibility(View.VISIBLE);
                        timeLabel.setTextColor(ContextCompat.getColor(this, R.color.timered));
                        countLabel.setTextColor(ContextCompat.getColor(this, R.color.timered));
                    }
                    timeShowList.addView(itemView);
                    timeShowList.requestLayout();
                }
            }
        }
        // A footer is added only when more than three periods have views, because with three or
        // fewer the folded and unfolded lists are the same.
        if (displayCount > 3) {
            View footerView = LayoutInflater.from(this).inflate(R.layout.activity_data_statistics_time_foot, null);
            LinearLayout footerRoot = (LinearLayout) footerView.findViewById(R.id.root);
            TextView footerText = (TextView) footerView.findViewById(R.id.text);
            ImageView footerImage = (ImageView) footerView.findViewById(R.id.img);
            if (foldExpanded) {
                footerText.setText("查看全部");
                ImageLoader2.loadImage(R.drawable.activity_data_foot_down, footerImage, this.getApplicationContext());
            } else {
                footerText.setText("收起全部");
                ImageLoader2.loadImage(R.drawable.activity_data_foot_up, footerImage, this.getApplicationContext());
            }
            footerRoot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Toggling the flag and rebuilding through this method swaps the footer text
                    // and icon as well as the rows.
                    if (foldExpanded) {
                        foldExpanded = false;
                    } else {
                        foldExpanded = true;
                    }
                    refreshTimeList();
                }
            });
            timeShowList.addView(footerView);
            timeShowList.requestLayout();
        }
        // A one-pixel divider is always added last, below the rows and any footer.
        View divider = new View(this);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
        divider.setLayoutParams(layoutParams);
        divider.setBackgroundColor(ContextCompat.getColor(this, R.color.newline));
        timeShowList.addView(divider);
    }

    /**
     * Rebuilds the thread rows in the order given. Each map must have subject, shownum and
     * coversrc, while dateline is optional and its label stays unset when it is absent.
     */
    private void showThreadList(List<Map<String, Object>> threads) {
        threadShowList.removeAllViews();
        for (Map<String, Object> thread : threads) {
            View threadView = LayoutInflater.from(this).inflate(R.layout.activity_data_statistics_thread_item, null);
            ImageView coverImage = (ImageView) threadView.findViewById(R.id.coversrc);
            TextView subjectLabel = (TextView) threadView.findViewById(R.id.subject);
            TextView showNumLabel = (TextView) threadView.findViewById(R.id.shownum);
            TextView dateLabel = (TextView) threadView.findViewById(R.id.dateline);
            // Only the first row gets the red count, because the child count is zero only before
            // the first addView.
            if (threadShowList.getChildCount() == 0) {
                showNumLabel.setTextColor(ContextCompat.getColor(this.getApplicationContext(), R.color.timered));
            }
            if (thread.containsKey("dateline")) {
                String dateLineText = "首次转发 " + thread.get("dateline").toString();
                dateLabel.setText(dateLineText);
            }
            subjectLabel.setText(thread.get("subject").toString());
            // The count passes through formatWithCommas before it is shown. The cover image falls
            // back to the launcher icon.
            showNumLabel.setText(ActivityNavigator.formatWithCommas(thread.get("shownum").toString()));
            ImageLoader2.loadImage(thread.get("coversrc").toString(), coverImage, this.getApplicationContext(), R.drawable.ic_launcher);
            threadShowList.addView(threadView);
            threadShowList.requestLayout();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops delivery of the last-started load so its onNext does not touch views after
        // destroy.
        if (loadingSubscription != null) {
            loadingSubscription.unsubscribe();
        }
        dismissLoading();
    }

    /**
     * One handler serves every clickable view bound in bindViews. Ids that no case names, such as
     * the empty layout, do nothing.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.ll_calendar:
                case R.id.ll_calendar_select_date:
                    // Tapping the calendar overlay or its date control closes the calendar.
                    if (calendarLayout.isShown()) {
                        calendarLayout.setVisibility(View.GONE);
                    }
                    break;
                case R.id.ll_select_date:
                    if (!calendarLayout.isShown()) {
                        calendarLayout.setVisibility(View.VISIBLE);
                    }
                    break;
                // The tv_before_yesterday tab runs selectYesterday, which loads offset -2, and the
                // tv_yesterday tab runs selectBeforeYesterday, which loads offset -1.
                case R.id.tv_before_yesterday:
                    selectYesterday();
                    break;
                case R.id.tv_yesterday:
                    selectBeforeYesterday();
                    break;
                case R.id.tv_card_show_count_exposition:
                    ActivityNavigator.openAdvertisement(DataStatistics.this, "http://doaction.cards.example/cardstatistics/index.html");
                    break;
                case R.id.v_left:
                    // previousMonth is skipped when the header text equals one fixed month string,
                    // which keeps that month as the earliest one reachable. Moving onto the month
                    // just after it swaps in a different left-arrow image.
                    if (!dateText.getText().equals("2017年  "+"1"+"月")){
                        monthDateView.previousMonth();
                    }
                    if (dateText.getText().equals("2017年  "+"2"+"月")) {
                        ImageLoader2.loadImage(R.drawable.date_month_left, leftArrowIcon, DataStatistics.this);
                    }

                    break;
                case R.id.v_right:
                    // Stepping forward from the fixed earliest month swaps the left-arrow image
                    // back.
                    monthDateView.nextMonth();
                    if (dateText.getText().equals("2017年  "+"1"+"月")) {
                        ImageLoader2.loadImage(R.drawable.date_month_left_k, leftArrowIcon, DataStatistics.this);
                    }
                    break;
            }
        }
    };


    /**
     * Does nothing when dateMode is already 1, so tapping the active tab sends no request.
     * Otherwise it clears both date captions and the calendar selection, then loads offset -2.
     */
    private void selectYesterday() {
        if (dateMode != 1) {
            selectDateText.setText("选择日期");
            calendarSelectText.setText("选择日期");
            monthDateView.setIsClicked(false);
            loadByDate(getDayTimestamp(-2));
            beforeYesterdayTab.setBackgroundResource(R.drawable.data_statistics_right_black_bg);
            beforeYesterdayTab.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
            // This must run before dateMode changes, because it uses the old mode to restyle the
            // control that is losing focus back to the white style.
            updateTabStyle();
            dateMode = 1;
        }
    }

    /**
     * Applies the same background, text colour and icon to both date controls, the one on the page
     * and the one inside the calendar overlay, so they always match.
     */
    private void setTabStyle(int layoutBg, int textColor, int iconResId) {
        selectDateLayout.setBackgroundResource(layoutBg);
        selectDateText.setTextColor(ContextCompat.getColor(getApplicationContext(), textColor));
        ImageLoader2.loadImage(iconResId, selectDateIcon, getApplicationContext());
        calendarSelectLayout.setBackgroundResource(layoutBg);
        calendarSelectText.setTextColor(ContextCompat.getColor(getApplicationContext(), textColor));
        ImageLoader2.loadImage(iconResId, calendarSelectIcon, getApplicationContext());
    }

    /**
     * Mirror of selectYesterday: it acts only when dateMode is not 0 and loads offset -1. It
     * styles yesterdayTab as active before updateTabStyle resets the previous control.
     */
    private void selectBeforeYesterday() {
        if (dateMode != 0) {
            selectDateText.setText("选择日期");
            calendarSelectText.setText("选择日期");
            monthDateView.setIsClicked(false);
            loadByDate(getDayTimestamp(-1));
            yesterdayTab.setBackgroundResource(R.drawable.data_statistics_left_black_bg);
            yesterdayTab.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
            updateTabStyle();
            dateMode = 0;
        }
    }

    /**
     * The failure layout is inflated only once, on the first failure. Later calls just make the
     * container visible again, and its click retries currentDate.
     */
    private void showEmptyView() {
        if (emptyViewContainer.getChildCount() == 0) {
            View emptyView = LayoutInflater.from(this).inflate(R.layout.empty_view_failed_to_load, null);
            emptyViewContainer.addView(emptyView);
            emptyViewContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    loadByDate(currentDate);
                }
            });
        }
        emptyViewContainer.setVisibility(View.VISIBLE);
    }

    private void bindViews() {
        foggyView = findViewById(R.id.v_foggy);
        showCountExposition = (TextView) findViewById(R.id.tv_card_show_count_exposition);
        showCountText = (TextView) findViewById(R.id.tv_card_show_count_text);
        scrollView = (ScrollView) findViewById(R.id.sv_scroll_view);
        emptyViewContainer = (FrameLayout) findViewById(R.id.empty_view_failed_to_load);
        yScale5 = (TextView) findViewById(R.id.tv_y_scale5);
        yScale4 = (TextView) findViewById(R.id.tv_y_scale4);
        yScale3 = (TextView) findViewById(R.id.tv_y_scale3);
        yScale2 = (TextView) findViewById(R.id.tv_y_scale2);
        yScale1 = (TextView) findViewById(R.id.tv_y_scale1);
        histogramLayout = (LinearLayout) findViewById(R.id.ll_histogram);
        showCountView = (TextView) findViewById(R.id.tv_card_show_count);
        calendarLayout = (LinearLayout) findViewById(R.id.ll_calendar);
        calendarSelectText = (TextView) findViewById(R.id.tv_calendar_select_date);
        calendarSelectIcon = (ImageView) findViewById(R.id.iv_calendar_select_date);
        calendarSelectLayout = (LinearLayout) findViewById(R.id.ll_calendar_select_date);
        selectDateText = (TextView) findViewById(R.id.tv_select_date);
        selectDateIcon = (ImageView) findViewById(R.id.iv_select_date);
        selectDateLayout = (LinearLayout) findViewById(R.id.ll_select_date);
        threadShowList = (LinearLayout) findViewById(R.id.ll_thread_show_list);
        timeShowList = (LinearLayout) findViewById(R.id.ll_time_show_list);
        emptyLayout = (LinearLayout) findViewById(R.id.ll_empty);
        monthDateView = (MonthDateView) findViewById(R.id.month_date_view);
        yesterdayTab = (TextView) findViewById(R.id.tv_yesterday);
        beforeYesterdayTab = (TextView) findViewById(R.id.tv_before_yesterday);
        dateText = (TextView) findViewById(R.id.date_text);
        leftArrowIcon = (ImageView) findViewById(R.id.iv_left);
        rightArrowIcon = (ImageView) findViewById(R.id.iv_right);
        bottomView = findViewById(R.id.bottom_view);
        leftArrowView = findViewById(R.id.v_left);
        rightArrowView = findViewById(R.id.v_right);
        showCountExposition.setOnClickListener(clickListener);
        calendarLayout.setOnClickListener(clickListener);
        calendarSelectLayout.setOnClickListener(clickListener);
        selectDateLayout.setOnClickListener(clickListener);
        beforeYesterdayTab.setOnClickListener(clickListener);
        yesterdayTab.setOnClickListener(clickListener);
        emptyLayout.setOnClickListener(clickListener);
        leftArrowView.setOnClickListener(clickListener);
        rightArrowView.setOnClickListener(clickListener);
        // MonthDateView writes its month header into dateText, which the arrow handling then
        // compares against.
        monthDateView.setTextView(dateText);
        monthDateView.setBottomView(bottomView);
        // On a date pick, the load starts and both captions show the unpadded year.month.day. The
        // calendar style is applied only when switching into mode 2 from another mode, with the
        // old tab reset before dateMode is set.
        monthDateView.setDateClick(new MonthDateView.OnDateClickListener() {
            @Override
            public void onDateClick() {
                loadByDate(getSelectedDateTimestamp());
                selectDateText.setText(monthDateView.getmSelYear() + "." + monthDateView.getmSelMonth() + "." + monthDateView.getmSelDay());
                calendarSelectText.setText(monthDateView.getmSelYear() + "." + monthDateView.getmSelMonth() + "." + monthDateView.getmSelDay());
                if (dateMode != 2) {
                    setTabStyle(R.drawable.data_statistics_total_black_bg, R.color.white, R.drawable.data_statistics_calend_w);
                    updateTabStyle();
                    dateMode = 2;
                }
                calendarLayout.setVisibility(View.GONE);
            }
        });
        // The height is set after a delay, once the view has been laid out. For example, a
        // 1080-pixel-wide screen gives a height of 1080 / 1.93, cut to 559.
        monthDateView.postDelayed(new Runnable() {
            @Override
            public void run() {
                monthDateView.getLayoutParams().height = (int) (getScreenWidth() / 1.93);
                monthDateView.requestLayout();
            }
        }, 500L);
    }

    private void updateTabStyle() {
        if (dateMode == 0) {
            yesterdayTab.setBackgroundResource(R.drawable.data_statistics_left_white_bg);
            yesterdayTab.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.new3black));
        } else if (dateMode == 1) {
            beforeYesterdayTab.setBackgroundResource(R.drawable.data_statistics_right_white_bg);
            beforeYesterdayTab.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.new3black));
        } else {
            setTabStyle(R.drawable.data_statistics_total_white_bg, R.color.new3black, R.drawable.data_statistics_calend_b);
        }
    }

    /**
     * Builds a yyyyMMdd string from the calendar selection and returns its GMT+8 midnight in epoch
     * seconds. It also writes the selected day into the caption. It returns an empty string if
     * parsing fails.
     */
    private String getSelectedDateTimestamp() {
        String timestamp = "";
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
            dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+8"));
            String month = String.valueOf(monthDateView.getmSelMonth());
            String day = String.valueOf(monthDateView.getmSelDay());
            showCountText.setText(monthDateView.getmSelYear() +
                    "." + month + "." + day + " 微名片展示量");
            // Single-digit parts are padded so the fixed-width pattern parses them. For example,
            // month 3 and day 5 become 03 and 05.
            if (month.length() <= 1) {
                month = "0" + month;
            }
            if (day.length() <= 1) {
                day = "0" + day;
            }
            // The parse uses GMT+8. The calendar below then zeroes the time-of-day fields in
            // GMT+8.
            Date date = dateFormat.parse(monthDateView.getmSelYear() + month + day);
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+8"));
            calendar.setTime(date);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            timestamp = String.valueOf(calendar.getTimeInMillis() / 1000L);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return timestamp;
    }

    private void initTimeLabels() {
        // The guard keeps the labels from being added again if this is called more than once. The
        // twelve labels cover the day in two-hour steps, matching the twelve histogram bars.
        if (timeLabels == null) {
            timeLabels = new ArrayList<>();
            timeLabels.add("0:00-2:00");
            timeLabels.add("2:00-4:00");
            timeLabels.add("4:00-6:00");
            timeLabels.add("6:00-8:00");
            timeLabels.add("8:00-10:00");
            timeLabels.add("10:00-12:00");
            timeLabels.add("12:00-14:00");
            timeLabels.add("14:00-16:00");
            timeLabels.add("16:00-18:00");
            timeLabels.add("18:00-20:00");
            timeLabels.add("20:00-22:00");
            timeLabels.add("22:00-24:00");
        }
    }

    public void showLoading(Context context, String message) {
        try {
            // The message is set only when the dialog is created. A call made while a dialog is
            // held reuses that dialog and keeps its first message.
            if (loader == null) {
                loader = LoadingDialog.create(context);
                if (message == null) {
                    message = "";
                }
                loader.setMessage(message);
            }
            loader.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void dismissLoading() {
        if (loader != null) {
            loader.dismiss();
            // Clearing the reference lets the next showLoading create a fresh dialog.
            loader = null;
        }
    }
}
