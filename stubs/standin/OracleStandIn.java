/*
 * Stand-in for the Oracle database servers, which can't be had here: a JDBC driver for
 * jdbc:oracle:thin: URLs that hands on to H2 in Oracle mode, one H2 database per host and user of
 * the URL, kept in files under the folder named by -Doracle.standin.dir (target/oracle-standin
 * when not set). DriverManager finds it through META-INF/services/java.sql.Driver; the real
 * Oracle driver, tried first, fails at once on the .example hosts.
 * Its main puts the papers of a folder (<ID>.xml files) into paper_xml_tbl of a connect string.
 */
package standin;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Logger;

public class OracleStandIn implements Driver
{
  private static final String PREFIX = "jdbc:oracle:thin:";

  static
  {
    try
    {
      DriverManager.registerDriver(new OracleStandIn());
    }
    catch (SQLException e)
    {
      throw new ExceptionInInitializerError(e);
    }
  }

  public static void main(String[] args) throws Exception
  {
    try (Connection c = DriverManager.getConnection(args[0]); Statement s = c.createStatement())
    {
      s.execute("create table if not exists paper_xml_tbl (paper_id number primary key, xml clob)");
      PreparedStatement put = c.prepareStatement("merge into paper_xml_tbl key (paper_id) values (?, ?)");
      for (File f : new File(args[1]).listFiles((dir, name) -> name.endsWith(".xml")))
      {
        put.setInt(1, Integer.parseInt(f.getName().replace(".xml", "")));
        put.setString(2, Files.readString(f.toPath()));
        put.executeUpdate();
        System.out.println("paper_xml_tbl: put " + f);
      }
    }
  }

  @Override
  public boolean acceptsURL(String url)
  {
    return url != null && url.startsWith(PREFIX);
  }

  /** url: jdbc:oracle:thin:user/password@host:port:sid or ...@//host:port/service */
  @Override
  public Connection connect(String url, Properties info) throws SQLException
  {
    if (!acceptsURL(url))
      return null;
    String user = url.substring(PREFIX.length(), url.indexOf('/', PREFIX.length()));
    String host = url.substring(url.indexOf('@') + 1).replaceFirst("^//", "").split(":")[0];
    File db = new File(new File(System.getProperty("oracle.standin.dir", "target/oracle-standin"), host), user);
    return DriverManager.getConnection("jdbc:h2:file:" + db.getAbsolutePath() + ";MODE=Oracle", "sa", "");
  }

  @Override
  public DriverPropertyInfo[] getPropertyInfo(String url, Properties info)
  {
    return new DriverPropertyInfo[0];
  }

  @Override
  public int getMajorVersion()
  {
    return 1;
  }

  @Override
  public int getMinorVersion()
  {
    return 0;
  }

  @Override
  public boolean jdbcCompliant()
  {
    return false;
  }

  @Override
  public Logger getParentLogger() throws SQLFeatureNotSupportedException
  {
    throw new SQLFeatureNotSupportedException();
  }
}
