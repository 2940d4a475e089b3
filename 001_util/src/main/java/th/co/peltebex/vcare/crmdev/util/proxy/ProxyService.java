/*
 * Forwards each incoming request to a backend URL chosen from the servlet's init parameters, then
 * relays the backend's status, headers and body back to the caller. init fills the routing table
 * and the timeouts, and every request then runs through doPost. doPost buffers a POST body, builds
 * the destination with getDestinationURL and getRoutingPath, and copies the request headers before
 * connecting. It then sends the body and copies the response headers and body back. The routing
 * table and timeouts are instance fields shared by all requests, and the timeout setters only
 * affect connections opened after they are called.
 */
package th.co.peltebex.vcare.crmdev.util.proxy;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

import th.co.peltebex.vcare.crmdev.util.Log4jInitializer;
import th.co.peltebex.vcare.crmdev.util.SSLTrustManager;
import th.co.peltebex.vcare.crmdev.util.UUIDManager;

public class ProxyService extends HttpServlet 
{
	private static final long serialVersionUID = 1L;
	
	/**
	 * Matched case-insensitively against incoming header names so the client's Host value can be
	 * replaced with the destination's host and port.
	 */
	private final String HTTP_HEADER_NAME_HOST = "Host";
	
	private Logger logger;
	/**
	 * Filled once in init and only read afterwards: each key is a path fragment searched for in
	 * the request URI, and its value is the base URL that the rest of the path is appended to.
	 */
	private Hashtable<String, String> routingTable;
	
	private int connectTimeout;
	private int readTimeout;

	/**
	 * @see Servlet#getServletInfo()
	 */
	public String getServletInfo() 
	{
		return "Proxy Service";
	}

	/**
	 * @see Servlet#init(ServletConfig)
	 */
	public void init(ServletConfig servletConfig) throws ServletException 
	{
		Log4jInitializer.loadXMLConfig("log4j.xml");
		this.logger = Logger.getLogger(ProxyService.class);
		
		// Every init parameter of this servlet becomes a route, so a parameter added for any other
		// purpose would also be treated as a path fragment.
		this.routingTable = loadRoutingTable(servletConfig);
		
		// Set Connect Timeout = 10 seconds.
		this.connectTimeout = 1000*10; 
		// Set Read Timeout = 60 seconds.
		this.readTimeout = 1000*60; 
	}
	
	/**
	 * @see HttpServlet#doGet(HttpServletRequest request, HttpServletResponse response)
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response) 
	{
		// GET takes the same forwarding path, and because setRequestMethod reuses
		// request.getMethod(), the destination still receives GET.
		doPost(request, response);
	}
	
	/**
	 * @see HttpServlet#doPost(HttpServletRequest request, HttpServletResponse response)
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response)
	{
		// Declared outside the try so the finally block can disconnect it whichever step fails.
		HttpURLConnection httpConn = null;
		String transID = null;
		
		try 
		{
			// Each log line of this call is prefixed with transID so that the lines of one proxied
			// request can be grouped.
			transID = UUIDManager.getTransactionID();
			this.logger.info(transID+"##### BEGIN PROXY SERVICE #####");
			
			byte[] requestBinaryData = null; 
	    	// The body is buffered before the destination is contacted, and only for a POST with a
	    	// known positive length; a POST whose length is unknown gets -1 from getContentLength
	    	// and is forwarded with no body.
	    	if (("POST".equalsIgnoreCase(request.getMethod()) == true) && (request.getContentLength() > 0)) 
			{
	    		requestBinaryData = readData(request.getInputStream());
			}
	    	
	    	String destURL = getDestinationURL(request, transID);
	    	URL url = null;
	    	if (destURL.startsWith("https")) 
			{
	    		SSLTrustManager sslTrustManager = new SSLTrustManager();
	    		HttpsURLConnection.setDefaultSSLSocketFactory(sslTrustManager.getSSLSocketFactory());
	    		url = new URL(destURL);
	    		httpConn = (HttpsURLConnection) url.openConnection();
			}
			else 
			{
				url = new URL(destURL);
				httpConn = (HttpURLConnection) url.openConnection();
			}
	    	
	    	// Timeouts are in milliseconds, as HttpURLConnection expects: 10000 gives ten seconds
	    	// to connect and 60000 gives sixty seconds between reads.
	    	httpConn.setRequestMethod(request.getMethod());
	    	httpConn.setDoOutput(true);
	    	httpConn.setDoInput(true);
	    	httpConn.setUseCaches(false);
	    	httpConn.setAllowUserInteraction(true);
	    	httpConn.setInstanceFollowRedirects(true);
	    	
	    	/** Set Timeout for Connect, Read **/
	    	httpConn.setConnectTimeout(getConnectTimeout());
	    	httpConn.setReadTimeout(getReadTimeout());
	    	
	    	// Headers have to be set before connect(), because HttpURLConnection refuses request
	    	// properties once it is connected.
	    	setHttpHeaderRequest(request, httpConn, url, transID);
	    	httpConn.connect();
	    	
	    	this.logger.debug(transID+"Destination Connected Successfully.");
	    	
