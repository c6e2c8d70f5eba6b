/*
 * Tests reading papers directly from the database through GetPaperThread's local mode, and
 * DBConnection's connect, dump and close. Before any test, two paper XML files go into a temporary
 * folder, which is also set as the database folder, and OracleStandIn.main loads them into
 * paper_xml_tbl of the vbm schema.
 */
package org.vallavik.sleuth;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.vallavik.paper2.Paper;
import org.vallavik.paperio.sql.DBConnection;

import standin.OracleStandIn;

/** papers read straight from the database, and DBConnection, on the Oracle stand-in */
class DatabaseTest
{
  @TempDir
  static Path folder;

  @BeforeAll
  static void putPapers() throws Exception
  {
    // Must be set before main connects, so the database files are made inside the temporary
    // folder.
    System.setProperty("oracle.standin.dir", folder.toString());
    Files.writeString(folder.resolve("1.xml"), "<Paper><Paper_ID>1</Paper_ID></Paper>");
    Files.writeString(folder.resolve("2.xml"), "<Paper><Paper_ID>2</Paper_ID></Paper>");
    OracleStandIn.main(new String[] {
        "jdbc:oracle:thin:vbm/PASSWORD@//db2.example:1521/service2.example", folder.toString()});
  }

  @Test
  void readsPapersFromTheVbmSchema() throws Exception
  {
    GetPaperThread t = new GetPaperThread();
    // Paper 3 has no file, so it gives an error and stays remaining while 1 and 2 are read; a null
    // view means no window is updated.
    t.initLocalThread(null, new ArrayList<>(List.of("1", "3", "2")), Paper.PAPER_TYPE_ANAT);
    t.start();
    // The timeout keeps a hung thread from blocking the test run; the asserts then fail instead.
    t.join(20000);
    assertEquals(2, t.getDocuments().size());
    assertEquals(List.of("java.lang.Exception: Unable to read data for paper #3"), t.getErrors());
    assertEquals(List.of("3"), t.getRemaining());

    // the resting schema has no paper table
    t = new GetPaperThread();
    // The resting type reads another schema, so even paper 1 fails and stays remaining.
    t.initLocalThread(null, new ArrayList<>(List.of("1")), Paper.PAPER_TYPE_REST);
    t.start();
    t.join(20000);
    assertEquals(List.of("java.lang.Exception: Unable to read data for paper #1"), t.getErrors());
    assertEquals(List.of("1"), t.getRemaining());
  }

  @Test
  void connectsDumpsAndCloses() throws Exception
  {
    DBConnection db = new DBConnection();
    // The table created next lives in the database this connection opens.
    assertTrue(db.connectToVallaVik());
    db.getConnection().createStatement().execute("create table people (id number, name varchar(20))");
    PreparedStatement insert = db.getConnection().prepareStatement("insert into people values (?, ?)");
    insert.setInt(1, 1);
    insert.setString(2, "ann");
    insert.executeUpdate();

    PrintStream out = System.out;
    ByteArrayOutputStream dump = new ByteArrayOutputStream();
    System.setOut(new PrintStream(dump));
    try
    {
      db.dumpResultSet(db.getConnection().createStatement().executeQuery("select * from people"));
    }
    finally
    {
      System.setOut(out);
    }
    // Column names are printed run together on one line, then each row's values, each followed by
    // a tab.
    assertEquals("IDNAME\n1\tann\t\n", dump.toString());

    // closeConnection reports true, and the connection it held then reports itself closed.
    assertTrue(db.closeConnection());
    assertTrue(db.getConnection().isClosed());
  }
}
