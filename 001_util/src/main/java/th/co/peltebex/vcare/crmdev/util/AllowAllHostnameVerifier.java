package th.co.peltebex.vcare.crmdev.util;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * Delegates every check to the browser-compatible verifier of Apache HttpClient's
 * SSLSocketFactory, whatever this class is named.
 */
public class AllowAllHostnameVerifier implements HostnameVerifier {

	@Override
	public boolean verify(String hostName, SSLSession session) {
		return SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER.verify(hostName, session);
	}
}
