/*
 * Starts the JDK HttpServer on localhost with one handler for every path, builds URLs to it, reads
 * request bodies as UTF-8 and writes fixed responses. Each test starts its own server and must
 * stop it.
 */
package th.co.peltebex.vcare.crmdev.util;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/** The JDK's HttpServer on localhost, for the tests. */
public class LocalHttp {

	public static HttpServer start(HttpHandler handler) throws IOException {
		// Port 0 picks a free port, and a backlog of 0 uses the system default.
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", handler);
		server.start();
		return server;
	}

	public static String url(HttpServer server, String path) {
		return "http://localhost:" + server.getAddress().getPort() + path;
	}

	public static String body(HttpExchange exchange) throws IOException {
		return new String(new FileManager().readFile(exchange.getRequestBody()), "UTF-8");
	}

	public static void respond(HttpExchange exchange, int status, String contentType, String body) throws IOException {
		byte[] bytes = body.getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", contentType);
		// A length of -1 tells HttpServer there is no body; 0 would mean chunked encoding.
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		// Closing the body stream completes the exchange.
		out.close();
	}
}
