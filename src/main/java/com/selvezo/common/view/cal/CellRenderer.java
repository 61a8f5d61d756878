package com.selvezo.common.view.cal;

import android.widget.TextView;

/**
 * 日历单元渲染器.
 */
public interface CellRenderer {
    /**
     * 渲染方法.
     *
     * @param view 日历单元view
     * @param cell 日历单元持有者
     */
    void renderer(TextView view, CellInfo cell);
}
