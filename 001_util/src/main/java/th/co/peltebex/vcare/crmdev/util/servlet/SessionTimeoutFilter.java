/*
 * Lets a request through the chain only when it belongs to an established session, and otherwise
 * redirects it to a timeout page under the context path. A session counts as invalid when the
 * client sent a session id the container no longer accepts, when there is no session, or when the
 * session is new because the client has not yet joined it. A new session found this way is
 * invalidated before the redirect.
 */
package th.co.peltebex.vcare.crmdev.util.servlet;

import java.io.IOException;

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

public class SessionTimeoutFilter implements Filter {
	private Logger logger;
	/**
	 * Read from the "sessionTimeoutPage" init parameter and appended to the context path; it may
	 * be null, and then the redirect goes to the context root.
	 */
	private String sessionTimeoutPage;
	
	public void init(FilterConfig filterConfig) {
		this.logger = Logger.getLogger(SessionTimeoutFilter.class);
		this.sessionTimeoutPage = filterConfig.getInitParameter("sessionTimeoutPage");
	}

	public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
		HttpServletRequest httpRequest = (HttpServletRequest)req;
		HttpServletResponse httpResponse = (HttpServletResponse)res;

		String uri = httpRequest.getRequestURI();
		logger.debug("SessionTimeoutFilter - Request URI: " + uri);
	     
		if (isSessionInvalid(httpRequest)) {
			logger.debug("SessionTimeoutFilter - Session is invalid.");
			
			// With context "/crm" and page "/timeout.jsp" the redirect goes to "/crm/timeout.jsp";
			// with no page configured it goes to "/crm".
			String timeoutURL = httpRequest.getContextPath();
			if (getSessionTimeoutPage() != null) {
				timeoutURL += getSessionTimeoutPage();
			}
			
			logger.debug("SessionTimeoutFilter - Redirecting to timeout page: " + timeoutURL);
			httpResponse.sendRedirect(timeoutURL);
			
			// Returning without calling the chain means no later filter or servlet runs for an
			// invalid session.
			return;
		}

		chain.doFilter(req, res);
	}

	public void destroy() { }
	
	private boolean isSessionInvalid(HttpServletRequest httpRequest) {
		boolean sessionInvalid = false;
		
		// A first visit sends no session id, so it passes this test and is caught by the session
		// check below.
		if (httpRequest.getRequestedSessionId() != null && !httpRequest.isRequestedSessionIdValid()) {
			sessionInvalid = true;
		}
			
		if (!sessionInvalid) {
			boolean isCreateNewSession = false;
			// Passing false keeps this filter from creating a session itself.
			HttpSession session = httpRequest.getSession(isCreateNewSession);
			if (session == null || session.isNew()) {
				sessionInvalid = true;
				if (session != null) {
					// The new session is discarded so the client does not keep a session that
					// never passed this check.
					session.invalidate();
				}
			}
		}
		
		return sessionInvalid;
	}

	public String getSessionTimeoutPage() {
		return sessionTimeoutPage;
	}

	public void setSessionTimeoutPage(String sessionTimeoutPage) {
		this.sessionTimeoutPage = sessionTimeoutPage;
	}
}
