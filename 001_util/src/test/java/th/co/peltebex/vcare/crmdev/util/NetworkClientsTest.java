/*
 * Runs the HTTP client, URL monitor and port probe against the JDK HttpServer and plain sockets on
 * localhost. The echo server replies with the method, URI, a Thai marker and the decoded request
 * body, so GET, form POST and UTF-8 handling all show in one string. The monitor is checked
 * directly and through a proxy, where the same server acts as the proxy and records the
 * Proxy-Authorization header. On refused and silent ports it returns the exception's stack trace
 * as text instead of throwing. The probe's messages are pinned for an open port, a closed one and
 * a host that does not resolve.
 */
package th.co.peltebex.vcare.crmdev.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import th.co.peltebex.vcare.crmdev.util.monitor.ProbePort;
import th.co.peltebex.vcare.crmdev.util.monitor.URLMonitor;

public class NetworkClientsTest {

	@Test
	public void apacheHttpClientGetsAndPostsAndParsesQueries() throws Exception {
		// The Thai marker checks that the response is decoded with the declared UTF-8 charset; the
		// request body is URL-decoded so form encoding does not show in the assertion.
		HttpServer server = LocalHttp.start(exchange -> LocalHttp.respond(exchange, 200, "text/plain; charset=UTF-8",
				exchange.getRequestMethod() + " " + exchange.getRequestURI() + " \u0e44\u0e17\u0e22 " + java.net.URLDecoder.decode(LocalHttp.body(exchange), "UTF-8")));
		try {
			ApacheHttpClient client = new ApacheHttpClient();
			assertEquals("GET /a?b=1 \u0e44\u0e17\u0e22 ", client.requestHttpGet(LocalHttp.url(server, "/a?b=1"), 2000, 2000));
			ArrayList<NameValuePair> form = new ArrayList<NameValuePair>();
			form.add(new BasicNameValuePair("name", "x \u0e2a\u0e27\u0e31\u0e2a\u0e14\u0e35"));
			form.add(new BasicNameValuePair("id", "7"));
			// The pairs arrive in list order, joined by &.
			assertEquals("POST /p \u0e44\u0e17\u0e22 name=x \u0e2a\u0e27\u0e31\u0e2a\u0e14\u0e35&id=7", client.requestHttpPost(LocalHttp.url(server, "/p"), form, null, null));
		} finally {
			server.stop(0);
		}
		Map<String, String> expected = new HashMap<String, String>();
		expected.put("flag", "");
		expected.put("a", "b=c");
		// Tracing "flag&a=b=c&&d=1": flag has no = and maps to an empty string, a=b=c splits at
		// its first = only, the empty piece between && becomes an empty key, and d maps to 1.
		expected.put("", "");
		expected.put("d", "1");
		assertEquals(expected, new ApacheHttpClient().parseQueryString("flag&a=b=c&&d=1"));
		// Empty and null input give null, not an empty map.
		assertNull(new ApacheHttpClient().parseQueryString(""));
		assertNull(new ApacheHttpClient().parseQueryString(null));
	}

	@Test(timeout = 20000)
	public void urlMonitorOpensDirectlyAndThroughAProxy() throws Exception {
		List<String> proxyAuth = new ArrayList<String>();
		// Records each request's Proxy-Authorization header, null for the direct call, so index 0
		// is the direct call and indexes 1 and 2 are the proxied ones.
		HttpServer server = LocalHttp.start(exchange -> {
			proxyAuth.add(exchange.getRequestHeaders().getFirst("Proxy-Authorization"));
			LocalHttp.respond(exchange, 200, "text/plain", "seen " + exchange.getRequestURI());
		});
		try {
			URLMonitor monitor = new URLMonitor();
			assertEquals("seen /status", monitor.open(LocalHttp.url(server, "/status"), 2000));
			int port = server.getAddress().getPort();
			// The proxy is this server, so the full absolute URL arrives as the request URI and
			// backend.test is never resolved.
			assertEquals("seen http://backend.test/x", monitor.openThruProxy("http://backend.test/x", 2000, "localhost", port, "user", "pw", "CORP"));
			monitor.openThruProxy("http://backend.test/y", 2000, "localhost", port, "user", "pw", null);
			// With the domain CORP the Basic credentials are CORP, a backslash, then user:pw;
			// without a domain they are user:pw alone.
			assertEquals("Basic " + Base64.getEncoder().encodeToString("CORP\\user:pw".getBytes()), proxyAuth.get(1));
			assertEquals("Basic " + Base64.getEncoder().encodeToString("user:pw".getBytes()), proxyAuth.get(2));
		} finally {
			server.stop(0);
		}
		// The server is stopped, so the connection is refused; open returns the stack trace as
		// text, including its tab-indented frames.
		String failure = new URLMonitor().open(LocalHttp.url(server, "/gone"), 2000);
		assertTrue(failure, failure.startsWith("java.net.ConnectException"));
		assertTrue(failure, failure.contains("\tat "));
		try (ServerSocket silent = new ServerSocket(0)) {
			// The socket accepts the connection but never replies, so the read times out after 500
			// and open reports SocketTimeoutException; the proxy path with null credentials does
			// the same.
			String timedOut = new URLMonitor().open("http://localhost:" + silent.getLocalPort() + "/", 500);
			assertTrue(timedOut, timedOut.startsWith("java.net.SocketTimeoutException"));
			timedOut = new URLMonitor().openThruProxy("http://backend.test/", 500, "localhost", silent.getLocalPort(), null, null, null);
			assertTrue(timedOut, timedOut.startsWith("java.net.SocketTimeoutException"));
		}
	}

	@Test
	public void probePortReportsEachOutcome() throws Exception {
		ProbePort probe = new ProbePort();
		int port;
		try (ServerSocket listening = new ServerSocket(0)) {
			port = listening.getLocalPort();
			// Probed while the listener is still open.
			assertEquals("Connection success. Host Name: localhost, Port: " + port, probe.probe("localhost", port, 2000));
		}
		// After the socket is closed, the same port refuses the connection.
		assertEquals("Connection fail. Host Name: localhost, Port: " + port, probe.probe("localhost", port, 2000));
		// The .invalid domain never resolves, which gives the unknown-host message.
		assertEquals("Connection fail. Unknown host: no-such-host.invalid", probe.probe("no-such-host.invalid", 80, 2000));
	}
}
