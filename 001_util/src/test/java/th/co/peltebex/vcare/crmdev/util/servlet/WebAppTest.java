/*
 * Runs the servlet utilities inside an embedded Jetty server reached over real HTTP, with a JDK
 * HttpServer acting as the backend for the proxy. The /crm context carries the download servlet,
 * the session listener, the routed proxy servlet, and a test page under three mappings, each with
 * its own filter. The /del context is the same download servlet with file deletion switched on.
 * The class setup starts both servers once, and call() sends each request and gathers status,
 * headers and body. Log output from the listener and the logging filter is captured in static
 * fields and read back as text.
 */
package th.co.peltebex.vcare.crmdev.util.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.EnumSet;

import javax.servlet.DispatcherType;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.HandlerCollection;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

import th.co.peltebex.vcare.crmdev.util.DownloadFile;
import th.co.peltebex.vcare.crmdev.util.FileManager;
import th.co.peltebex.vcare.crmdev.util.LocalHttp;
import th.co.peltebex.vcare.crmdev.util.LogCapture;
import th.co.peltebex.vcare.crmdev.util.proxy.ProxyService;

public class WebAppTest {

	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	private static Server jetty;
	private static HttpServer backend;
	private static int port;
	/**
	 * Created when the class loads, before Jetty starts, so the contextInitialized line logged
	 * during start is captured.
	 */
	private static final LogCapture listenerLog = LogCapture.on(ServletListener.class);
	private static final LogCapture filterLog = LogCapture.on(ServletLogFilter.class);

