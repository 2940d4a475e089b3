/*
 * Checks WS-Security username tokens against LDAP. The constructor reads an environment name from
 * one bundle and uses it as a key prefix to fetch the LDAP OU from another. `handle` unpacks each
 * password callback and passes its identifier and any clear-text password to `authenticate`, which
 * binds with the identifier joined to that OU. A non-password callback, a missing or empty
 * password, or a failed bind ends in an exception.
 */
package th.co.peltebex.vcare.crmdev.util.axis;

import java.io.IOException;
import java.util.ResourceBundle;

import javax.naming.AuthenticationException;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;

import org.apache.log4j.Logger;
import org.apache.ws.security.WSPasswordCallback;

import th.co.peltebex.vcare.crmdev.util.LDAPHandler;
import th.co.peltebex.vcare.crmdev.util.UUIDManager;

public class WSSecurityCallbackHandler implements CallbackHandler {

	private String ldapOUVcareAPI;
	private Logger logger = Logger.getLogger(WSSecurityCallbackHandler.class);

	public WSSecurityCallbackHandler() {
		ResourceBundle rb = ResourceBundle.getBundle("th.co.peltebex.vcare.crmdev.util.resource.EnvironmentBundle");
		// The trailing dot makes the environment a key prefix: an environment value E yields the
		// key "E.WSSecurityCallbackHandler.LDAP.VcareAPIOU".
		String environment = rb.getString("Environment") + ".";

		rb = ResourceBundle.getBundle("th.co.peltebex.vcare.crmdev.util.resource.ConfigurationBundle");
		ldapOUVcareAPI = rb.getString(environment + "WSSecurityCallbackHandler.LDAP.VcareAPIOU");
	}

	@Override
	public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
		// This transaction ID prefixes every log line of the call, so one request's lines can be
		// grouped.
		String transID = UUIDManager.getTransactionID();

		logger.info(transID + "Begin Check WS-Security.");

		// An exception thrown here stops the loop, so later callbacks are not processed even if
		// earlier ones already authenticated.
		for (int i = 0; i < callbacks.length; i++) {
			if (callbacks[i] instanceof WSPasswordCallback) {
				WSPasswordCallback pc = (WSPasswordCallback) callbacks[i];
				String userName = pc.getIdentifier();
				// Only the clear-text branch below sets the password; any other usage leaves it
				// null, which `authenticate` rejects.
				String password = null;

				// USERNAME_TOKEN: digest password, USERNAME_TOKEN_UNKNOWN: clear text password
				if (pc.getUsage() == WSPasswordCallback.USERNAME_TOKEN) {
					logger.info(transID + "Password digest is called");
				} else if (pc.getUsage() == WSPasswordCallback.USERNAME_TOKEN_UNKNOWN) {
					logger.info(transID + "Password clear text is called");
					password = pc.getPassword();
				}

				logger.debug(transID + "User name: " + userName);

				logger.info(transID + "Authenticate with LDAP server.");
				authenticate(userName, password, transID);
				logger.info(transID + "Authenticate Success");
			} else {
				throw new UnsupportedCallbackException(callbacks[i], "Unrecognized Callback");
			}
		}
	}

	private void authenticate(String userName, String password, String transID) throws IOException {
		boolean isAppendBaseDN;

		// An absent password is rejected before contacting LDAP, with the same message as a failed
		// bind.
		if (password == null || password.length() == 0) {
			logger.error(transID + "User name or password is incorrect.");
			throw new IOException("User name or password is incorrect.");
		}

		try {
			isAppendBaseDN = false;

			LDAPHandler ldapHandler = new LDAPHandler();
			// The bind name is the token identifier, a comma, then the configured OU string.
			ldapHandler.authenticate(userName + "," + ldapOUVcareAPI, password, isAppendBaseDN);
		} catch (AuthenticationException authenEx) {
			logger.error(transID + "User name or password is incorrect.");
			throw new IOException("User name or password is incorrect.");
		} catch (Exception e) {
			logger.error(transID + e.getMessage(), e);
			throw new IOException(e.getMessage());
		}
	}

	public String getLdapOUVcareAPI() {
		return ldapOUVcareAPI;
	}

	public void setLdapOUVcareAPI(String ldapOUVcareAPI) {
		this.ldapOUVcareAPI = ldapOUVcareAPI;
	}
}
