/*
 * Supplies the 42 day cells (six weeks of seven days) of a month grid to a GridView. gotoDate lays
 * the month out with MonthDisplayHelper and resets every cell. After that, the package-level
 * setters map a day of that month to its cell index as row * 7 + column. getView hands each cell
 * to the current CellRenderer. The CellInfo objects are created once and reused for every month,
 * and gotoDate must run before any date-based setter, since those read the helper it creates.
 */
package com.selvezo.common.view.cal;

import android.content.Context;
import android.util.MonthDisplayHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.selvezo.common.R;

import java.util.Calendar;

/**
 * 日历单元适配器.
 */
public class CalendarCellAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    /**
     * Fixed pool of 42 cells, filled row by row starting at the top-left.
     */
    private CellInfo[] cells;
    private CellRenderer renderer;

    /**
     * Null until gotoDate runs; describes the layout of the shown month.
     */
    private MonthDisplayHelper helper;

    /**
     * 构造器.
     *
     * @param context 上下文
     */
    public CalendarCellAdapter(Context context) {
        renderer = new DefaultCellRenderer(context.getResources());
        inflater = LayoutInflater.from(context);
        cells = new CellInfo[42];
        for (int i = 0; i < cells.length; i++) {
            cells[i] = new CellInfo();
        }
    }

    @Override
    public int getCount() {
        // 6 rows times 7 days, matching the cells array and the loops in gotoDate.
        return 42;
    }

    @Override
    public Object getItem(int position) {
        return cells[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // GridView may pass back a recycled view, so a renderer should set every property it uses
        // on each call, or the view keeps the look of the previous cell.
        TextView view = (TextView) convertView;
        if (view == null) {
            view = (TextView) inflater.inflate(R.layout.calendar_cell, parent, false);
        }
        renderer.renderer(view, cells[position]);
        return view;
    }

    /**
     * 设置单元渲染器.
     *
     * @param renderer 单元渲染器
     */
    public void setCellRenderer(CellRenderer renderer) {
        this.renderer = renderer;
    }

    /**
     * 重置内部状态.
     */
    public void reset() {
        // Clears only user data; the selected, disabled and today flags stay as they are.
        for (CellInfo cell : cells) {
            cell.setUserData(null);
        }
    }

    /**
     * 设置单元选中状态.
     *
     * @param date     日期
     * @param selected 选中状态
     */
    void setCellSelected(int date, boolean selected) {
        int row = helper.getRowOf(date);
        int column = helper.getColumnOf(date);
        // Example: for a month whose day 1 sits in column 3, day 10 gives row (10+3-1)/7 = 1 and
        // column 12 % 7 = 5, so index 12.
        int index = row * 7 + column;
        cells[index].setSelected(selected);
    }

    /**
     * 设置单元禁用状态.
     *
     * @param date     日期
     * @param disabled 禁用状态
     */
    void setCellDisabled(int date, boolean disabled) {
        int row = helper.getRowOf(date);
        int column = helper.getColumnOf(date);
        int index = row * 7 + column;
        cells[index].setDisabled(disabled);
    }

    /**
     * 设置单元用户数据.
     *
     * @param date     日期
     * @param userData 用户数据
     */
    void setUserData(int date, Object userData) {
        int row = helper.getRowOf(date);
        int column = helper.getColumnOf(date);
        int index = row * 7 + column;
        cells[index].setUserData(userData);
    }

    /**
     * 设置日历单元.
     *
     * @param date 日期控件日期
     */
    void gotoDate(Calendar date) {
        // Today is taken in the shown date's time zone, so both dates are compared on the same
        // calendar.
        Calendar today = Calendar.getInstance(date.getTimeZone());
        int todayYear = today.get(Calendar.YEAR);
        int todayMonth = today.get(Calendar.MONTH);
        int todayDate = today.get(Calendar.DAY_OF_MONTH);

        int year = date.get(Calendar.YEAR);
        int month = date.get(Calendar.MONTH);
        int startDay = date.getFirstDayOfWeek();
        helper = new MonthDisplayHelper(year, month, startDay);
        int index = 0;
        for (int i = 0; i < 6; i++) {
            int[] digits = helper.getDigitsForRow(i);
            for (int j = 0; j < digits.length; j++) {
                CellInfo cell = cells[index++];
                cell.setDate(digits[j]);
                // Leading and trailing cells repeat day numbers of the neighbouring months, so
                // only in-month cells can be today.
                cell.setToday(digits[j] == todayDate && year == todayYear && month == todayMonth
                        && helper.isWithinCurrentMonth(i, j));
                cell.setWithinCurrentMonth(helper.isWithinCurrentMonth(i, j));
                cell.setUserData(null);
                cell.setSelected(false);
                cell.setDisabled(false);
            }
        }
    }
}
