/*
 * Builds, parses and sends HTTP/1.x requests over plain or TLS sockets. Headers, query parameters
 * and cookies are each held as two parallel LinkedLists: a list of names and a list of String
 * arrays at the same index, searched case-insensitively by shared static helpers. On the receiving
 * side, create reads a request from a stream and fills in headers, cookies, Basic credentials and
 * the body. On the sending side, callers set the destination, proxy and body, then call send. send
 * loops over sendOneTime to answer one proxy 407 and to follow redirects, and sendOneTime opens a
 * socket, writes the request with write and reads the reply through HttpResponse.create.
 */
package th.co.peltebex.vcare.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.util.LinkedList;
import java.util.Properties;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import java.util.Base64;

/**
 * Holds the mutable state of one request. Setters that change the path, destination, cookies or
 * body also rebuild the query lists or headers derived from them, so change those values through
 * the setters rather than the fields.
 */
public class HttpRequest implements Serializable {

	/**
	 * Caps send at ten round trips, counting both the single 407 retry and any redirects; after
	 * the tenth, the last response is returned as it is.
	 */
	private static final int MAX_REDIRECT_LOOP = 10;
	/**
	 * Caps how many interim 100 responses sendOneTime reads past before returning whatever it has
	 * read.
	 */
	private static final int MAX_STATUS_CONTINUE_LOOP = 10;
	/**
	 * Largest buffer readBlocks allocates, so a body is copied in pieces of at most this many
	 * bytes.
	 */
	private static final int READ_BLOCK_SIZE = 8192;
	
	private String _requestMethod = "GET";
	private String _requestPath = null;
	private String _httpVersion = "HTTP/1.0";
	private String _requestHost = null;
	/**
	 * Default 80 matches the default "http" scheme. setURL picks 443 for https when the URL gives
	 * no port, but setSSLEnabled leaves the port unchanged.
	 */
	private int _requestPort = 80;
	/**
	 * This class only ever sets this to "http" or "https"; getSSLEnabled, write and sendOneTime
	 * branch on it.
	 */
	private String _requestProtocal = "http";
	private String _authenUser = null;
	private String _authenPassword = null;
	/**
	 * Static, so all instances share it; it is the scheme word for both the Authorization and
	 * Proxy-Authorization values built here.
	 */
	private static String _authenScheme = "Basic";
	private String _proxyUser = null;
	private String _proxyPassword = null;
	private String _proxyHost = null;
	/**
	 * A proxy is used only when _proxyHost is non-null and non-empty; the port is then taken as
	 * given.
	 */
	private int _proxyPort = 0;
	
	/**
	 * Index i of a key list names the entry whose values are the String[] at index i of the
	 * matching value list, and setListValue adds to both lists together. The query and cookie
	 * lists follow the same pairing.
	 */
	private LinkedList _header_keys = new LinkedList();
	private LinkedList _header_values = new LinkedList();
	private LinkedList _query_keys = new LinkedList();
	private LinkedList _query_values = new LinkedList();
	/**
	 * write sends these bytes only for a POST whose Content-Length header is above zero.
	 */
	private byte [] _postData = null;
	private LinkedList _cookie_keys = new LinkedList();
	private LinkedList _cookie_values = new LinkedList();
	
	/**
	 * While false, send returns 3xx responses to the caller unchanged.
	 */
	private boolean _followRedirects = false;
	
	public HttpRequest(String req_path){
		this("GET", req_path, "HTTP/1.0");
	}
	
	public HttpRequest(String req_method, String req_path){
		this(req_method, req_path, "HTTP/1.0");
	}
	/**
	 * The default Content-Length and Content-Type headers set here are cleared again by create.
	 * Parsing the query here lets getQuery(name) work straight after construction.
	 */
	public HttpRequest(String req_method, String req_path, String http_version){
		_httpVersion = http_version;
		_requestMethod = req_method;
		_requestPath = req_path;
		// Default get header.
		setHeader("Content-Length", "0");
		setHeader("Content-Type", "text/plain");
		
		parseQueryString();
	}
	
