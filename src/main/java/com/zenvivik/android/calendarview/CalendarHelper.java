package com.zenvivik.android.calendarview;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Month facts for MonthDateView. Months are 0-based, as in Calendar.
 */
public class CalendarHelper {

    /**
     * Number of days in the month, e.g. 29 for (2024, 1).
     */
    public static int getMonthDays(int year, int month) {
        return new GregorianCalendar(year, month, 1).getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    /**
     * Weekday of the month's first day, 1 (Sunday) to 7 (Saturday).
     */
    public static int getFirstDayWeek(int year, int month) {
        return new GregorianCalendar(year, month, 1).get(Calendar.DAY_OF_WEEK);
    }
}
