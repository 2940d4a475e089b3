/*
 * Forwards each message to the java.util.logging logger of the same name; the created time is
 * dropped, since the JDK stamps its own record time.
 */
package th.co.peltebex.vcare.util;

import java.util.Date;
import java.util.Properties;
import java.util.logging.Level;

public class JdkLogger extends Logger{

  java.util.logging.Logger mJdkLogger;

  protected void log(int level, String message, Date created) {
    mJdkLogger.log(map2JdkLevel(level), message);
  }
  protected void init(Properties envs) throws InstantiationException {
    mJdkLogger = java.util.logging.Logger.getLogger(getName());
  }

  /**
   * Verbose and any unknown level become FINE.
   */
  private Level map2JdkLevel(int level){
    switch (level) {
      case Logger.ERROR_LEVEL:
        return Level.SEVERE;
      case Logger.WARNING_LEVEL:
        return Level.WARNING;
      case Logger.INFORMATION_LEVEL:
        return Level.INFO;
      default:
        return Level.FINE;
    }

  }

}
