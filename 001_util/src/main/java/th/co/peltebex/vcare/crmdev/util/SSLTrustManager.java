/*
 * Hands out TLS socket factories that accept any certificate chain: both check methods are empty,
 * and getSSLSocketFactory wraps this instance in a TLS SSLContext as its only trust manager.
 */
package th.co.peltebex.vcare.crmdev.util;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * A trust manager that accepts every certificate chain, for bypassing SSL verification.
 */
public class SSLTrustManager implements X509TrustManager {

	public SSLSocketFactory getSSLSocketFactory() throws KeyManagementException, NoSuchAlgorithmException {
		SSLContext sslContext = SSLContext.getInstance("TLS");
		// Null key managers and a null random source let the JSSE defaults apply; this instance is
		// the sole trust manager, so no server chain is rejected.
		sslContext.init(null, new TrustManager[] { this }, null);
		return sslContext.getSocketFactory();
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) {
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) {
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		// Returns an empty array rather than null, as the interface expects an array of issuers.
		return new X509Certificate[0];
	}
}
