/*
 * Fetches a URL with HTTP GET, either directly or through an HTTP proxy with optional Basic proxy
 * credentials, and returns the whole response body decoded as UTF-8. Both methods read the body in
 * chunks through the shared buffer field into an in-memory stream. Any failure is turned into the
 * text from TextEncoding.exceptionToString instead of being thrown, so the caller gets a String
 * either way and cannot tell a body from an error by its type. The connection is disconnected in
 * finally whether or not the read succeeds.
 */
package th.co.peltebex.vcare.crmdev.util.monitor;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;

import th.co.peltebex.vcare.crmdev.util.TextEncoding;

public class URLMonitor {
	
	/**
	 * Holds one chunk per read and is shared state across calls on the same instance; only bytes 0
	 * to count of each read are copied out, so stale bytes from an earlier read never reach the
	 * output.
	 */
	private byte[] readBuffer = new byte[1024];
	
	// Simple monitor to open URL and read from connection (HTTP GET)
	// This method will open connection directly from WebServer
	public String open(String url, int connectTimeout) {
		String content = null;
		HttpURLConnection httpConn = null;
		
		try {
			URL targetURL = new URL(url);
			// The cast to HttpURLConnection means a non-HTTP URL such as ftp: throws
			// ClassCastException, which the catch below turns into text.
			httpConn = (HttpURLConnection) targetURL.openConnection();
			
			httpConn.setRequestMethod("GET");
			httpConn.setDoInput(true);
			httpConn.setUseCaches(false);
			// The same timeout bounds the connect and each read.
			httpConn.setConnectTimeout(connectTimeout);
			httpConn.setReadTimeout(connectTimeout);
			
			// For a 4xx or 5xx status, getInputStream throws IOException, so error pages come back
			// as exception text and not as the body.
			httpConn.connect();
			
			InputStream ins = httpConn.getInputStream();
			ByteArrayOutputStream byteOuts = new ByteArrayOutputStream();
			// Reads until read returns -1 at end of stream; for example, a 2500-byte body arrives
			// as reads of at most 1024 bytes, such as 1024, 1024 and 452.
			while (true) {
				int count = ins.read(readBuffer);
				if (count == -1) break;
				
				byteOuts.write(readBuffer, 0, count);
			}
			
			ins.close();
			ins = null;
			
			// Always decodes as UTF-8, whatever charset the response declares.
			content = new String(byteOuts.toByteArray(), "UTF-8");
		}
		catch (Throwable t) {
			// Catches every Throwable, including a malformed URL and timeouts, and returns its
			// text as the content.
			content = TextEncoding.exceptionToString(t);
		}
		finally {
			if (httpConn != null) {
				// Runs on success and failure alike, so the connection is released even when
				// reading throws.
				httpConn.disconnect();
				httpConn = null;
			}
		}
		
		return content;
	}
	
	// Simple monitor to open URL and read from connection (HTTP GET)
	// This method will open connection thru proxy
	public String openThruProxy(String url, int connectTimeout, 
			String proxyIP, int proxyPort, 
			String userName, String password, String domainName) {
		String content = null;
		HttpURLConnection httpConn = null;
		
		try {
			// The proxy is always plain HTTP, given as a host and port.
			Proxy proxy = new Proxy(Proxy.Type.HTTP, 
					new InetSocketAddress(proxyIP, proxyPort));
			
			// encode userName:password into BASE64
			String encodedBase64 = null;
			// The header is added only when both user name and password are non-null; a null
			// domain gives the plain "user:password" form.
			if (userName != null && password != null) {
				String proxyAuthen = null;
				if (domainName != null) {
					proxyAuthen = new StringBuilder(domainName)
							.append("\\").append(userName)
							.append(":").append(password).toString();
				}
				else {
					proxyAuthen = new StringBuilder(userName)
							.append(":").append(password).toString();
				}
				
				encodedBase64 = TextEncoding.encodeBASE64(proxyAuthen);
			}
			
			// Open connection
			URL targetURL = new URL(url);
			httpConn = (HttpURLConnection) targetURL.openConnection(proxy);
			
			if (encodedBase64 != null) {
				// Sent to the proxy as "Basic " plus the encoded text; it must be set before
				// connect, because request properties cannot be changed once the connection is
				// open.
				httpConn.setRequestProperty("Proxy-Authorization", 
						new StringBuilder("Basic ")
						.append(encodedBase64).toString());
			}
			
			httpConn.setRequestMethod("GET");
			httpConn.setDoInput(true);
			httpConn.setUseCaches(false);
			httpConn.setConnectTimeout(connectTimeout);
			httpConn.setReadTimeout(connectTimeout);
			
			// Connect to web server
			httpConn.connect();
			
			// Read response text from web server
			InputStream ins = httpConn.getInputStream();
			ByteArrayOutputStream byteOuts = new ByteArrayOutputStream();
			while (true) {
				int count = ins.read(readBuffer);
				if (count == -1) break;
				
				byteOuts.write(readBuffer, 0, count);
			}
			
			ins.close();
			ins = null;
			
			// Decoded as UTF-8 whatever the response declares, the same as in the direct method.
			content = new String(byteOuts.toByteArray(), "UTF-8");
		}
		catch (Throwable t) {
			// Proxy authentication failures, unreachable proxies and timeouts all come back as
			// exception text, not as a thrown error.
			content = TextEncoding.exceptionToString(t);
		}
		finally {
			if (httpConn != null) {
				httpConn.disconnect();
				httpConn = null;
			}
		}
		
		return content;
	}
}
