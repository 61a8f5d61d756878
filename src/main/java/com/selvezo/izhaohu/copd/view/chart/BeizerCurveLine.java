/*
 * A View that plots ChartBean values as a smoothed line over a date axis. Callers set the data and
 * style through the setters or CurveLineBuilder, then call lowBuildVersionSdkStart, which moves
 * progress from 0 to 1 and widens a clip rectangle on each frame. On every pass onDraw rescales
 * the shown points to the view's height, builds one cubic path, and draws an optional filled area,
 * the line, optional hint bars, dots and labels. While progress is 0 the clip is empty and nothing
 * appears.
 */
package com.selvezo.izhaohu.copd.view.chart;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A smooth curve through the latest maxXNum points, each labelled with its date below. It is
 * drawn from left to right once started.
 */
public class BeizerCurveLine extends View {
    /**
     * Pixels per dp; every size in this class is given in dp and multiplied by it.
     */
    private final float density = getResources().getDisplayMetrics().density;
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private List<ChartBean> data = new ArrayList<>();
    /**
     * Number of horizontal slots. The width is always split into this many, so with fewer points
     * the curve sits toward the left.
     */
    private int maxXNum = 7;
    private boolean hintLineShow = true;
    private boolean fill = true;
    /**
     * Null means no gradient, and the line is stroked in pointColor.
     */
    private int[] shaderColors;
    /**
     * This colour and fillColor are set only by CurveLineBuilder.
     */
    private int pointColor = Color.GRAY;
    private int fillColor = Color.LTGRAY;
    /**
     * Fraction of the width revealed, from 0 to 1; it starts at 0.
     */
    private float progress;

    public BeizerCurveLine(Context context, AttributeSet attrs) {
        super(context, attrs);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(2 * density);
        paint.setTextSize(10 * density);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * @param width in dp
     */
    public BeizerCurveLine setCoverLineWidth(float width) {
        linePaint.setStrokeWidth(width * density);
        return this;
    }

    public BeizerCurveLine setMaxXNum(int maxXNum) {
        this.maxXNum = maxXNum;
        return this;
    }

    public BeizerCurveLine setHintLineShowState(boolean show) {
        hintLineShow = show;
        return this;
    }

    /**
     * The new state shows only on the next redraw, because no invalidate is requested here.
     */
    public void setFillState(boolean fill) {
        this.fill = fill;
    }

    /**
     * Colour values for the line, top to bottom.
     */
    public void setCoverLineShader(int[] colors) {
        shaderColors = colors;
        invalidate();
    }

    /**
     * Turns a server date into a month-day label; input that does not begin with a parsable date
     * comes back unchanged.
     */
    public String parseDate(String serverDate) {
        return ChartBean.label(serverDate, "MM-dd");
    }

    /**
     * The list is kept by reference, so later changes to it appear on the next draw.
     */
    public void refreshData(List<ChartBean> data) {
        this.data = data;
        invalidate();
    }

    /**
     * Each call runs a new one-second animator from 0; every frame stores the animated fraction
     * and requests a redraw.
     */
    public void lowBuildVersionSdkStart() {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f).setDuration(1000);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                progress = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Only the newest maxXNum points are drawn; for example, 10 points with maxXNum 7 show
        // indices 3 to 9.
        int n = Math.min(data.size(), maxXNum);
        if (n == 0) {
            return;
        }
        List<ChartBean> shown = data.subList(data.size() - n, data.size());
        float min = Float.MAX_VALUE;
        float max = -Float.MAX_VALUE;
        for (ChartBean bean : shown) {
            min = Math.min(min, bean.y);
            max = Math.max(max, bean.y);
        }
        // A flat series would divide by zero below, so the range is widened by 1 each way, which
        // puts every point at mid height.
        if (max == min) {
            min -= 1;
            max += 1;
        }
        float top = 6 * density;
        // Leaves room under the plot for the date labels, whose baseline is 4 dp above the bottom
        // edge.
        float bottom = getHeight() - paint.getTextSize() - 8 * density;
        // Example: a width of 700 px with maxXNum 7 gives 100 px slots and points at x = 50, 150,
        // 250 and so on.
        float step = (float) getWidth() / maxXNum;
        float[] xs = new float[n];
        float[] ys = new float[n];
        path.reset();
        for (int i = 0; i < n; i++) {
            xs[i] = step * (i + 0.5f);
            // Linear map with the smallest value on bottom and the largest on top; with min 10 and
            // max 20, a value of 15 sits halfway.
            ys[i] = bottom - (shown.get(i).y - min) / (max - min) * (bottom - top);
            if (i == 0) {
                path.moveTo(xs[i], ys[i]);
            } else {
                // Both control points share the midway x and keep the y of their own end, so the
                // curve leaves and meets each point level and never overshoots in y.
                float cx = (xs[i - 1] + xs[i]) / 2;
                path.cubicTo(cx, ys[i - 1], cx, ys[i], xs[i], ys[i]);
            }
        }
        canvas.save();
        // The clip covers the fill, the line, the dots and the labels, so everything is revealed
        // from the left as progress grows.
        canvas.clipRect(0, 0, getWidth() * progress, getHeight());
        if (fill) {
            // Copies the line and closes it down to the baseline, so the fill lies under the curve
            // only.
            Path area = new Path(path);
            area.lineTo(xs[n - 1], bottom);
            area.lineTo(xs[0], bottom);
            area.close();
            paint.setColor(fillColor);
            // setAlpha after setColor overrides the colour's own alpha, giving a fixed
            // translucency of 60 out of 255.
            paint.setAlpha(60);
            canvas.drawPath(area, paint);
        }
        linePaint.setColor(pointColor);
        // The gradient runs vertically from top to bottom with evenly spaced colours, so the
        // stroke colour depends on height; when it is set, it replaces pointColor.
        linePaint.setShader(shaderColors == null ? null
                : new LinearGradient(0, top, 0, bottom, shaderColors, null, Shader.TileMode.CLAMP));
        canvas.drawPath(path, linePaint);
        for (int i = 0; i < n; i++) {
            if (hintLineShow) {
                paint.setColor(Color.LTGRAY);
                // A bar one dp wide, running from the point down to the baseline.
                canvas.drawRect(xs[i] - density / 2, ys[i], xs[i] + density / 2, bottom, paint);
            }
            paint.setColor(pointColor);
            canvas.drawCircle(xs[i], ys[i], 3 * density, paint);
            paint.setColor(Color.GRAY);
            canvas.drawText(shown.get(i).x, xs[i], getHeight() - 4 * density, paint);
        }
        // Pairs with the save above, so the clip does not outlive this draw.
        canvas.restore();
    }

    /**
     * Hands the data and two colour resources (points, fill) to a line.
     */
    public static class CurveLineBuilder {
        private List<ChartBean> data;
        private int colorRes1;
        private int colorRes2;

        /**
         * Stores the values only; no view is touched until build.
         */
        public CurveLineBuilder builder(List<ChartBean> data, int colorRes1, int colorRes2) {
            this.data = data;
            this.colorRes1 = colorRes1;
            this.colorRes2 = colorRes2;
            return this;
        }

        /**
         * Resolves both colour resources with the line's own context, then hands over the data,
         * which requests a redraw.
         */
        public void build(BeizerCurveLine line) {
            line.pointColor = ContextCompat.getColor(line.getContext(), colorRes1);
            line.fillColor = ContextCompat.getColor(line.getContext(), colorRes2);
            line.refreshData(data);
        }
    }
}
