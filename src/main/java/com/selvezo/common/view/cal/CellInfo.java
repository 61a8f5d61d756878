package com.selvezo.common.view.cal;

/**
 * 日历单元持有者.
 */
public class CellInfo {
    /**
     * Day-of-month number. It belongs to a neighbouring month when withinCurrentMonth is false.
     */
    private int date;
    private boolean selected;
    private boolean disabled;
    private boolean today;
    private boolean withinCurrentMonth;
    private Object userData;

    /**
     * 设置日期.
     *
     * @param date 日期
     */
    public void setDate(int date) {
        this.date = date;
    }

    /**
     * 获取日期.
     *
     * @return 日期
     */
    public int getDate() {
        return date;
    }

    /**
     * 设置是否被选中.
     *
     * @param selected 是否被选中
     */
    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * 获取是否被选中.
     *
     * @return 被选中则为true, 否则false
     */
    public boolean isSelected() {
        return selected;
    }

    /**
     * 设置是否被禁用.
     *
     * @param disabled 是否被禁用
     */
    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    /**
     * 获取是否被禁用.
     *
     * @return 被禁用则为true, 否则false
     */
    public boolean isDisabled() {
        return disabled;
    }

    /**
     * 设置是否为今天.
     *
     * @param today 是否为今天
     */
    public void setToday(boolean today) {
        this.today = today;
    }

    /**
     * 获取是否为今天.
     *
     * @return 今天则为true, 否则false
     */
    public boolean isToday() {
        return today;
    }

    /**
     * 设置是否为在当前月份内.
     *
     * @param withinCurrentMonth 在当前月份则为true, 否则false
     */
    public void setWithinCurrentMonth(boolean withinCurrentMonth) {
        this.withinCurrentMonth = withinCurrentMonth;
    }

    /**
     * 获取是否为当前月份内.
     *
     * @return 在当前月份则为true, 否则false
     */
    public boolean isWithinCurrentMonth() {
        return withinCurrentMonth;
    }

    /**
     * 设置用户数据.
     *
     * @param userData 用户数据
     */
    public void setUserData(Object userData) {
        this.userData = userData;
    }

    /**
     * 获取用户数据.
     *
     * @return 用户数据
     */
    public Object getUserData() {
        return userData;
    }

    /**
     * 是否有用户数据.
     *
     * @return 有用户数据则为true, 否则false
     */
    public boolean hasUserData() {
        // Null is the only value treated as "no data".
        return userData != null;
    }
}
