/*
 * Draws a horizontal bar split evenly into totalPages segments, with a light fill and the selected
 * segment in a darker colour. Both setters store the page count or selection and call invalidate
 * so that onDraw repaints.
 */
package com.selvezo.common.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class PageIndicator extends View {

	/**
	 * These paints are static and shared by all instances, and their colours are fixed rather than
	 * read from attributes.
	 */
	private static final Paint PAINT_BACKGROUND = new Paint();
	private static final Paint PAINT_SELECTED = new Paint();

	private int totalPages = 1;
	private int selectedPage = 0;

	static {
		PAINT_BACKGROUND.setColor(0xFFC6E2FF);
		PAINT_BACKGROUND.setStyle(Paint.Style.FILL);
		PAINT_BACKGROUND.setAntiAlias(true);
		PAINT_SELECTED.setColor(0xFF009ACD);
		PAINT_SELECTED.setStyle(Paint.Style.FILL);
		PAINT_SELECTED.setAntiAlias(true);
	}

	public PageIndicator(Context context) {
		super(context);
	}

	public PageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs, 0);
	}

	public PageIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public void setTotalPages(int totalPages, int selectedPage) {
		// A page count below one becomes one, which keeps the division in onDraw from dividing by
		// zero; the selected index is stored unchecked.
		this.totalPages = totalPages >= 1 ? totalPages : 1;
		this.selectedPage = selectedPage;
		invalidate();
	}

	public void setSelectedPage(int selectedPage) {
		this.selectedPage = selectedPage;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		final int w = canvas.getWidth();
		final int h = canvas.getHeight();
		final int avrg = w / totalPages;
		canvas.drawRect(0, 0, w, h, PAINT_BACKGROUND);
		// spread the leftover pixels over the first pages
		final int d = w - totalPages * avrg;
		// Each segment before the selected one gains one leftover pixel, up to d in total. For w =
		// 10 and 3 pages, avrg is 3 and d is 1, so page 0 starts at 0, page 1 at 4 and page 2 at
		// 7.
		final int x = selectedPage * avrg + (selectedPage < d ? selectedPage : d);
		canvas.drawRect(x, 0, x + avrg, h, PAINT_SELECTED);
	}
}
