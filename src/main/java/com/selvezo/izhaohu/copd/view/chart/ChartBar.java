/*
 * A View that draws bars on a vertical scale starting at zero. setSize sets the normal range, and
 * setDatas resolves the two colours and sets the data. lowBuildVersionSdkStart then grows the bars
 * from the baseline over 800 ms. onDraw always draws the axis, the dashed range lines and their
 * labels, and draws bars only when data exists.
 */
package com.selvezo.izhaohu.copd.view.chart;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * One bar per reading, labelled with its day. Bars outside [min, max] take the first colour, the
 * rest the second; the range is marked by two dashed lines.
 */
public class ChartBar extends View {
    private final float density = getResources().getDisplayMetrics().density;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dashPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private List<ChartBean> data = new ArrayList<>();
    /**
     * Index 0 colours values outside the range and index 1 values inside. Both hold 0, a
     * transparent colour, until setDatas fills them.
     */
    private int[] colors = new int[2];
    /**
     * Together with max, bounds the normal range; a value equal to either bound counts as inside.
     */
    private float min;
    private float max;
    /**
     * Bar height fraction from 0 to 1; it starts at 0, so bars are flat until the animation runs.
     */
    private float progress;

    public ChartBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextSize(10 * density);
        dashPaint.setStyle(Paint.Style.STROKE);
        dashPaint.setStrokeWidth(density);
        dashPaint.setColor(Color.GRAY);
        dashPaint.setPathEffect(new DashPathEffect(new float[]{4 * density, 4 * density}, 0));
    }

    public void setSize(float min, float max) {
        this.min = min;
        this.max = max;
        invalidate();
    }

    /**
     * @param colorResIds colour resources: out of range, in range
     */
    public ChartBar setDatas(List<ChartBean> data, int[] colorResIds) {
        // colorResIds must hold at least two entries, and only the first two are read.
        for (int i = 0; i < colors.length; i++) {
            colors[i] = ContextCompat.getColor(getContext(), colorResIds[i]);
        }
        refreshData(data);
        return this;
    }

    public void lowBuildVersionSdkStart() {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f).setDuration(800);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                progress = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    public void refreshData(List<ChartBean> data) {
        this.data = data;
        invalidate();
    }

    public String parseDate(String serverDate) {
        return ChartBean.label(serverDate, "dd");
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float textSize = paint.getTextSize();
        // Margins of two text sizes above and below the plot leave room for the max label and the
        // day labels.
        float top = textSize * 2;
        float bottom = getHeight() - textSize * 2;
        // The left margin fits the max label as printed plus 8 dp; for example, max 100 prints as
        // "100.0".
        float left = paint.measureText(String.valueOf(max)) + 8 * density;
        float right = getWidth() - 8 * density;
        // The scale top is the larger of max and the largest value, so neither a bar nor the max
        // line rises above top.
        float maxY = max;
        for (ChartBean bean : data) {
            maxY = Math.max(maxY, bean.y);
        }
        // Pixels per unit: a plot 400 px tall with maxY 200 gives 2 px per unit.
        float scale = (bottom - top) / maxY;
        paint.setColor(Color.GRAY);
        paint.setTextAlign(Paint.Align.LEFT);
        canvas.drawRect(left, bottom, right, bottom + density, paint);
        float yMax = bottom - max * scale;
        float yMin = bottom - min * scale;
        Path path = new Path();
        path.moveTo(left, yMax);
        path.lineTo(right, yMax);
        path.moveTo(left, yMin);
        path.lineTo(right, yMin);
        canvas.drawPath(path, dashPaint);
        // The max label sits just above its line and the min label just below its own.
        canvas.drawText(String.valueOf(max), 0, yMax - textSize / 4, paint);
        canvas.drawText(String.valueOf(min), 0, yMin + textSize, paint);
        int n = data.size();
        if (n == 0) {
            return;
        }
        // Each bar gets an equal slot, with a half-width of 30% of the slot capped at 8 dp; a 40
        // px slot at density 2 gives min(12, 16) = 12 px.
        float slot = (right - left) / n;
        float half = Math.min(slot * 0.3f, 8 * density);
        paint.setTextAlign(Paint.Align.CENTER);
        for (int i = 0; i < n; i++) {
            ChartBean bean = data.get(i);
            float cx = left + slot * (i + 0.5f);
            paint.setColor(bean.y < min || bean.y > max ? colors[0] : colors[1]);
            // Height is value times scale times progress, so at progress 0.5 every bar stands at
            // half its final height.
            canvas.drawRect(cx - half, bottom - bean.y * scale * progress, cx + half, bottom, paint);
            paint.setColor(Color.GRAY);
            canvas.drawText(bean.x, cx, bottom + textSize * 1.5f, paint);
        }
    }
}
