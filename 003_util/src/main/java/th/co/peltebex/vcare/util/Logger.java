/*
 * Base of the logger family: subclasses supply log and init, while this class filters by level and
 * builds named loggers from logger.properties on the class path. getLogger rereads that file on
 * every call, tries the named entry, then the "default" entry, then a shared JdkLogger kept in
 * mDefaultLogger. create instantiates the configured class and sets name and level before init, so
 * init may use getName. A configured entry yields a new instance on each call.
 */
package th.co.peltebex.vcare.util;

import java.io.InputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

public abstract class Logger {

  /** Logger level */
  public static final int ERROR_LEVEL = 0;
  /**
   * Lower numbers are more severe; logMessage keeps a message only when its level is at or below
   * mLogLevel.
   */
  public static final int WARNING_LEVEL = 1;
  public static final int INFORMATION_LEVEL = 2;
  public static final int VERBOSE_LEVEL= 3;

  public static final String ERROR_LEVEL_LABEL = "error";
  public static final String WARNING_LEVEL_LABEL = "warning";
  public static final String INFORMATION_LEVEL_LABEL = "information";
  public static final String VERBOSE_LEVEL_LABEL = "verbose";

  /** Current Logger Level **/
  protected int mLogLevel = INFORMATION_LEVEL;
  /**
   * Set before init runs; subclasses use it as a category or a JDK logger name.
   */
  protected String mLoggerName = null;

  private static final String LOGGER_PROPERTIES = "logger.properties";
  protected static Logger mDefaultLogger = null;

  private static Hashtable mLoggerTable = new Hashtable();

  /**
   * JdkLogger.init never reads its settings, so null is accepted; any exception is swallowed.
   */
  public static void initDefaultLogger(){
    mDefaultLogger = new JdkLogger();
    mDefaultLogger.setName("default");
    try {
      mDefaultLogger.init(null);
    } catch (Exception ex) {
      // Can not fail here, so the exception is not thrown.
    }
  }

  /**
   * Load the logger from logger.properties that is exist in ClassPath.
   * @return Logger itself if the properties is exist and valid. Elsewise null.
   */
  private static Logger loadLogger(String logger_name, Properties logger_prop, ClassLoader cl){
    // Without a <name>.class key there is no entry, and the null sends getLogger to the next
    // fallback.
    String class_imp = logger_prop.getProperty(logger_name+".class");
    if (class_imp==null){
      return null;
    }
    // Accepts a label in any case or an integer; an unparsable value keeps INFORMATION_LEVEL, and
    // setLogLevel later clamps numbers, so "7" becomes VERBOSE_LEVEL.
    String log_level_c = logger_prop.getProperty(logger_name+".level", "2");
    int log_level = INFORMATION_LEVEL;
    if (log_level_c==null){
      log_level = INFORMATION_LEVEL;
    } else if (log_level_c.equalsIgnoreCase(ERROR_LEVEL_LABEL)){
      log_level = ERROR_LEVEL;
    } else if (log_level_c.equalsIgnoreCase(WARNING_LEVEL_LABEL)){
      log_level = WARNING_LEVEL;
    } else if (log_level_c.equalsIgnoreCase(INFORMATION_LEVEL_LABEL)){
      log_level = INFORMATION_LEVEL;
    } else if (log_level_c.equalsIgnoreCase(VERBOSE_LEVEL_LABEL)){
      log_level = VERBOSE_LEVEL;
    } else{
      try {
        log_level = Integer.parseInt(log_level_c);
      }catch(Exception e) {}
    }

    Properties init_prop = new Properties();

    // Each key starting with <name>.init. is copied with that prefix removed, e.g.
    // audit.init.table=LOG reaches init as table=LOG.
    String init_conf = logger_name+".init.";
    Enumeration prop_names = logger_prop.propertyNames();
    while(prop_names.hasMoreElements()){
      String prop_name = (String)prop_names.nextElement();
      if (prop_name.indexOf(init_conf)==0){
        String prop_init_name = prop_name.substring(init_conf.length());
        String prop_init_value = logger_prop.getProperty(prop_name);
        init_prop.setProperty(prop_init_name, prop_init_value);
      }
    }


    // A bad class name or an init rejection is printed and turned into null so the caller can fall
    // back.
    try{
      return create(logger_name, class_imp, log_level, init_prop, cl);
    }catch(Exception e){
      e.printStackTrace();
      return null;
    }

  }

