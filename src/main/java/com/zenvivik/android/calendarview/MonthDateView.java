/*
 * Draws one month as a grid of seven columns and five or six rows, colours each day by whether it
 * is the selection, today, outside the allowed range or ordinary, and turns short taps into date
 * selections. onDraw rebuilds the mDays cell table and the isFuture and before flags on every
 * pass, and selectDayAt reads them back to map a touch to a day and decide whether it may be
 * chosen. Months are 0-based internally as in Calendar.MONTH, including the arguments of
 * selectDate and setDateLimit, and only getmSelMonth adds one. previousMonth, nextMonth,
 * selectDate and setIsClicked change the selection and then request a redraw.
 */
package com.zenvivik.android.calendarview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.zenvivik.android.appwidget.ActivityNavigator;

import java.util.Calendar;
import java.util.List;

/**
 * Description:自定义日历视图
 */
public class MonthDateView extends View {
    /**
     * 今天的日期
     */
    private int todayYear;
    private int todayMonth;
    private int todayDay;

    /**
     * The month shown and the day treated as selected; previousMonth and nextMonth move these
     * without touching the clicked fields, so the filled highlight only appears while the shown
     * year, month and day equal the clicked ones.
     */
    private int mSelYear;
    private int mSelMonth;
    private int mSelDay;
    // 选中日期所在的行
    private int mSelectRow;
    private int mRowCount = 6;
    private TextView mTextView;
    private View bottomView;
    // 颜色定义
    private int mDayColor = Color.parseColor("#444444"); // 字体颜色 444444
    private int mSelectDayColor = Color.parseColor("#ffffff"); // 选择时的字体颜色
    private int mSelectBGColor = Color.parseColor("#6c9ed6"); // 选择时的背景颜色 6c9ed6
    private int mCurrentColor = Color.parseColor("#6c9ed6"); // 当日的圆圈颜色
    /**
     * Used for greyed-out days that selectDayAt will not accept.
     */
    private int otherMonthColor = Color.parseColor("#aaaaaa");

    // 配置设置
    private int mDaySize = 12;
    private int mCircleRadius = 6; // 标记半径

    private int mCircleColor = Color.parseColor("#ff0000"); // 标记的颜色
    private List<Integer> daysHasThingList; // 日期列表以便于重点标注
    private OnDateClickListener onDateClickListener;

    /**
     * 日历所有天(6 * 7 = 42)
     */
    private int[][] mDays;
    /**
     * Recomputed in onDraw; selectDayAt uses the value left by the latest draw.
     */
    private boolean isFuture = false;
    /**
     * While false the selected day is drawn as a ring in mCurrentColor; once true it is drawn as a
     * filled circle with mSelectDayColor text.
     */
    private boolean isClicked = false;
    private int clickedYear;
    private int clickedMonth;
    private int clickedDay;

    /**
     * When true, selectDayAt accepts any cell that holds a day and the greyed branches in onDraw
     * use mDayColor instead.
     */
    private boolean canClickFuture = false;

    /**
     * Set by setDateLimit; only then is before recomputed and the limit-day colouring used.
     */
    private boolean flag = false;
    private int limitDay;
    private int limitMonth;
    private int limitYear;

    /**
     * Resets both the selection and the clicked date to today, so true draws today filled and
     * false draws it as a ring, whichever month was shown before.
     */
    public void setIsClicked(boolean isClick) {
        isClicked = isClick;
        Calendar cal = Calendar.getInstance();

        todayYear = cal.get(Calendar.YEAR);
        todayMonth = cal.get(Calendar.MONTH);
        todayDay = cal.get(Calendar.DATE);

        clickedYear = todayYear;
        clickedMonth = todayMonth;
        clickedDay = todayDay;

        setSelectYearMonth(todayYear, todayMonth, todayDay);
        invalidate();
    }

    /**
     * 日期点击监听器
     */
    public interface OnDateClickListener {
        void onDateClick();
    }


    private Paint mPaint;


    /**
     * Starts on today with isClicked false, so the first draw rings today without filling it.
     */
    public MonthDateView(Context context, AttributeSet attrs) {
        super(context, attrs);

        Calendar calendar = Calendar.getInstance();
        mPaint = new Paint();
        todayYear = calendar.get(Calendar.YEAR);
        todayMonth = calendar.get(Calendar.MONTH);
        todayDay = calendar.get(Calendar.DAY_OF_MONTH);

        clickedYear = todayYear;
        clickedMonth = todayMonth;
        clickedDay = todayDay;

        setSelectYearMonth(todayYear,
                todayMonth, todayDay);


    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    }

