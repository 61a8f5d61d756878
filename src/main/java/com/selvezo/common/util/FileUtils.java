/*
 * Static helpers for bitmap files in app-private storage and for locating files under the external
 * cache and files directories. The image savers and loaders log their errors and return null or
 * nothing, so callers check for null instead of catching exceptions.
 */
package com.selvezo.common.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class FileUtils {
  private FileUtils() {

  }

  /**
   * 保存Bitmap到文件里面。
   */
  public static void saveImage(Context context, String name, Bitmap bitmap) {
    // The name gets a ".png" suffix in the internal files directory, so "avatar" becomes
    // <filesDir>/avatar.png; PNG is lossless, so the quality 100 has no effect.
    String filename = context.getFilesDir().getAbsolutePath() + "/" + name + ".png";
    File file = new File(filename);
    FileOutputStream out = null;
    try {
      out = new FileOutputStream(file);
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
      out.flush();
      out.close();
    } catch (FileNotFoundException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    } finally {
      // Also covers the path where compress or flush threw before the explicit close.
      IOUtils.closeQuietly(out);
    }
  }

  /**
   * 从系统里面读取Bitmap
   */
  public static Bitmap getImage(String filename) {
    FileInputStream in = null;
    try {
      File file = new File(filename);
      if (!file.exists()) {
        try {
          file.createNewFile();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
      in = new FileInputStream(filename);
      return BitmapFactory.decodeStream(in);
    } catch (FileNotFoundException e) {
      e.printStackTrace();
    } finally {
      if (in != null) {
        try {
          in.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
    return null;
  }

  public static Bitmap loadImageFile(Context context, String filename) {
    if (TextUtils.isEmpty(filename)) {
      return null;
    }
    InputStream in = null;
    Bitmap bitmap = null;
    try {
      in = openFile(context, filename);
      if (in != null) {
        bitmap = BitmapFactory.decodeStream(in);
      }
    } catch (OutOfMemoryError e) {
      Logger.e(e);
    } finally {
      IOUtils.closeQuietly(in);
    }
    return bitmap;
  }

  public static InputStream openFile(Context context, String filename) {
    try {
      // Resolves a bare name inside the app's private files directory; a missing file gives null.
      File file = context.getFileStreamPath(filename);
      if (file.exists()) {
        return new FileInputStream(file);
      }
    } catch (IOException e) {
      Logger.e(e);
    }
    return null;
  }

  public static File getCacheFile(Context context, String name) {
    File dir = context.getExternalCacheDir();
    // Null when external storage is absent or not both readable and writable.
    if (dir != null && dir.canRead() && dir.canWrite()) {
      return new File(dir, name);
    }
    return null;
  }

  public static File getExternalFile(Context context, String type, String name) {
    File dir = context.getExternalFilesDir(type);
    if (dir != null && dir.canRead() && dir.canWrite()) {
      return new File(dir, name);
    }
    return null;
  }

  public static File getExternalFile(Context context, String type, int id, String ext) {
    // Files are grouped 100 ids per subdirectory: id 1234 with ext ".jpg" becomes <type
    // dir>/12/1234.jpg, the directory being created on demand.
    File dir = getExternalFile(context, type, String.valueOf(id / 100));
    if (dir != null && (dir.exists() || dir.mkdirs())) {
      return new File(dir, id + ext);
    }
    return null;
  }

  /**
   * A null or already-missing file counts as deleted; false only when an existing file could not
   * be removed.
   */
  public static boolean deleteQuietly(File file) {
    if (file == null) {
      return true;
    }
    if (file.exists() && !file.delete()) {
      Logger.e("Delete file failed:", file.getAbsolutePath());
      return false;
    }
    return true;
  }
}
