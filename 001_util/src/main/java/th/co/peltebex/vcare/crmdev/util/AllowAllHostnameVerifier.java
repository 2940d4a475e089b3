package th.co.peltebex.vcare.crmdev.util;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

/**
 * Allows every host name, as its name says, for bypassing SSL verification.
 */
public class AllowAllHostnameVerifier implements HostnameVerifier {

	@Override
	public boolean verify(String hostName, SSLSession session) {
		return true;
	}
}
