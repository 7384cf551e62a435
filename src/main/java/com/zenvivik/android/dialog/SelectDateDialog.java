/*
 * A calendar dialog that lets the user pick a day, returns it as a yyyy-MM-dd string through a
 * TextCallback, then hides itself. The constructor only stores its arguments; onCreate inflates
 * the layout, wires the views and date rules in findView, and resizes the calendar once it has
 * been laid out. initialDate either enables future dates, sets a date limit, or does nothing when
 * empty, while highlightDate preselects a day. The left and right views page through months, and
 * the header text decides whether paging back is allowed and which left icon is shown.
 */
package com.zenvivik.android.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvivik.android.R;
import com.zenvivik.android.activitys.BaseActivity;
import com.zenvivik.android.calendarview.MonthDateView;
import com.zenvivik.android.team.fragment.TextCallback;
import com.zenvivik.android.util.ImageLoader2;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 选择日期公用dialog
 * 参数: 1.上下文 2.回调函数 3.初始化的时间 4.选中的时间
 * 输出选中的日期, 格式为 yyyy-MM-dd
 */
public class SelectDateDialog extends Dialog implements View.OnClickListener {

    private MonthDateView monthDateView;

    private ImageView leftIcon, rightIcon;
    private View leftView, rightView;
    private TextView dateText;
    private View bottomView;

    // the callback interface
    private TextCallback dateCallback;

    // the activity
    private BaseActivity activity;

    /**
     * Holds the literal that enables future dates, an empty string, or a yyyy-MM-dd date passed to
     * setDateLimit; it must not be null, as equals is called on it.
     */
    private String initialDate;

    /**
     * May be null or empty, in which case no day is preselected.
     */
    private String highlightDate;

    private View searchHeightView;

    /**
     * the context, the callback interface and the initial dates
     *
     * @param activity
     * @param callback
     */
    public SelectDateDialog(BaseActivity activity, TextCallback callback, String initialDate, String highlightDate) {
        super(activity, R.style.GuideMicroCardDialog);
        this.dateCallback = callback;
        this.activity = activity;
        this.initialDate = initialDate;
        this.highlightDate = highlightDate;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_select_memorabilia_date);

        findView();

        // Posted so the layout params exist when the height is set; the height is screen width /
        // 1.93 cut to an int, e.g. a width of 1080 gives 559.
        monthDateView.post(new Runnable() {
            @Override
            public void run() {
                monthDateView.getLayoutParams().height = (int) (activity.getScreenWidth() / 1.93);
                monthDateView.requestLayout();
            }
        });
    }

    private void findView() {
        dateText = (TextView) findViewById(R.id.date_text);
        leftIcon = (ImageView) findViewById(R.id.iv_left);
        rightIcon = (ImageView) findViewById(R.id.iv_right);
        leftView = findViewById(R.id.v_left);
        rightView = findViewById(R.id.v_right);
        searchHeightView = findViewById(R.id.search_hight);

        monthDateView = (MonthDateView) findViewById(R.id.month_date_view);
        bottomView = findViewById(R.id.bottom_view);

        rightView.setOnClickListener(this);
        leftView.setOnClickListener(this);
        findViewById(R.id.close).setOnClickListener(this);

        try {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");

            if (initialDate.equals("发布活动")) {
                monthDateView.setCanClickFuture(true);
            } else {
                if (!initialDate.equals("")) {
                    Date date = formatter.parse(initialDate);
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(date);

                    // Calendar.MONTH counts from 0, so a date in March passes 2 as the month.
                    monthDateView.setDateLimit(calendar.get(Calendar.YEAR),
                            calendar.get(Calendar.MONTH),
                            calendar.get(Calendar.DAY_OF_MONTH));
                }
            }

            if (null != highlightDate && !highlightDate.equals("")) {
                Date date = formatter.parse(highlightDate);
                Calendar calendar = Calendar.getInstance();
                // 如果传递进来时间，选中传递日期
                calendar.setTime(date);
                monthDateView.selectDate(calendar.get(Calendar.YEAR),
                        calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH));
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

        monthDateView.setTextView(dateText);
        monthDateView.setBottomView(bottomView);

        monthDateView.setDateClick(new MonthDateView.OnDateClickListener() {
            @Override
            public void onDateClick() {
                String month = String.valueOf(monthDateView.getmSelMonth());
                String day = String.valueOf(monthDateView.getmSelDay());
                // Single-digit parts get a leading zero, e.g. month 3 and day 7 become 03 and 07.
                if (month.length() <= 1) {
                    month = "0" + month;
                }

                if (day.length() <= 1) {
                    day = "0" + day;
                }

                String selectedDate = monthDateView.getmSelYear() + "-"
                        + month + "-"
                        + day;
                dateCallback.onResult(selectedDate);
                // hide() keeps the dialog object rather than dismissing it.
                hide();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.close:
                hide();
                break;

            case R.id.v_left:
                // Paging back is skipped while the header equals this literal; after the step the
                // header is checked again and, if it equals the second literal, the left icon is
                // switched to date_month_left.
                if (!dateText.getText().equals("2017年  1月")) {
                    monthDateView.previousMonth();
                }

                if (dateText.getText().equals("2017年  2月")) {
                    ImageLoader2.loadImage(R.drawable.date_month_left, leftIcon, activity);
                }
                break;

            case R.id.v_right:
                monthDateView.nextMonth();

                // After paging forward, a header equal to this literal switches the left icon to
                // the date_month_left_k drawable.
                if (dateText.getText().equals("2017年  1月")) {
                    ImageLoader2.loadImage(R.drawable.date_month_left_k, leftIcon, activity);
                }
                break;
        }
    }

}
