/*
 * Shifts a date by a shelf-life amount in years, months or days, treating any other unit as days,
 * and returns null for a null base.
 */
package kd.scmc.im.helper;

import java.util.Calendar;
import java.util.Date;

/**
 * 保质期日期计算
 */
public class ShelfLifeDateUtil {
    /**
     * 日期按保质期（单位 day、month、year，可为负数）推算；到期日计算方式为 2 时，推算结果再向日期方向退一天（到期日为保质期满的前一天）
     */
    public static Date shelflifeDateCal(String unit, int signedAmount, Date base, String calcMethod) {
        if (base == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(base);
        calendar.add("year".equals(unit) ? Calendar.YEAR : "month".equals(unit) ? Calendar.MONTH : Calendar.DAY_OF_MONTH, signedAmount);
        // Method "2" pulls the result one day back toward the base: 12 months becomes 12 months
        // less a day, −3 days becomes −2, and zero is left unchanged.
        if ("2".equals(calcMethod) && signedAmount != 0) {
            calendar.add(Calendar.DAY_OF_MONTH, signedAmount > 0 ? -1 : 1);
        }
        return calendar.getTime();
    }
}
