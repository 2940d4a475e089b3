package th.co.peltebex.vcare.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;

import org.junit.Test;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class HttpRequestClientTest {

  @Test
  public void getAndPostCarryQueryHeadersCookieAndCredentials() throws Exception {
    try (TestHttpServer server = new TestHttpServer(req -> TestHttpServer.reply(200, "text/plain",
        (req.getRequestMethod() + " " + req.getPath()).getBytes()))) {
      for (String method : new String[] {"GET", "POST"}) {
        HttpRequest req = new HttpRequest(method, "/path?a=1&b=x%20y");
        req.setDestination("localhost", server.port(), "user", "p\u00e4ss");
        req.addHeader("X-Test", "one");
        req.setCookie("sid", "abc");
        if (method.equals("POST")) req.setPostData("payload".getBytes("UTF-8"));
        HttpResponse res = req.send(5000);

        assertEquals(200, res.getStatusCode());
        assertEquals(method + " /path", new String(res.getResponseBody()));
        HttpRequest seen = server.received.get(server.received.size() - 1);
        assertEquals("1", seen.getQuery("a"));
        assertEquals("x y", seen.getQuery("b"));
        assertEquals("one", seen.getHeader("X-Test"));
        assertEquals("abc", seen.getCookie("sid"));
        assertEquals("user", seen.getUser());
        assertEquals("p\u00e4ss", seen.getPassword());
        assertEquals("text/plain", seen.getContentType());
        if (method.equals("POST")) assertEquals("payload", new String(seen.getPostData(), "UTF-8"));
      }
    }
  }

  @Test
  public void redirectsAreFollowedOnlyWhenAskedAndCredentialsStayOnTheirHost() throws Exception {
    try (TestHttpServer server = new TestHttpServer(req -> {
      if (req.getPath().equals("/final")) return TestHttpServer.reply(200, "text/plain", "arrived".getBytes());
      HttpResponse res = TestHttpServer.reply(302, null, null);
      res.setHeader("Location", req.getPath().equals("/start") ? "/middle"
          : "http://127.0.0.1:" + req.getHeader("Host").split(":")[1] + "/final");
      return res;
    })) {
      HttpRequest req = new HttpRequest("/start");
      req.setDestination("localhost", server.port(), "user", "pw");
      assertEquals(302, req.send(5000).getStatusCode());
      req.setFollowRedirects(true);
      HttpResponse res = req.send(5000);
      assertEquals(200, res.getStatusCode());
      assertEquals("arrived", new String(res.getResponseBody()));
      assertEquals("user", server.received.get(2).getUser());
      assertEquals("127.0.0.1:" + server.port(), server.received.get(3).getHeader("Host"));
      assertNull(server.received.get(3).getHeader("Authorization"));
    }
  }

  /** A proxy that answers CONNECT with 407 until it gets credentials, then carries the bytes both ways. */
  static ServerSocket tunnelProxy(List<HttpRequest> received) throws IOException {
    ServerSocket proxy = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
    Thread thread = new Thread(() -> {
      while (true) {
        try {
          Socket client = proxy.accept();
          HttpRequest connect = HttpRequest.create(client.getInputStream());
          received.add(connect);
          if (connect.getProxyUser() == null) {
            TestHttpServer.reply(407, null, null).write(client.getOutputStream());
            client.close();
            continue;
          }
          String[] host_port = connect.getRequestPath().split(":");
          Socket server = new Socket(host_port[0], Integer.parseInt(host_port[1]));
          client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes());
          for (Socket[] ends : new Socket[][] {{client, server}, {server, client}}) {
            Thread pipe = new Thread(() -> {
              try {
                ends[0].getInputStream().transferTo(ends[1].getOutputStream());
                ends[1].shutdownOutput();
              } catch (IOException e) {
                // the other end closed
              }
            });
            pipe.setDaemon(true);
            pipe.start();
          }
        } catch (IOException e) {
          return;
        }
      }
    });
    thread.setDaemon(true);
    thread.start();
    return proxy;
  }

  @Test
  public void httpsChecksTheServerNameDirectlyAndThroughAProxyTunnel() throws Exception {
    String store = new File(getClass().getResource("/localhost.p12").toURI()).getPath();
    KeyStore key_store = KeyStore.getInstance("PKCS12");
    key_store.load(getClass().getResourceAsStream("/localhost.p12"), "changeit".toCharArray());
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(key_store, "changeit".toCharArray());
    SSLContext server_context = SSLContext.getInstance("TLS");
    server_context.init(kmf.getKeyManagers(), null, null);
    HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(server_context));
    server.createContext("/", exchange -> {
      byte[] body = (exchange.getRequestURI() + " " + exchange.getRequestHeaders().getFirst("Proxy-Authorization")).getBytes();
      exchange.getResponseHeaders().set("Content-Type", "text/plain");
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
    System.setProperty("javax.net.ssl.trustStore", store);
    System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
    List<HttpRequest> connects = new CopyOnWriteArrayList<HttpRequest>();
    try (ServerSocket proxy = tunnelProxy(connects)) {
      int port = server.getAddress().getPort();
      HttpRequest direct = new HttpRequest("GET", "/direct");
      direct.setURL("https://localhost:" + port + "/direct");
      assertEquals("/direct null", new String(direct.send(5000).getResponseBody()));

      HttpRequest other_name = new HttpRequest("GET", "/direct");
      other_name.setURL("https://127.0.0.1:" + port + "/direct");
      try {
        other_name.send(5000);
        fail("a certificate for localhost was taken for 127.0.0.1");
      } catch (SSLHandshakeException expected) {
      }

      HttpRequest tunneled = new HttpRequest("GET", "/tunneled");
      tunneled.setURL("https://localhost:" + port + "/tunneled?q=1");
      tunneled.setProxy("localhost", proxy.getLocalPort(), "puser", "ppass");
      assertEquals("/tunneled?q=1 null", new String(tunneled.send(5000).getResponseBody()));
      assertEquals(2, connects.size());
      assertEquals("CONNECT", connects.get(1).getRequestMethod());
      assertEquals("localhost:" + port, connects.get(1).getRequestPath());
      assertEquals("puser", connects.get(1).getProxyUser());
    } finally {
      System.clearProperty("javax.net.ssl.trustStore");
      System.clearProperty("javax.net.ssl.trustStorePassword");
      server.stop(0);
    }
  }

  @Test
  public void proxyAskingForCredentialsGetsThemOnce() throws Exception {
    try (TestHttpServer proxy = new TestHttpServer(req -> req.getProxyUser() == null
        ? TestHttpServer.reply(407, null, null)
        : TestHttpServer.reply(200, "text/plain", req.getRequestPath().getBytes()))) {
      HttpRequest req = new HttpRequest("GET", "/x");
      req.setURL("http://backend.test:8081/x?q=1");
      req.setProxy("localhost", proxy.port(), "puser", "ppass");
      HttpResponse res = req.send(5000);

      assertEquals(200, res.getStatusCode());
      assertEquals("http://backend.test:8081/x?q=1", new String(res.getResponseBody()));
      assertEquals(2, proxy.received.size());
      assertNull(proxy.received.get(0).getHeader("Proxy-Authorization"));
      assertEquals("puser", proxy.received.get(1).getProxyUser());
      assertEquals("ppass", proxy.received.get(1).getProxyPassword());
    }
    try (TestHttpServer proxy = new TestHttpServer(req -> TestHttpServer.reply(407, null, null))) {
      HttpRequest req = new HttpRequest("GET", "/x");
      req.setURL("http://backend.test/x");
      req.setProxy("localhost", proxy.port(), "puser", "wrong");
      assertEquals(407, req.send(5000).getStatusCode());
      assertEquals(2, proxy.received.size());
    }
  }

  @Test
  public void setUrlTakesCredentialsFromUserInfoOnly() throws Exception {
    HttpRequest req = new HttpRequest("/");
    req.setURL("http://localhost:8080/x");
    assertEquals("localhost", req.getHost());
    assertEquals(8080, req.getPort());
    assertNull(req.getUser());
    assertNull(req.getPassword());
    req.setURL("https://u:secret@localhost/y?z=1");
    assertEquals(443, req.getPort());
    assertEquals("u", req.getUser());
    assertEquals("secret", req.getPassword());
    assertEquals("1", req.getQuery("z"));
  }
}
