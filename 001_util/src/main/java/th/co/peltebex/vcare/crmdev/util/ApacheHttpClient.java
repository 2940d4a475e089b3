/*
 * Sends one-shot HTTP GET and form-encoded POST requests through Apache HttpClient and returns
 * each response body as a string, and also splits a query string into a key/value map. Each
 * request method builds a fresh client through getDefaultHttpClient, applies the optional
 * timeouts, executes the request, reads the body through getHttpContent and shuts the client's
 * connection manager down in a finally block, so no client outlives a call. The charset field is
 * the only shared state: it encodes POST form bodies and decodes every response body, so changing
 * it affects both directions on later calls.
 */
package th.co.peltebex.vcare.crmdev.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.BasicClientConnectionManager;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;

public class ApacheHttpClient {

	private String charset = "UTF-8";	
	
	public String getCharset() {
		return charset;
	}

	public void setCharset(String charset) {
		this.charset = charset;
	}

	/**
	 * Timeouts are in milliseconds; a null timeout leaves that parameter at the library default,
	 * so callers can set one without the other.
	 */
	public DefaultHttpClient getDefaultHttpClient(String url, Integer connTimeout, Integer readTimeout) throws KeyManagementException, NoSuchAlgorithmException {
		DefaultHttpClient httpClient = null;
		if ("https://".startsWith(url)) {
			SSLSocketFactory sslSocketFactory = SSLSocketFactory.getSocketFactory();
			sslSocketFactory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
			
			// This client knows only an https scheme on port 443, using the default SSL socket
			// factory with the browser-compatible hostname check.
			Scheme httpsScheme = new Scheme("https", 443, sslSocketFactory);
			
			SchemeRegistry schemeRegistry = new SchemeRegistry();
			schemeRegistry.register(httpsScheme);
			ClientConnectionManager clientConnManager = new BasicClientConnectionManager(schemeRegistry);
			httpClient = new DefaultHttpClient(clientConnManager);
		} else {
			httpClient = new DefaultHttpClient();
		}
		
		if (connTimeout != null) {		
			httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, connTimeout);
		}
		
		if (readTimeout != null) {
			httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, readTimeout);
		}
		
		return httpClient;
	}
	
	/**
	 * Returns the response body decoded with charset, or null when the response carries no entity;
	 * execution errors propagate, but the finally block still shuts the client down.
	 */
	public String requestHttpGet(String url, Integer connTimeout, Integer readTimeout) throws KeyManagementException, NoSuchAlgorithmException, IOException {
		String httpContent = null;
		DefaultHttpClient httpClient = null;
		
		try {
			httpClient = getDefaultHttpClient(url, connTimeout, readTimeout);
			
			HttpGet httpGet = new HttpGet(url);
			HttpResponse httpResponse = httpClient.execute(httpGet);
			HttpEntity entity = httpResponse.getEntity();
			if (entity != null) {
				httpContent = getHttpContent(entity.getContent());
				// Releases whatever the entity still holds before the connection manager is shut
				// down.
				EntityUtils.consume(entity);
			}
		} 
		finally {
			if (httpClient != null) {
				httpClient.getConnectionManager().shutdown();
			}
		}
		
		return httpContent;
	}
	
	/**
	 * A null formEntity sends the POST with no body at all.
	 */
	public String requestHttpPost(String url, ArrayList<NameValuePair> formEntity, Integer connTimeout, Integer readTimeout) throws KeyManagementException, NoSuchAlgorithmException, IOException {
		String httpContent = null;
		DefaultHttpClient httpClient = null;
		
		try {
			httpClient = getDefaultHttpClient(url, connTimeout, readTimeout);
			HttpPost httpPost = new HttpPost(url);
			if (formEntity != null) {
				// The pairs are sent URL-encoded as application/x-www-form-urlencoded in the
				// current charset.
				httpPost.setEntity(new UrlEncodedFormEntity(formEntity, charset));
			}
			
			HttpResponse httpResponse = httpClient.execute(httpPost);
			HttpEntity entity = httpResponse.getEntity();
			if (entity != null) {
				httpContent = getHttpContent(entity.getContent());
				EntityUtils.consume(entity);
			}
		} finally {
			if (httpClient != null) {
				httpClient.getConnectionManager().shutdown();
			}
		}
		
		return httpContent;
	}
	
	/**
	 * Returns null for a null stream; otherwise reads to end of stream and closes it, so the
	 * caller must not reuse the stream.
	 */
	public String getHttpContent(InputStream inputStream) throws IOException {
		String contentText = null;
		if (inputStream !=  null) {
			byte[] readBuffer = new byte[1024];
			int count = 0;
			ByteArrayOutputStream byteOuts = new ByteArrayOutputStream();
			// Copies in 1 KB chunks, e.g. a 2500-byte body arrives as 1024 + 1024 + 452, and
			// decodes only once the whole body is buffered, so a multi-byte character split across
			// two chunks still decodes correctly.
			for (;;) {
				count = inputStream.read(readBuffer);
				if (count == -1) {
					break;
				}
				
				byteOuts.write(readBuffer, 0, count);
			}
			
			inputStream.close();
			inputStream = null;
			
			contentText = new String(byteOuts.toByteArray(), charset);
		}
		
		return contentText;
	}
	
	/**
	 * Returns null for a null or empty string; keys and values are stored as they stand, without
	 * URL decoding, and a later duplicate key overwrites an earlier one.
	 */
	public Map<String, String> parseQueryString(String queryString) {
		Map<String, String> map = null;
		
		if (queryString != null && !"".equals(queryString)) {
			String[] params = queryString.split("&");
			
			// String.split drops trailing empty strings, so an input such as "&" yields no params
			// and the method still returns null.
			if (params.length > 0) {
				map = new HashMap<String, String>();
				for (String param : params) {
					// "a" and "a=" both give one part and map to an empty value, "=b" gives key ""
					// and value "b", and an empty piece from "x&&y" maps key "" to "".
					String[] paramPair = param.split("=");
					if (paramPair.length == 1) {
						map.put(paramPair[0], "");
					} else if (paramPair.length == 2) {
						map.put(paramPair[0], paramPair[1]);
					} else if (paramPair.length > 2) {
						int assignFirstIndex = param.indexOf("=");
						String paramKey = param.substring(0, assignFirstIndex);
						String paramValue = param.substring(assignFirstIndex+1);
						map.put(paramKey, paramValue);
					}
				}
			}
		}
		
		return map;
	}
}
