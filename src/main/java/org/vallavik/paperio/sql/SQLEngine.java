package org.vallavik.paperio.sql;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/** runs one query on a connection */
public class SQLEngine
{
  private Connection c;
  private String sql;
  private Statement statement;
  private ResultSet rs;

  public SQLEngine(Connection c, String sql)
  {
    this.c = c;
    this.sql = sql;
  }

  public void doQuery()
  {
    try
    {
      statement = c.createStatement();
      rs = statement.executeQuery(sql);
    }
    catch (SQLException | NullPointerException e) // no connection gives a NullPointerException
    {
      System.err.println("SQLEngine.doQuery: " + e.getMessage());
    }
  }

  /** the result of doQuery, or null if it failed */
  public ResultSet getResultSet()
  {
    return rs;
  }

  /** frees what doQuery opened */
  public void doClose()
  {
    try
    {
      if (statement != null)
        statement.close(); // closes rs too
    }
    catch (SQLException e)
    {
      System.err.println("SQLEngine.doClose: " + e.getMessage());
    }
  }
}
