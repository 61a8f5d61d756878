/*
 * Static helper that works on the context BaseUtil keeps in mCtx and clears out package-install
 * sessions before silent package actions.
 */
package com.selvezo.common.util;

import android.content.pm.PackageInstaller;

public class AppUtil extends BaseUtil {

    /**
     * Silent installs run as PackageInstaller sessions, so this abandons any session this app
     * left open, and the next silent install starts clean. Reads mCtx, as set by init.
     */
    public static void prepareSilentActions() {
        PackageInstaller installer = mCtx.getPackageManager().getPackageInstaller();
        // getMySessions lists only sessions owned by this app, so installs started by other apps
        // are left alone.
        for (PackageInstaller.SessionInfo session : installer.getMySessions()) {
            installer.abandonSession(session.getSessionId());
        }
    }
}
