/*
 * Sets the process-wide defaults for HttpsURLConnections created after allowAllSSL runs. It
 * installs a hostname verifier that returns true for every host. It also installs a socket factory
 * from a TLS SSLContext whose only trust manager is this class, and this class's check methods
 * return without throwing.
 */
package jp.co.belviren.WebAccess.protocol;

import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import android.util.Log;

/**
 * すべての証明書を受け入れるTrustManager
 * 　NASの自己署名証明書でhttps接続できるよう、HttpsURLConnectionの既定に設定します。
 */
public class _FakeX509TrustManager implements X509TrustManager {
	private static final String TAG = "_FakeX509TrustManager";
	private static final X509Certificate[] ACCEPTED_ISSUERS = new X509Certificate[] {};
	/**
	 * Built on the first allowAllSSL call and reused by every later call; a new SSLContext is
	 * still made each time.
	 */
	private static TrustManager[] trustManagers;

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) {
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) {
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		return ACCEPTED_ISSUERS;
	}

	public static void allowAllSSL() {
		HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier() {
			@Override
			public boolean verify(String hostname, SSLSession session) {
				return true;
			}
		});
		if (trustManagers == null) {
			trustManagers = new TrustManager[] { new _FakeX509TrustManager() };
		}
		try {
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(null, trustManagers, new java.security.SecureRandom());
			HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
		} catch (Exception e) {
			Log.e(TAG, "allowAllSSL : " + e.toString());
		}
	}
}
