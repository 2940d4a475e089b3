/*
 * Collects the rendered messages of one class's logger so tests can check what was logged. on
 * attaches a new capture and lowers that logger to DEBUG; the appender stays attached after the
 * call.
 */
package th.co.peltebex.vcare.crmdev.util;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;

/** A log4j appender that keeps the messages of one logger, for the tests. */
public class LogCapture extends AppenderSkeleton {
	/**
	 * Copy-on-write, so appends from logging threads do not disturb a test reading the list.
	 */
	public final List<String> messages = new CopyOnWriteArrayList<String>();

	public static LogCapture on(Class<?> loggerClass) {
		LogCapture capture = new LogCapture();
		Logger logger = Logger.getLogger(loggerClass);
		logger.setLevel(Level.DEBUG);
		logger.addAppender(capture);
		return capture;
	}

	public String all() {
		return String.join("\n", messages);
	}

	protected void append(LoggingEvent event) {
		// Keeps only the rendered message; the level, logger name and throwable are dropped.
		messages.add(event.getRenderedMessage());
	}

	public void close() {
	}

	public boolean requiresLayout() {
		return false;
	}
}
