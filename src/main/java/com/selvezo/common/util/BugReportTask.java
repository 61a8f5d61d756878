/*
 * Sends a bug report in the background as a form POST to the server's "/crash" path and can show
 * the outcome as a toast. doInBackground takes the server URL and report text and reads a pending
 * crash string from preferences. It clears that string only after an HTTP 200 reply, so a failed
 * send keeps it for a later attempt. onPostExecute runs on the UI thread and, on success, empties
 * the optional EditText.
 */
package com.selvezo.common.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.widget.EditText;
import android.widget.Toast;

import com.selvezo.common.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;

public class BugReportTask extends AsyncTask<String, Integer, Boolean> {
  /**
   * Preference key for pending crash text, cleared once the server accepts it.
   */
  private static final String PREF_CRASH = "Crash";

  private Context context;
  private boolean showResult;
  private boolean withLog;
  private EditText editText;


  public BugReportTask(Context context, boolean withLog, boolean showResult) {
    this.context = context;
    this.withLog = withLog;
    this.showResult = showResult;
  }

  public BugReportTask(Context context, boolean withLog, boolean showResult, EditText editText) {
    this.context = context;
    this.withLog = withLog;
    this.showResult = showResult;
    this.editText = editText;
  }

  @Override
  protected Boolean doInBackground(String... param) {
    // Expects two params, the base server URL and the report text; fewer throws
    // ArrayIndexOutOfBoundsException.
    String serverUrl = param[0];
    String data = param[1];
    try {
      ConnectivityManager connMgr = (ConnectivityManager) context
          .getSystemService(Context.CONNECTIVITY_SERVICE);
      NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
      // With no active network nothing is attempted, and the UI shows the no-network message.
      if (networkInfo == null) {
        return false;
      }

      BasePrefs prefs = new BasePrefs(context);
      String crash = prefs.getString(PREF_CRASH, "");

      // Nothing to send when there is no stored crash, no text and no log dump requested.
      if (crash.isEmpty() && data.isEmpty() && !withLog) {
        return false;
      }

      HttpClient httpClient = HttpUtils.getHttpClient(context, serverUrl, false);
      // One-second connect and read timeouts replace the longer ones set by getHttpClient.
      httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 1000);
      httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 1000);
      httpClient.getParams().setParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, false);

      HttpPost post = new HttpPost(serverUrl + "/crash");
      List<NameValuePair> postParam = new ArrayList<NameValuePair>(7);
      postParam.add(new BasicNameValuePair(Common.PARAM_DEVICE_ID, Logger.getDeviceId(context)));
      postParam.add(new BasicNameValuePair(Common.PARAM_DEVICE_TYPE, "1"));
      postParam.add(new BasicNameValuePair(Common.PARAM_MANUFACTURER, Build.MANUFACTURER));
      postParam.add(new BasicNameValuePair(Common.PARAM_MODEL, Build.MODEL));
      postParam.add(new BasicNameValuePair(Common.PARAM_OS_VERSION, String.valueOf(Build.VERSION.SDK_INT)));
      postParam.add(new BasicNameValuePair(Common.PARAM_APP_VERSION, BasePrefs.getVersionName(context)));
      // The log dump is appended after the caller's text, so the data field holds the text
      // followed by the logs.
      if (withLog) {
        StringBuilder sb = new StringBuilder(data);
        Logger.dumpLogs(sb);
        data = sb.toString();
      }
      postParam.add(new BasicNameValuePair(Common.PARAM_DATA, data));
      postParam.add(new BasicNameValuePair(Common.PARAM_CRASH, crash));
      post.setEntity(new UrlEncodedFormEntity(postParam, Common.UTF_8));
      if (httpClient.execute(post).getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
        return false;
      }
      // Reached only on a 200 reply, so a rejected or failed post leaves the crash text for the
      // next report.
      prefs.putString(PREF_CRASH, "");
    } catch (IOException e) {
      Logger.v("Failed to report bug to server.");
      return false;
    }
    return true;
  }

  @Override
  protected void onPostExecute(Boolean result) {
    if (!showResult) {
      return;
    }
    // Every false result, including "nothing to send", shows the no-network message.
    if (result) {
      if (editText != null) {
        editText.setText("");
      }
      Toast.makeText(context, R.string.bug_reported, Toast.LENGTH_LONG).show();
    } else {
      Toast.makeText(context, R.string.error_no_network, Toast.LENGTH_LONG).show();
    }
  }
}
