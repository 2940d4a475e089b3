package th.co.peltebex.vcare.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.stream.Collectors;

import org.junit.Test;

public class LoggerTest {

  static String captureStdout(Runnable action) {
    PrintStream old_out = System.out, old_err = System.err;
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    System.setOut(new PrintStream(buffer, true));
    System.setErr(new PrintStream(buffer, true));
    try {
      action.run();
    } finally {
      System.setOut(old_out);
      System.setErr(old_err);
    }
    return buffer.toString();
  }

  @Test
  public void getLoggerReadsLoggerPropertiesAndFallsBack() throws Exception {
    Logger named = Logger.getLogger("named");
    assertTrue(named instanceof FileLogger);
    assertEquals(Logger.WARNING_LEVEL, named.getLogLevel());
    assertEquals("target/logger-test/named", ((FileLogger) named).getFileName());
    assertEquals(100000L, ((FileLogger) named).getMaximumLength());

    assertEquals(Logger.VERBOSE_LEVEL, Logger.getLogger("numbered").getLogLevel());
    for (String name : new String[] {"unknown", "missing", "refusing"}) {
      Logger fallback = Logger.getLogger(name);
      assertTrue(fallback instanceof ConsoleLogger);
      assertEquals("default", fallback.getName());
      assertEquals(Logger.ERROR_LEVEL, fallback.getLogLevel());
    }
    Logger no_config = Logger.getLogger("any", new URLClassLoader(new URL[0], null));
    assertTrue(no_config instanceof JdkLogger);

    new File("target/logger-test").mkdirs();
    named.logInformation("dropped message");
    named.logWarning("kept message");
    named.logException(new IllegalStateException("boom"));
    String day = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
    String text = new String(Files.readAllBytes(new File("target/logger-test/named-" + day + ".log").toPath()), "utf-8");
    assertFalse(text.contains("dropped message"));
    assertTrue(text.contains("|Warning|named|kept message|#]"));
    assertTrue(text.contains("|Error|named|java.lang.IllegalStateException: boom\n"
        + "th.co.peltebex.vcare.util.LoggerTest.getLoggerReadsLoggerPropertiesAndFallsBack("));
  }

  @Test
  public void consoleLoggerWritesLevelDateAndMessage() {
    String out = captureStdout(() -> Logger.getLogger("numbered").logVerbose("hello console"));
    assertTrue(out, out.matches("Verbose\t\\d{2} \\w{3} \\d{4}, \\d{2}:\\d{2}:\\d{2}\thello console\\R"));
  }

  @Test
  public void fileAndConsoleLoggersFormatDatesRightFromManyThreads() throws Exception {
    File dir = Files.createTempDirectory("logger-threads").toFile();
    Properties init = new Properties();
    init.setProperty("filename", new File(dir, "t").getPath());
    FileLogger file_logger = new FileLogger("threads", Logger.VERBOSE_LEVEL, init);
    ConsoleLogger console_logger = new ConsoleLogger();
    Date[] dates = new Date[4];
    for (int t = 0; t < dates.length; t++) dates[t] = new Date(1600000000000L + t * 90061000L);
    String out = captureStdout(() -> {
      List<Thread> threads = new ArrayList<Thread>();
      for (int t = 0; t < dates.length; t++) {
        int n = t;
        threads.add(new Thread(() -> {
          for (int i = 0; i < 300; i++) {
            file_logger.log(Logger.ERROR_LEVEL, "t" + n, dates[n]);
            console_logger.log(Logger.ERROR_LEVEL, "t" + n, dates[n]);
          }
        }));
      }
      threads.forEach(Thread::start);
      threads.forEach(thread -> { try { thread.join(); } catch (InterruptedException e) { throw new IllegalStateException(e); } });
    });
    String[] lines = out.split("\\R");
    assertEquals(300 * dates.length, lines.length);
    for (String line : lines) {
      Date created = dates[line.charAt(line.length() - 1) - '0'];
      assertEquals("Error\t" + new SimpleDateFormat("dd MMM yyyy, HH:mm:ss", Locale.US).format(created), line.substring(0, line.length() - 3));
    }
    for (int t = 0; t < dates.length; t++) {
      File file = new File(dir, "t-" + new SimpleDateFormat("yyyyMMdd", Locale.US).format(dates[t]) + ".log");
      String expected = "[#|" + new SimpleDateFormat("dd MMM yyyy HH:mm:ss", Locale.US).format(dates[t]) + "|Error|threads|t" + t + "|#]";
      assertEquals(Collections.nCopies(300, expected), Files.readAllLines(file.toPath()).stream().filter(l -> !l.isEmpty()).collect(Collectors.toList()));
    }
  }

  @Test
  public void jdkLoggerMapsLevelsAndTrashLoggerDropsAll() {
    List<Level> levels = new ArrayList<Level>();
    java.util.logging.Logger jdk = java.util.logging.Logger.getLogger("jdk");
    jdk.setLevel(Level.ALL);
    jdk.setUseParentHandlers(false);
    jdk.addHandler(new Handler() {
      public void publish(LogRecord record) { levels.add(record.getLevel()); }
      public void flush() {}
      public void close() {}
    });
    Logger logger = Logger.getLogger("jdk");
    logger.logError("e");
    logger.logWarning("w");
    logger.logInformation("i");
    logger.logVerbose("v");
    assertEquals(java.util.Arrays.asList(Level.SEVERE, Level.WARNING, Level.INFO, Level.FINE), levels);

    Logger trash = Logger.getLogger("trash");
    assertTrue(trash instanceof TrashLogger);
    assertEquals("", captureStdout(() -> trash.logError("nowhere")));
  }
}
