/*
 * A View in which horizontal drags move a value past evenly spaced ticks under a fixed orange
 * centre mark. Moves change the value continuously, clamped to the range, and release snaps it to
 * the nearest tick. onDraw places each tick by its distance from the value, so the ruler appears
 * to slide. The listener hears the snapped value after every move, release and cancel, but not on
 * touch down.
 */
package com.selvezo.izhaohu.copd.view.chart;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.selvezo.izhaohu.copd.R;

/**
 * A horizontal ruler dragged under a fixed centre mark. Range, tick step and start value come from
 * the layout attributes minValue, maxValue, perValue and selectorValue. The listener hears the
 * value, snapped to a tick, while the ruler is touched.
 */
public class RulerView extends View {
    private final float density = getResources().getDisplayMetrics().density;
    /**
     * Pixel gap between neighbouring ticks; one gap is worth perValue.
     */
    private final float lineSpace = 10 * density;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float minValue;
    private final float maxValue;
    private final float perValue;
    /**
     * Unsnapped while a drag is in progress, and snapped only on release.
     */
    private float value;
    private float lastX;
    private OnValueChangeListener listener;

    public RulerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RulerView);
        minValue = a.getFloat(R.styleable.RulerView_minValue, 0f);
        maxValue = a.getFloat(R.styleable.RulerView_maxValue, 100f);
        perValue = a.getFloat(R.styleable.RulerView_perValue, 1f);
        // Starts at selectorValue, or minValue when absent, and is neither clamped nor snapped
        // until the first touch.
        value = a.getFloat(R.styleable.RulerView_selectorValue, minValue);
        a.recycle();
        paint.setTextSize(12 * density);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setOnValueChangeListener(OnValueChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                // Stops parents such as a scroll container from taking the gesture once it has
                // begun here.
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                // Dragging right lowers the value: at density 1 a 20 px move right with perValue 1
                // subtracts 2.
                value -= (event.getX() - lastX) / lineSpace * perValue;
                value = Math.max(minValue, Math.min(maxValue, value));
                lastX = event.getX();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Storing the snapped value means the next drag starts from a tick.
                value = snap();
                break;
            default:
                // Other actions, such as extra pointers, go to View's default handling, with no
                // redraw and no notification.
                return super.onTouchEvent(event);
        }
        invalidate();
        if (listener != null) {
            listener.onValueChange(snap());
        }
        return true;
    }

    private float snap() {
        // Rounds to the nearest tick counted from minValue; with minValue 0, perValue 0.5 and
        // value 1.3, 2.6 rounds to 3, giving 1.5.
        return minValue + Math.round((value - minValue) / perValue) * perValue;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        // Number of steps; ticks run from 0 to count inclusive, so 0 to 100 by 1 draws 101 ticks.
        int count = Math.round((maxValue - minValue) / perValue);
        paint.setColor(Color.GRAY);
        paint.setStrokeWidth(density);
        for (int i = 0; i <= count; i++) {
            // A tick's x is its distance from the value in steps times the gap, measured from the
            // centre.
            float x = cx + (minValue + i * perValue - value) / perValue * lineSpace;
            if (x < 0 || x > getWidth()) {
                continue;
            }
            // Every tenth tick counted from minValue is long and labelled with its rounded value.
            boolean big = i % 10 == 0;
            canvas.drawLine(x, 0, x, (big ? 24 : 12) * density, paint);
            if (big) {
                canvas.drawText(String.valueOf(Math.round(minValue + i * perValue)), x, 40 * density, paint);
            }
        }
        paint.setColor(ContextCompat.getColor(getContext(), R.color.main_orange));
        paint.setStrokeWidth(3 * density);
        canvas.drawLine(cx, 0, cx, 32 * density, paint);
    }

    public interface OnValueChangeListener {
        void onValueChange(float value);
    }
}
