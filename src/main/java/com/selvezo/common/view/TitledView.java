/*
 * A LinearLayout that draws a border around its children, reading the title, border width, colours
 * and text size from the titledview attributes. With a title, the border is drawn as separate
 * lines that leave a gap in the top edge, and the title is centred in that gap. Without a title, a
 * plain rectangle outline is drawn.
 */
package com.selvezo.common.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.selvezo.common.R;

public class TitledView extends LinearLayout {

	private String title;
	private int borderWidth;

	private Paint paintBorder = new Paint();
	private Paint paintText = new Paint();
	private int textSize;

	public TitledView(Context context) {
		this(context, null, 0);
	}

	public TitledView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public TitledView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.titledview, defStyle, 0);
		this.title = a.getString(R.styleable.titledview_title_common);
		// Both defaults are in pixels: a 10-pixel border and 30-pixel text when the attribute is
		// absent.
		this.borderWidth = (int) a.getDimension(R.styleable.titledview_width, 10);
		int border_color = a.getColor(R.styleable.titledview_border_color, Color.BLACK);
		int text_color = a.getColor(R.styleable.titledview_text_color, Color.BLACK);
		this.textSize = (int) a.getDimension(R.styleable.titledview_text_size, 30);
		// The TypedArray must be recycled after the last read from it.
		a.recycle();

		paintBorder.setStyle(Paint.Style.STROKE);
		paintBorder.setAntiAlias(true);
		paintBorder.setStrokeWidth(this.borderWidth);
		paintBorder.setColor(border_color);

		paintText.setStyle(Paint.Style.STROKE);
		paintText.setAntiAlias(true);
		paintText.setTextAlign(Paint.Align.CENTER);
		paintText.setColor(text_color);
		paintText.setTextSize(this.textSize);

		// ViewGroups skip onDraw by default, and clearing this flag lets the border be drawn.
		setWillNotDraw(false);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		final int w = canvas.getWidth();
		final int h = canvas.getHeight();

		if (this.title != null) {
			// textWh is half the title's measured width and textSh is half the text size. The top
			// edge is drawn at textSh + paintDh, so its stroke starts at half the text height. The
			// gap leaves 10 pixels on each side of the title: for w = 200 and a 60-pixel title, it
			// spans 60 to 140.
			final int textWh = (int) paintText.measureText(this.title) / 2;
			final int textSh = this.textSize / 2;
			final int paintDh = this.borderWidth / 2;
			final int w2 = w / 2;

			// border with a gap in the top edge for the title
			canvas.drawLine(0, textSh + paintDh, w2 - textWh - 10, textSh + paintDh, paintBorder);
			canvas.drawLine(w2 + textWh + 10, textSh + paintDh, w, textSh + paintDh, paintBorder);
			// The side lines start at textSh so they do not rise above the top edge. They are
			// inset by paintDh so the whole stroke stays inside the view.
			canvas.drawLine(paintDh, textSh, paintDh, h, paintBorder);
			canvas.drawLine(0, h - paintDh, w, h - paintDh, paintBorder);
			canvas.drawLine(w - paintDh, textSh, w - paintDh, h, paintBorder);

			// The title's baseline is at textSize, so the text fills the top band with the top
			// border level with its middle.
			canvas.drawText(this.title, w2, this.textSize, paintText);
		}
		else {
			// The rectangle's stroke is centred on the view's edges, so only its inner half is
			// visible.
			canvas.drawRect(0, 0, w, h, paintBorder);
		}
	}
}