	/**
	 * Rebuilds both query lists from scratch on every call. Repeated keys append, so "a=1&a=2"
	 * gives getQueries("a") = {"1","2"} and getQuery("a") = "1".
	 */
	private void parseQueryString(){
		
		String query_string = getQuery();
		_query_keys.clear();
		_query_values.clear();
		if(query_string == null) return;
		
		
		String [] query_params = query_string.split("&");
		
		// Split first, then decode each key and value.
		for(int i = 0; i < query_params.length; i++){
			String [] param_tokens = query_params[i].split("=");
			// split drops trailing empty strings, so a part that is just "=" yields no tokens and
			// is skipped. An empty part, as in "a=1&&b=2", yields one empty token and becomes an
			// empty key.
			if(param_tokens.length == 0) continue;
			String param_key;
			String param_val;
			// A part without '=', such as "flag", gets the key "flag" and the value "".
			if(param_tokens.length == 1){
				param_key = decodeQueryPart(param_tokens[0]);
				param_val = "";
			}else{
				param_key = decodeQueryPart(param_tokens[0]);
				param_val = decodeQueryPart(param_tokens[1]);
			}
			setListValue(_query_keys, _query_values, param_key, param_val, true);
		}
		
	}
	
	// Decodes %XX escapes as UTF-8 and keeps a literal '+'; a part with a broken escape stays as it is.
	private static String decodeQueryPart(String part){
		try {
			// For example, "a+b" decodes to "a+b", while "a%20b" becomes "a b".
			return URLDecoder.decode(part.replace("+", "%2B"), "UTF-8");
		} catch (Exception e) {
			return part;
		}
	}
	

	public String getRequestMethod() {
		return _requestMethod;
	}
	public void setRequestMethod(String req_method) {
		this._requestMethod = req_method;
	}
	public String getRequestPath() {
		return _requestPath;
	}
	public void setRequestPath(String req_path) {
		_requestPath = req_path;
		parseQueryString();
	}
	public String getHttpVersion() {
		return _httpVersion;
	}
	public void setHttpVersion(String http_version) {
		_httpVersion = http_version;
	}
	
	/**
	 * Returns the text before the first '?', so "/a/b?x=1" gives "/a/b". A null path makes indexOf
	 * throw NullPointerException.
	 */
	public String getPath(){
		int c_pos = _requestPath.indexOf('?');
		if(c_pos < 0) return _requestPath;
		return _requestPath.substring(0, c_pos);
	}
	public String getQueryString(){
		return getQuery();
	}
	
	public String getQueryString(String value){
		return getQuery(value);
	}
	
	/**
	 * Only the first value of a repeated key goes into the Properties, under the key's spelling
	 * from when it was first added.
	 */
	public Properties getQueryStrings(){
		Properties ret = new Properties();
		for(int i = 0; i < _query_keys.size(); i++){
			ret.setProperty((String)_query_keys.get(i), ((String [])_query_values.get(i))[0]);
		}
		return ret;
	}

	
	/**
	 * Returns the text after the first '?', or null if there is none; "/p?" gives "".
	 */
	public String getQuery(){
		int c_pos = _requestPath.indexOf('?');
		if(c_pos < 0) return null;
		return _requestPath.substring(c_pos + 1);
	}
	
	public boolean getSSLEnabled(){
		return _requestProtocal.equals("https");
	}
	
	/**
	 * Changes only the scheme; the port and the Host header stay as they were.
	 */
	public void setSSLEnabled(boolean set){
		if(set){
			_requestProtocal = "https";
		}else{
			_requestProtocal = "http";
		}
	}

	public void setDestination(String host, int port){
		setDestination(host, port, null, null);
	}
	
