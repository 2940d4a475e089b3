/*
 * Applies basic-auth credentials or a timeout to an Axis client stub, and skips the call when the
 * stub is null.
 */
package th.co.peltebex.vcare.crmdev.util.axis;

import org.apache.axis.client.Stub;

public class AxisUtils {

	public void setBasicAuthenticate(Stub stub, String userName, String password) {
		if (stub != null) {
			stub.setUsername(userName);
			stub.setPassword(password);
		}
	}

	public void setTimeout(Stub stub, int timeout) {
		if (stub != null) {
			stub.setTimeout(timeout);
		}
	}
}
