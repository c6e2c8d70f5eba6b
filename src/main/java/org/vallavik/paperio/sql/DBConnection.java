package org.vallavik.paperio.sql;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Properties;

import oracle.jdbc.driver.OracleDriver;

/** A class for connecting to an Oracle Database server.
**  This class supports the connection to the defined
**  VallaVik databases.
**/

public class DBConnection
{

  /** The default connection URL.  Uses the the vallavik schema owner. **/
  private String masterURL = "jdbc:oracle:thin:vallavik/PASSWORD@db1.example:1521:vallavik";
  private String vallavikConnectString = "jdbc:oracle:thin:vallavik/PASSWORD@db1.example:1521:vallavik";
  private String bmapConnectString = "jdbc:oracle:thin:bmap/PASSWORD@db1.example:1521:vallavik";
  private String restingConnectString = "jdbc:oracle:thin:resting/PASSWORD@db1.example:1521:vallavik";
  private String vbmConnectString = "jdbc:oracle:thin:vbm/PASSWORD@db1.example:1521:vbmdb"; // vbm database
  private String vbmSchemaConnectString = "jdbc:oracle:thin:vbm/PASSWORD@db1.example:1521:vallavik"; // vbm schema in the vallavik database
  
  /**
   * These use the "//host:port/service" form, which names a database service rather than a SID.
   */
  private String taccBmapConnectString = "jdbc:oracle:thin:bmap/PASSWORD@//db2.example:1521/service2.example";
  private String taccVbmConnectString = "jdbc:oracle:thin:vbm/PASSWORD@//db2.example:1521/service2.example";
  private String taccVallavikConnectString = "jdbc:oracle:thin:vallavik/PASSWORD@//db2.example:1521/service2.example";
  private String taccRestingConnectString = "jdbc:oracle:thin:resting/PASSWORD@//db2.example:1521/service2.example";
  private String devBmapConnectString = "jdbc:oracle:thin:bmap/PASSWORD@//db3.example:1523/service3.example";
  private String devVbmConnectString = "jdbc:oracle:thin:vbm/PASSWORD@//db3.example:1523/service3.example";
  private String devVallavikConnectString = "jdbc:oracle:thin:vallavik/PASSWORD@//db3.example:1523/service3.example";
  private String devRestingConnectString = "jdbc:oracle:thin:resting/PASSWORD@//db3.example:1523/service3.example";
  
  /** The a variable to hold error messages **/
  public String error = "";

  /** The actual connection */
  private Connection c;
  /** A boolean indicating if the database server is connected **/
  public boolean isConnected;

  private Properties props = null;

  /** A get call to return the connection **/
  public Connection getConnection ()
  {
    return c;
  }

  /** A general open call to connect to a database with the defined
  **** default master URL
  ****/
  public boolean openConnection ()
  {

    // An empty master URL falls back to the vallavik schema string.
    if (masterURL.equals(""))
    {
      masterURL = vallavikConnectString;
    }

    isConnected = dbConnect(masterURL);

    return isConnected;
  }

  /** A general connection code that accepts a string with the connection
  **  string for a provided database
  **/
  public boolean dbConnect(String dbURL)
      {
    try {
      // DriverManager needs a registered Oracle driver before it can resolve a jdbc:oracle URL in
      // getConnection.
      DriverManager.registerDriver(new OracleDriver());
      // Properties set through setProperties go to the driver along with the URL. Without them,
      // the URL alone carries the user and password.
      if ( props != null )
      {
        c = DriverManager.getConnection(dbURL, props);
      }
      else
        c = DriverManager.getConnection(dbURL);

      return true;
    }
    catch (Exception e)
    {
      // On failure, c keeps whatever value it had before, error holds the message, and the method
      // returns false.
      error = e.getMessage();

      System.err.println("dbConnect Exception getMessage() = " + error);
      e.printStackTrace();
      return false;
    }
  }

  /** A method call to connect to the vallavik schema **/
  public boolean connectToVallaVik()
  {
    // Each connect method overwrites c, so callers close any earlier connection first.
    isConnected = dbConnect(vallavikConnectString);
    return isConnected;
  }

  /** A method call to connect to the bmap scheme **/
  public boolean connectToBMap()
  {
    isConnected = dbConnect(bmapConnectString);
    return isConnected;
  }

  /** A method call to connect to the Tacc bmap schema **/
  public boolean connectToTaccBMap()
  {
    isConnected = dbConnect(taccBmapConnectString);
    return isConnected;
  }

  /** A method call to connect to the Tacc VBM schema **/
  public boolean connectToTaccVbm()
  {
    isConnected = dbConnect(taccVbmConnectString);
    return isConnected;
  }

  /** A method call to connect to the development bmap schema **/
  public boolean connectToDevBMap()
  {
    isConnected = dbConnect(devBmapConnectString);
    return isConnected;
  }

  /** A method call to connect to the development VBM schema **/
  public boolean connectToDevVbm()
  {
    isConnected = dbConnect(devVbmConnectString);
    return isConnected;
  }

  /** A method call to connect to the VBM schema **/
  public boolean connectToVBM()
  {
    isConnected = dbConnect(vbmConnectString);
    return isConnected;
  }

  /** A method call to connect to the VBM database schema that is managed by vallavik **/
  public boolean connectToVBMSchema()
  {
    isConnected = dbConnect(vbmSchemaConnectString);
    return isConnected;
  }

  /** A method called to close the existing connection **/
  public boolean closeConnection()
       {
    try {
      // Throws NullPointerException if no connection was ever opened, because only SQLException is
      // caught. isConnected is left unchanged here.
      c.close();
      return true;
    }
    catch (SQLException e)
    {
      error = e.getMessage();
      return false;
    }
  }

  /** A general method to dump a result set to std out **/
  public void dumpResultSet(ResultSet r)       {
    try {
      ResultSetMetaData rsmd = r.getMetaData();
      // JDBC columns are 1-based. Column names are printed back to back, while row values below
      // are followed by tabs.
      for (int j=1; j <= rsmd.getColumnCount(); j++)
      {
        System.out.print(rsmd.getColumnName(j));
      }
      System.out.print("\n");
      while (r.next())
      {
        for (int i=1; i<= rsmd.getColumnCount(); i++)
        {
          System.out.print(r.getString(i) + "\t");
        }
        System.out.print("\n");
      }
    }
    catch (Exception e)
    {
      System.out.println("** Error getting MetaData or getting ResultSet data. **");
      e.printStackTrace();
      error = e.getMessage();
    }

  }

  /**
   * The object is kept by reference and used on the next dbConnect. Passing null brings back the
   * URL-only connect.
   */
  public void setProperties (Properties prop)
       {
    props = prop;
  }


  public boolean connectToResting()
  {
    isConnected = dbConnect(restingConnectString);
    return isConnected;
  }

  public boolean connectToTaccResting()
  {
    isConnected = dbConnect(taccRestingConnectString);
    return isConnected;
  }

  public boolean connectToDevResting()
  {
    isConnected = dbConnect(devRestingConnectString);
    return isConnected;
  }
}