	/**
	 * The Host header gets the bare host here, and sendOneTime later replaces it with host:port.
	 * With a user, a Basic value is built from "user:password" in UTF-8 Base64; user "u" and
	 * password "p" give "Basic dTpw". With a null user, any existing Authorization header is left
	 * untouched.
	 */
	public void setDestination(String host, int port, String user, String password){
		_requestHost = host;
		_requestPort = port;
		_authenUser = user;
		_authenPassword = password;
		setHeader("Host", host);
		if(_authenUser != null){
			try {
				// getBytes("UTF-8") declares UnsupportedEncodingException, which cannot occur for
				// UTF-8; that declared exception is why the empty catch is there.
				setHeader("Authorization", _authenScheme + " "
						+ Base64.getEncoder().encodeToString((_authenUser + ":" + _authenPassword).getBytes("UTF-8")));
			} catch (Exception e) {
			}
		}
	}
	
    /**
     * Only fields and the query lists change here. User info from the URL is stored in the user
     * and password fields, but no Authorization header is built and the Host header is not
     * touched.
     */
    public void setURL(String req_url) throws MalformedURLException{
        URL url = new URL(req_url);
        String protocal = url.getProtocol();
        if (!protocal.equals("http") && !protocal.equals("https"))
           throw new MalformedURLException("Unsupport protocal.");

        this._requestProtocal = protocal;
        this._requestPath = url.getFile();
        if(!this._requestPath.startsWith("/")) this._requestPath = "/" + this._requestPath;
        parseQueryString();
        this._requestHost = url.getHost();
        // URL.getPort gives -1 when the URL has no explicit port; the default is then chosen from
        // the scheme.
        this._requestPort = url.getPort();
        if (_requestPort == -1)
        {
            if (_requestProtocal.equals("http"))
               _requestPort = 80;
            else
               _requestPort = 443;
        }

        String authen_string = url.getUserInfo();
        if (authen_string == null)
        {
            _authenUser = null;
            _authenPassword = null;
        }
        else
        {
            // "user:pw" splits at the first colon, "user:" gives an empty password, and "user"
            // with no colon clears both fields.
            int c_pos = authen_string.indexOf(':');
            if (c_pos >= 0)
            {
                _authenUser = authen_string.substring(0, c_pos);
                _authenPassword = authen_string.substring(c_pos + 1);
            }
            else
            {
                _authenUser = null;
                _authenPassword = null;
            }
        }
    }
    
    public void setProxy(String host, int port){
    	setProxy(host, port, null, null);
    }
    
    /**
     * Only stores the values. sendOneTime connects through the proxy, and send adds the
     * Proxy-Authorization header after a 407.
     */
    public void setProxy(String host, int port, String user, String password) {
		this._proxyHost = host;
		this._proxyPort = port;
		this._proxyUser = user;
		this._proxyPassword = password;
	}

	public String getProtocal(){
    	return _requestProtocal;
    }
    
    public String getHost(){
    	return _requestHost;
    }
    
    public int getPort(){
    	return _requestPort;
    }
    
    public String getUser(){
    	return _authenUser;
    }
    
    public String getPassword(){
    	return _authenPassword;
    }
    
    public String getProxyHost() {
		return _proxyHost;
	}

	public int getProxyPort() {
		return _proxyPort;
	}

	public String getProxyUser() {
		return _proxyUser;
	}

	public String getProxyPassword() {
		return _proxyPassword;
	}

	public void setContentType(String value){
    	setHeader("Content-Type", value);
    }
    
    public String getContentType(){
		return getHeader("Content-Type");
	}
    
    /**
     * A missing or non-numeric header yields 0, which write and create both treat as having no
     * body.
     */
    public int getContentLength(){
    	String contentlen = getHeader("Content-Length");
    	try{
    		return Integer.parseInt(contentlen);
    	}catch(Exception e){
    		return 0;
    	}
    }
    
