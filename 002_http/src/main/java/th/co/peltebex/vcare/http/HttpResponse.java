/*
 * Models one HTTP response: its status line, headers, cookies and body. It can parse a response
 * from a stream through create() and write one back out through write(). Headers and cookies each
 * live in a pair of parallel lists, a name list and a String[] value list, and shared static
 * helpers look names up case-insensitively. setResponseBody keeps Content-Length in step with the
 * body, and write() uses that header to decide whether to send the body at all. create() reads the
 * status line, the headers, the Set-Cookie values and then the body. The body comes from
 * Content-Length, chunked encoding, or reading until the stream closes.
 */
package th.co.peltebex.vcare.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.URLEncoder;
import java.util.LinkedList;

public class HttpResponse implements Serializable {

	private int 			_statusCode			= 200;
	private String 			_statusMessage		= "";
	private String 			_httpVersion		= "HTTP/1.0";
	/**
	 * Index i of this list names the entry whose values sit at index i of _header_values; every
	 * value is a String[] of at least one element, and names keep insertion order, which write()
	 * follows.
	 */
	private LinkedList 		_header_keys		= new LinkedList();
	private LinkedList 		_header_values		= new LinkedList();
	/**
	 * Same parallel layout as the header lists, but each cookie keeps a single value because
	 * cookies are always stored in replace mode.
	 */
	private LinkedList 		_cookie_keys		= new LinkedList();
	private LinkedList 		_cookie_values		= new LinkedList();
	private byte[]			_responseBody		= null;
	
	public HttpResponse(int status_code, String message) {
		this(status_code, message, "HTTP/1.0");
	}

	public HttpResponse(int status_code, String message, String http_version) {
		_statusCode = status_code;
		_statusMessage = message;
		_httpVersion = http_version;
		// Sets Content-Length to 0, so even an empty response carries that header.
		setResponseBody(null);
	}
	
	public int getStatusCode() {
		return _statusCode;
	}

	public void setStatusCode(int status_code) {
		_statusCode = status_code;
	}
	
	public String getStatusMessage() {
		return _statusMessage;
	}
	
	public void setStatusMessage(String status_message) {
		_statusMessage = status_message;
	}

	public String getHttpVersion() {
		return _httpVersion;
	}

	public void setHttpVersion(String http_version) {
		_httpVersion = http_version;
	}
	
	public void setContentType(String value) {
		setHeader("Content-Type", value);
	}
	
	public String getContentType() {
		return getHeader("Content-Type");
	}

	/**
	 * A missing or non-numeric header makes parseInt throw, and that is reported as 0; for example
	 * "abc" gives 0.
	 */
	public int getContentLength() {
		String contentlen = getHeader("Content-Length");
		try {
			return Integer.parseInt(contentlen);
		} catch (Exception ex) {
			return 0;
		}
	}
	
	/**
	 * Linear scan that returns the value array of the first case-insensitive match, or null when
	 * the name is absent.
	 */
	private static String[] getListValues(LinkedList list_key, LinkedList list_value, String name) {
		for (int i = 0; i < list_key.size(); i++) {
			String header_key = (String)list_key.get(i);
			if (header_key.equalsIgnoreCase(name)) {
				return (String[])list_value.get(i);
			}
		}
		
		return null;
	}
	
	/**
	 * Only the first value of a repeated entry is returned.
	 */
	private static String getListValue(LinkedList list_key, LinkedList list_value, String name) {
		String[] ret_values = getListValues(list_key, list_value, name);
		if (ret_values == null) {
			return null;
		}
		
		return ret_values[0];
	}
	
	/**
	 * In append mode an existing ["a"] becomes ["a","b"] when "b" is added; otherwise the array is
	 * replaced by ["b"]. An unknown name is added at the end with a one-element array.
	 */
	private static void setListValue(LinkedList list_key, LinkedList list_value, String name, String value, boolean append) {
		for (int i = 0; i < list_key.size(); i++) {
			String header_key = (String)list_key.get(i);
			if (header_key.equalsIgnoreCase(name)) {
				if (append) {
					String[] h_values = (String[])list_value.get(i);
					String[] new_h_values = new String[h_values.length + 1];
					System.arraycopy(h_values, 0, new_h_values, 0, h_values.length);
					new_h_values[h_values.length] = value;
					list_value.set(i, new_h_values);
				} else {
					list_value.set(i, new String[]{ value });
				}
				
				return;
			}
		}
		
		list_key.add(name);
		list_value.add(new String[]{ value });
	}
	
	private static void removeListValue(LinkedList list_key, LinkedList list_value, String name) {
		for (int i = 0; i < list_key.size(); i++) {
			String header_key = (String)list_key.get(i);
			if (header_key.equalsIgnoreCase(name)) {
				list_key.remove(i);
				list_value.remove(i);
			}
		}
	}
	
	public String[] getHeaderNames() {
		String[] ret = new String[_header_keys.size()];
		for (int i = 0; i < _header_keys.size(); i++)
			ret[i] = (String)_header_keys.get(i);
		return ret;
	}
	
