/*
 * Rounds doubles through BigDecimal for multiplication and division.
 */
package com.selvezo.izhaohu.copd.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Exact decimal arithmetic through BigDecimal.
 */
public class ArithTool {
    private static final int DEF_DIV_SCALE = 10;

    public static double mul(double v1, double v2) {
        // Double.toString keeps the short decimal form, so mul(0.1, 3) gives 0.3, not
        // 0.30000000000000004.
        return new BigDecimal(Double.toString(v1)).multiply(new BigDecimal(Double.toString(v2))).doubleValue();
    }

    public static double div(double v1, double v2) {
        // Uses ten decimal places, so div(1, 3) gives 0.3333333333. A zero divisor throws
        // ArithmeticException.
        return div(v1, v2, DEF_DIV_SCALE);
    }

    /**
     * Rounds half up to scale decimal places.
     */
    public static double div(double v1, double v2, int scale) {
        return new BigDecimal(Double.toString(v1)).divide(new BigDecimal(Double.toString(v2)), scale, RoundingMode.HALF_UP).doubleValue();
    }
}
