package th.co.peltebex.vcare.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileLoggerTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @Test
  public void appendsLinesInItsEncodingAndRollsOverMaximumLength() throws Exception {
    Properties init = new Properties();
    init.setProperty("filename", new File(folder.getRoot(), "app").getPath());
    init.setProperty("encoding", "UTF-16LE");
    init.setProperty("maximum-length", "10");
    FileLogger logger = new FileLogger("file", Logger.VERBOSE_LEVEL, init);

    String day = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
    File current = new File(folder.getRoot(), "app-" + day + ".log");
    logger.logInformation("\u0e2a\u0e27\u0e31\u0e2a\u0e14\u0e35");
    String line = new String(Files.readAllBytes(current.toPath()), "UTF-16LE").trim();
    assertTrue(line, line.matches("\\[#\\|\\d{2} \\w{3} \\d{4} \\d{2}:\\d{2}:\\d{2}\\|Information\\|file\\|\u0e2a\u0e27\u0e31\u0e2a\u0e14\u0e35\\|#\\]"));

    logger.logError("second");
    logger.logError("third");
    assertTrue(new File(folder.getRoot(), "app-" + day + "-1.log").isFile());
    assertTrue(new File(folder.getRoot(), "app-" + day + "-2.log").isFile());
    String last = new String(Files.readAllBytes(current.toPath()), "UTF-16LE");
    assertTrue(last.contains("|Error|file|third|#]"));
    assertEquals(3, folder.getRoot().list().length);
  }
}