	    	// Uses the same test as the read above, so requestBinaryData is non-null whenever this
	    	// branch runs.
	    	if (("POST".equalsIgnoreCase(request.getMethod()) == true) && (request.getContentLength() > 0)) 
			{
	    		sendData(httpConn.getOutputStream(), requestBinaryData);
			}

	    	int httpStatusCode = httpConn.getResponseCode();
	    	this.logger.debug(transID+"Destination Return HttpStatusCode: " + httpStatusCode);
	    	
	    	// A status of 400 or more is passed on through sendError with the destination's reason
	    	// phrase; the destination's error body is never read or copied.
	    	if (httpStatusCode >= HttpServletResponse.SC_BAD_REQUEST) // Error
	    	{
	    		setHttpHeaderResponse(response, httpConn, transID); // Get HTTP Header Response
	    		response.sendError(httpStatusCode, httpConn.getResponseMessage());
	    	}
	    	else 
	    	{
	    		byte[] responseBinaryData = readData(httpConn.getInputStream());
	    		this.logger.debug(transID+"Read Data From Destination Successfully.");
	    		
	    		// Status and headers are set before the body is written, because once the response
	    		// output is committed they can no longer change.
	    		response.setStatus(httpStatusCode); // Set HTTP Status Code
	    		setHttpHeaderResponse(response, httpConn, transID); // Get HTTP Header Response
	    		
	    	    sendData(response.getOutputStream(), responseBinaryData);
	    	}
		}
		catch (SocketException sockEx) 
		{
			// Connection-level failures such as a refused connection arrive here as
			// SocketException and become a 500 with the destination message.
			try {
				String errorMessage = "Destination Internal Error: " + sockEx.getMessage();
				this.logger.error(errorMessage, sockEx);
				response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, errorMessage);
			}
			catch (Exception ex) { }
		}
		catch (Throwable e) 
		{
			// Any other failure, including a missing route, ends here; if the response is already
			// committed sendError throws, and that exception is swallowed so that finally still
			// runs.
			try {
				String errorMessage = "ProxyService Internal Error: " + e.getMessage();
				this.logger.error(errorMessage, e);
				response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, errorMessage);
			}
			catch (Exception ex) { }
		}
		finally 
		{
			if (httpConn != null) {
				httpConn.disconnect();
				httpConn = null;
			}
			this.logger.info(transID+"##### END PROXY SERVICE #####");
		}
	}
	
	public String getHttpHeaderHost(String url) throws MalformedURLException 
	{
		URL urlObj = new URL(url);
    	return urlObj.getHost() + ((urlObj.getPort() == -1) ? "" : ":" + urlObj.getPort());
	}

	/**
	 * Reads the stream in 1 KB chunks until end of stream and closes it, so the whole body is held
	 * in memory before it is forwarded.
	 */
	private byte[] readData(InputStream inputStream) throws IOException 
	{
		byte[] readBuffer = new byte[1024];
		ByteArrayOutputStream byteOuts = new ByteArrayOutputStream();
		
		int count;
		while ((count = inputStream.read(readBuffer)) != -1) {
			byteOuts.write(readBuffer, 0, count);
		}
		inputStream.close();
		inputStream = null;
		
		return byteOuts.toByteArray();
	}
	
	/**
	 * Writes the whole array, flushes and closes; closing the connection's stream ends the request
	 * body, and closing the servlet stream ends the response.
	 */
	private void sendData(OutputStream outputStream, byte[] binaryData) throws IOException 
	{
		outputStream.write(binaryData);
		outputStream.flush();
		outputStream.close();
		outputStream = null;
	}
	
	private Hashtable<String, String> loadRoutingTable(ServletConfig servletConfig) 
	{
		Hashtable<String, String> routingTable = new Hashtable<String, String>();
		
		Enumeration<String> enumRoute = servletConfig.getInitParameterNames();
		while (enumRoute.hasMoreElements()) 
		{
			String reqPath = enumRoute.nextElement();
			String destURL = servletConfig.getInitParameter(reqPath);
			
			routingTable.put(reqPath, destURL);
		}
		
		return routingTable;
	}
	
	/**
	 * Removes the context path from the URI and returns the longest key found anywhere in what
	 * remains. With keys "/api" and "/api/v2", the URI "/ctx/api/v2/users" gives "/api/v2". It
	 * returns null when no key occurs.
	 */
	private String getRoutingPath(HttpServletRequest request) 
	{
		String routingPath = null;
		
		String requestURI = request.getRequestURI();
		requestURI = requestURI.replaceFirst(request.getContextPath(), "");
		
		String tmpRoutingPath;
		Enumeration<String> enumRoute = this.routingTable.keys();
		while (enumRoute.hasMoreElements()) 
		{
			tmpRoutingPath = enumRoute.nextElement();
			// The longest matching path wins, whatever the table's order.
			if (requestURI.contains(tmpRoutingPath) && (routingPath == null || tmpRoutingPath.length() > routingPath.length())) 
			{
				routingPath = tmpRoutingPath;
			}
		}
		
		return routingPath;
	}
	
	private String getDestinationURL(HttpServletRequest request, String transID) 
	{
		StringBuilder destURL = new StringBuilder();
		
		String requestURI = request.getRequestURI();
		this.logger.debug(transID+"URI: " + request.getRequestURI());
		
		String contextPath = request.getContextPath();
		this.logger.debug(transID+"ContextPath: " + contextPath);
		
		String queryString = request.getQueryString();
		this.logger.debug(transID+"QueryString: " + queryString);
		
		String routingPath = getRoutingPath(request);
		this.logger.debug(transID+"RequestPath: " + routingPath);
		
		// When no route matches, routingPath is null and Hashtable.get throws
		// NullPointerException, which doPost answers with a 500.
		String destHostName = this.routingTable.get(routingPath);
		this.logger.debug(transID+"DestHostName: " + destHostName);
		
		String realURI = requestURI.replaceFirst(contextPath, "");
		realURI = realURI.replaceFirst(routingPath, "");
		
		destURL.append(destHostName);
		destURL.append(realURI);
		
		if (queryString != null) {
			destURL.append("?");
			destURL.append(queryString);
		}
		this.logger.debug(transID+"DestURL: " + destURL.toString());
		
		return destURL.toString();
	}
	
	/**
	 * Copies each incoming header once using getHeader, so only the first value of a repeated
	 * header is sent. Host is rewritten to the destination, and the listed $WS headers are logged
	 * but not forwarded.
	 */
	private void setHttpHeaderRequest(HttpServletRequest request, HttpURLConnection httpConn, URL url, String transID) 
	throws MalformedURLException
	{
		this.logger.debug(transID+"### Set Request HTTP Headers to destination. ###");
		
		Enumeration<String> enumHeaderName = request.getHeaderNames();
		while (enumHeaderName.hasMoreElements()) 
		{
			String headerName = enumHeaderName.nextElement();
			if (this.HTTP_HEADER_NAME_HOST.equalsIgnoreCase(headerName)) 
			{
				httpConn.setRequestProperty(headerName, getHttpHeaderHost(url.toString()));
				this.logger.debug(transID+ headerName + ": " + getHttpHeaderHost(url.toString()));
			}
			else if ("$WSCS".equalsIgnoreCase(headerName)
					|| "$WSIS".equalsIgnoreCase(headerName)
					|| "$WSSC".equalsIgnoreCase(headerName)
					|| "$WSPR".equalsIgnoreCase(headerName)
					|| "$WSRA".equalsIgnoreCase(headerName)
					|| "$WSRH".equalsIgnoreCase(headerName)
					|| "$WSRU".equalsIgnoreCase(headerName)
					|| "$WSSN".equalsIgnoreCase(headerName)
					|| "$WSSP".equalsIgnoreCase(headerName)
					|| "$WSSI".equalsIgnoreCase(headerName)
					|| "$WSFO".equalsIgnoreCase(headerName))
			{
				this.logger.debug(transID+"Filter Out WebSphere Header >>> " + headerName + ": " + request.getHeader(headerName));
			}
			else {
				httpConn.setRequestProperty(headerName, request.getHeader(headerName));
				this.logger.debug(transID+headerName + ": " + request.getHeader(headerName));
			}
		}
	}
	
	/**
	 * Copies the destination's response headers onto the servlet response, skipping only a chunked
	 * Transfer-Encoding, because the body is sent here as one complete array.
	 */
	private void setHttpHeaderResponse(HttpServletResponse response, HttpURLConnection httpConn, String transID) 
	{
		this.logger.debug(transID+"### Get Response HTTP Header ###");
		boolean isGZIPEncoding = false;
		
		Iterator i = httpConn.getHeaderFields().entrySet().iterator();
		while (i.hasNext()) 
		{
			Map.Entry mapEntry = (Map.Entry)i.next();
			
			// HttpURLConnection stores the status line under a null key, so that entry is skipped.
			if (mapEntry.getKey() != null) 
			{
				String headerName = mapEntry.getKey().toString();
				// Only the first value of each header is used, and setHeader replaces any earlier
				// value with the same name.
				String headerValue = ((List)mapEntry.getValue()).get(0).toString();
				
				if (("Transfer-Encoding".equalsIgnoreCase(headerName)) 
						&& ("chunked".equalsIgnoreCase(headerValue)))
				{
					/** Ignore this when destination response is Transfer-Encoding is chunked. **/
					continue;
				}
				
				if (("Content-Encoding".equalsIgnoreCase(headerName)) 
						&& ("gzip".equalsIgnoreCase(headerValue))) 
				{
					isGZIPEncoding = true;
				}
				
				/** Set Destination Response HTTP Header to UI Response **/
				response.setHeader(headerName, headerValue);	
				this.logger.debug(transID+headerName + ": " + headerValue);
			}
		}
	}

	/**
	 * Read for each request in doPost, so a value set through the setter applies from the next
	 * connection on.
	 */
	public int getConnectTimeout() {
		return connectTimeout;
	}

	public void setConnectTimeout(int connectTimeout) {
		this.connectTimeout = connectTimeout;
	}

	public int getReadTimeout() {
		return readTimeout;
	}

	public void setReadTimeout(int readTimeout) {
		this.readTimeout = readTimeout;
	}
}
