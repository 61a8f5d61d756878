/*
 * Holds one chart reading in public mutable fields, and provides a date helper that both charts
 * use to build axis labels. The charts read x as the label and y as the plotted value.
 */
package com.selvezo.izhaohu.copd.view.chart;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * One chart point: the x label, the value and the reading's time in epoch milliseconds.
 */
public class ChartBean {
    public String x;
    public float y;
    public long millis;

    public ChartBean(String x, float y, long millis) {
        this.x = x;
        this.y = y;
        this.millis = millis;
    }

    /**
     * Formats the date part of a server date ("yyyy-MM-dd HH:mm:ss") with pattern.
     */
    static String label(String serverDate, String pattern) {
        try {
            // Only the leading date is parsed, and the time after it is ignored. A new pair of
            // formatters is built on every call, so no formatter is shared between callers.
            return new SimpleDateFormat(pattern, Locale.getDefault())
                    .format(new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse(serverDate));
        } catch (ParseException e) {
            // Text that does not begin with a date is used unchanged as the label.
            return serverDate;
        }
    }
}