	/** Plays a small page: with ?session=... it changes the session as asked, and it answers "reached". */
	public static class PageServlet extends HttpServlet {
		/**
		 * A "fill" value produces one added, one replaced, one removed and one more added
		 * attribute event. "end" invalidates the session. Any other value, such as "open", only
		 * creates a session.
		 */
		protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
			String action = request.getParameter("session");
			if (action != null) {
				HttpSession session = request.getSession(true);
				if (action.equals("fill")) {
					session.setAttribute("user", "alice");
					session.setAttribute("user", "bob");
					session.removeAttribute("user");
					session.setAttribute("name", "carol");
				} else if (action.equals("end")) {
					session.invalidate();
				}
			}
			response.getWriter().print("reached");
		}
	}

	/**
	 * One HTTP exchange: status code, the open connection for reading headers, and the body
	 * decoded as UTF-8.
	 */
	static class Reply {
		int status;
		HttpURLConnection conn;
		String body;
	}

	static Reply call(String method, String path, String cookie, String body) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL("http://localhost:" + port + path).openConnection();
		// Redirects are not followed, so a 302 and its Location header reach the test unchanged.
		conn.setInstanceFollowRedirects(false);
		conn.setRequestMethod(method);
		// Every request carries X-Trace: t-1, which the backend echoes so the proxy tests can see
		// that headers were forwarded.
		conn.setRequestProperty("X-Trace", "t-1");
		if (cookie != null) conn.setRequestProperty("Cookie", cookie);
		if (body != null) {
			conn.setDoOutput(true);
			OutputStream out = conn.getOutputStream();
			out.write(body.getBytes("UTF-8"));
			out.close();
		}
		Reply reply = new Reply();
		reply.conn = conn;
		reply.status = conn.getResponseCode();
		// HttpURLConnection throws on getInputStream for codes of 400 and above, so the error
		// stream is read for those instead.
		InputStream in = reply.status < 400 ? conn.getInputStream() : conn.getErrorStream();
		byte[] bytes = new FileManager().readFile(in);
		// A null result from readFile becomes an empty body.
		reply.body = bytes == null ? "" : new String(bytes, "UTF-8");
		return reply;
	}

	static String sessionCookie(Reply reply) {
		// Keeps only the name=value part of the first Set-Cookie header, for example
		// "JSESSIONID=node0abc.node0". A reply without that header throws NullPointerException.
		return reply.conn.getHeaderField("Set-Cookie").split(";")[0];
	}

	private static ServletContextHandler context(String path) {
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		context.setContextPath(path);
		context.addServlet(new ServletHolder(new DownloadFile()), "/download");
		// The download directory is temp/downloads, the same folder the download test creates
		// later.
		context.setInitParameter(DownloadFile.class.getName() + ".DOWNLOAD_DIR", new File(folder.getRoot(), "downloads").getPath());
		return context;
	}

	@BeforeClass
	public static void startServers() throws Exception {
		// The backend answers with method, URI, X-Trace value and request body separated by
		// spaces. Paths ending in /missing get 404; all others get 200.
		backend = LocalHttp.start(exchange -> {
			exchange.getResponseHeaders().set("X-Backend", "yes");
			int status = exchange.getRequestURI().getPath().endsWith("/missing") ? 404 : 200;
			LocalHttp.respond(exchange, status, "text/plain", exchange.getRequestMethod() + " " + exchange.getRequestURI()
					+ " " + exchange.getRequestHeaders().getFirst("X-Trace") + " " + LocalHttp.body(exchange));
		});

		ServletContextHandler crm = context("/crm");
		crm.addEventListener(new ServletListener());
		ServletHolder proxy = new ServletHolder(new ProxyService());
		proxy.setInitParameter("/proxy/backend", LocalHttp.url(backend, "/api"));
		proxy.setInitParameter("/proxy/api", LocalHttp.url(backend, "/one"));
		// Routes /proxy/api and /proxy/api/v2 overlap; the proxy test expects /proxy/api/v2/items
		// to reach /two, so the longer prefix wins.
		proxy.setInitParameter("/proxy/api/v2", LocalHttp.url(backend, "/two"));
		crm.addServlet(proxy, "/proxy/*");
		crm.addServlet(PageServlet.class, "/page/*");
		crm.addServlet(PageServlet.class, "/logged/*");
		crm.addServlet(PageServlet.class, "/secure/*");
		crm.addFilter(ServletLogFilter.class, "/logged/*", EnumSet.of(DispatcherType.REQUEST));
		FilterHolder timeout = new FilterHolder(SessionTimeoutFilter.class);
		timeout.setInitParameter("sessionTimeoutPage", "/timeout.html");
		crm.addFilter(timeout, "/secure/*", EnumSet.of(DispatcherType.REQUEST));

		ServletContextHandler deleting = context("/del");
		// Same download servlet under /del, but configured to delete each file after sending it.
		deleting.setInitParameter(DownloadFile.class.getName() + ".IS_DELETE_FILE", "true");

		jetty = new Server();
		ServerConnector connector = new ServerConnector(jetty);
		// No port is set, so Jetty picks a free one; it is read from the connector only after
		// start().
		connector.setHost("localhost");
		jetty.addConnector(connector);
		jetty.setHandler(new HandlerCollection(crm, deleting));
		jetty.start();
		port = connector.getLocalPort();
	}

	@AfterClass
	public static void stopServers() throws Exception {
		jetty.stop();
		backend.stop(0);
	}

	@Test
	public void downloadFileStreamsInlineAndDeletesWhenConfigured() throws Exception {
		// Must be named "downloads" to match the configured download directory; the absolute path
		// is also passed as dirName.
		File dir = folder.newFolder("downloads");
		Files.write(new File(dir, "report.csv").toPath(), "a,b".getBytes());
		Files.write(new File(dir, "page.html").toPath(), "<p>x</p>".getBytes());
		String query = "?dirName=" + dir.getPath() + "&fileName=";

		Reply typed = call("GET", "/crm/download" + query + "report.csv&contentType=text/csv", null, null);
		assertEquals("a,b", typed.body);
		assertEquals("text/csv", typed.conn.getContentType());
		assertEquals("inline; filename=\"report.csv\"", typed.conn.getHeaderField("Content-disposition"));
		assertTrue(new File(dir, "report.csv").exists());

		// No contentType parameter here, so text/html is derived from the .html extension.
		Reply guessed = call("GET", "/del/download" + query + "page.html", null, null);
		assertEquals("<p>x</p>", guessed.body);
		assertEquals("text/html", guessed.conn.getContentType());
		// the servlet deletes the file after the body is sent
		for (int i = 0; i < 100 && new File(dir, "page.html").exists(); i++) Thread.sleep(20);
		assertFalse(new File(dir, "page.html").exists());

		assertTrue(call("GET", "/crm/download" + query + "none.txt", null, null).body.contains("<b>File not found.</b>"));
		File outside = folder.newFile("outside.txt");
		// A name that climbs out of the directory with ".." gets the not-found page, and the file
		// outside is kept even on the deleting context.
		assertTrue(call("GET", "/del/download" + query + "../outside.txt", null, null).body.contains("<b>File not found.</b>"));
		assertTrue(outside.exists());
	}

	@Test
	public void proxyServiceForwardsToTheRoutedBackend() throws Exception {
		Reply get = call("GET", "/crm/proxy/backend/items?q=1", null, null);
		assertEquals(200, get.status);
		assertEquals("yes", get.conn.getHeaderField("X-Backend"));
		// The path after the route and the query are appended to the backend base URL; the
		// trailing space stands for the empty request body.
		assertEquals("GET /api/items?q=1 t-1 ", get.body);

		Reply post = call("POST", "/crm/proxy/backend/save", null, "payload");
		assertEquals("POST /api/save t-1 payload", post.body);

		assertEquals("GET /two/items t-1 ", call("GET", "/crm/proxy/api/v2/items", null, null).body);
		Reply missing = call("GET", "/crm/proxy/backend/missing", null, null);
		// Backend error statuses and headers are passed through rather than replaced.
		assertEquals(404, missing.status);
		assertEquals("yes", missing.conn.getHeaderField("X-Backend"));
		assertEquals("backend.test", new ProxyService().getHttpHeaderHost("http://backend.test/api"));
		// A path with no matching route answers 500.
		assertEquals(500, call("GET", "/crm/proxy/nowhere", null, null).status);
	}

	@Test
	public void servletListenerLogsContextSessionAndAttributeEvents() throws Exception {
		String cookie = sessionCookie(call("GET", "/crm/page?session=fill", null, null));
		call("GET", "/crm/page?session=end", cookie, null);
		// Jetty adds a node suffix after a dot to the cookie value; the part before the dot is the
		// id that appears in the log.
		String id = cookie.substring(cookie.indexOf('=') + 1).split("\\.")[0];
		String log = listenerLog.all();
		assertTrue(log, log.contains("ServletContext.contextInitialized()"));
		assertTrue(log, log.contains("HttpSession.sessionCreated(id=" + id));
		assertTrue(log, log.contains("HttpSession.attributeAdded(id=" + id));
		assertTrue(log, log.contains(", name=user, value=alice"));
		// A replace event logs the old value, so replacing alice with bob logs alice, and the
		// later removal logs bob.
		assertTrue(log, log.contains("HttpSession.attributeReplaced(id=" + id + ", name=user, value=alice)"));
		assertTrue(log, log.contains("HttpSession.attributeRemoved(id=" + id + ", name=user, value=bob)"));
		assertTrue(log, log.contains("HttpSession.sessionDestroyed(id=" + id));
	}

	@Test
	public void servletLogFilterLogsTheRequestAndPassesItOn() throws Exception {
		String cookie = sessionCookie(call("GET", "/crm/page?session=fill", null, null));
		// Clearing drops the lines from the session-filling request, leaving only the logged
		// request's lines.
		filterLog.messages.clear();
		assertEquals("reached", call("GET", "/crm/logged/view?a=1&b=2&b=3", cookie, null).body);
		String log = filterLog.all();
		assertTrue(log, log.contains("ServletLogFilter - Request URI: /crm/logged/view"));
		assertTrue(log, log.contains("ServletLogFilter - ParamName: a, ParamValue: 1"));
		// Multi-valued parameters are joined by spaces, each followed by one, giving "2 3 ".
		assertTrue(log, log.contains("ServletLogFilter - ParamName: b, ParamValue: 2 3 "));
		// Session values are logged as XML: the value carol appears as a string element after an
		// XML declaration.
		assertTrue(log, log.contains("ServletLogFilter - SessionName: name, SessionValue: <?xml"));
		assertTrue(log, log.contains("<string>carol</string>"));
		assertTrue(log, log.matches("(?s).*ServletLogFilter - Response Time: \\d+ ms\\..*"));
	}

	@Test
	public void sessionTimeoutFilterRedirectsWithoutAValidSession() throws Exception {
		Reply none = call("GET", "/crm/secure/home", null, null);
		assertEquals(302, none.status);
		// The redirect target is the configured page with the context path in front of it.
		assertTrue(none.conn.getHeaderField("Location").endsWith("/crm/timeout.html"));
		// A cookie naming a session the server does not know is treated the same as no session.
		Reply invalid = call("GET", "/crm/secure/home", "JSESSIONID=node0bogus", null);
		assertEquals(302, invalid.status);

		// "open" only creates a session, which is enough for the filter to let the request
		// through.
		String cookie = sessionCookie(call("GET", "/crm/page?session=open", null, null));
		Reply valid = call("GET", "/crm/secure/home", cookie, null);
		assertEquals(200, valid.status);
		assertEquals("reached", valid.body);
	}
}
