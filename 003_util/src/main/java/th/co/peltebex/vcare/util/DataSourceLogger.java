/*
 * Writes each log entry as a table row through a DataSource found by its JNDI name on every call.
 * A fresh InitialContext and connection are opened for each message and both are closed in
 * finally. init requires datasource and table, and takes the category from the logger name when
 * that key is absent. Failures are printed to standard error and never reach the caller.
 */
package th.co.peltebex.vcare.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.sql.DataSource;

public class DataSourceLogger extends Logger {

  private static final String INSERT_LOG_FIELDS_SQL = " (CATEGORY, LEVEL, MESSAGE, CREATED) VALUES (?, ?, ?, ?)";


  protected void log(int level, String message, Date created) {
    Connection conn = null;
    Context ctx = null;
    try {

      ctx = new InitialContext();
      // The lookup repeats for every message, so no DataSource is held between calls.
      DataSource ds = (DataSource)ctx.lookup(_datasource);
      conn = ds.getConnection();

      // The table name is joined into the SQL text; only the four values go in as bound
      // parameters.
      String log_prepare = "INSERT INTO "+_tablename+INSERT_LOG_FIELDS_SQL;
      PreparedStatement pstmt = conn.prepareStatement(log_prepare);

      pstmt.setString(1, _categoryname);  // Category
      pstmt.setString(2, getLevelName(level));  // Log Level
      pstmt.setString(3, message);  // Logging Message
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
      if (ctx!=null) {
        try { ctx.close(); }catch(Exception e) {}
      }
    }
  }

  private String _datasource = null;
  private String _tablename = null;
  private String _categoryname = null;

  protected void init(Properties envs)
      throws InstantiationException {
    _datasource = envs.getProperty("datasource");
    if (_datasource==null || _datasource.length()==0) throw new InstantiationException("init.datasource is required in init-property.");

    _tablename = envs.getProperty("table");
    if (_tablename==null || _tablename.length()==0) throw new InstantiationException("init.table is required in init-property.");

    _categoryname = envs.getProperty("category");
    // Only an absent key falls back to getName; an empty value is kept as it is.
    if (_categoryname==null) {
      _categoryname = getName();
    }

  }
}
