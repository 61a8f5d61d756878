package com.selvezo.common.view.cal;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 正方形文本视图.
 */
public class SquareTextView extends TextView {
    /**
     * 构造器.
     *
     * @param context  上下文
     * @param attrs    属性集
     * @param defStyle 默认样式
     */
    public SquareTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * 构造器.
     *
     * @param context 上下文
     * @param attrs   属性集
     */
    public SquareTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 构造器.
     *
     * @param context 上下文
     */
    public SquareTextView(Context context) {
        super(context);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width spec is passed as the height too, so the measured height equals the width.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Reports the width as the height, to match onMeasure.
        super.onSizeChanged(w, w, oldw, oldh);
    }
}
