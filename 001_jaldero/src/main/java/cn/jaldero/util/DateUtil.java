/*
 * Date and time helpers built on java.sql.Timestamp, java.time and SimpleDateFormat, all working
 * in the JVM default time zone.
 */
package cn.jaldero.util;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Date;

public class DateUtil {

    /**
     * 当天零点
     */
    public static Timestamp getCurTruncTimestamp() {
        return Timestamp.valueOf(LocalDate.now().atStartOfDay());
    }

    /**
     * 该天的最后时刻
     */
    public static Timestamp getEndTimestamp(Timestamp time) {
        LocalDateTime start = time.toLocalDateTime().toLocalDate().atStartOfDay();
        // Next midnight minus one millisecond, so 13:45 on a day gives 23:59:59.999 of that same
        // day.
        return Timestamp.valueOf(start.plusDays(1).minusNanos(1000000));
    }

    public static Timestamp getCurFullTimestamp() {
        return new Timestamp(System.currentTimeMillis());
    }

    public static String getCurFullTimestampStr() {
        return formatTimestamp(getCurFullTimestamp());
    }

    public static Date addHour(Date date, int hours) {
        // The long literal makes the product long, so large hour counts do not overflow int.
        return new Date(date.getTime() + hours * 3600000L);
    }

    public static String format(Date date, String pattern) {
        // A new SimpleDateFormat per call avoids sharing a non-thread-safe formatter; a null date
        // gives null.
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    /**
     * yyyy-MM-dd HH:mm:ss
     */
    public static String formatTimestamp(Date date) {
        return format(date, "yyyy-MM-dd HH:mm:ss");
    }

    /**
     * 解析 yyyy-MM-dd HH:mm:ss 或 yyyy-MM-dd，格式不对时为 null
     */
    public static Timestamp parseTimestamp(String text) {
        try {
            // Text of length 10 is taken as a date alone and gets midnight appended; other text
            // must fit Timestamp.valueOf's format or null is returned. Null text throws
            // NullPointerException, which is not caught.
            return text.length() == 10 ? Timestamp.valueOf(text + " 00:00:00") : Timestamp.valueOf(text);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
