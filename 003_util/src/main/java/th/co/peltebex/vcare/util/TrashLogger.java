/*
 * Accepts any settings and drops every message it receives, giving a logger with no output.
 */
package th.co.peltebex.vcare.util;

import java.util.Date;
import java.util.Properties;

public class TrashLogger extends Logger {

  protected void log(int level, String message, Date created) {
    // Discards every message.
  }

  protected void init(Properties envs) throws InstantiationException {
  }

}