    /**
     * Linear search that returns the first case-insensitive match's array itself, not a copy, or
     * null if there is no match.
     */
    private static String [] getListValues(LinkedList list_key, LinkedList list_value, String name){
    	for(int i = 0; i < list_key.size(); i++){
    		String header_key = (String)list_key.get(i);
    		if(header_key.equalsIgnoreCase(name)){
    			return (String []) list_value.get(i);
    		}
    	}
    	return null;
    }
    
    private static String getListValue(LinkedList list_key, LinkedList list_value, String name){
    	String [] ret_values = getListValues(list_key, list_value, name);
    	if(ret_values == null) return null;
    	return ret_values[0];
    }
    
    /**
     * A new name is added at the end, so entries keep the order of first insertion. With append,
     * the array grows by one, so {"a"} plus "b" becomes {"a","b"}; without append, it is replaced
     * by a one-element array.
     */
    private static void setListValue(LinkedList list_key, LinkedList list_value, String name, String value, boolean append){
    	for(int i = 0; i < list_key.size(); i++){
    		String header_key = (String)list_key.get(i);
    		if(header_key.equalsIgnoreCase(name)){
    			if(append){
	    			String [] h_values = (String []) list_value.get(i);
	    			String [] new_h_values = new String[h_values.length + 1];
	    			System.arraycopy(h_values, 0, new_h_values, 0, h_values.length);
	    			new_h_values[h_values.length] = value;
	    			list_value.set(i, new_h_values);
    			}else{
    				list_value.set(i, new String []{value});
    			}
    			return;
            }
        }
        list_key.add(name);
        list_value.add(new String []{value});
    }
    
    private static void removeListValue(LinkedList list_key, LinkedList list_value, String name){
    	for(int i = 0; i < list_key.size(); i++){
    		String header_key = (String)list_key.get(i);
    		if(header_key.equalsIgnoreCase(name)) {
    			list_key.remove(i);
    			list_value.remove(i);
    		}
    	}
    }
    
    /**
     * Names come back in first-insertion order, the same order write uses.
     */
    public String [] getHeaderNames(){
    	String [] ret = new String [_header_keys.size()];
		for(int i = 0; i < _header_keys.size(); i++){
			String key = (String)_header_keys.get(i);
			ret[i] = key;
		}
		return ret;
    }
    
    public String [] getHeaders(String name){
    	return getListValues(_header_keys, _header_values, name);
    }
    
    

	public String getHeader(String name){
		return getListValue(_header_keys, _header_values, name);
	}
    
    public void setHeader(String name, String value){
    	addHeader(name, value, false);
    }
    
    public void addHeader(String name, String value){
    	addHeader(name, value, true);
    }
    
    public void removeHeader(String name){
    	removeListValue(_header_keys, _header_values, name);
    }
    
    /**
     * The five headers named here always replace their old value. Any other header added with
     * append gets an extra value, so adding Accept twice writes two Accept lines.
     */
    public void addHeader(String name, String value, boolean append){
    	// These header cannot use append.
    	if((append && name.equalsIgnoreCase("Content-Length")) ||
    		name.equalsIgnoreCase("Content-Type") ||
    		name.equalsIgnoreCase("Host") ||
    		name.equalsIgnoreCase("Authorization") ||
    		name.equalsIgnoreCase("Proxy-Authorization")){
    		append = false;
    	}
    	setListValue(_header_keys, _header_values, name, value, append);
    }
    
    public String getCookie(String name){
    	return getListValue(_cookie_keys, _cookie_values, name);
	}
    
    /**
     * Rebuilds the whole Cookie header from every stored cookie, so a Cookie header set directly
     * with setHeader is overwritten.
     */
    public void setCookie(String name, String value){
    	setListValue(_cookie_keys, _cookie_values, name, value, false);
    	createCookieHeader();
	}
    
    /**
     * Queries come from the request path only; a POST body is never parsed into these lists.
     */
    public String [] getQueries(String name){
		return getListValues(_query_keys, _query_values, name);
	}
    
    public String getQuery(String name){
		return getListValue(_query_keys, _query_values, name);
	}
    
