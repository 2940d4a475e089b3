/*
 * Serves HTTPS on localhost with a key and certificate from a PKCS12 test resource. It shows the
 * default HttpsURLConnection setup rejects the server, then calls JAXWSUtils.setBypassSSL and
 * shows the same URL can be read. setBypassSSL changes the JVM-wide HttpsURLConnection defaults,
 * so the test saves the default socket factory and hostname verifier first and restores both in
 * finally, keeping other tests unaffected.
 */
package th.co.peltebex.vcare.crmdev.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.security.KeyStore;
import java.util.Scanner;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.junit.Test;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class SSLBypassTest {

	static String read(String url) throws IOException {
		HttpsURLConnection conn = (HttpsURLConnection) new URL(url).openConnection();
		// The \A delimiter makes next return the whole stream as one token.
		return new Scanner(conn.getInputStream(), "UTF-8").useDelimiter("\\A").next();
	}

	@Test
	public void setBypassSSLReachesASelfSignedServerForAnotherHost() throws Exception {
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		keyStore.load(getClass().getResourceAsStream("/other-host.p12"), "changeit".toCharArray());
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, "changeit".toCharArray());
		SSLContext serverContext = SSLContext.getInstance("TLS");
		// The server needs only key managers to present its certificate; null trust managers and a
		// null random source take the JSSE defaults.
		serverContext.init(kmf.getKeyManagers(), null, null);
		HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(serverContext));
		server.createContext("/", exchange -> LocalHttp.respond(exchange, 200, "text/plain", "secure body"));
		server.start();
		String url = "https://localhost:" + server.getAddress().getPort() + "/";

		SSLSocketFactory defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
		HostnameVerifier defaultVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
		try {
			try {
				// Before the bypass, the connection fails with an IOException subclass; reaching
				// fail would mean the certificate was accepted.
				read(url);
				fail("an untrusted certificate was accepted");
			} catch (IOException expected) {
			}
			// After this call the default factory and verifier accept this server's certificate
			// and host name.
			new JAXWSUtils().setBypassSSL();
			assertEquals("secure body", read(url));
		} finally {
			// Restores the JVM-wide defaults that setBypassSSL replaced.
			HttpsURLConnection.setDefaultSSLSocketFactory(defaultFactory);
			HttpsURLConnection.setDefaultHostnameVerifier(defaultVerifier);
			server.stop(0);
		}
	}
}