  /**
   * Load the logger using the settings in logger.properties
   */
  public static synchronized Logger getLogger(String logger_name) {
    return getLogger(logger_name, null);
  }
  /**
   * A null class loader means this class's own loader, used both to find logger.properties and to
   * load logger classes.
   */
  public static synchronized Logger getLogger(String logger_name, ClassLoader cl){
    if (logger_name==null){
      logger_name = "default";
    }

    // Load Logger properties.
    Properties logger_prop = new Properties();
    InputStream in = null;
     if(cl == null) {
      cl = Logger.class.getClassLoader();
    }
    in = cl.getResourceAsStream(LOGGER_PROPERTIES);

    // A missing or unreadable file leaves the properties empty, which ends in the built-in
    // fallback.
    try{
      if (in!=null){
        try{
          logger_prop.load(in);
        }catch(Exception e){
          // No logger.properties
        }
      }
    }finally{
      if (in!=null){
        try{
          in.close();
        }catch(Exception e){
          // Closing error
        }
      }
    }


    // Load the specified Logger, falling back to the default one.
    Logger sel_logger = loadLogger(logger_name, logger_prop, cl);
    // Skipped when "default" was the requested name, so that entry is not built twice.
    if (sel_logger==null && !logger_name.equals("default")){
      sel_logger = loadLogger("default", logger_prop, cl);
    }
    if (sel_logger==null){
      if (mDefaultLogger == null) {
        initDefaultLogger();
      }
      sel_logger = mDefaultLogger;
    }
    return sel_logger;
  }

  private static Logger create(String logger_name, String logger_classname, int logger_level, Properties logger_envs, ClassLoader cl)
   throws ClassNotFoundException, InstantiationException, IllegalAccessException
  {

    // The class must extend Logger and have an accessible no-argument constructor, or newInstance
    // or the cast fails.
    Class logger_class = Class.forName(logger_classname, true, cl);
    Logger logger = (Logger)logger_class.newInstance();
    logger.setName(logger_name);
    logger.setLogLevel(logger_level);

    logger.init(logger_envs);

    return logger;
  }

  public String getName(){
    return mLoggerName;
  }

  void setName(String logger_name){
    mLoggerName = logger_name;
  }

  /**
   * Joins toString with one line per stack frame and logs the result at error level.
   */
  public void logException(Throwable e){

    String error_message = e.toString();
    StackTraceElement[] trace_elements = e.getStackTrace();
    for(int i=0;i<trace_elements.length;i++){
      error_message = error_message+"\n"+trace_elements[i].toString();
    }
    logError(error_message);

  }

  public void logError(String message){
    logMessage(ERROR_LEVEL, message);
  }

  public void logWarning(String message){
    logMessage(WARNING_LEVEL, message);
  }

  public void logInformation(String message){
    logMessage(INFORMATION_LEVEL, message);
  }

  public void logVerbose(String message){
    logMessage(VERBOSE_LEVEL, message);
  }

  /**
   * Filters before any timestamp is made; with WARNING_LEVEL set, errors and warnings pass and
   * information is dropped.
   */
  public void logMessage(int level, String message){
    if (level>mLogLevel) return;

    log(level, message, new Date());
  }

  /**
   * Out-of-range values are clamped into ERROR_LEVEL..VERBOSE_LEVEL, not rejected.
   */
  public void setLogLevel(int loglevel){
    if (loglevel>VERBOSE_LEVEL){
      loglevel = VERBOSE_LEVEL;
    } else if (loglevel<ERROR_LEVEL){
      loglevel = ERROR_LEVEL;
    }
    mLogLevel = loglevel;
  }

  public int getLogLevel(){
    return mLogLevel;
  }

  /**
   * Any number other than 0, 1 or 2 is named Verbose.
   */
  public static String getLevelName(int level){
    switch(level){
      case ERROR_LEVEL: return "Error";
      case WARNING_LEVEL: return "Warning";
      case INFORMATION_LEVEL: return "Information";
      default: return "Verbose";
    }
  }

  protected abstract void log(int level, String message, Date created);
  protected abstract void init(Properties envs)
      throws InstantiationException;


}