    public byte [] getPostData(){
    	return _postData;
    }
    
    /**
     * Keeps Content-Length in step with the body: null gives "0", and 12 bytes give "12".
     */
    public void setPostData(byte [] post_data){
    	if(post_data == null){
    		setHeader("Content-Length", "0");
    	}else{
    		setHeader("Content-Length", String.valueOf(post_data.length));
    	}
    	this._postData = post_data;
    }
    
    public void setFollowRedirects(boolean set){
    	this._followRedirects = set;
    }
    
    public boolean getFollowRedirects(){
    	return this._followRedirects;
    }
    
    /**
     * Expects the stream to be positioned at the request line. It reads headers up to a blank line
     * or the end of the stream, then derives cookies, Basic credentials and any POST body from
     * them.
     */
    public static HttpRequest create(InputStream in) throws IOException{
    	String line = SocketHelper.readLine(in);
		
		// The limit of 3 keeps any further spaces in the version token: "GET /x HTTP/1.1" gives
		// GET, /x and HTTP/1.1, and a missing version falls back to HTTP/1.0.
		String [] tokens = line.split(" ", 3);
		if(tokens.length < 2) throw new IOException("Invalid HTTP Protocal.");
		
		String request_method = tokens[0];
		String request_path = tokens[1];
		
		String http_version = "HTTP/1.0";
		if(tokens.length > 2) http_version = tokens[2];
		
		HttpRequest req = new HttpRequest(request_method, request_path, http_version);
		// Only the headers read from the stream count, not the constructor's defaults.
		req._header_keys.clear();
		req._header_values.clear();
		
		// Read Header
		
		while(true){
			line = SocketHelper.readLine(in);
			if(line == null || line.length() == 0) break;
			// The limit of 2 keeps later colons in the value, so "Host: h:8080" gives "Host" and
			// "h:8080". Repeated headers append, and a line without a colon is stored with an
			// empty value.
			tokens = line.split(":", 2);
			if(tokens.length < 2){
				// Invalid HTTP Line.
				setListValue(req._header_keys, req._header_values, tokens[0].trim(), 
						"", true);
				continue;
			}
			setListValue(req._header_keys, req._header_values, tokens[0].trim(), 
					tokens[1].trim(), true);
			
		}
		
		// Parse Cookies.
		String http_cookies_header = req.getHeader("Cookie");
		if(http_cookies_header != null){
			String [] cookie_tokens = http_cookies_header.split(";");
			for(int i = 0; i < cookie_tokens.length; i++){
				cookie_tokens[i] = cookie_tokens[i].trim();
				if(cookie_tokens[i].length() == 0) continue;
				String [] pair_tokens = cookie_tokens[i].split("=", 2);
				if(pair_tokens[0].length() == 0) continue;
				if(pair_tokens[0].startsWith("$")) continue;
				setListValue(req._cookie_keys, req._cookie_values, pair_tokens[0].trim(), 
						(pair_tokens.length < 2) ? "" : URLDecoder.decode(pair_tokens[1].trim()), false);
			}
		}
		
		// Parse HTTP Authen Data
		String www_authen_header = req.getHeader("Authorization");
		if(www_authen_header != null){
			int cpos = www_authen_header.indexOf(' ');
			if(cpos >= 0){
				String authen_scheme = www_authen_header.substring(0, cpos);
				String authen_userpasswd = www_authen_header.substring(cpos + 1);
				if(authen_scheme.equalsIgnoreCase("Basic")){
					authen_userpasswd = new String( Base64.getMimeDecoder().decode(authen_userpasswd), "UTF-8");
					cpos = authen_userpasswd.indexOf(':');
					if(cpos >= 0){
						req._authenUser = authen_userpasswd.substring(0, cpos);
						req._authenPassword = authen_userpasswd.substring(cpos + 1);
					}
				}
			}
		}
		
		// Parse HTTP Authen Proxy
		String proxy_authen_header = req.getHeader("Proxy-Authorization");
		if(proxy_authen_header != null){
			int cpos = proxy_authen_header.indexOf(' ');
			if(cpos >= 0){
				String authen_scheme = proxy_authen_header.substring(0, cpos);
				String authen_userpasswd = proxy_authen_header.substring(cpos + 1);
				if(authen_scheme.equalsIgnoreCase("Basic")){
					authen_userpasswd = new String( Base64.getMimeDecoder().decode(authen_userpasswd), "UTF-8");
					cpos = authen_userpasswd.indexOf(':');
					if(cpos >= 0){
						req._proxyUser = authen_userpasswd.substring(0, cpos);
						req._proxyPassword = authen_userpasswd.substring(cpos + 1);
					}
				}
			}
		}
		
		// Parse POST Data
		if(request_method.equals("POST")){
			if(req.getContentLength() > 0){
				// Normal body
				ByteArrayOutputStream post_buffer = new ByteArrayOutputStream();
				try{
					readBlocks(in, post_buffer, req.getContentLength());
					req.setPostData(post_buffer.toByteArray());
				}finally{
					post_buffer.close();
				}
			}else{
				String trans_encode = req.getHeader("Transfer-Encoding");
				req.removeHeader("Transfer-Encoding");
				if(trans_encode != null && trans_encode.indexOf("chunked") != -1){
					// Chucked Body.
					ByteArrayOutputStream body_buffer = new ByteArrayOutputStream();
					try{
						// Each chunk is a hex size line, the data, then CRLF, so
						// "5\r\nhello\r\n0\r\n" yields "hello". A zero size or a blank line ends
						// the loop, and lines after the final chunk are not read. A size line with
						// an extension such as "5;x=y" fails parseInt and becomes an IOException.
						while(true){
							line = SocketHelper.readLine(in);
							if(line == null || line.length() == 0) break;
							int chucked_len;
							try{
								chucked_len = Integer.parseInt(line, 16);
								if(chucked_len == 0) break;
								if(chucked_len < 0) throw new IOException("Invalid chucked number" + line);
							}catch(NumberFormatException e){
								throw new IOException("Invalid chucked number" + e.getMessage());
							}
							readBlocks(in, body_buffer, chucked_len);
							SocketHelper.readLine(in); // Read \r\n
						}
						req.setPostData(body_buffer.toByteArray());
					}finally{
						body_buffer.close();
					}
				}
			}
		}
		return req;
    }
    
