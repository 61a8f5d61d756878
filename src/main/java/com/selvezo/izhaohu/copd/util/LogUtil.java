/*
 * Forwards info and error messages to Android's Log only while App.isDebug is set, so other runs
 * drop them.
 */
package com.selvezo.izhaohu.copd.util;

import android.util.Log;

import com.selvezo.izhaohu.copd.App;

public class LogUtil {

    public static void i(String tag, String msg) {
        if (App.isDebug) {
            Log.i(tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        if (App.isDebug) {
            Log.e(tag, msg);
        }
    }
}
