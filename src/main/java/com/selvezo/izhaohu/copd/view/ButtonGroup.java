/*
 * Shows two side-by-side text buttons inflated from item_button_group and tracks which one was
 * tapped, as index 0 or 1. Each click records the tapped button's index and restyles both buttons:
 * the tapped one gets the checked text colour and background, and the other gets the unchecked
 * ones. The index is then reported to the registered listener. Text and colours are set through
 * chained setters that return this, and colour changes are only read when the next click restyles
 * the buttons.
 */
package com.selvezo.izhaohu.copd.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selvezo.izhaohu.copd.R;

/**
 * 这不是一个ButtonGroup,只是一个有两个button的layout
 */

public class ButtonGroup extends LinearLayout implements View.OnClickListener {

    private TextView tvFirst;
    private TextView tvSecond;
    /**
     * Index of the last tapped button; it is 0 before any click and afterwards is only ever set to
     * 0 or 1.
     */
    private int checkedIndex;
    /**
     * These hold resource ids, not colour values or drawables; colours are resolved through
     * ContextCompat each time the buttons are restyled.
     */
    private int checkedTextColor = R.color.white;
    private int checkedBgRes = R.drawable.blue_solid_round_25;
    private int unCheckedBgRes = R.drawable.gray_solid_round_25;
    private int unCheckedTextColor = R.color.text_color_5;

    private OnCheckChangeListener onCheckChangeListener;

    public ButtonGroup(Context context) {
        super(context);
        init(context);
    }

    public ButtonGroup(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ButtonGroup(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context mContext) {
        // Inflated without a parent, so addView below supplies default LinearLayout params, which
        // is why the cast to LayoutParams holds.
        View convert = LayoutInflater.from(mContext).inflate(R.layout.item_button_group, null, false);
        tvFirst = (TextView) convert.findViewById(R.id.first);
        tvSecond = (TextView) convert.findViewById(R.id.second);
        // Only the text colours start in the unchecked state; backgrounds come from the layout
        // file until the first click.
        tvFirst.setTextColor(ContextCompat.getColor(mContext, unCheckedTextColor));
        tvSecond.setTextColor(ContextCompat.getColor(mContext, unCheckedTextColor));
        tvFirst.setOnClickListener(this);
        tvSecond.setOnClickListener(this);
        addView(convert);
        LayoutParams convertLp = (LayoutParams) convert.getLayoutParams();
        convertLp.gravity = Gravity.CENTER_HORIZONTAL;
        convert.setLayoutParams(convertLp);
    }

    /**
     * Converts dp to pixels, rounding to the nearest pixel, e.g. 10dp at density 1.5 gives 10 *
     * 1.5 + 0.5 = 15.5, which truncates to 15.
     */
    public int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    @Override
    public void onClick(View v) {
        // A view with any other id leaves checkedIndex unchanged, yet the restyle and listener
        // call below still run with the old index.
        switch (v.getId()) {
            case R.id.first:
                checkedIndex = 0;
                break;
            case R.id.second:
                checkedIndex = 1;
                break;
        }
        changeTextState(checkedIndex);
    }

    /**
     * Called on every click, including a repeat tap on the button that is already checked, so the
     * listener can get the same index twice in a row.
     */
    private void changeTextState(int index) {
        if (index == 0) {
            tvFirst.setTextColor(ContextCompat.getColor(getContext(), checkedTextColor));
            tvFirst.setBackgroundResource(checkedBgRes);
            tvSecond.setTextColor(ContextCompat.getColor(getContext(), unCheckedTextColor));
            tvSecond.setBackgroundResource(unCheckedBgRes);
        } else if (index == 1) {
            tvFirst.setTextColor(ContextCompat.getColor(getContext(), unCheckedTextColor));
            tvFirst.setBackgroundResource(unCheckedBgRes);
            tvSecond.setTextColor(ContextCompat.getColor(getContext(), checkedTextColor));
            tvSecond.setBackgroundResource(checkedBgRes);
        }
        if (onCheckChangeListener != null) {
            onCheckChangeListener.onCheckChanged(index);
        }
    }

    public ButtonGroup setText(String first, String second) {
        if (tvFirst != null) {
            tvFirst.setText(first);
        }
        if (tvSecond != null) {
            tvSecond.setText(second);
        }
        return this;
    }

    public interface OnCheckChangeListener {
        void onCheckChanged(int index);
    }

    public int getCheckIndex() {
        return checkedIndex;
    }

    /**
     * Takes a colour resource id, which is only applied the next time a click restyles the
     * buttons.
     */
    public ButtonGroup setCheckedTextColor(int checkedTextColor) {
        this.checkedTextColor = checkedTextColor;
        return this;
    }

    public ButtonGroup setUnCheckedTextColor(int unCheckedTextColor) {
        this.unCheckedTextColor = unCheckedTextColor;
        return this;
    }

    public void setOnCheckChangeListener(OnCheckChangeListener onCheckChangeListener) {
        this.onCheckChangeListener = onCheckChangeListener;
    }
}