    /**
     * Copies exactly length bytes in pieces of at most READ_BLOCK_SIZE: 20000 bytes arrive as
     * 8192, 8192 and 3616. A length of zero reads nothing. The full-size buffer is reused, and
     * only a shorter last piece gets its own array.
     */
    private static void readBlocks(InputStream in, OutputStream out, int length) throws IOException{
    	byte [] block = new byte[Math.min(length, READ_BLOCK_SIZE)];
    	int remaining = length;
    	while(remaining > 0){
    		int n = Math.min(remaining, block.length);
    		byte [] part = (n == block.length) ? block : new byte[n];
    		SocketHelper.read(in, part);
    		out.write(part, 0, n);
    		remaining -= n;
    	}
    }
    
   	public void write(OutputStream out) throws IOException{
		String dest_file;
		boolean tunnel = this._proxyHost != null && this._proxyHost.length() != 0 && getSSLEnabled();
		if(this._proxyHost != null && this._proxyHost.length() != 0 && !getSSLEnabled()){
			dest_file = _requestProtocal + "://" + _requestHost + ":" + _requestPort + _requestPath;
		}else{
			dest_file = _requestPath;
		}
		
		StringBuffer stringbuffer = new StringBuffer();
		stringbuffer.append(this._requestMethod);
		stringbuffer.append(" ");
		stringbuffer.append(dest_file);
		stringbuffer.append(" ");
		stringbuffer.append(this._httpVersion);
		stringbuffer.append("\r\n");
		for(int i = 0; i < _header_keys.size(); i++){
			String key = (String)_header_keys.get(i);
			String [] values = (String [])_header_values.get(i);
			// Proxy credentials go to the proxy on CONNECT, not through the tunnel.
			if(tunnel && key.equalsIgnoreCase("Proxy-Authorization")) continue;
			for(int j = 0; j < values.length; j++){
				stringbuffer.append(key);
				stringbuffer.append(": ");
				stringbuffer.append(values[j]);
				stringbuffer.append("\r\n");
			}
		}
		
		stringbuffer.append("\r\n");
		out.write(stringbuffer.toString().getBytes("UTF-8"));
		
		// Write Out Body
		if(_requestMethod.equals("POST") && getContentLength() > 0){
			out.write(_postData);
		}
    }
     
