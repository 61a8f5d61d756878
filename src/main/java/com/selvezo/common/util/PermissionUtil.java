/*
 * Checks whether permissions are granted to a package, by default the application's own, using the
 * PackageManager of mCtx inherited from BaseUtil. That context must be set through init before any
 * check runs. Each convenience method checks one named permission, except hasCallPhonePermission,
 * which needs two.
 */
package com.selvezo.common.util;

import android.Manifest;
import android.content.pm.PackageManager;

public class PermissionUtil extends BaseUtil {

    /**
     * permissions for the application.
     */
    public static boolean hasInstallPermission() {
        return hasPermission(Manifest.permission.INSTALL_PACKAGES);
    }

    public static boolean hasInternetPermission() {
        return hasPermission(Manifest.permission.INTERNET);
    }

    public static boolean hasLocationPermission() {
        return hasPermission(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    public static boolean hasCallPhonePermission() {
        // Both permissions must be granted, and the second check runs only if the first passes.
        return hasPermission(Manifest.permission.CALL_PHONE) && hasPermission(Manifest.permission.PROCESS_OUTGOING_CALLS);
    }

    public static boolean hasWriteSettingPermission() {
        return hasPermission(Manifest.permission.WRITE_SETTINGS);
    }

    public static boolean hasPermission(String permission) {
        return hasPermission(mCtx.getPackageName(), permission);
    }

    public static boolean hasPermission(String packageName, String permissionName) {
        // PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1, so this comparison is true only for
        // a granted permission.
        return mCtx.getPackageManager().checkPermission(permissionName, packageName) >= PackageManager.PERMISSION_GRANTED;
    }
}
