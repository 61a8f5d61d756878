/*
 * Default look of a day cell: shows its number and picks the text colour and background from the
 * cell's flags, checked in a fixed order.
 */
package com.selvezo.common.view.cal;

import android.content.res.Resources;
import android.graphics.Color;
import android.widget.TextView;

import com.selvezo.common.R;

/**
 * 默认单元渲染器.
 */
public class DefaultCellRenderer implements CellRenderer {
    private Resources res;

    /**
     * 构造器.
     *
     * @param res 资源
     */
    public DefaultCellRenderer(Resources res) {
        this.res = res;
    }

    @Override
    public void renderer(TextView view, CellInfo cell) {
        view.setText(String.valueOf(cell.getDate()));
        // Selection wins over every other state, including disabled and today.
        if (cell.isSelected()) {
            view.setTextColor(Color.BLACK);
            view.setBackgroundColor(res.getColor(R.color.sky_blue));
        } else if (cell.isDisabled()) {
            view.setTextColor(res.getColor(R.color.dark_gray));
            if (cell.isToday()) {
                view.setBackgroundResource(R.drawable.bg_cal_today_disabled);
            } else {
                view.setBackgroundResource(R.drawable.bg_cal_cell_disabled);
            }
        } else if (cell.isWithinCurrentMonth()) {
            view.setTextColor(Color.BLACK);
            if (cell.isToday()) {
                view.setBackgroundResource(R.drawable.bg_cal_today);
            } else if (cell.hasUserData()) {
                view.setBackgroundResource(R.drawable.bg_cal_cell_valued);
            } else {
                view.setBackgroundResource(R.drawable.bg_cal_cell);
            }
        } else {
            // Cells of neighbouring months get grey text on the plain background.
            view.setTextColor(res.getColor(R.color.dark_gray));
            view.setBackgroundResource(R.drawable.bg_cal_cell);
        }
    }
}