    private void createCookieHeader(){
    	if(_cookie_keys.size() > 0){
			StringBuffer cookie_header = new StringBuffer();
			for(int i = 0; i < _cookie_keys.size(); i++){
				String key = (String)_cookie_keys.get(i);
				String [] values = (String [])_cookie_values.get(i);
				cookie_header.append(key);
				cookie_header.append("=");
				cookie_header.append(values[0]);
				if(i < _cookie_keys.size() - 1) cookie_header.append(";");
			}
			setHeader("Cookie", cookie_header.toString());
    	}
    }
    
	/**
	 * Uses a 90000 ms socket read timeout.
	 */
	public HttpResponse send() throws IOException{
		return send(90000);
	}
	
	/**
	 * Any Proxy-Authorization is removed first, so the first attempt goes without it. The first
	 * 407 adds Basic proxy credentials, treating a null password as empty, and retries; a second
	 * 407, or one with no proxy user, is returned as it is.
	 */
	public HttpResponse send(int timeout) throws IOException{
		HttpResponse res = null;
		boolean proxy_authen_set = false;
		removeHeader("Proxy-Authorization");

		for(int i = 0; i < MAX_REDIRECT_LOOP; i++){
			res = sendOneTime(timeout);
			if(res.getStatusCode() == 407){
				// If Already do authen, return response.
				if(proxy_authen_set) return res;
				proxy_authen_set = true;
				if(this._proxyUser == null || this._proxyUser.length() <= 0){
					return res;
				}
				if(this._proxyPassword == null) this._proxyPassword = "";
				setHeader("Proxy-Authorization", _authenScheme + " "
						+ Base64.getEncoder().encodeToString((_proxyUser + ":" + _proxyPassword).getBytes("UTF-8")));
			}else if(this._followRedirects && (res.getStatusCode() >= 300 && res.getStatusCode() < 400)){
				String redirect_loc = res.getHeader("Location");
				if(redirect_loc == null || redirect_loc.length() == 0) return res;
				// The host names are compared ignoring case and ignoring the port.
				String old_host = _requestHost;
				// A relative Location is taken against the current URL.
				this.setURL(new URL(new URL(_requestProtocal, _requestHost, _requestPort, _requestPath), redirect_loc).toString());
				// The credentials are not sent on to another host.
				if(!_requestHost.equalsIgnoreCase(old_host)) removeHeader("Authorization");
			}else{
				return res;
			}
		}
		return res;
		

	}
	 
