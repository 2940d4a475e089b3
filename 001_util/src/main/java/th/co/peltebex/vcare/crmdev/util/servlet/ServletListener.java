/*
 * Logs servlet context startup and shutdown, session creation and destruction, and each session
 * attribute being added, removed or replaced, all at debug level through log4j. The context
 * captured at startup is kept in a field and cleared at shutdown. The two private log helpers
 * write through that context while it is set and to standard output otherwise.
 */
package th.co.peltebex.vcare.crmdev.util.servlet;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.http.HttpSessionAttributeListener;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import org.apache.log4j.Logger;

/**
 * A ServletListener is a listener implementation that listens for 
 * ServletContext, HttpSession, and attribute lifecycle events.
 */
public class ServletListener implements ServletContextListener, HttpSessionListener,
HttpSessionAttributeListener {
	/**
	 * Set in contextInitialized and cleared in contextDestroyed, so it is non-null only between
	 * those two events.
	 */
	private ServletContext context = null;
	private Logger logger;
	
	/**
	 * The container creates the listener through this public no-argument constructor, so the
	 * logger is obtained here and not in an init callback.
	 */
	public ServletListener() {
		this.logger = Logger.getLogger(ServletListener.class);
	}

	public void contextInitialized(ServletContextEvent event) {
		context = event.getServletContext();
		logger.debug("ServletContext.contextInitialized()");
	}

	public void contextDestroyed(ServletContextEvent event) {
		context = null;
		logger.debug("ServletContext.contextDestroyed()");
	}

	public void attributeAdded(HttpSessionBindingEvent event) {
		// The value is printed through string concatenation, which uses its toString, or "null"
		// when the value is null.
		logger.debug("HttpSession.attributeAdded(id="
			+ event.getSession().getId() + ", name=" + event.getName() 
			+ ", value=" + event.getValue() + "')");
	}

	public void attributeRemoved(HttpSessionBindingEvent event) {
		logger.debug("HttpSession.attributeRemoved(id=" + event.getSession().getId() + ", name=" + event.getName() + ", value=" + event.getValue() + ")");
	}

	public void attributeReplaced(HttpSessionBindingEvent event) {
		logger.debug("HttpSession.attributeReplaced(id=" + event.getSession().getId() + ", name=" + event.getName() + ", value=" + event.getValue() + ")");
	}

	public void sessionCreated(HttpSessionEvent event) {
		logger.debug("HttpSession.sessionCreated(id=" + event.getSession().getId() + ")");
	}

	public void sessionDestroyed(HttpSessionEvent event) {
		logger.debug("HttpSession.sessionDestroyed(id=" + event.getSession().getId() + ")");
	}

	/**
	 * Prefixes every message with "ServletListener: " so it can be told apart in the container log
	 * or on the console.
	 */
	private void log(String message) {
		if (context != null)
			context.log("ServletListener: " + message);
		else
			System.out.println("ServletListener: " + message);
	}

	private void log(String message, Throwable throwable) {
		if (context != null)
			context.log("ServletListener: " + message, throwable);
		else {
			System.out.println("ServletListener: " + message);
			throwable.printStackTrace(System.out);
		}
	}
}
