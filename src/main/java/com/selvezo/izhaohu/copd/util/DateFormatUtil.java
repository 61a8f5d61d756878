/*
 * Converts between milliseconds and formatted text. It makes a new Locale.CHINA SimpleDateFormat
 * on every call, since that class is not thread-safe.
 */
package com.selvezo.izhaohu.copd.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateFormatUtil {
    private static final String DEFAULT_PATTERN = "yyyy-MM-dd HH:mm:ss";

    public static String getDateFromMillis(String millis, String pattern) {
        // millis must be a decimal number string, or Long.parseLong throws NumberFormatException.
        return new SimpleDateFormat(pattern, Locale.CHINA).format(new Date(Long.parseLong(millis)));
    }

    public static long getMillisFromDate(String date) {
        return getMillisFromDate(date, DEFAULT_PATTERN);
    }

    /**
     * Returns 0 when date does not match pattern.
     */
    public static long getMillisFromDate(String date, String pattern) {
        try {
            return new SimpleDateFormat(pattern, Locale.CHINA).parse(date).getTime();
        } catch (ParseException e) {
            LogUtil.e("DateFormatUtil", e.toString());
            // 0 is also the epoch, so callers cannot tell a failure from that instant.
            return 0;
        }
    }
}
