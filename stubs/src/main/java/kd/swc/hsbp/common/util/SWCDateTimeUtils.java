// Replacement for the shared payroll library's date utilities.
package kd.swc.hsbp.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class SWCDateTimeUtils {
    public static final String YYYY_MM_DD = "yyyy-MM-dd";

    public static String format(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    public static String format(Date date) {
        return format(date, "yyyy-MM-dd HH:mm:ss");
    }

    public static String formatDate(Date date) {
        return format(date, YYYY_MM_DD);
    }

    public static Date parseDate(String text) throws ParseException {
        return parseDate(text, YYYY_MM_DD);
    }

    public static Date parseDate(String text, String pattern) throws ParseException {
        return text == null ? null : new SimpleDateFormat(pattern).parse(text);
    }

    /** The time passed since the start, as hours:minutes:seconds. */
    public static String getConsumeTime(Date start) {
        long seconds = (System.currentTimeMillis() - start.getTime()) / 1000;
        return String.format("%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    /** The date at midnight. */
    public static Date getDayDate(Date date) {
        if (date == null) {
            return null;
        }
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    public static Date getDateWithoutMinTs(Date date) {
        return getDayDate(date);
    }

    public static Date dayBefore(Date date) {
        return addDay(date, -1);
    }

    public static Date dayAfter(Date date) {
        return addDay(date, 1);
    }

    /** Whether the first date falls on an earlier day than the second. */
    public static boolean dayBefore(Date date, Date other) {
        return getDayDate(date).before(getDayDate(other));
    }

    /** Whether the first date falls on a later day than the second. */
    public static boolean dayAfter(Date date, Date other) {
        return getDayDate(date).after(getDayDate(other));
    }

    public static Date addDay(Date date, int days) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(Calendar.DATE, days);
        return c.getTime();
    }

    public static Date getOffsetDate(Date date, int days) {
        return addDay(date, days);
    }

    public static Date addMonth(Date date, int months) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(Calendar.MONTH, months);
        return c.getTime();
    }

    public static int getYear(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        return c.get(Calendar.YEAR);
    }

    public static int getMonth(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        return c.get(Calendar.MONTH) + 1;
    }
}
