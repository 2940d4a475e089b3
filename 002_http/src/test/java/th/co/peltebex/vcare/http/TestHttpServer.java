package th.co.peltebex.vcare.http;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

/** A localhost server for the tests, built on the project's own HttpRequest.create and HttpResponse.write. */
class TestHttpServer implements AutoCloseable {
  final List<HttpRequest> received = new CopyOnWriteArrayList<HttpRequest>();
  private final ServerSocket server_socket;

  TestHttpServer(Function<HttpRequest, HttpResponse> handler) throws IOException {
    server_socket = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
    Thread thread = new Thread(() -> {
      while (!server_socket.isClosed()) {
        try (Socket socket = server_socket.accept()) {
          HttpRequest req = HttpRequest.create(socket.getInputStream());
          received.add(req);
          handler.apply(req).write(socket.getOutputStream());
        } catch (IOException e) {
          // closed or a broken request: go on with the next one
        }
      }
    });
    thread.setDaemon(true);
    thread.start();
  }

  int port() {
    return server_socket.getLocalPort();
  }

  static HttpResponse reply(int status, String content_type, byte[] body) {
    HttpResponse res = new HttpResponse(status, status == 200 ? "OK" : "Status " + status);
    if (content_type != null) res.setContentType(content_type);
    res.setResponseBody(body);
    return res;
  }

  public void close() throws IOException {
    server_socket.close();
  }
}
