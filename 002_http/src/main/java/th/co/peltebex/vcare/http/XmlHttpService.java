/*
 * Sends a PropertySet as XML in an HTTP/1.1 POST to one configured URL and parses the XML reply
 * back into a PropertySet. The URL, timeout, proxy and redirect settings are kept in fields that
 * every send() reads when it builds its HttpRequest. After a call whose status passes the check,
 * the response headers are kept for getResponseHeader. A status outside 200–299, a VCare-Status
 * other than "Success", and XML conversion failures all surface as IOException.
 */
package th.co.peltebex.vcare.http;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Properties;

import javax.xml.transform.TransformerException;

import org.xml.sax.SAXException;

import java.util.Base64;

import th.co.peltebex.vcare.util.PropertySet;
import th.co.peltebex.vcare.util.XmlUtil;

public class XmlHttpService {

	protected URL 			_hostURL 			= null;
	protected String		_proxyHost			= null;
	protected int			_proxyPort			= 80;
	protected String		_proxyUserName		= null;
	protected String		_proxyPassword		= null;
	/**
	 * Proxy details from setProxy are used only after useProxy(true) sets this flag.
	 */
	protected boolean		_proxyEnabled		= false;
	protected boolean		_followRedirects	= false;
	protected int 			_timeout			= DEFAULT_TIMEOUT;
	/**
	 * Stays null until a send() gets a 2xx response, and is replaced by each such response.
	 */
	protected Properties 	_responseHeaders 	= null;
	
	protected static final int DEFAULT_TIMEOUT = 60000;
		
	public XmlHttpService(URL hosturl, int timeoutinmilliseconds) {
		_hostURL = hosturl;
		_timeout = timeoutinmilliseconds;
	}
	
	public XmlHttpService(URL hosturl) {
		this (hosturl, DEFAULT_TIMEOUT);
	}
	
	public XmlHttpService(String hosturl, int timeoutinmilliseconds) throws MalformedURLException {
		this (new URL(hosturl), timeoutinmilliseconds);
	}

	public XmlHttpService(String hosturl) throws MalformedURLException {
		this (new URL(hosturl), DEFAULT_TIMEOUT);
	}
	
	public int getTimeout() {
		return _timeout;
	}
	
	public void setTimeout(int timeoutinmilliseconds) {
		_timeout = timeoutinmilliseconds;
	}
	
	public String getHostURL() {
		return _hostURL.toExternalForm();
	}
	
	public void setHostURL(URL hosturl) {
		_hostURL = hosturl;
	}

	public void setHostURL(String hosturl) throws MalformedURLException{
		URL httpurl = new URL(hosturl);
		setHostURL(httpurl);
	}
	
	public void setProxy(String proxy_host, int proxy_port) {
		setProxy(proxy_host, proxy_port, null, null);
	}

	public void setProxy(String proxy_host, int proxy_port, String proxy_user, String proxy_password) {		
		_proxyHost = proxy_host;
		_proxyPort = proxy_port;
		_proxyUserName = proxy_user;
		_proxyPassword = proxy_password;
	}
	
	public void useProxy(boolean proxy_flag) {
		_proxyEnabled = proxy_flag;
	}
	
	public boolean isProxyEnabled() {
		return _proxyEnabled;
	}
		
	public void setFollowRedirects(boolean set) {
		_followRedirects = set;	
	}

	public boolean getFollowRedirects() {
		return _followRedirects;
	}
	
	public PropertySet send(PropertySet inputs) throws IOException {
		return send(inputs, null);
	}
	
	/**
	 * Only http and https URLs are accepted, and https switches the request to SSL. Extra headers
	 * are added in append mode, so a name also set here, such as Content-Type, is handled by
	 * HttpRequest's own addHeader rules.
	 */
	public PropertySet send(PropertySet inputs, Properties request_headers) throws IOException {
		if (_hostURL == null) {
			throw new MalformedURLException("Host is empty");
		}
		
		if (!_hostURL.getProtocol().equalsIgnoreCase("http") && !_hostURL.getProtocol().equalsIgnoreCase("https")) {
			throw new MalformedURLException("Protocal is not support.");
		}
		
		HttpRequest req = new HttpRequest("/");
		req.setURL(_hostURL.toExternalForm());
		if (_proxyEnabled) 
			req.setProxy(_proxyHost, _proxyPort, _proxyUserName, _proxyPassword);
		
		byte[] sending_bytes = null;
		try {
			sending_bytes = XmlUtil.propertySetToXmlBytes(inputs);
		} catch (TransformerException ex) {
			throw new IOException(ex.getMessage());
		}
		
		req.setPostData(sending_bytes);
		req.setHttpVersion("HTTP/1.1");
		req.setRequestMethod("POST");
		req.setHeader("Content-Type", "text/xml");
		req.setFollowRedirects(_followRedirects);
		
		if (_hostURL.getProtocol().equalsIgnoreCase("https")) {
			req.setSSLEnabled(true);
		}
		
		// add addition request headers
		if (request_headers != null) {
			for (Enumeration prop_names_enum = request_headers.propertyNames(); prop_names_enum.hasMoreElements(); ) {
				String prop_name = (String)prop_names_enum.nextElement();				
				String prop_val = request_headers.getProperty(prop_name);
				
				if (prop_val == null) continue;
				req.addHeader(prop_name, prop_val);
			}
		}
		
		HttpResponse res = req.send(_timeout);
		
		// Any status outside 200–299, for example 404 or 500, throws with the code and reason
		// phrase.
		if (res.getStatusCode() < 200 || res.getStatusCode() >= 300)
			throw new IOException("HTTP ERROR " + res.getStatusCode() + " : " + res.getStatusMessage());

		// extract response headers
		_responseHeaders = new Properties();
		String[] header_names = res.getHeaderNames();
		for (int i = 0; i < header_names.length; i++) {
			// Only the first value of a repeated header is kept, because getHeader returns element
			// 0.
			_responseHeaders.setProperty(header_names[i], res.getHeader(header_names[i]));
		}
		
		// intercept error reported in the response headers
		String bsstatus = res.getHeader("VCare-Status");
		// When the header is present and is not exactly "Success", the call fails. The message
		// comes from VCare-ErrorMessage, decoded from Base64 with the MIME decoder into UTF-8
		// text, or else names the status.
		if (bsstatus != null) {
			if (!bsstatus.equals("Success")) {
				String encoded_msg = res.getHeader("VCare-ErrorMessage");
				if (encoded_msg != null) {
					String decoded_msg = new String(Base64.getMimeDecoder().decode(encoded_msg), "UTF-8");
					throw new IOException(decoded_msg);
				}
				throw new IOException("VCare-Status: " + bsstatus);
			}
		}
		
		PropertySet res_prop = null;
		// A missing or unparsable Content-Length also reads as 0 here, which yields an empty
		// PropertySet instead of parsing.
		if (res.getContentLength() == 0) {
			res_prop = new PropertySet();
		} else {
			try {
				res_prop = XmlUtil.xmlBytesToPropertySet(res.getResponseBody());
			} catch (SAXException ex) {
				throw new IOException(ex.getMessage());
			}
		}
		
		return res_prop;
	}
	
