package lunar.calendar.util.date;

import android.icu.util.ChineseCalendar;

import java.util.GregorianCalendar;

/**
 * Stand-in for the lunar.calendar LunarDate library, which no registry serves: a Chinese lunar
 * date worked out by ICU's ChineseCalendar. The month name goes before "月" ("正", "二" ... "冬",
 * "腊", a leap month with "闰"); the day name is "初一" ... "初十", "十一" ... "二十", "廿一" ...
 * "廿九" and, as the callers spell the 30th, "卅十".
 */
public class LunarDate {

    private static final String[] MONTHS = {"正", "二", "三", "四", "五", "六", "七", "八", "九", "十", "冬", "腊"};
    private static final String[] DIGITS = {"一", "二", "三", "四", "五", "六", "七", "八", "九", "十"};

    private final int month;
    private final boolean leapMonth;
    private final int day;

    private LunarDate(int month, boolean leapMonth, int day) {
        this.month = month;
        this.leapMonth = leapMonth;
        this.day = day;
    }

    /** @param month 1 to 12 */
    public static LunarDate fromSolar(int year, int month, int day) {
        ChineseCalendar lunar = new ChineseCalendar(new GregorianCalendar(year, month - 1, day).getTime());
        return new LunarDate(lunar.get(ChineseCalendar.MONTH) + 1, lunar.get(ChineseCalendar.IS_LEAP_MONTH) == 1,
                lunar.get(ChineseCalendar.DAY_OF_MONTH));
    }

    public String getMonthName() {
        return (leapMonth ? "闰" : "") + MONTHS[month - 1];
    }

    public String getDayName() {
        if (day == 20) {
            return "二十";
        }
        if (day == 30) {
            return "卅十";
        }
        String[] tens = {"初", "十", "廿"};
        return tens[(day - 1) / 10] + DIGITS[(day - 1) % 10];
    }
}
