package th.co.peltebex.vcare.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.Base64;

import org.junit.Test;

import th.co.peltebex.vcare.util.PropertySet;
import th.co.peltebex.vcare.util.XmlUtil;

public class XmlHttpServiceTest {

  static HttpResponse echo(HttpRequest req) {
    HttpResponse res = TestHttpServer.reply(200, "text/xml", req.getPostData());
    res.setHeader("VCare-Status", "Success");
    return res;
  }

  @Test
  public void sendPostsXmlAndReadsTheReply() throws Exception {
    try (TestHttpServer server = new TestHttpServer(XmlHttpServiceTest::echo)) {
      PropertySet message = new PropertySet();
      message.setType("message");
      message.setProperty("id", "42");
      PropertySet param = new PropertySet();
      param.setType("param");
      param.setValue("\u0e01 value");
      message.addChild(param);

      PropertySet reply = new XmlHttpService("http://localhost:" + server.port() + "/svc", 5000).send(message);

      assertEquals("text/xml", server.received.get(0).getContentType());
      assertEquals("/svc", server.received.get(0).getRequestPath());
      assertEquals(XmlUtil.propertySetToXmlString(message), XmlUtil.propertySetToXmlString(reply));
    }
  }

  @Test
  public void errorsAreIOExceptionsAndAnEmptyReplyIsAnEmptySet() throws Exception {
    String[] mode = new String[1];
    try (TestHttpServer server = new TestHttpServer(req -> {
      if (mode[0].equals("500")) return TestHttpServer.reply(500, "text/plain", "oops".getBytes());
      HttpResponse res = TestHttpServer.reply(200, "text/xml", null);
      if (!mode[0].equals("empty")) {
        boolean lower = mode[0].equals("lower");
        res.setHeader(lower ? "vcare-status" : "VCare-Status", "Error");
        if (!mode[0].equals("nomessage")) res.setHeader(lower ? "vcare-errormessage" : "VCare-ErrorMessage", Base64.getEncoder().encodeToString("\u0e1c\u0e34\u0e14 failed".getBytes()));
      }
      return res;
    })) {
      XmlHttpService service = new XmlHttpService("http://localhost:" + server.port() + "/");
      PropertySet message = new PropertySet();
      message.setType("m");
      for (String[] c : new String[][] {{"500", "HTTP ERROR 500 : Status 500"}, {"error", "\u0e1c\u0e34\u0e14 failed"}, {"lower", "\u0e1c\u0e34\u0e14 failed"}, {"nomessage", "VCare-Status: Error"}}) {
        mode[0] = c[0];
        try {
          service.send(message);
          fail();
        } catch (IOException e) {
          assertEquals(c[1], e.getMessage());
        }
      }
      mode[0] = "empty";
      PropertySet empty = service.send(message);
      assertEquals("", empty.getType());
      assertEquals(0, empty.getChildCount());
    }
  }

  @Test
  public void sendToSiebelAddsItsHeadersThroughTheProxy() throws Exception {
    try (TestHttpServer proxy = new TestHttpServer(XmlHttpServiceTest::echo)) {
      XmlHttpService service = new XmlHttpService("http://backend.test:9000/ws");
      service.setProxy("localhost", proxy.port());
      service.useProxy(true);
      PropertySet message = new PropertySet();
      message.setType("m");
      service.sendToSiebel(message, "login", "pw", "Account Service", true);

      HttpRequest seen = proxy.received.get(0);
      assertEquals("http://backend.test:9000/ws", seen.getRequestPath());
      assertEquals("Account Service", seen.getHeader("VCare-WebService"));
      assertEquals("login/pw", seen.getHeader("VCare-Authorization"));
      assertEquals("Y", seen.getHeader("VCare-Authorization-Enc"));
      assertEquals("Success", service.getResponseHeader("VCare-Status"));
    }
  }
}
