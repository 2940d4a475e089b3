/*
 * Appends log entries to one text file per day, named from the configured filename plus -yyyyMMdd
 * of the entry time and .log, each as a [#|time|level|name|message|#] line. Each call reopens the
 * file in append mode with the configured encoding and closes it afterwards. When maximum-length
 * is positive, a file already larger than that is renamed aside before writing, so the entry
 * starts a new file. Errors are printed and never thrown.
 */
package th.co.peltebex.vcare.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;

public class FileLogger extends Logger {

  private static ThreadLocal<SimpleDateFormat> date_format = ThreadLocal.withInitial(() -> new SimpleDateFormat("dd MMM yyyy HH:mm:ss", Locale.US));
  private static ThreadLocal<SimpleDateFormat> file_tailername_format = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyyMMdd", Locale.US));

  private static String SYSTEM_LINE_SEPARATOR = System.getProperty("line.separator");

  public FileLogger() {
    super();
  }

  /**
   * Builds a file logger directly, setting name and level before init in the same order
   * Logger.create uses.
   */
  public FileLogger(String name, int level, Properties envs) throws InstantiationException {
    this.setName(name);
    this.setLogLevel(level);

    init(envs);
  }

  protected void log(int level, String message, Date created) {
    PrintStream out = null;
    try {

      // The day comes from the entry time, so all entries of one day share one file.
      String tailer_file = "-"+file_tailername_format.get().format(created);
      String ext_file = ".log";

      String log_filename = _filename+tailer_file+ext_file;
      File log_file = new File(log_filename);
      // Zero or negative turns rotation off; a missing file reports length 0 and is never renamed.
      if (_max_filelen>0) {
        File file_dest = null;
        // The size is checked before writing, so a file can pass the limit by one entry. Example:
        // if app-<day>.log is too big and app-<day>-1.log exists, it becomes app-<day>-2.log.
        if (log_file.length()>_max_filelen) {
          int count = 1;
          file_dest = new File(_filename+tailer_file+"-"+count+ext_file);
          while(file_dest.exists()) {
            count++;
            file_dest = new File(_filename+tailer_file+"-"+count+ext_file);
          }
          log_file.renameTo(file_dest);
        }
      }

      String rawmessage = "[#|"+
                           date_format.get().format(created)+"|"+
                           getLevelName(level)+"|"+
                           getName()+"|"+
                           message+"|#]"+SYSTEM_LINE_SEPARATOR;

      // FileOutputStream creates the file when it is missing.
      out = new PrintStream(new FileOutputStream(log_filename, true), true, _encoding);
      out.println(rawmessage);
    }catch(Exception e) {
      e.printStackTrace();
    }finally {
      if (out!=null) {
        try { out.close(); }catch(Exception e) {}
      }
    }
  }

  private String _encoding = null;
  private String _filename = null;
  private long _max_filelen = 0l;

  /**
   * Requires filename; encoding defaults to utf-8 and must be a charset the JVM supports;
   * maximum-length, when given, must parse as a long.
   */
  protected void init(Properties envs)
      throws InstantiationException {
    _encoding = envs.getProperty("encoding");

    _filename = envs.getProperty("filename");
    String s_max_filelen = envs.getProperty("maximum-length");
    if (_filename==null || _filename.length()==0) throw new InstantiationException("init.filename is required in init-property.");

    if (_encoding==null) {
      _encoding = "utf-8";
    }
    if (!Charset.isSupported(_encoding)){
      throw new InstantiationException("Char Set, "+_encoding+", is not supported.");
    }

    try {
      if (s_max_filelen!=null) {
        _max_filelen = Long.parseLong(s_max_filelen);
      }
    }catch(Exception e) {
      throw new InstantiationException("init.maximum-length, "+s_max_filelen+", is not a number.");
    }
  }

  public String getEncoding() { return _encoding; }
  public String getFileName() { return _filename; }
  public long getMaximumLength() { return _max_filelen; }
}
