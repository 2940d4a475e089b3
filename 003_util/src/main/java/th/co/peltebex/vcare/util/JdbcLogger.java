/*
 * Inserts each log entry as a row of category, level name, message and timestamp into a configured
 * table, opening a new JDBC connection through DriverManager for every message and closing it in
 * finally. init demands nonblank driver, url, user, password and table, defaults the category to
 * the logger name, and loads the driver class last. SQL failures are printed, not thrown, so
 * callers never see them.
 */
package th.co.peltebex.vcare.util;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Properties;

public class JdbcLogger extends Logger {

  private static final String INSERT_LOG_FIELDS_SQL = " (CATEGORY, LEVEL, MESSAGE, CREATED) VALUES(?, ?, ?, ?)";

  protected void log(int level, String message, Date created) {
    Connection conn = null;
    try {
      conn = DriverManager.getConnection(_url, _user, _password);

      // The table name is joined into the SQL text, while the four values go in as bound
      // parameters.
      String log_prepare = "INSERT INTO "+_tablename+INSERT_LOG_FIELDS_SQL;
      PreparedStatement pstmt = conn.prepareStatement(log_prepare);

      pstmt.setString(1, _categoryname);  // Category
      pstmt.setString(2, getLevelName(level));  // Log Level
      pstmt.setString(3, message);  // Logging Message
      // Stored as a SQL timestamp of the moment logMessage took.
      pstmt.setTimestamp(4, new Timestamp(created.getTime()));  // Date Created

      pstmt.executeUpdate();

      pstmt.close();
      pstmt = null;

    }catch(Exception e) {
      e.printStackTrace();
    }finally {
      if (conn!=null) {
        try { conn.close(); }catch(Exception e) { }
      }
    }
  }

  private String _driver = null;
  private String _url = null;
  private String _user = null;
  private String _password = null;
  private String _tablename = null;
  private String _categoryname = null;

  protected void init(Properties envs)
      throws InstantiationException {
    _driver = envs.getProperty("driver");
    if (_driver==null || _driver.length()==0) throw new InstantiationException("init.driver is required in init-property.");

    _url = envs.getProperty("url");
    if (_url==null || _url.length()==0) throw new InstantiationException("init.url is required in init-property.");

    _user = envs.getProperty("user");
    if (_user==null || _user.length()==0) throw new InstantiationException("init.user is required in init-property.");

    _password = envs.getProperty("password");
    if (_password==null || _password.length()==0) throw new InstantiationException("init.password is required in init-property.");

    _tablename = envs.getProperty("table");
    if (_tablename==null || _tablename.length()==0) throw new InstantiationException("init.table is required in init-property.");

    _categoryname = envs.getProperty("category");
    // Only a missing key takes the default; an empty category stays empty.
    if (_categoryname==null) {
      _categoryname = getName();
    }

    // Loading the class lets the driver register with DriverManager; a missing class fails init
    // with InstantiationException.
    try {
      Class.forName(_driver);
    }catch(Exception e) {
      throw new InstantiationException("Driver "+_driver+" is not found");
    }

  }

}
