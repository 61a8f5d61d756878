/*
 * Answers yes/no connectivity questions from ConnectivityManager and WifiManager. Every method
 * returns false, rather than throwing, when the service or the active network is missing. The
 * connection-type checks share one helper for the active network.
 */
package com.selvezo.izhaohu.copd.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

/**
 * Network state checks.
 */
public class Utils {

    /**
     * Returns null when the connectivity service is absent or no network is active, and every
     * caller reads null as not connected.
     */
    private static NetworkInfo getActiveNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        return info != null && info.isConnected();
    }

    /**
     * Reports only whether the Wi-Fi radio is switched on, not whether Wi-Fi carries the active
     * connection; isWifi answers that.
     */
    public static boolean isWifiEnabled(Context context) {
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wm != null && wm.isWifiEnabled();
    }

    public static boolean isWifi(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        // The type is tested only after isConnected, so a Wi-Fi network that is still connecting
        // gives false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * True when connected through mobile data.
     */
    public static boolean is3rd(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }
}
