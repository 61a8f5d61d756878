/*
 * Keeps registered curve lines and starts each line's reveal animation the first time it is
 * visible, then drops it so it never starts again. Visibility is checked once after registration
 * and again on every scroll of the view this listener is set on. clearLines forgets lines that
 * have not yet started.
 */
package com.selvezo.izhaohu.copd.view.chart;

import android.graphics.Rect;
import android.view.View;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Starts each added line once, when it is first seen on screen.
 */
public class LineOnScrollChangeListener implements View.OnScrollChangeListener {
    /**
     * Lines still waiting to start; a line leaves the list as soon as it starts.
     */
    private final List<BeizerCurveLine> lines = new ArrayList<>();
    private final Rect rect = new Rect();

    public void clearLines() {
        lines.clear();
    }

    public void addChart(final BeizerCurveLine line) {
        lines.add(line);
        // A line already on screen gets no scroll event, so it is checked once after layout.
        line.post(new Runnable() {
            @Override
            public void run() {
                // The contains check skips a line that a scroll has already started, or that
                // clearLines removed, before this runnable ran.
                if (lines.contains(line) && start(line)) {
                    lines.remove(line);
                }
            }
        });
    }

    @Override
    public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        // An explicit iterator lets started lines be removed during the loop.
        Iterator<BeizerCurveLine> it = lines.iterator();
        while (it.hasNext()) {
            if (start(it.next())) {
                it.remove();
            }
        }
    }

    private boolean start(BeizerCurveLine line) {
        // isShown needs the line and all its ancestors to be visible, and getLocalVisibleRect is
        // false when no part is on screen, so a partly visible line starts too.
        if (!line.isShown() || !line.getLocalVisibleRect(rect)) {
            return false;
        }
        line.lowBuildVersionSdkStart();
        return true;
    }
}
