/*
 * Tests that HttpRequest and HttpResponse parse raw HTTP/1.x messages from a stream. The parsed
 * parts are request line, headers, query, cookies, basic credentials and bodies sized by
 * Content-Length, by chunked encoding, or by reading to the end of the stream. A last case writes
 * a built response out and parses it back, checking each field survives the round trip.
 */
package th.co.peltebex.vcare.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Base64;

import org.junit.Test;

public class HttpParsingTest {

  static InputStream stream(String text) throws Exception {
    return new ByteArrayInputStream(text.getBytes("UTF-8"));
  }

  /**
   * Builds a Basic header value from the text "user:password", Base64-encoded as UTF-8.
   */
  static String basic(String user_password) throws Exception {
    return "Basic " + Base64.getEncoder().encodeToString(user_password.getBytes("UTF-8"));
  }

  @Test
  public void requestCreateParsesHeadersQueryCookiesCredentialsAndBodies() throws Exception {
    // The trailing "+extra" lies beyond Content-Length 5, so only "hello" becomes the body.
    HttpRequest req = HttpRequest.create(stream("POST /svc/run?a=1&b=two&a=3&k=x%26y%3Dz+&v=1|2 HTTP/1.1\r\n"
        + "Host: localhost:8080\r\nX-Multi: one\r\nX-Multi: two\r\n"
        + "Cookie: sid=abc%20d; $Version=1; theme=dark; flag\r\n"
        + "Authorization: " + basic("user:pa:ss") + "\r\n"
        + "Proxy-Authorization: " + basic("proxy:secret") + "\r\n"
        + "Content-Type: text/xml\r\nContent-Length: 5\r\n\r\nhello+extra"));
    assertEquals("POST", req.getRequestMethod());
    assertEquals("/svc/run", req.getPath());
    assertEquals("HTTP/1.1", req.getHttpVersion());
    // Repeated keys keep every value in order, so a=1&a=3 gives {"1","3"}.
    assertArrayEquals(new String[] {"1", "3"}, req.getQueries("a"));
    assertEquals("two", req.getQuery("b"));
    // Percent escapes are decoded but "+" stays a literal plus: "x%26y%3Dz+" becomes "x&y=z+".
    assertEquals("x&y=z+", req.getQuery("k"));
    assertEquals("1|2", req.getQuery("v"));
    // Header lookup ignores case: "x-multi" finds both X-Multi lines.
    assertArrayEquals(new String[] {"one", "two"}, req.getHeaders("x-multi"));
    assertEquals("text/xml", req.getContentType());
    assertEquals("abc d", req.getCookie("sid"));
    assertEquals("dark", req.getCookie("theme"));
    assertEquals("", req.getCookie("flag"));
    // Cookie values are percent-decoded, a cookie without "=" maps to an empty string, and names
    // starting with $ are not stored.
    assertNull(req.getCookie("$Version"));
    assertEquals("user", req.getUser());
    // Credentials split at the first colon only, so "user:pa:ss" gives user "user" and password
    // "pa:ss".
    assertEquals("pa:ss", req.getPassword());
    assertEquals("proxy", req.getProxyUser());
    assertEquals("secret", req.getProxyPassword());
    assertEquals("hello", new String(req.getPostData(), "UTF-8"));

    HttpRequest chunked = HttpRequest.create(stream("POST / HTTP/1.1\r\nTransfer-Encoding: chunked\r\n\r\n"
        + "4\r\nWiki\r\n5\r\npedia\r\n0\r\n\r\n"));
    assertEquals("Wikipedia", new String(chunked.getPostData(), "UTF-8"));
    // Chunks 4 and 5 join to "Wikipedia", and the Transfer-Encoding header is dropped once the
    // body is decoded.
    assertNull(chunked.getHeader("Transfer-Encoding"));
    // A request with no body reports null post data, not an empty array.
    assertNull(HttpRequest.create(stream("GET /x HTTP/1.0\r\n\r\n")).getPostData());
  }

  @Test
  public void responseCreateReadsBodyByLengthChunksOrToTheEnd() throws Exception {
    HttpResponse by_length = HttpResponse.create(stream("HTTP/1.1 404 Not Found\r\n"
        + "Content-Length: 4\r\nSet-Cookie: a=1; Path=/; HttpOnly\r\nSet-Cookie: b=2\r\n\r\ngonemore"));
    assertEquals(404, by_length.getStatusCode());
    assertEquals("Not Found", by_length.getStatusMessage());
    assertEquals("gone", new String(by_length.getResponseBody()));
    assertEquals("1", by_length.getCookie("a"));
    // Each part of a Set-Cookie line becomes an entry, so the bare HttpOnly attribute reads as an
    // empty string.
    assertEquals("", by_length.getCookie("HttpOnly"));
    assertEquals("2", by_length.getCookie("b"));

    for (String status : new String[] {"200 OK", "404 Not Found"}) {
      HttpResponse chunked = HttpResponse.create(stream("HTTP/1.1 " + status + "\r\nTransfer-Encoding: chunked\r\n\r\n"
          + "3\r\nabc\r\n2\r\nde\r\n0\r\n\r\n"));
      assertEquals("abcde", new String(chunked.getResponseBody()));
      // Chunked bodies are decoded whatever the status, and the content length is set to the
      // decoded size: 3 + 2 = 5.
      assertEquals(5, chunked.getContentLength());
    }

    // With neither Content-Length nor chunked encoding, the body runs to the end of the stream.
    HttpResponse to_end = HttpResponse.create(stream("HTTP/1.0 201 Created\r\nContent-Type: text/plain\r\n\r\nall of it"));
    assertEquals("all of it", new String(to_end.getResponseBody()));
  }

  @Test
  public void responseWrittenThenCreatedIsTheSame() throws Exception {
    HttpResponse res = new HttpResponse(201, "Created", "HTTP/1.1");
    res.setContentType("text/xml");
    res.addHeader("X-Multi", "one");
    res.addHeader("X-Multi", "two");
    res.setCookie("a", "b");
    res.setResponseBody("<ok/>".getBytes("UTF-8"));
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    res.write(out);

    HttpResponse back = HttpResponse.create(new ByteArrayInputStream(out.toByteArray()));
    assertEquals(201, back.getStatusCode());
    assertEquals("Created", back.getStatusMessage());
    assertEquals("HTTP/1.1", back.getHttpVersion());
    assertEquals("text/xml", back.getContentType());
    assertArrayEquals(new String[] {"one", "two"}, back.getHeaders("X-Multi"));
    assertEquals("b", back.getCookie("a"));
    assertEquals("<ok/>", new String(back.getResponseBody(), "UTF-8"));
  }
}
