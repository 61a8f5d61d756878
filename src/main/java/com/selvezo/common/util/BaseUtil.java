/*
 * Holds one static Context, set by init, shared by subclasses.
 */
package com.selvezo.common.util;

import android.content.Context;

public abstract class BaseUtil {
  protected static Context mCtx;

  public static void init(Context ctx) {
    mCtx = ctx;
  }
}
