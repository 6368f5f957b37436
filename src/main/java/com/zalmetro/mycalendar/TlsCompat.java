/*
 * Gives HTTPS connections to the Cloud.BASE host a custom socket factory on Android versions older
 * than O. That factory's trust manager tries the platform trust store first. If the platform
 * rejects a server chain, it retries against a key store that holds only a certificate bundled as
 * a raw resource. The composite trust manager and the socket factory are each built once, under
 * the class lock, and cached in static fields for later connections.
 */
package com.zalmetro.mycalendar;

import android.content.Context;
import android.os.Build;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

final class TlsCompat {
  private static X509TrustManager composite;
  private static SSLSocketFactory socketFactory;

  private TlsCompat() {}

  static void configure(HttpURLConnection connection, Context context) throws Exception {
    // Connections on API level O or newer, or non-HTTPS connections, are returned unchanged.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O || !(connection instanceof HttpsURLConnection)) return;
    // Only connections whose host equals the Cloud.BASE host get the factory; all others keep
    // their default one.
    if (!connection.getURL().getHost().equals(new URL(Cloud.BASE).getHost())) return;
    ((HttpsURLConnection) connection).setSSLSocketFactory(factory(context));
  }

  /**
   * Passing a null key store initializes the factory with the platform's default trust store. The
   * first X509 manager it returns is used.
   */
  private static X509TrustManager manager(KeyStore store) throws Exception {
    TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    factory.init(store);
    for (TrustManager candidate : factory.getTrustManagers()) if (candidate instanceof X509TrustManager) return (X509TrustManager) candidate;
    throw new CertificateException("Certificate validation is unavailable");
  }

  /**
   * Later calls return the cached instance, so the certificate is read and checked only once per
   * process.
   */
  static synchronized X509TrustManager trustManager(Context context) throws Exception {
    if (TlsCompat.composite != null) return TlsCompat.composite;
    X509TrustManager systemManager = manager(null);
    KeyStore custom = KeyStore.getInstance(KeyStore.getDefaultType());
    custom.load(null, null);
    try (InputStream input = context.getResources().openRawResource(R.raw.isrg_root_x1)) {
      X509Certificate root = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(input);
      // checkValidity throws if the bundled certificate has expired or is not yet valid, and then
      // no manager is built.
      root.checkValidity();
      custom.setCertificateEntry("isrg-root-x1", root);
    }
    X509TrustManager customManager = manager(custom);
    // Trusts the system store first and falls back to the bundled root certificate.
    return TlsCompat.composite = new X509TrustManager() {
      public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // Client chains are checked only against the system store.
        systemManager.checkClientTrusted(chain, authType);
      }
      public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        try {
          systemManager.checkServerTrusted(chain, authType);
        } catch (CertificateException ignored) {
          // The system manager's exception is dropped; if the bundled root also rejects the chain,
          // its exception is the one thrown.
          customManager.checkServerTrusted(chain, authType);
        }
      }
      public X509Certificate[] getAcceptedIssuers() {
        // Reports the issuers of both stores, system ones first.
        X509Certificate[] first = systemManager.getAcceptedIssuers();
        X509Certificate[] second = customManager.getAcceptedIssuers();
        X509Certificate[] output = new X509Certificate[first.length + second.length];
        System.arraycopy(first, 0, output, 0, first.length);
        System.arraycopy(second, 0, output, first.length, second.length);
        return output;
      }
    };
  }

  private static synchronized SSLSocketFactory factory(Context context) throws Exception {
    if (socketFactory == null) {
      SSLContext tls = SSLContext.getInstance("TLS");
      // Null key managers and a null SecureRandom make SSLContext use its default client keys and
      // random source.
      tls.init(null, new TrustManager[]{trustManager(context)}, null);
      socketFactory = tls.getSocketFactory();
    }
    return socketFactory;
  }
}
