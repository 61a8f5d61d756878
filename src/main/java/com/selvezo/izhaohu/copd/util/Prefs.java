/*
 * Wraps the app's SharedPreferences as one process-wide instance. It stores the server URL with a
 * resource default, the login as user name, ticket and account id, and any Serializable object as
 * Base64 text. The public constants name extras and Bundle entries, while the preference keys
 * themselves are private.
 */
package com.selvezo.izhaohu.copd.util;

import android.content.Context;
import android.util.Base64;

import com.selvezo.common.util.BasePrefs;
import com.selvezo.izhaohu.copd.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * App preferences, plus the keys the screens use for Intent extras and Bundles.
 */
public class Prefs extends BasePrefs {
    /** The app name sent with the version check. */
    public static final String KEY_APP_NAME = "copd";
    /** Path of the APK download under the server URL; DownloadTask adds the version. */
    public static final String KEY_APP_UPDATE_URL = "icare/app/download";

    public static final String KEY_COPD_HISTORY = "KEY_COPD_HISTORY";
    public static final String KEY_COPD_INFO = "KEY_COPD_INFO";
    public static final String KEY_COPD_INFO_INDEX = "KEY_COPD_INFO_INDEX";
    public static final String KEY_COPD_INFO_TOTAL = "KEY_COPD_INFO_TOTAL";
    public static final String KEY_COPD_INFO_TYPE = "KEY_COPD_INFO_TYPE";
    public static final String KEY_COPD_USER_NAME = "KEY_COPD_USER_NAME";
    public static final String KEY_COPD_USER_ROLES = "KEY_COPD_USER_ROLES";
    public static final String KEY_EXIT_ACTIVITY = "KEY_EXIT_ACTIVITY";
    public static final String KEY_HAVE_NEXT = "KEY_HAVE_NEXT";
    public static final String KEY_IS_USER = "KEY_IS_USER";
    public static final String KEY_IS_WEI_QUEZHEN = "KEY_IS_WEI_QUEZHEN";
    public static final String KEY_SAVE_USER_DETAIL_INFO = "KEY_SAVE_USER_DETAIL_INFO";

    private static final String KEY_SERVER_URL = "KEY_SERVER_URL";
    /**
     * Distinct from KEY_COPD_USER_NAME, the extra that carries the same name to the login screen.
     */
    private static final String KEY_USER_NAME = "KEY_USER_NAME";
    private static final String KEY_TICKET = "KEY_TICKET";
    private static final String KEY_ACCOUNT_ID = "KEY_ACCOUNT_ID";
    /** Portrait upload path under the server URL, beside the download path ImageUtils builds. */
    private static final String UPLOAD_PATH = "icare/file/user";

    /**
     * Built from the application context, so it never holds an activity.
     */
    private static Prefs instance;
    private final String defaultServerUrl;

    private Prefs(Context context) {
        super(context);
        defaultServerUrl = context.getString(R.string.server_url);
    }

    /**
     * synchronized so that two threads cannot each create an instance.
     */
    public static synchronized Prefs getInstance(Context context) {
        if (instance == null) {
            instance = new Prefs(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Ends in "/", as Retrofit's base URL must.
     */
    public String getServerUrl() {
        // Falls back to R.string.server_url until setServerUrl stores a value.
        return getString(KEY_SERVER_URL, defaultServerUrl);
    }

    public void setServerUrl(String url) {
        putString(KEY_SERVER_URL, url);
    }

    public String getUploadUrl() {
        // Joined with no separator, so it relies on the trailing slash: a server URL ending in /
        // plus icare/file/user gives one path.
        return getServerUrl() + UPLOAD_PATH;
    }

    public void setTicket(String userName, String ticket, int accountId) {
        // Uses one editor and one apply, so the three values are written together.
        settings.edit().putString(KEY_USER_NAME, userName).putString(KEY_TICKET, ticket)
                .putInt(KEY_ACCOUNT_ID, accountId).apply();
    }

    /**
     * Logs out: removes the user name, ticket and account id.
     */
    public void clearTicket() {
        // apply writes in the background, but reads through this object see the removal at once.
        settings.edit().remove(KEY_USER_NAME).remove(KEY_TICKET).remove(KEY_ACCOUNT_ID).apply();
    }

    public String getUserName() {
        return getString(KEY_USER_NAME, null);
    }

    /**
     * Null when logged out.
     */
    public String getTicket() {
        return getString(KEY_TICKET, null);
    }

    public int getAccountId() {
        // Returns 0 when logged out or never set.
        return getInt(KEY_ACCOUNT_ID, 0);
    }

    /**
     * Stores value Java-serialized as Base64 text.
     */
    public void putObject(String key, Serializable value) {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(bos);
            oos.writeObject(value);
            // Closed before toByteArray, so the stream's buffered data is flushed into bos.
            oos.close();
            // NO_WRAP gives a single line, and getObject decodes with the same flag.
            putString(key, Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP));
        } catch (IOException e) {
            // On failure, for example a field that is not Serializable, nothing is stored and the
            // old value stays.
            LogUtil.e("Prefs", e.toString());
        }
    }

    /**
     * Null when absent or unreadable.
     */
    public Object getObject(String key) {
        String text = getString(key, null);
        if (text == null) {
            return null;
        }
        try {
            ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(text, Base64.NO_WRAP)));
            try {
                return ois.readObject();
            } finally {
                ois.close();
            }
        } catch (IOException | ClassNotFoundException e) {
            LogUtil.e("Prefs", e.toString());
            return null;
        }
    }
}
