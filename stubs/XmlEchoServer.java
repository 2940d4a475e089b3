/*
 * Stand-in for the XML-over-HTTP service that XmlHttpService talks to, which can't be had here.
 * It is not the real service: it parses each POSTed body as XML and sends the same XML back as
 * text/xml with "VCare-Status: Success". A body that is not XML gets "VCare-Status: Error", the
 * parse error's text in UTF-8 base64 in "VCare-ErrorMessage", and that text as a text/plain body.
 *
 * Run with the JDK alone: java stubs/XmlEchoServer.java PORT
 */

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Base64;

import javax.xml.parsers.DocumentBuilderFactory;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class XmlEchoServer {

	public static void main(String[] args) throws IOException {
		int port = Integer.parseInt(args[0]);
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", XmlEchoServer::handle);
		server.start();
		System.out.println("XmlEchoServer listening on http://localhost:" + port + "/");
	}

	private static void handle(HttpExchange exchange) throws IOException {
		byte[] body;
		try (InputStream in = exchange.getRequestBody()) {
			body = in.readAllBytes();
		}
		try {
			DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(body));
			exchange.getResponseHeaders().set("Content-Type", "text/xml");
			exchange.getResponseHeaders().set("VCare-Status", "Success");
		} catch (Exception e) {
			String message = String.valueOf(e.getMessage());
			body = message.getBytes("UTF-8");
			exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
			exchange.getResponseHeaders().set("VCare-Status", "Error");
			exchange.getResponseHeaders().set("VCare-ErrorMessage", Base64.getEncoder().encodeToString(body));
		}
		exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
