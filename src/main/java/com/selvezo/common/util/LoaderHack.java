/*
 * Starts a loader by id, but restarts it when an existing loader with that id has been reset,
 * since initLoader would otherwise reuse that reset loader.
 */
package com.selvezo.common.util;

import android.app.LoaderManager;
import android.content.Loader;
import android.os.Bundle;

public final class LoaderHack {
  private LoaderHack() {

  }

  public static final <T> Loader<T> initLoader(LoaderManager lm, int id, Bundle args,
      LoaderManager.LoaderCallbacks<T> callback) {
    @SuppressWarnings("unchecked")
    Loader<T> loader = (Loader<T>) lm.getLoader(id);
    if (loader != null && loader.isReset()) {
      return lm.restartLoader(id, args, callback);
    } else {
      return lm.initLoader(id, args, callback);
    }
  }

}
