/*
 * Stores the given context and hands it to AppUtil, PackageUtil and PermissionUtil. init must run
 * before allowInstallation, whose permission check depends on PermissionUtil having that context.
 */
package com.selvezo.common.util;

import android.content.Context;

public final class UtilsMgr {

    private static Context sCtx;

    public static void init(Context ctx) {
        sCtx = ctx;
        AppUtil.init(sCtx);
        PackageUtil.init(sCtx);
        PermissionUtil.init(sCtx);
    }

    /**
     * Prepares silent actions when the install permission is granted.
     */
    public static void allowInstallation() {
        if (PermissionUtil.hasInstallPermission()) {
            AppUtil.prepareSilentActions();
        }
    }
}
