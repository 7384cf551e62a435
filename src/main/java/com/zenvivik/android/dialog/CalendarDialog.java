/*
 * Shows a month calendar in a dialog and reports the day the user picks. onCreate must run first:
 * it binds the views, hands the header label and bottom view to MonthDateView, and registers a
 * date-click handler. That handler sends the picked day to the SelectListener twice, once as a
 * Unix-seconds string built by getTimestamp and once as a dotted date with style resources, then
 * hides the dialog. onClick steps months through MonthDateView and reads the header text it writes
 * to stop paging back before January 2017.
 */
package com.zenvivik.android.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvivik.android.R;
import com.zenvivik.android.activitys.BaseActivity;
import com.zenvivik.android.calendarview.MonthDateView;
import com.zenvivik.android.team.fragment.SelectListener;
import com.zenvivik.android.util.ImageLoader2;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * 日历弹窗
 */
public class CalendarDialog extends Dialog implements View.OnClickListener{

    /**
     * Typed as BaseActivity rather than Context because onCreate needs getScreenWidth; it is also
     * the context for image loading and colour lookup.
     */
    private BaseActivity activity;
    private TextView selectDateText;
    private ImageView selectDateIcon;
    private LinearLayout selectDateLayout;
    private TextView dateText;
    private ImageView leftArrow;
    private ImageView rightArrow;
    private View leftView;
    private View rightView;
    private MonthDateView monthView;
    /**
     * Assigned only in onCreate, so setSearchVisible has to guard against it still being null.
     */
    private View searchView;
    private View bottomView;

    /**
     * Receives both the timestamp and the style and label of each picked date; it is called only
     * from the date-click handler.
     */
    private SelectListener listener;

    public CalendarDialog(BaseActivity context, SelectListener listener) {
        super(context, R.style.GuideMicroCardDialog);
        this.activity = context;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_data_statistics_calendar);
        findViewById(R.id.ll_calendar).setVisibility(View.VISIBLE);

        selectDateText = (TextView) findViewById(R.id.tv_calendar_select_date);
        selectDateIcon = (ImageView) findViewById(R.id.iv_calendar_select_date);
        selectDateLayout = (LinearLayout) findViewById(R.id.ll_calendar_select_date);
        dateText = (TextView) findViewById(R.id.date_text);
        leftArrow = (ImageView) findViewById(R.id.iv_left);
        rightArrow = (ImageView) findViewById(R.id.iv_right);
        leftView = findViewById(R.id.v_left);
        rightView = findViewById(R.id.v_right);
        searchView = findViewById(R.id.search_hight);
        monthView = (MonthDateView) findViewById(R.id.month_date_view);
        bottomView = findViewById(R.id.bottom_view);

        rightView.setOnClickListener(this);
        leftView.setOnClickListener(this);
        selectDateText.setOnClickListener(this);
        findViewById(R.id.ll_calendar).setOnClickListener(this);

        // MonthDateView writes the current month label into dateText, and onClick compares that
        // text to decide whether paging is allowed.
        monthView.setTextView(dateText);
        monthView.setBottomView(bottomView);
        monthView.setDateClick(new MonthDateView.OnDateClickListener() {
            @Override
            public void onDateClick() {
                // Reads the selection back from monthView after the click; getTimestamp returns an
                // empty string if the built date fails to parse.
                listener.onNameSelected(getTimestamp(),1);
                // Month and day are not zero-padded here, so 2018-03-07 shows as "2018.3.7",
                // unlike the padded form getTimestamp builds.
                String date = monthView.getmSelYear() + "." + monthView.getmSelMonth() + "." + monthView.getmSelDay();
                selectDateText.setText(date);
                updateSelectStyle(R.drawable.data_statistics_total_black_bg, R.color.white, R.drawable.data_statistics_calend_w);
                listener.onDetailsSelected(R.drawable.data_statistics_total_black_bg, R.color.white, R.drawable.data_statistics_calend_w, date);
                // hide() keeps the dialog and its views, so the chosen month and label are still
                // there when the dialog is shown again.
                hide();
            }
        });


        // Waits 500 ms before sizing the calendar. The height is set to screen width / 1.93, cast
        // to int; a 1080 px wide screen gives 1080 / 1.93 ≈ 559.6, so 559 px.
        monthView.postDelayed(new Runnable() {
            @Override
            public void run() {
                monthView.getLayoutParams().height = (int) (activity.getScreenWidth() / 1.93);
                monthView.requestLayout();
            }
        }, 500);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_calendar_select_date:
            case R.id.tv_calendar_select_date:
            // Tapping the selected-date text or the outer container closes the calendar without
            // picking a date.
            case R.id.ll_calendar:
                hide();
                break;
            case R.id.v_left:
                //上个月
                if (!dateText.getText().equals("2017年  1月")) {
                    monthView.previousMonth();
                }
                // The label is checked after the optional step, and the left arrow image is
                // swapped only if it reads February 2017 at that point.
                if (dateText.getText().equals("2017年  2月")) {
                    ImageLoader2.loadImage(R.drawable.date_month_left, leftArrow, activity);
                }
                break;
            case R.id.v_right:
                //下个月
                monthView.nextMonth();
                // After moving forward, the left arrow image is swapped if the label still reads
                // January 2017.
                if (dateText.getText().equals("2017年  1月")) {
                    ImageLoader2.loadImage(R.drawable.date_month_left_k, leftArrow, activity);
                }
                break;
        }
    }
    /**
     * Has no effect if called before onCreate, because searchView is still null then.
     */
    public void setSearchVisible(boolean isShow){
        if (searchView == null) return;
        if (isShow){
            searchView.setVisibility(View.VISIBLE);
        }else {
            searchView.setVisibility(View.GONE);
        }
    }

    //获取时间戳
    private String getTimestamp() {
        try {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd");
            // Pads month and day to two digits so that "yyyyMMdd" parses correctly: year 2018,
            // month 3, day 7 becomes "20180307".
            String month = String.valueOf(monthView.getmSelMonth());
            String day = String.valueOf(monthView.getmSelDay());
            if (month.length() <= 1){
                month = "0" + month;
            }
            if (day.length() <= 1){
                day = "0" + day;
            }
            String selectDate = monthView.getmSelYear() + month + day;
            Date date = simpleDateFormat.parse(selectDate);
            // The parsed Date is placed in a GMT+8 calendar, and hour, minute, second and
            // millisecond are then zeroed in that zone.
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+8"));
            calendar.setTime(date);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.SECOND,0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            // Divides by 1000 to turn milliseconds into whole seconds, which are returned as a
            // decimal string.
            return String.valueOf(calendar.getTimeInMillis()/1000);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Reached only after a ParseException, so callers get "" and no timestamp.
        return "";
    }

    /**
     * Arguments are a drawable id for the date bar background, a colour resource id for the text
     * and a drawable id for the icon; the text colour is resolved through ContextCompat.
     */
    private void updateSelectStyle(int layoutsrc, int textsrc, int imagesrc) {
        selectDateLayout.setBackgroundResource(layoutsrc);
        selectDateText.setTextColor(android.support.v4.content.ContextCompat.getColor(activity, textsrc));
        ImageLoader2.loadImage(imagesrc, selectDateIcon, activity);
    }
}