	public String[] getHeaders(String name) {
		return getListValues(_header_keys, _header_values, name);	
	}
	
	public String getHeader(String name) {
		return getListValue(_header_keys, _header_values, name);	
	}

	public void setHeader(String name, String value) {
		addHeader(name, value, false);	
	}

	public void addHeader(String name, String value) {
		addHeader(name, value, true);	
	}
	
	public void removeHeader(String name) {
		removeListValue(_header_keys, _header_values, name);
	}
	
	/**
	 * The listed names are forced into replace mode, so addHeader("Content-Type","a") followed by
	 * addHeader("Content-Type","b") leaves only ["b"]; Content-Length is always single-valued
	 * because it is forced whenever append is requested.
	 */
	public void addHeader(String name, String value, boolean append) {
		// add only key name that not allow multiple values
		if ((append && name.equalsIgnoreCase("Content-Length")) ||
			name.equalsIgnoreCase("Content-Type") ||
			name.equalsIgnoreCase("Host") ||
			name.equalsIgnoreCase("WWW-Authentication") ||
			name.equalsIgnoreCase("Proxy-Authentication")) {
			append = false;
		}

		setListValue(_header_keys, _header_values, name, value, append);
	}
	
	public byte[] getResponseBody() {
		return _responseBody;
	}
	
	/**
	 * Content-Length is derived from the array length, for example a 12-byte body gives "12" and
	 * null gives "0"; write() relies on this header to decide whether to emit the body.
	 */
	public void setResponseBody(byte[] response_data) {
		if (response_data == null) {
			setHeader("Content-Length", "0");
		} else {
			setHeader("Content-Length", String.valueOf(response_data.length));
		}		
		
		_responseBody = response_data;
	}
	
	public String getCookie(String name) {
		return getListValue(_cookie_keys, _cookie_values, name);
	}
	
	/**
	 * Each call replaces the cookie's value and then rebuilds the single Set-Cookie header from
	 * all cookies.
	 */
	public void setCookie(String name, String value) {
		setListValue(_cookie_keys, _cookie_values, name, value, false);	
		createCookieHeader();
	}
	
	/**
	 * Joins every cookie as name=URL-encoded value separated by ";", for example a="x y" and b="1"
	 * become "a=x+y;b=1"; with no cookies the Set-Cookie header is left untouched.
	 */
	private void createCookieHeader() {
		if (_cookie_keys.size() > 0) {

			StringBuffer cookie_header = new StringBuffer();
			for (int i = 0; i < _cookie_keys.size(); i++) {
				String key = (String)_cookie_keys.get(i);
				String[] values = (String[])_cookie_values.get(i);
				
				try {
					String encoded_val = URLEncoder.encode(values[0], "UTF-8");
					cookie_header.append(key);
					cookie_header.append("=");
					cookie_header.append(encoded_val);
				} catch (Exception ex) {
				}
				
				if (i < _cookie_keys.size() - 1) 
					cookie_header.append(";");
			}
			
			setHeader("Set-Cookie", cookie_header.toString());			
		}
	}
	
	/**
	 * Copies exactly length bytes in pieces of at most 8192 bytes and throws if the stream ends
	 * before that many arrive; with a length of 0 nothing is read.
	 */
	private static void readBody(InputStream in, int length, OutputStream out) throws IOException {
		byte[] chunk = new byte[Math.min(length, 8192)];
		int remaining = length;
		while (remaining > 0) {
			int count = in.read(chunk, 0, Math.min(chunk.length, remaining));
			// end of stream
			if (count == -1 || count == 0) {
				throw new IOException("End of stream");
			}
			out.write(chunk, 0, count);
			remaining -= count;
		}
	}
	