    @Override
    protected void onDraw(Canvas canvas) {
        // getFirstDayWeek is used as 1-based: a value of 1 puts day 1 in column 0 and 7 puts it in
        // column 6.
        int monthDay = CalendarHelper.getMonthDays(mSelYear, mSelMonth); // 获取本月的天数
        int firstDayOfWeek = CalendarHelper.getFirstDayWeek(mSelYear, mSelMonth); // 获取本月第一天是星期几

        mRowCount = 6;
        mRowCount = 5;
        // demo exceeds 7 exactly when the last day's cell index firstDayOfWeek + monthDay - 2
        // reaches 35, the first cell of a sixth row; e.g. 31 days starting at 7 gives 31 - 21 - 1
        // = 9, six rows, while 30 days starting at 1 gives 2, five rows.
        int demo = monthDay - 21 - (8 - firstDayOfWeek);
        if (demo > 7) {
            mRowCount = 6;
        } else {
            mRowCount = 5;
        }


        //重新定义cell的宽高
        upDateCellSize();
        //定义6*7网格的日期数组
        mDays = new int[6][7];
        mPaint.setAntiAlias(true);
        mPaint.setTextSize(mDaySize * mDisplayMetrics.scaledDensity);
        // Compares whole months: any later month of this year or any later year counts, while
        // later days of the current month do not.
        if (((todayYear == mSelYear) && (todayMonth < mSelMonth)) || (mSelYear > todayYear)) {
            isFuture = true;
        } else {
            isFuture = false;
        }

        if (flag) {
            // Marks a shown month earlier than the limit month; it is only refreshed while a limit
            // is set.
            if (mSelYear == limitYear && limitMonth > mSelMonth
                    || (mSelYear < limitYear)) {
                before = true;
            } else {
                before = false;
            }
        }

        // Becomes true once the loop reaches today's cell, so later days of today's month fall
        // into the greyed branches below just like a future month.
        boolean isContainToday = false;
        for (int day = 0; day < monthDay; day++) {
            String date = day + 1 + "";
            // e.g. firstDayOfWeek 3 and day index 9 (the 10th) give 11, so row 1, column 4.
            int col = (firstDayOfWeek + day - 1) % 7; // 得到对应的列
            int row = (firstDayOfWeek + day - 1) / 7; // 得到对应的行
            mDays[row][col] = day + 1;
            // Centres the number by its measured width and vertically by half of ascent plus
            // descent, ascent being negative.
            int pointX = (int) (col * mCellWidth + (mCellWidth - mPaint
                    .measureText(date)) / 2);
            int pointY = (int) (row * mCellHeight + mCellHeight / 2 - (mPaint
                    .ascent() + mPaint.descent()) / 2);
            // 当日点击后才更改颜色和背景颜色,用clickedXXX来判断
            if (isClicked && clickedDay == mSelDay && clickedMonth == mSelMonth && clickedYear == mSelYear) {
                if (date.equals(clickedDay + "")) {
                    mPaint.setStyle(Paint.Style.FILL);
                    mPaint.setColor(mSelectBGColor);
                    drawCellCircle(canvas, col, row);
                    mSelectRow = row + 1;
                }
            }

            // The selected day uses mCurrentColor for both ring and text when not clicked, and
            // mSelectDayColor text over the fill when clicked.
            if (mSelDay == clickedDay && mSelMonth == clickedMonth && mSelYear == clickedYear
                    && date.equals(mSelDay + "")) {
                if (!isClicked) {
                    mPaint.setStyle(Paint.Style.STROKE);
                    mPaint.setColor(mCurrentColor);
                    drawCellCircle(canvas, col, row);
                } else
                    mPaint.setColor(mSelectDayColor);
                if (todayDay == mSelDay && todayMonth == mSelMonth && todayYear == mSelYear) {
                    isContainToday = true;
                }
            } else {
                // Today gets a ring when it lies in the shown month and is not the selected day.
                if (date.equals(todayDay + "") && todayDay != mSelDay && todayMonth == mSelMonth && todayYear == mSelYear) { // 标记当天日期
                    mPaint.setStyle(Paint.Style.STROKE);
                    mPaint.setColor(mCurrentColor);
                    drawCellCircle(canvas, col, row);
                    isContainToday = true;
                } else {
                    // Without a limit, days after today in today's month and all days of later
                    // months are greyed unless future taps are allowed.
                    if (!flag) {
                        if (isContainToday || isFuture || (flag && before)) {
                            if (canClickFuture) {
                                mPaint.setColor(mDayColor);
                            } else {
                                mPaint.setColor(otherMonthColor);
                            }
                        } else {
                            mPaint.setColor(mDayColor);
                        }
                    } else {
                        // In the limit month, days before limitDay are greyed; once today's cell
                        // has been passed this branch is skipped and later days fall to the next
                        // one.
                        if (mSelYear == limitYear && mSelMonth == limitMonth && !isContainToday) {
                            if (limitDay > (day + 1)) {
                                if (canClickFuture) {
                                    mPaint.setColor(mDayColor);
                                } else {
                                    mPaint.setColor(otherMonthColor);
                                }
                            } else {
                                mPaint.setColor(mDayColor);
                            }
                        } else {
                            // Outside the limit month, days are greyed when after today, in a
                            // later month, or in a month before the limit month.
                            if (isContainToday || isFuture || (before)) {
                                if (canClickFuture) {
                                    mPaint.setColor(mDayColor);
                                } else {
                                    mPaint.setColor(otherMonthColor);
                                }
                            } else {
                                mPaint.setColor(mDayColor);
                            }
                        }
                    }
                }
            }

            canvas.drawText(date, pointX, pointY, mPaint);
            if (mTextView != null) {
                mTextView.setText(mSelYear + "年  " + (mSelMonth + 1) + "月");
            }
        }
    }

