/*
 * Composite month calendar made of a title, previous and next arrows, a weekday header grid and a
 * 42-cell day grid, inflated from R.layout.calendar. setDate drives everything: it formats the
 * title, has the cell adapter lay out the month, tells the listener and redraws. The arrow buttons
 * move the stored Calendar by a month and call setDate again. Clicks on cells of the shown month
 * become year, zero-based month and day for the CalendarListener. shownMonth stays null until
 * setDate is first called, and both the click handlers and the update methods read it.
 */
package com.selvezo.common.view.cal;

import android.content.Context;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selvezo.common.R;

import java.util.Calendar;
import java.util.Date;
import java.util.Formatter;
import java.util.Locale;

/**
 * 日历组件.
 */
public class CalendarView extends LinearLayout implements View.OnClickListener,
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    private ImageButton leftBtn;
    private ImageButton rightBtn;
    private TextView monthText;
    /**
     * Reused for every title; the Formatter appends into it.
     */
    private StringBuilder titleBuilder = new StringBuilder(50);
    private Formatter titleFormatter = new Formatter(titleBuilder, Locale.getDefault());
    private CalendarCellAdapter cellAdapter;
    private CalendarListener listener;
    /**
     * Holds the same Calendar object passed to setDate, not a copy. The arrow buttons change it in
     * place, so the caller's object moves too.
     */
    private Calendar shownMonth;

    /**
     * 构造器.
     *
     * @param context 上下文
     */
    public CalendarView(Context context) {
        super(context);
        init(context);
    }

    /**
     * 构造器.
     *
     * @param context 上下文
     * @param attrs   属性集
     */
    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    @Override
    public void onClick(View v) {
        if (v == leftBtn) {
            // Calendar.add rolls the year; for example, January minus one month becomes December
            // of the previous year.
            shownMonth.add(Calendar.MONTH, -1);
            setDate(shownMonth);
        } else if (v == rightBtn) {
            shownMonth.add(Calendar.MONTH, 1);
            setDate(shownMonth);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (null != listener) {
            CellInfo cell = (CellInfo) cellAdapter.getItem(position);
            // Leading and trailing cells belong to neighbouring months, and their clicks are not
            // reported.
            if (cell.isWithinCurrentMonth()) {
                int year = shownMonth.get(Calendar.YEAR);
                int month = shownMonth.get(Calendar.MONTH);
                int date = cell.getDate();
                listener.onItemClicked(year, month, date, cell);
            }
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        if (null != listener) {
            CellInfo cell = (CellInfo) cellAdapter.getItem(position);
            if (cell.isWithinCurrentMonth()) {
                int year = shownMonth.get(Calendar.YEAR);
                int month = shownMonth.get(Calendar.MONTH);
                int date = cell.getDate();
                return listener.onItemLongClicked(year, month, date, cell);
            }
        }
        // With no listener, or on a cell outside the month, the long press is not consumed.
        return false;
    }

    /**
     * 设置单元渲染器.
     *
     * @param renderer 单元渲染器
     */
    public void setCellRenderer(CellRenderer renderer) {
        cellAdapter.setCellRenderer(renderer);
    }

    /**
     * 设置监听器.
     *
     * @param listener 监听器
     */
    public void setCalendarListener(CalendarListener listener) {
        this.listener = listener;
    }

    /**
     * 更新数据.
     */
    public void refresh() {
        cellAdapter.notifyDataSetChanged();
    }

    /**
     * 设置日期.
     *
     * @param date 日期
     */
    public void setDate(Calendar date) {
        shownMonth = date;
        long millis = shownMonth.getTimeInMillis();
        // Clears the previous title, since the Formatter appends to this builder.
        titleBuilder.setLength(0);
        // Start and end are the same instant, and FORMAT_NO_MONTH_DAY drops the day, leaving month
        // and year.
        String title = DateUtils.formatDateRange(getContext(), titleFormatter, millis, millis,
                DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_MONTH_DAY).toString();
        monthText.setText(title);
        // The month is laid out before the listener runs because gotoDate clears user data and
        // selection. Anything the listener then sets through setUserData or updateSelectedItem
        // lands on the new month and survives.
        cellAdapter.gotoDate(shownMonth);
        if (null != listener) {
            int year = shownMonth.get(Calendar.YEAR);
            int month = shownMonth.get(Calendar.MONTH);
            listener.onMonthChanged(year, month);
        }
        cellAdapter.notifyDataSetChanged();
    }

    /**
     * 更新选择的日期项.
     *
     * @param dates 日期集合
     */
    public void updateSelectedItem(Date... dates) {
        int month = shownMonth.get(Calendar.MONTH);
        Calendar calendar = Calendar.getInstance();
        for (Date date : dates) {
            calendar.setTime(date);
            // Only the month field is compared with the shown month. Matching dates mark their
            // cell selected, and existing selections are left as they are.
            if (calendar.get(Calendar.MONTH) == month) {
                int day = calendar.get(Calendar.DAY_OF_MONTH);
                cellAdapter.setCellSelected(day, true);
            }
        }
        cellAdapter.notifyDataSetChanged();
    }

    /**
     * 更新数据项附加数据.
     *
     * @param data 数据项附加数据
     */
    public void setUserData(SparseArray<?> data) {
        int month = shownMonth.get(Calendar.MONTH);
        cellAdapter.reset();
        // Keys pack the zero-based month in bits 8-15 and the day in bits 0-7: March 15 is (2 <<
        // 8) | 15 = 527, which gives month 2 and day 15. Cells are not redrawn here; refresh does
        // that.
        for (int i = 0, size = data.size(); i < size; i++) {
            int key = data.keyAt(i);
            int dateMonth = (key >> 8) & 0xFF;
            if (dateMonth == month) {
                Object value = data.valueAt(i);
                int date = key & 0xFF;
                cellAdapter.setUserData(date, value);
            }
        }
    }

    /**
     * 控制按钮可见性.
     *
     * @param visible 是否可见
     */
    public void setButtonVisible(boolean visible) {
        if (visible) {
            leftBtn.setVisibility(View.VISIBLE);
            rightBtn.setVisibility(View.VISIBLE);
        } else {
            leftBtn.setVisibility(View.GONE);
            rightBtn.setVisibility(View.GONE);
        }
    }

    private void init(Context context) {
        // Inflates into this layout itself, so the returned view is this CalendarView.
        View view = inflate(context, R.layout.calendar, this);

        monthText = (TextView) view.findViewById(R.id.t_month);
        leftBtn = (ImageButton) view.findViewById(R.id.btn_left);
        rightBtn = (ImageButton) view.findViewById(R.id.btn_right);
        leftBtn.setOnClickListener(this);
        rightBtn.setOnClickListener(this);

        GridView headerGrid = (GridView) view.findViewById(R.id.grid_header);
        BaseAdapter headerAdapter = new CalendarHeaderAdapter(context, android.R.layout.simple_list_item_1);
        headerGrid.setAdapter(headerAdapter);

        GridView cellGrid = (GridView) view.findViewById(R.id.grid_cell);
        cellAdapter = new CalendarCellAdapter(context);
        cellGrid.setAdapter(cellAdapter);
        cellGrid.setOnItemClickListener(this);
        cellGrid.setOnItemLongClickListener(this);
    }
}