	public PropertySet sendToSiebel(PropertySet inputs, String siebel_login, String siebel_password, String siebel_service) throws IOException {
		return sendToSiebel(inputs, siebel_login, siebel_password, siebel_service, false);
	}
	
	/**
	 * The login and password are joined with "/" into one header, and the encoding flag is sent as
	 * "Y" or "N" alongside the service name.
	 */
	public PropertySet sendToSiebel(PropertySet inputs, String siebel_login, String siebel_password, String siebel_service, boolean password_encoded) throws IOException {
		// set siebel headers
		Properties request_headers = new Properties();
		request_headers.setProperty("VCare-WebService", siebel_service);
		request_headers.setProperty("VCare-Authorization", siebel_login + "/" + siebel_password);
		request_headers.setProperty("VCare-Authorization-Enc", (password_encoded) ? "Y" : "N");

		return send(inputs, request_headers);
	}

	public Properties getResponseHeaders() {
		return _responseHeaders;
	}
	
	public String getResponseHeader(String header_name) {
		if (_responseHeaders == null) 
			return null;
		return _responseHeaders.getProperty(header_name);			
	}
	
	/**
	 * Builds a sample message tree of a header with username and password, plus a body holding an
	 * object with three params. It posts that tree to the URL in args[0], taking a proxy host and
	 * port from args[1] and args[2] and credentials from args[3] and args[4]. It always turns the
	 * proxy on and prints the reply as XML.
	 */
	public static void main(String[] args) {
		XmlHttpService xml_http_svc = null;
		
		PropertySet message_prop = new PropertySet();
		message_prop.setType("message");
			
		PropertySet header_prop = new PropertySet();
		header_prop.setType("header");
		message_prop.addChild(header_prop);
		
		PropertySet user_header_prop = new PropertySet();
		header_prop.addChild(user_header_prop);
		user_header_prop.setType("username");
		user_header_prop.setValue("test_user");

		PropertySet password_header_prop = new PropertySet();
		header_prop.addChild(password_header_prop);
		password_header_prop.setType("password");
		password_header_prop.setValue("password");

		PropertySet body_prop = new PropertySet();
		body_prop.setType("body");
		message_prop.addChild(body_prop);
			
		PropertySet obj_prop = new PropertySet();
		body_prop.addChild(obj_prop);
		obj_prop.setType("object");
		obj_prop.setProperty("id", "1234");
		obj_prop.setProperty("method", "setPhoneNumber");
		obj_prop.setProperty("type", "request");
	
		PropertySet phone_param_prop = new PropertySet();
		obj_prop.addChild(phone_param_prop);
		phone_param_prop.setType("param");
		phone_param_prop.setProperty("name", "phone_number");
		phone_param_prop.setProperty("value", "777");
			
		PropertySet user_param_prop = new PropertySet();
		obj_prop.addChild(user_param_prop);
		user_param_prop.setType("param");
		user_param_prop.setProperty("name", "username");
		user_param_prop.setProperty("value", "test_member01");

		PropertySet credit_param_prop = new PropertySet();
		obj_prop.addChild(credit_param_prop);
		credit_param_prop.setType("param");
		credit_param_prop.setProperty("name", "voip_credit");
		credit_param_prop.setProperty("value", "1800");
			
		try {
			xml_http_svc = new XmlHttpService(args[0]);

			if (args.length >= 5)
				xml_http_svc.setProxy(args[1], Integer.parseInt(args[2]), args[3], args[4]);
			else if (args.length >= 3) 
				xml_http_svc.setProxy(args[1], Integer.parseInt(args[2]));

			xml_http_svc.useProxy(true);
			PropertySet res = xml_http_svc.send(message_prop);
			System.out.println(XmlUtil.propertySetToXmlString(res));
		} catch (Exception ex) {
				ex.printStackTrace();
		}
	}
}
