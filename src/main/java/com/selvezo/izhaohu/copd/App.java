/*
 * Captures the application Context and the debuggable flag once, at process start, then
 * initialises the shared utilities through UtilsMgr.
 */
package com.selvezo.izhaohu.copd;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.selvezo.common.util.UtilsMgr;

public class App extends Application {
    private static Context ctx;

    /**
     * Follows the installed build's debuggable flag, set in onCreate.
     */
    public static boolean isDebug;

    @Override
    public void onCreate() {
        super.onCreate();
        // getCtx returns null until this line runs.
        ctx = getApplicationContext();
        isDebug = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        UtilsMgr.init(this);
    }

    public static Context getCtx() {
        return ctx;
    }
}
