/*
 * Prints each message to standard output as level, tab, timestamp, tab, text; the per-thread
 * formatter keeps SimpleDateFormat unshared between threads, and init needs no settings.
 */
package th.co.peltebex.vcare.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;

public class ConsoleLogger extends Logger {

  private static ThreadLocal<SimpleDateFormat> date_format = ThreadLocal.withInitial(() -> new SimpleDateFormat("dd MMM yyyy, HH:mm:ss", Locale.US));

  protected void log(int level, String message, Date created) {
    System.out.println(getLevelName(level)+"\t"+date_format.get().format(created)+"\t"+message);
  }

  protected void init(Properties envs) throws InstantiationException {
  }

}
