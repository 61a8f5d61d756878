/*
 * Builds an Apache HttpClient whose HTTPS scheme uses the shared trust store from KeyStoreManager,
 * registered on the port taken from the URL. It sets connect and read timeouts and turns off
 * automatic redirects and the Expect: 100-continue handshake. If URL parsing or trust store
 * loading fails, the error is logged and a client with default settings is returned, so callers
 * always get a non-null client.
 */
package com.selvezo.common.util;

import android.content.Context;

import java.io.IOException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import org.apache.http.client.HttpClient;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public final class HttpUtils {
  public static final int CONNECTION_TIME = 5000;  // ms
  public static final int READ_TIME = 60000;  // ms

  private HttpUtils() {

  }

  public static HttpClient getHttpClient(Context context, String url, boolean trustAll) {
    HttpClient client = new DefaultHttpClient();
    try {
      URL urlObj = new URL(url);
      int port = urlObj.getPort();
      if (port == -1) {
        port = urlObj.getDefaultPort();
      }
      KeyStore trustStore = KeyStoreManager.getInstance().getTrustStore(context);
      SSLSocketFactory socketFactory = new SSLSocketFactory(trustStore);
      // With trustAll set, any host name is accepted as long as the certificate chains to the
      // trust store.
      if (trustAll) {
        socketFactory.setHostnameVerifier(SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
      }
      Scheme sec = new Scheme("https", socketFactory, port);
      client.getConnectionManager().getSchemeRegistry().register(sec);
      HttpParams httpParams = client.getParams();
      HttpConnectionParams.setConnectionTimeout(httpParams, CONNECTION_TIME);
      HttpConnectionParams.setSoTimeout(httpParams, READ_TIME);
      httpParams.setParameter(ClientPNames.HANDLE_REDIRECTS, false);
      httpParams.setParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, false);
    } catch (IOException e) {
      Logger.e(e);
    } catch (GeneralSecurityException e) {
      Logger.e(e);
    }
    return client;
  }

}
