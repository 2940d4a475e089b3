/*
 * Writes one debug entry per request that holds the request URI, each parameter with its values,
 * and each attribute of an existing session rendered through XMLManager. It then hands the request
 * down the chain and appends how long the rest of the chain took. The entry is logged only after
 * the chain returns, so nothing is written when a later filter or the servlet throws.
 */
package th.co.peltebex.vcare.crmdev.util.servlet;

import java.io.IOException;
import java.util.Enumeration;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

import th.co.peltebex.vcare.crmdev.util.TextEncoding;
import th.co.peltebex.vcare.crmdev.util.XMLManager;

public class ServletLogFilter implements Filter {
	private FilterConfig filterConfig = null;
	private XMLManager xmlManager;
	private Logger logger;
	
	public void init(FilterConfig filterConfig) {
		this.filterConfig = filterConfig;
		this.xmlManager = new XMLManager();
		this.logger = Logger.getLogger(ServletLogFilter.class);
	}

	public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
		filterConfig.getServletContext();
		
		HttpServletRequest httpRequest = (HttpServletRequest)req;
		HttpServletResponse httpResponse = (HttpServletResponse)res;
		
		// Log HTTP Request
		String endOfLine = TextEncoding.getEndOfLine();
		StringBuffer messageBuffer = new StringBuffer();
		
		messageBuffer.append("#########################################");
		messageBuffer.append(endOfLine);
		messageBuffer.append("ServletLogFilter - Request URI: ");
		messageBuffer.append(httpRequest.getRequestURI());
		messageBuffer.append(endOfLine);
		
		// Parameters are listed before the chain runs, so they show what the client sent before
		// any later component reads the request.
		for (Enumeration<String> enumParam = httpRequest.getParameterNames(); enumParam.hasMoreElements();) {
			String paramName = enumParam.nextElement();
			String paramValue = "";
			
			String[] paramValues = httpRequest.getParameterValues(paramName);
			// Several values are joined with a trailing space each, so "a" and "b" become "a b ";
			// a single value is used as is, and an empty array gives "".
			if (paramValues.length != 1) {
				for (int i=0; i<paramValues.length; i++) {
					paramValue += paramValues[i] + " ";
				}
			}
			else {
				paramValue = paramValues[0];
			}
			
			messageBuffer.append("ServletLogFilter - ParamName: ");
			messageBuffer.append(paramName);
			messageBuffer.append(", ParamValue: ");
			messageBuffer.append(paramValue);
			messageBuffer.append(endOfLine);
		}
		
		// Passing false means the logging never creates a session; a request without one simply
		// logs no session lines.
		HttpSession httpSession = httpRequest.getSession(false);
		if (httpSession != null) {
			for (Enumeration<String> enumSession = httpSession.getAttributeNames(); enumSession.hasMoreElements();) {
				String sessionName = enumSession.nextElement();
				Object sessionValue = httpSession.getAttribute(sessionName);
				
				messageBuffer.append("ServletLogFilter - SessionName: ");
				messageBuffer.append(sessionName);
				messageBuffer.append(", SessionValue: ");
				// Each attribute value is turned into text by XMLManager.objectToXMLString, so how
				// it reads in the log depends on that conversion.
				messageBuffer.append(xmlManager.objectToXMLString(sessionValue));
				messageBuffer.append(endOfLine);
			}
		}
		
		// Pass control on to the next filter in chain
		long startTime = System.currentTimeMillis();
		// The timing covers only the rest of the chain and not the text built above, measured as
		// wall-clock milliseconds.
		chain.doFilter(req, res);
		long endTime = System.currentTimeMillis();
		
		messageBuffer.append("ServletLogFilter - Response Time: ");
		messageBuffer.append((endTime - startTime));
		messageBuffer.append(" ms.");
		messageBuffer.append(endOfLine);
		messageBuffer.append("#########################################");
		
		// The message is built in full on every request, whether or not debug output is enabled.
		logger.debug(messageBuffer.toString());
	}

	public void destroy() { }
}