	public static HttpResponse create(InputStream in) throws IOException {
		String line = SocketHelper.readLine(in);
		
		// The limit of 3 keeps spaces inside the reason phrase, so "HTTP/1.1 404 Not Found" splits
		// into "HTTP/1.1", "404" and "Not Found"; a line without a reason phrase is rejected.
		String[] tokens = line.split(" ", 3);
		
		if (tokens.length < 3)
			throw new IOException("Invalid HTTP Protocal.");

		int status_code = 200;
		String message = "";
		
		try {
			status_code = Integer.parseInt(tokens[1]);
			
			for (int i = 2; i < tokens.length; i++) {
				if (i == 2) 
					message = tokens[i];
				else
					message += " " + tokens[i];
			}
		} catch (Exception ex) {
			// A non-numeric status code surfaces as IOException rather than NumberFormatException.
			throw new IOException("Invalid Http Status Code.");
		}
		
		HttpResponse res = new HttpResponse(status_code, message, tokens[0]);
		// Only the headers read from the stream count, not the constructor's Content-Length: 0.
		res._header_keys.clear();
		res._header_values.clear();
		// parse headers
		while (true) {
			// A blank line marks the end of the header block.
			line = SocketHelper.readLine(in);
			if (line == null) break;
			if (line.length() == 0) break;
			
			// Splitting on the first colon keeps colons inside values, so "Date: 10:00" keeps
			// "10:00". Repeated names are appended rather than replaced.
			tokens = line.split(":", 2);
			if (tokens.length < 2) {
				setListValue(res._header_keys, res._header_values, tokens[0].trim(), "", true);
			} else {
				setListValue(res._header_keys, res._header_values, tokens[0].trim(), tokens[1].trim(), true);
			}
		}
		// check cookies, in every Set-Cookie header
		String[] http_cookies_headers = res.getHeaders("Set-Cookie");
		for (int h = 0; http_cookies_headers != null && h < http_cookies_headers.length; h++) {
			String http_cookies_header = http_cookies_headers[h];
			String[] cookie_tokens = http_cookies_header.split(";");
			for (int i = 0; i < cookie_tokens.length; i++) {
				cookie_tokens[i] = cookie_tokens[i].trim();
				
				if (cookie_tokens[i].length() == 0) continue;
				
				String[] pair_tokens = cookie_tokens[i].split("=", 2);
				if (pair_tokens[0].length() == 0) continue;
				if (pair_tokens[0].startsWith("$")) continue;
				// attributes without a value (e.g. HttpOnly) get an empty value
				String pair_value = (pair_tokens.length < 2) ? "" : pair_tokens[1].trim();
				setListValue(res._cookie_keys, res._cookie_values, pair_tokens[0].trim(), pair_value, false);
			}
		}
		
		// read response data
		if (res.getContentLength() > 0) {

			ByteArrayOutputStream response_buffer = new ByteArrayOutputStream();
			// A positive Content-Length reads exactly that many bytes, and setResponseBody then
			// rewrites the header with the same number.
			readBody(in, res.getContentLength(), response_buffer);
		
			res.setResponseBody(response_buffer.toByteArray());
		
		} else if (status_code >= 200 && status_code != 204 && status_code != 304) {
			// manner to define response data, using chunked!
			if (res.getHeader("Transfer-Encoding") != null) {
				// Without a length, statuses below 200 and 204 and 304 read no body. For a chunked
				// body the Transfer-Encoding header is dropped and setResponseBody adds a
				// Content-Length with the decoded size, so write() produces a length-delimited
				// message.
				String trans_encode = res.getHeader("Transfer-Encoding");
				res.removeHeader("Transfer-Encoding");
				
				if (trans_encode.indexOf("chunked") != -1) {
					ByteArrayOutputStream body_buffer = new ByteArrayOutputStream();
					try {
						// read chuck loop
						line = SocketHelper.readLine(in);
						while (line != null && line.length() > 0) {
							// Each size line is hexadecimal, for example "1a" means 26 bytes, and
							// a size of 0 ends the body.
							int chucked_len = Integer.parseInt(line, 16);
							// end of chuck
							if (chucked_len == 0) break;
							if (chucked_len < 0)
								throw new IOException("Invalid chucked number" + line);
											
							// read chuck body
							readBody(in, chucked_len, body_buffer);
		
							// extra crlf
							SocketHelper.readLine(in);
							
							// Reads the next chunk's size line; an empty line also stops the loop.
							line = SocketHelper.readLine(in);
						}
		
						res.setResponseBody(body_buffer.toByteArray());
					} catch (NumberFormatException ex) {
						// A bad size line is reported as IOException, and the finally block closes
						// the buffer on every path.
						throw new IOException("Invalid chucked number" + ex.getMessage());
					} finally {
						body_buffer.close();
					}
				}
			} else if (res.getContentType() != null && res.getContentType().length() > 0) {
				// read until stream closed
				byte[] response_data = SocketHelper.readToEnd(in);
				
				// With no length and no chunking, the body is read until the peer closes the
				// stream, but only when a Content-Type is present; otherwise the body stays null.
				res.setResponseBody(response_data);
			}
		}
		
		return res;		
	}
	
	/**
	 * Headers are written in insertion order, with one line per value so a multi-valued name
	 * repeats, and the whole head is encoded as UTF-8 before the raw body bytes.
	 */
	public void write(OutputStream out) throws IOException {
		StringBuffer stringbuffer = new StringBuffer();

		stringbuffer.append(_httpVersion);
		stringbuffer.append(" ");
		stringbuffer.append(_statusCode);
		stringbuffer.append(" ");
		stringbuffer.append(_statusMessage);
		stringbuffer.append("\r\n");

		// write headers
		for (int i = 0; i < _header_keys.size(); i++) {
			String key = (String)_header_keys.get(i);
			String[] values = (String[])_header_values.get(i);
			
			for (int j = 0; j < values.length; j++) {
				stringbuffer.append(key);
				stringbuffer.append(": ");
				stringbuffer.append(values[j]);
				stringbuffer.append("\r\n");
			}
		}
		
		// write end headers
		stringbuffer.append("\r\n");

		out.write(stringbuffer.toString().getBytes("UTF-8"));
		
		// write response body
		if (getContentLength() > 0)
			out.write(_responseBody);
	}

}