	/**
	 * Opens one connection per call and closes it in finally on every path, so the response must
	 * be fully read from the stream before this method returns.
	 */
	public HttpResponse sendOneTime(int timeout) throws IOException{
		Socket dest_socket = null;
		try{
			String dest_host;
			int dest_port;

			if(this._proxyHost != null && this._proxyHost.length() != 0){
				dest_host = _proxyHost;
				dest_port = _proxyPort;
			}else{
				dest_host = _requestHost;
				dest_port = _requestPort;
			}
			
			// The scheme is compared ignoring case; anything other than "http" takes the TLS
			// branch.
			if(_requestProtocal.equalsIgnoreCase("http")){
				dest_socket = SocketFactory.getDefault().createSocket(dest_host, dest_port);
			}else{
				// Create SSL socket factory with the default trust managers.
				SSLSocketFactory socket_factory = null;
				try{
					
					// Passing null managers to init selects the JDK default key and trust
					// managers. If getting or initialising the context throws, the default SSL
					// socket factory is used instead.
					SSLContext ssl_context = SSLContext.getInstance("SSL");
					ssl_context.init(null, null, new SecureRandom());
					socket_factory = ssl_context.getSocketFactory();
				}catch (Exception e){
					// Use Default Socket Factory.
					socket_factory = (SSLSocketFactory) SSLSocketFactory.getDefault();
				}
				if(this._proxyHost != null && this._proxyHost.length() != 0){
					// Open a tunnel to the server through the proxy, then TLS inside it.
					Socket proxy_socket = SocketFactory.getDefault().createSocket(dest_host, dest_port);
					dest_socket = proxy_socket;
					proxy_socket.setSoTimeout(timeout);
					// The CONNECT target and its Host header are the origin's host:port, and a
					// Proxy-Authorization header is copied over only if send has already added
					// one. A non-200 reply is returned to send as the response, so a 407 here
					// leads to the credential retry.
					HttpRequest connect_req = new HttpRequest("CONNECT", _requestHost + ":" + _requestPort, _httpVersion);
					connect_req.setHeader("Host", _requestHost + ":" + _requestPort);
					if(getHeader("Proxy-Authorization") != null) connect_req.setHeader("Proxy-Authorization", getHeader("Proxy-Authorization"));
					connect_req.write(proxy_socket.getOutputStream());
					HttpResponse connect_res = HttpResponse.create(proxy_socket.getInputStream());
					if(connect_res.getStatusCode() != 200) return connect_res;
					// Passing _requestHost makes the hostname check below compare the certificate
					// with the origin, not the proxy. autoClose set to true means closing the TLS
					// socket also closes the proxy socket beneath it.
					dest_socket = socket_factory.createSocket(proxy_socket, _requestHost, _requestPort, true);
				}else{
					dest_socket = socket_factory.createSocket(dest_host, dest_port);
				}
				// Check that the server's certificate is for the host asked for.
				SSLParameters ssl_params = ((SSLSocket) dest_socket).getSSLParameters();
				ssl_params.setEndpointIdentificationAlgorithm("HTTPS");
				((SSLSocket) dest_socket).setSSLParameters(ssl_params);
			}
			
			if(dest_socket == null) throw new IOException("Socket is not available.");
			
			// Host always carries the port, for example "example.org:443", replacing the bare host
			// set by setDestination.
			setHeader("Host",  _requestHost + ":" + _requestPort);

			dest_socket.setSoTimeout(timeout);
			OutputStream out = dest_socket.getOutputStream();
			this.write(out);
			HttpResponse http_res = null;
			// Interim 100 responses are read past. After ten of them, the tenth is returned even
			// though its status is 100.
			for(int i = 0; i < MAX_STATUS_CONTINUE_LOOP; i++){
				http_res = HttpResponse.create(dest_socket.getInputStream());
				// Acccept Continue only.
				if(http_res.getStatusCode() != 100) break;
				
			}
			return http_res;
		}finally{
			if(dest_socket != null){
				try{
					dest_socket.close();
				}catch(Exception e){}
			}
		}
	}


	/**
	 * Sends a POST with an empty body to the URL in the first argument, prints any response body,
	 * then waits for input before exiting. A missing argument ends up in the catch and prints a
	 * stack trace.
	 */
	public static void main(String [] args){
		
		HttpRequest req = new HttpRequest("POST", "/", "HTTP/1.0");
		
		try {
			req.setURL(args[0]);
			System.out.println("Sending");
			HttpResponse res = req.send();
			if(res.getContentLength() > 0) System.out.println(new String (res.getResponseBody()));
			System.in.read();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
