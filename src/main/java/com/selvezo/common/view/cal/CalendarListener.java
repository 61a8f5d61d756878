package com.selvezo.common.view.cal;

/**
 * 日历监听器.
 */
public interface CalendarListener {
    /**
     * 日期控件点击方法.
     *
     * @param year  年
     * @param month 月
     * @param date  日
     * @param cell  日历单元
     */
    void onItemClicked(int year, int month, int date, CellInfo cell);

    /**
     * 日期控件长按方法.
     *
     * @param year  年
     * @param month 月
     * @param date  日
     * @param cell  日历单元
     * @return true if the callback consumed the long click, false otherwise
     */
    boolean onItemLongClicked(int year, int month, int date, CellInfo cell);

    /**
     * 更改月份方法.
     *
     * @param year  年
     * @param month 月
     */
    void onMonthChanged(int year, int month);
}
