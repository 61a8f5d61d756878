/*
 * Shows the seven localized short weekday names above the calendar grid, starting on the locale's
 * first day of the week. The names are computed once when the class loads. Each time a header cell
 * view is produced, it gets a shared static text colour and a size chosen by name length.
 */
package com.selvezo.common.view.cal;

import android.content.Context;
import android.graphics.Color;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * 日历头部适配器.
 */
public class CalendarHeaderAdapter extends ArrayAdapter<String> {
    /**
     * Static, so setTextColor affects all header adapters, for views produced after the call.
     */
    private static int textColor = Color.LTGRAY;
    private static final List<String> WEEK_DAYS = getWeekDays();

    /**
     * 构造器.
     *
     * @param context  上下文
     * @param resource 布局资源
     */
    public CalendarHeaderAdapter(Context context, int resource) {
        super(context, resource, WEEK_DAYS);
    }

    /**
     * 设置文字颜色.
     *
     * @param color 颜色值
     */
    public static void setTextColor(int color) {
        textColor = color;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) super.getView(position, convertView, parent);
        String day = getItem(position);
        // Names of up to three characters use 12sp; longer ones use 11sp.
        if (day.length() <= 3) {
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        } else {
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        }
        view.setTextColor(textColor);
        view.setGravity(Gravity.CENTER);
        return view;
    }

    private static List<String> getWeekDays() {
        List<String> days = new ArrayList<>(7);
        Calendar today = Calendar.getInstance();
        int dow = today.get(Calendar.DAY_OF_WEEK);
        int first = today.getFirstDayOfWeek();
        // Steps to the week's first day; for example, Wednesday (4) with Sunday first (1) moves by
        // -3.
        today.add(Calendar.DAY_OF_MONTH, first - dow);
        for (int i = 0; i < 7; i++) {
            String day = DateFormat.format("EEE", today.getTime()).toString();
            days.add(day);
            today.add(Calendar.DAY_OF_MONTH, 1);
        }
        return days;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        // Header cells never respond to clicks.
        return false;
    }
}
