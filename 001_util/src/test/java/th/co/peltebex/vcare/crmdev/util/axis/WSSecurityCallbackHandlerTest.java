/*
 * Tests that the callback handler checks WS-Security username and password callbacks against a
 * directory. An in-memory LDAP server on the loopback address holds a single person entry with a
 * password. The class-level setup starts the server before any test, and the teardown shuts it
 * down. A matching clear-text password passes silently. A wrong password, an empty password, or
 * the right password with usage 2 instead of 5 is refused with an IOException carrying a fixed
 * message. Any other Callback type raises UnsupportedCallbackException.
 */
package th.co.peltebex.vcare.crmdev.util.axis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.IOException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

import org.apache.ws.security.WSPasswordCallback;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

public class WSSecurityCallbackHandlerTest {

	private static InMemoryDirectoryServer ldap;

	@BeforeClass
	public static void startLdap() throws Exception {
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=vcare,dc=local");
		// Listens on fixed port 10389, bound to loopback only; if that port is already taken,
		// startListening throws and every test in the class fails.
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", java.net.InetAddress.getLoopbackAddress(), 10389, null));
		ldap = new InMemoryDirectoryServer(config);
		// Entries are added parent first, because the in-memory server rejects an entry whose
		// parent entry does not exist yet.
		ldap.add("dn: dc=vcare,dc=local", "objectClass: domain", "dc: vcare");
		ldap.add("dn: ou=VcareAPI,dc=vcare,dc=local", "objectClass: organizationalUnit", "ou: VcareAPI");
		ldap.add("dn: cn=apiuser,ou=VcareAPI,dc=vcare,dc=local", "objectClass: person", "cn: apiuser", "sn: api",
				"userPassword: s3cret");
		ldap.startListening();
	}

	@AfterClass
	public static void stopLdap() {
		ldap.shutDown(true);
	}

	/**
	 * fail() throws an AssertionError, which is not an IOException, so it escapes the catch; a
	 * handler that accepts the callback therefore fails the test.
	 */
	private static void assertRefused(WSPasswordCallback callback) throws Exception {
		try {
			new WSSecurityCallbackHandler().handle(new Callback[] { callback });
			fail();
		} catch (IOException e) {
			assertEquals("User name or password is incorrect.", e.getMessage());
		}
	}

	@Test
	public void clearTextPasswordsAreCheckedAgainstLdap() throws Exception {
		new WSSecurityCallbackHandler().handle(new Callback[] { new WSPasswordCallback("apiuser", "s3cret", null, 5) });
		assertRefused(new WSPasswordCallback("apiuser", "wrong", null, 5));
		assertRefused(new WSPasswordCallback("apiuser", "", null, 5));
		// Same user and correct password as the accepted call, but usage 2 instead of 5, and it is
		// still refused.
		assertRefused(new WSPasswordCallback("apiuser", "s3cret", null, 2));
		try {
			new WSSecurityCallbackHandler().handle(new Callback[] { new NameCallback("name") });
			fail();
		} catch (UnsupportedCallbackException expected) {
		}
	}
}