    /**
     * 在指定格子的中心画圆
     */
    private void drawCellCircle(Canvas canvas, int col, int row) {
        // Integer arithmetic reduces the centre to col * mCellWidth + mCellWidth / 2 rounded down,
        // e.g. width 100 and column 2 give 250; the radius is 11 scaled pixels.
        canvas.drawCircle((col * mCellWidth + col * mCellWidth + mCellWidth) / 2,
                (row * mCellHeight + row * mCellHeight + mCellHeight) / 2,
                11 * mDisplayMetrics.scaledDensity, mPaint);
    }

    /**
     * Initialised after super() returns, so getResources() is available; sizes in onDraw and
     * drawCellCircle are scaled by its scaledDensity.
     */
    private DisplayMetrics mDisplayMetrics = getResources().getDisplayMetrics();
    private int mCellHeight;
    private int mCellWidth;

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = (int) event.getX();
                downY = (int) event.getY();
                break;
            case MotionEvent.ACTION_UP:
                int upX = (int) event.getX();
                int upY = (int) event.getY();
                // A press counts as a tap only when it moves under 10 pixels on both axes; the
                // midpoint of down and up picks the cell.
                if (Math.abs(upX - downX) < 10 && Math.abs(upY - downY) < 10) {
                    performClick();
                    selectDayAt((upX + downX) / 2, (upY + downY) / 2);
                }
                break;
        }
        return true;
    }

    private boolean before = false;
    private int downX = 0;
    private int downY = 0;

    private void selectDayAt(int x, int y) {
        // Cell sizes are those set by upDateCellSize during the latest onDraw.
        int row = y / mCellHeight;
        int col = x / mCellWidth;
        // 忽略网格之外或没有日期的格子
        if (row >= mDays.length || col >= mDays[row].length || mDays[row][col] == 0) {
            return;
        }
        // 允许点击未来日期时直接选中,否则所选日期不能晚于今天,也不能早于限制日期
        if (canClickFuture || !isFuture
                && (todayYear != mSelYear || todayMonth != mSelMonth || todayDay >= mDays[row][col])
                && !before
                && (limitYear != mSelYear || limitMonth != mSelMonth || limitDay <= mDays[row][col])) {
            // Selection and clicked date are set together so the next draw fills this day; the
            // listener is called after the redraw has been requested.
            setSelectYearMonth(mSelYear, mSelMonth, mDays[row][col]);
            clickedYear = mSelYear;
            clickedMonth = mSelMonth;
            clickedDay = mDays[row][col];
            isClicked = true;
            invalidate();
            if (onDateClickListener != null) {
                onDateClickListener.onDateClick();
            }
        }
    }

    private void upDateCellSize() {
        // Width is split into seven columns; height minus a bottom gap of 7 dp for five rows or 10
        // dp for six is split by mRowCount, so onDraw must set mRowCount first.
        mCellWidth = this.getWidth() / 7;
        // 减去底部留白后按行数均分高度
        if (mRowCount == 5) {
            mCellHeight = (this.getHeight() - ActivityNavigator.dpToPx(this.getContext(), 7.0F)) / mRowCount;
        } else {
            mCellHeight = (this.getHeight() - ActivityNavigator.dpToPx(this.getContext(), 10.0F)) / mRowCount;
        }
    }

    private void setSelectYearMonth(int year, int month, int day) {
        mSelYear = year;
        mSelMonth = month;
        mSelDay = day;

    }

    /**
     * 切换到过去的月
     */
    public void previousMonth() {
        int year = mSelYear;
        int month = mSelMonth;
        int day = mSelDay;
        // January wraps to December of the previous year with the day kept, which fits since
        // December has 31 days.
        if (month == 0) {
            month = 11;
            year = mSelYear - 1;
        } else {
            // e.g. day 30 of a 31-day month moves to min(30, 28) = 28 in a 28-day February, while
            // the last day of any month moves to the last day of the previous one.
            if (CalendarHelper.getMonthDays(year, month) == day) { // 即选择的是本月最后一天,则上月的也是最后一天
                day = CalendarHelper.getMonthDays(year, --month);
            } else {// 否则上月与本月相同天数的日期
                month = month - 1;
                day = Math.min(day, CalendarHelper.getMonthDays(year, month));
            }
        }
        setSelectYearMonth(year, month, day);
        invalidate();

    }

    /**
     * 切换到未来的月
     */
    public void nextMonth() {
        int year = mSelYear;
        int month = mSelMonth;
        int day = mSelDay;
        // December wraps to January of the next year; the kept day fits in 31 days.
        if (month == 11) { // 即最后一月(12月),则是这里直接切换到下一年的1月
            month = 0;
            year = mSelYear + 1;
        } else {
            // The last-day rule moves the 30th of a 30-day month to the 31st of a following 31-day
            // month, while other days keep their number clamped to the new month's length.
            if (CalendarHelper.getMonthDays(year, month) == day) { // 即选择的是本月最后一天,则下月的也是最后一天
                day = CalendarHelper.getMonthDays(year, ++month);
            } else {// 否则下月与本月相同天数的日期
                month = month + 1;
                day = Math.min(day, CalendarHelper.getMonthDays(year, month));
            }
        }
        setSelectYearMonth(year, month, day);
        invalidate();

    }

    /**
     * 获取选中的年月日
     */
    public int getmSelYear() {
        return mSelYear;
    }

    /**
     * Returns the month 1-based, unlike the 0-based value used everywhere else in this view.
     */
    public int getmSelMonth() {
        return mSelMonth + 1;
    }

    public int getmSelDay() {
        return mSelDay;
    }

    /**
     * 设置日期的颜色
     *
     * @param mDayColor
     */
    public void setmDayColor(int mDayColor) {
        this.mDayColor = mDayColor;
    }

    /**
     * 设置字体被选中的颜色
     *
     * @param mSelectDayColor
     */
    public void setmSelectDayColor(int mSelectDayColor) {
        this.mSelectDayColor = mSelectDayColor;
    }

    /**
     * 给选中的日子设置背景颜色
     *
     * @param mSelectBGColor
     */
    public void setmSelectBGColor(int mSelectBGColor) {
        this.mSelectBGColor = mSelectBGColor;
    }

    /**
     * 设置当前日期颜色
     *
     * @param mCurrentColor
     */
    public void setmCurrentColor(int mCurrentColor) {
        this.mCurrentColor = mCurrentColor;
    }

    /**
     * 设置日期字体大小
     *
     * @param mDaySize
     */
    public void setmDaySize(int mDaySize) {
        this.mDaySize = mDaySize;
    }

    /**
     * 设置显示年月的TextView
     *
     * @param textView
     */
    public void setTextView(TextView textView) {
        this.mTextView = textView;
        invalidate();
    }

    /**
     * 设置那些天数被标记
     *
     * @param daysHasThingList
     */
    public void setDaysHasThingList(List<Integer> daysHasThingList) {
        this.daysHasThingList = daysHasThingList;
    }

    /**
     * 设置 点的半径
     *
     * @param mCircleRadius
     */
    public void setmCircleRadius(int mCircleRadius) {
        this.mCircleRadius = mCircleRadius;
    }

    /**
     * 设置点的颜色
     *
     * @param mCircleColor
     */
    public void setmCircleColor(int mCircleColor) {
        this.mCircleColor = mCircleColor;
    }

    /**
     * 设置底部视图
     *
     * @param bottomView
     */
    public void setBottomView(View bottomView) {
        this.bottomView = bottomView;
    }

    /**
     * 设置日期点击事件
     *
     * @param dateClick
     */
    public void setDateClick(OnDateClickListener dateClick) {
        this.onDateClickListener = dateClick;
    }

    /**
     * month is compared with the 0-based mSelMonth; once set, earlier days of the limit month and
     * earlier months are greyed and their taps rejected.
     */
    public void setDateLimit(int year, int month, int day) {
        flag = true;
        limitYear = year;
        limitMonth = month;
        limitDay = day;
        invalidate();
    }

    /**
     * Expects a 0-based month; marks the date as clicked so it is drawn filled.
     */
    public void selectDate(int year, int month, int day) {
        clickedYear = year;
        clickedMonth = month;
        clickedDay = day;
        isClicked = true;
        setSelectYearMonth(clickedYear, clickedMonth, clickedDay);
        invalidate();
    }

    public void setCanClickFuture(boolean canClickFuture) {
        // No redraw is requested, so colours change on the next draw while taps use the new value
        // at once.
        this.canClickFuture = canClickFuture;
    }
}
