/*
 * Linearly interpolates between two ARGB colors, channel by channel, with the fraction clamped to
 * the range 0 to 1.
 */
package com.selvezo.izhaohu.copd.view.picker;

import android.graphics.Color;

public class ColorUtil {
	/**
	 * 计算制定比例的混合颜色
	 * 
	 * @param startColor
	 *            开始颜色
	 * @param endColor
	 *            结束颜色
	 * @param radio
	 *            颜色比例
	 * @return int
	 */
	public static int computeGradientColor(int startColor, int endColor, float radio) {
		// Clamping keeps each blended channel between its two endpoint values, so Color.argb never
		// receives anything outside 0 to 255.
		if (radio < 0) {
			radio = 0;
		}
		if (radio > 1) {
			radio = 1;
		}
		int red1 = Color.red(startColor);
		int green1 = Color.green(startColor);
		int blue1 = Color.blue(startColor);
		int alpha1 = Color.alpha(startColor);
		int red2 = Color.red(endColor);
		int green2 = Color.green(endColor);
		int blue2 = Color.blue(endColor);
		int alpha2 = Color.alpha(endColor);
		int alphaDiff = alpha2 - alpha1;
		int redDiff = red2 - red1;
		int greenDiff = green2 - green1;
		int blueDiff = blue2 - blue1;
		// Example: start alpha 0, end alpha 255 and radio 0.5 give round(0 + 255 * 0.5) =
		// round(127.5) = 128.
		return Color.argb(Math.round(alpha1 + alphaDiff * radio), Math.round(red1 + redDiff * radio), Math.round(green1 + greenDiff * radio), Math.round(blue1 + blueDiff *
				radio));
	}
}
