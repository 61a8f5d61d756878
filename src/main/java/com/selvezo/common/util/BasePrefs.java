/*
 * Wraps the app's default SharedPreferences with typed getters and setters, plus a process-wide
 * cache of the app's own PackageInfo for version lookups. Every write opens a fresh Editor and
 * uses apply(), which updates the in-memory values at once and writes to disk in the background.
 * The getAs* readers parse values that were stored as strings.
 */
package com.selvezo.common.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.text.TextUtils;

public class BasePrefs {
  protected SharedPreferences settings;

  public BasePrefs(Context context) {
    settings = PreferenceManager.getDefaultSharedPreferences(context);
  }

  /**
   * A null or empty key is ignored and never reaches the editor.
   */
  public void remove(String key) {
    if (TextUtils.isEmpty(key)) {
      return;
    }
    Editor editor = settings.edit();
    editor.remove(key);
    editor.apply();
  }

  public boolean getBoolean(String key, boolean def) {
    return settings.getBoolean(key, def);
  }

  public void putBoolean(String key, boolean value) {
    Editor editor = settings.edit();
    editor.putBoolean(key, value);
    editor.apply();
  }

  public String getString(String key, String def) {
    return settings.getString(key, def);
  }

  /**
   * A missing key yields def, but a stored empty string yields false, because only null falls back
   * here.
   */
  public boolean getAsBoolean(String key, boolean def) {
    String value = settings.getString(key, null);
    return (value == null) ? def : Boolean.parseBoolean(value);
  }

  /**
   * Null or empty text falls back to def; other non-numeric text such as "12a" makes parseInt
   * throw NumberFormatException to the caller.
   */
  public int getAsInt(String key, int def) {
    String value = settings.getString(key, null);
    return TextUtils.isEmpty(value) ? def : Integer.parseInt(value);
  }

  public long getAsLong(String key, long def) {
    String value = settings.getString(key, null);
    return TextUtils.isEmpty(value) ? def : Long.parseLong(value);
  }

  public void putString(String key, String value) {
    Editor editor = settings.edit();
    editor.putString(key, value);
    editor.apply();
  }

  public int getInt(String key, int def) {
    return settings.getInt(key, def);
  }

  public void putInt(String key, int value) {
    Editor editor = settings.edit();
    editor.putInt(key, value);
    editor.apply();
  }

  public long getLong(String key, long def) {
    return settings.getLong(key, def);
  }

  public void putLong(String key, long value) {
    Editor editor = settings.edit();
    editor.putLong(key, value);
    editor.apply();
  }

  public float getFloat(String key, float def) {
    return settings.getFloat(key, def);
  }

  public void putFloat(String key, float value) {
    Editor editor = settings.edit();
    editor.putFloat(key, value);
    editor.apply();
  }

  /**
   * Shared by all instances; it stays null after a failed lookup, so the next call tries again.
   */
  private static PackageInfo packageInfo;

  public static String getVersionName(Context context) {
    PackageInfo packageInfo = getPackageInfo(context);
    return packageInfo != null ? packageInfo.versionName : null;
  }

  public static int getVersionCode(Context context) {
    PackageInfo packageInfo = getPackageInfo(context);
    return packageInfo != null ? packageInfo.versionCode : 0;
  }

  /**
   * Synchronized so concurrent first calls do one lookup; after that the cached object is returned
   * and the context is not used.
   */
  private synchronized static PackageInfo getPackageInfo(Context context) {
    if (packageInfo == null) {
      try {
        String packageName = context.getPackageName();
        packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
      } catch (PackageManager.NameNotFoundException e) {
        Logger.e(e);
      }
    }
    return packageInfo;
  }

}
