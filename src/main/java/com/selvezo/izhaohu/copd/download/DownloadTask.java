/*
 * Streams an APK over HttpURLConnection on the background thread into app-private storage. It
 * reports whole-percent progress and the outcome to one DownloadListener on the main thread.
 * Failures are kept in error and turned into onError by onPostExecute. installApk reads apkFile,
 * so it only works after a download has set it. The listener must be set before execute, because
 * every callback uses it without a null check.
 */
package com.selvezo.izhaohu.copd.download;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.content.FileProvider;

import com.selvezo.common.util.IOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the new APK: execute(url, version) saves it as files/apk/copd_&lt;version&gt;.apk,
 * which installApk then hands to the package installer.
 */
public class DownloadTask extends AsyncTask<String, Integer, String> {
    private final Context context;
    private DownloadListener downloadListener;
    private File apkFile;
    private long totalSize;
    /**
     * Holds the IOException behind a null result, which is passed to onError.
     */
    private Exception error;

    public DownloadTask(Context context) {
        // The application context, so the task does not hold on to the activity.
        this.context = context.getApplicationContext();
    }

    public void setDownloadListener(DownloadListener downloadListener) {
        this.downloadListener = downloadListener;
    }

    @Override
    protected String doInBackground(String... params) {
        HttpURLConnection conn = null;
        try {
            // params[0] is the download URL and params[1] the version, and both are required.
            // Version 12 asks for url?version=12 and saves copd_12.apk.
            conn = (HttpURLConnection) new URL(params[0] + "?version=" + params[1]).openConnection();
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + conn.getResponseCode());
            }
            // This is -1 when the server sends no length, which turns off progress reporting
            // below.
            totalSize = conn.getContentLength();
            File dir = new File(context.getFilesDir(), "apk");
            dir.mkdirs();
            apkFile = new File(dir, "copd_" + params[1] + ".apk");
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(apkFile);
            try {
                byte[] buffer = new byte[8192];
                long done = 0;
                int percent = -1;
                int n;
                while ((n = in.read(buffer)) != -1) {
                    if (isCancelled()) {
                        // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so the
                        // listener hears nothing.
                        return null;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    // Publishes only when the whole percent changes. done is a long, so done * 100
                    // cannot overflow. Example: 300,000 of 2,000,000 bytes gives 15.
                    if (totalSize > 0 && done * 100 / totalSize != percent) {
                        percent = (int) (done * 100 / totalSize);
                        publishProgress(percent);
                    }
                }
            } finally {
                IOUtils.closeQuietly(in);
                IOUtils.closeQuietly(out);
            }
            return apkFile.getPath();
        } catch (IOException e) {
            // A non-200 reply also lands here, through the IOException thrown above.
            error = e;
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        downloadListener.onProgressUpdate(values[0], totalSize);
    }

    @Override
    protected void onPostExecute(String filePath) {
        if (filePath != null) {
            downloadListener.onSuccessful(filePath);
        } else {
            downloadListener.onError(error);
        }
        downloadListener.onFinish();
    }

    /**
     * Opens the package installer for the downloaded file.
     */
    public void installApk() {
        // The authority must match the FileProvider declared for this package.
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", apkFile);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        // NEW_TASK is needed because context is the application context, not an activity. The read
        // grant lets the installer open the content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public interface DownloadListener {
        void onError(Exception e);

        void onProgressUpdate(int progress, long byteSize);

        void onSuccessful(String filePath);

        void onFinish();
    }
}
