/*
 * Lazily builds one process-wide KeyStore of trusted certificates: those bundled in a raw
 * resource, followed by every issuer the device's default trust manager accepts. The store is
 * built on the first request and cached in the singleton, so later calls with any Context return
 * the same object.
 */
package com.selvezo.common.util;

import android.content.Context;

import com.selvezo.common.R;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Singleton Key Store to always use from all activities.
 * <p/>
 * The {@code KeyStoreManager} can be accessed via {@code getInstance()}.
 */
public final class KeyStoreManager {
  private static final KeyStoreManager INSTANCE = new KeyStoreManager();

  /**
   * Default Key Store.
   */
  private KeyStore trustStore;

  private KeyStoreManager() {
    // do nothing
  }

  /**
   * Return the Default instance of the Key Store Manager.
   */
  public static KeyStoreManager getInstance() {
    return INSTANCE;
  }


  /**
   * Synchronized so concurrent first callers do not each build a store.
   */
  public synchronized KeyStore getTrustStore(Context context) throws GeneralSecurityException,
      IOException {
    if (trustStore == null) {
      InputStream caInput = null;
      try {
        caInput = context.getResources().openRawResource(R.raw.ginkodropcerts);
        CertificateFactory cf = CertificateFactory.getInstance("X.509");

        // Create a KeyStore containing our trusted CAs
        trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
        // load(null) initialises an empty store, which must happen before entries can be added.
        trustStore.load(null);
        // One counter spans both loops so aliases stay unique: two bundled certificates become CA1
        // and CA2, and the first system issuer becomes CA3.
        int index = 0;
        for (Certificate cert : cf.generateCertificates(caInput)) {
          index++;
          trustStore.setCertificateEntry("CA" + index, cert);
        }

        // Also copy certificates from device default TrustManager.
        TrustManagerFactory trustManagerFactory =
            TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null KeyStore makes the factory use the platform's default trusted CAs.
        trustManagerFactory.init((KeyStore) null);
        X509TrustManager trustManager =
            (X509TrustManager) trustManagerFactory.getTrustManagers()[0];
        for (X509Certificate cert : trustManager.getAcceptedIssuers()) {
          index++;
          trustStore.setCertificateEntry("CA" + index, cert);
        }
      } finally {
        IOUtils.closeQuietly(caInput);
      }
    }
    return trustStore;
  }
}
