package th.co.peltebex.vcare.crmdev.util;

import java.util.Hashtable;
import java.util.ResourceBundle;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.InitialDirContext;

import th.co.peltebex.vcare.crmdev.util.model.Constants;

/**
 * Authenticates a user with a simple bind to the LDAP server named in the configuration bundle.
 */
public class LDAPHandler {
	private String providerURL;
	private String baseDN;

	public LDAPHandler() {
		ResourceBundle rb = ResourceBundle.getBundle(Constants.ENVIRONMENT_BUNDLE);
		String environment = rb.getString("Environment") + ".";
		rb = ResourceBundle.getBundle(Constants.CONFIGURE_BUNDLE);
		this.providerURL = rb.getString(environment + "LDAPHandler.providerURL");
		this.baseDN = rb.getString(environment + "LDAPHandler.baseDN");
	}

	/**
	 * Binds as "cn=" + userName, followed by "," + baseDN when isAppendBaseDN is true; wrong
	 * credentials give a javax.naming.AuthenticationException.
	 */
	public void authenticate(String userName, String password, boolean isAppendBaseDN) throws NamingException {
		String principal = "cn=" + userName;
		if (isAppendBaseDN) {
			principal += "," + baseDN;
		}
		Hashtable<String, String> env = new Hashtable<String, String>();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		env.put(Context.PROVIDER_URL, providerURL);
		env.put(Context.SECURITY_AUTHENTICATION, "simple");
		env.put(Context.SECURITY_PRINCIPAL, principal);
		env.put(Context.SECURITY_CREDENTIALS, password);
		new InitialDirContext(env).close();
	}
}
