package th.co.peltebex.vcare.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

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
  public void redirectsAreFollowedOnlyWhenAsked() throws Exception {
    try (TestHttpServer server = new TestHttpServer(req -> {
      if (req.getPath().equals("/final")) return TestHttpServer.reply(200, "text/plain", "arrived".getBytes());
      HttpResponse res = TestHttpServer.reply(302, null, null);
      res.setHeader("Location", "http://localhost:" + req.getHeader("Host").split(":")[1] + "/final");
      return res;
    })) {
      HttpRequest req = new HttpRequest("/start");
      req.setURL("http://localhost:" + server.port() + "/start");
      assertEquals(302, req.send(5000).getStatusCode());
      req.setFollowRedirects(true);
      HttpResponse res = req.send(5000);
      assertEquals(200, res.getStatusCode());
      assertEquals("arrived", new String(res.getResponseBody()));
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
