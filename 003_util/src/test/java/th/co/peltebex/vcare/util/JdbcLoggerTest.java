package th.co.peltebex.vcare.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Properties;
import java.util.Scanner;

import javax.naming.InitialContext;

import org.h2.jdbcx.JdbcDataSource;
import org.junit.BeforeClass;
import org.junit.Test;

public class JdbcLoggerTest {

  private static final String URL = "jdbc:h2:mem:log;DB_CLOSE_DELAY=-1";
  private static Connection conn;

  @BeforeClass
  public static void createLogTable() throws Exception {
    conn = DriverManager.getConnection(URL, "sa", "secret");
    InputStream in = Logger.class.getResourceAsStream("log_table.sql");
    String ddl = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
    conn.createStatement().execute(ddl);

    JdbcDataSource ds = new JdbcDataSource();
    ds.setURL(URL);
    ds.setUser("sa");
    ds.setPassword("secret");
    new InitialContext().bind("jdbc/log", ds);
  }

  private static void assertRow(String message, String category, String level) throws Exception {
    PreparedStatement ps = conn.prepareStatement("SELECT CATEGORY, LEVEL, CREATED FROM VCARE_LOG WHERE MESSAGE = ?");
    ps.setString(1, message);
    ResultSet rs = ps.executeQuery();
    assertTrue(rs.next());
    assertEquals(category, rs.getString(1));
    assertEquals(level, rs.getString(2));
    assertTrue(Math.abs(System.currentTimeMillis() - rs.getTimestamp(3).getTime()) < 60000);
  }

  @Test
  public void jdbcLoggerInsertsARow() throws Exception {
    Logger.getLogger("jdbc").logWarning("through DriverManager");
    assertRow("through DriverManager", "crm", "Warning");
  }

  @Test
  public void dataSourceLoggerInsertsARowThroughJndi() throws Exception {
    Logger.getLogger("datasource").logError("through JNDI");
    assertRow("through JNDI", "datasource", "Error");
  }

  @Test
  public void initRefusesAMissingKeyAndAnUnknownDriver() {
    Properties init = new Properties();
    init.setProperty("driver", "no.such.Driver");
    init.setProperty("url", URL);
    init.setProperty("user", "sa");
    init.setProperty("table", "VCARE_LOG");
    try {
      new JdbcLogger().init(init);
      fail();
    } catch (InstantiationException e) {
      assertEquals("init.password is required in init-property.", e.getMessage());
    }
    init.setProperty("password", "secret");
    try {
      new JdbcLogger().init(init);
      fail();
    } catch (InstantiationException e) {
      assertEquals("Driver no.such.Driver is not found", e.getMessage());
    }
  }
}
