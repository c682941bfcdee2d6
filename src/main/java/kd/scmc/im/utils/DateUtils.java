/*
 * Calendar-based date arithmetic in the default time zone. Each add returns a new Date and leaves
 * its argument unchanged.
 */
package kd.scmc.im.utils;

import java.util.Calendar;
import java.util.Date;

/**
 * 日期工具类
 */
public class DateUtils {
    public static Date addDay(Date date, int days) {
        return add(date, Calendar.DAY_OF_MONTH, days);
    }

    public static Date addMonth(Date date, int months) {
        return add(date, Calendar.MONTH, months);
    }

    public static Date addYear(Date date, int years) {
        return add(date, Calendar.YEAR, years);
    }

    /**
     * 指定年月日（月份从1开始）的日期，时间为0点
     */
    public static Date getDateBySpecifyValue(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        // Calendar months are zero-based, hence month − 1. clear() beforehand zeroes the time
        // fields, and the lenient default rolls an out-of-range day into the next month.
        calendar.set(year, month - 1, day);
        return calendar.getTime();
    }

    private static Date add(Date date, int field, int amount) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(field, amount);
        return calendar.getTime();
    }
}
