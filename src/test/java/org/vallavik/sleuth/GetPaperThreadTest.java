/*
 * Tests downloading papers over HTTP with GetPaperThread, using a local server started once from a
 * temporary folder that holds a user list and two VBM papers. One login made before all tests
 * gives the papers URL and key. The tests cover IDs that are found, missing or not numbers, a key
 * the server never issued, a URL that gives an error, and cancelling while nothing answers.
 */
package org.vallavik.sleuth;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.vallavik.paper2.Paper;

import com.sun.net.httpserver.HttpServer;

import standin.PaperServer;

/** downloads from the paper server stand-in */
class GetPaperThreadTest
{
  @TempDir
  static Path folder;
  static HttpServer server;
  static SleuthLogin login;

  @BeforeAll
  static void startServer() throws Exception
  {
    // One user per line, as name=password.
    Files.writeString(folder.resolve("users.txt"), "ann=secret\n");
    Files.createDirectory(folder.resolve("VBM"));
    Files.writeString(folder.resolve("VBM/1.xml"), "<Paper><Paper_ID>1</Paper_ID></Paper>");
    Files.writeString(folder.resolve("VBM/2.xml"), "<Paper><Paper_ID>2</Paper_ID></Paper>");
    server = PaperServer.start(folder);
    login = new SleuthLogin(new SleuthPrefs());
    // Shared by every test; run and the cancel test need its URL or key.
    login.negociateLogin("ann", "secret");
  }

  @AfterAll
  static void stopServer()
  {
    server.stop(0);
  }

  /**
   * Runs a VBM download with no view and waits at most 20 seconds for it to end.
   */
  static GetPaperThread run(String url, byte[] key, String... ids) throws InterruptedException
  {
    GetPaperThread t = new GetPaperThread();
    t.initThread(null, new ArrayList<>(List.of(ids)), url, "ann", key, Paper.PAPER_TYPE_ANAT);
    t.start();
    t.join(20000);
    return t;
  }

  @Test
  void downloadsPapersAndRejections() throws Exception
  {
    // 1 and 2 arrive in order; 3 gives the server's message and x fails to parse as a number. None
    // remain, since each ID got an answer.
    GetPaperThread t = run(login.getPapersURL(), login.getLoginKey(), "1", "3", "x", "2");
    assertEquals(2, t.getDocuments().size());
    assertEquals("2", t.getDocuments().get(1).getElementsByTagName("Paper_ID").item(0).getTextContent());
    assertEquals(List.of("3 not found in the VBM database",
        "java.lang.NumberFormatException: For input string: \"x\""), t.getErrors());
    assertTrue(t.getRemaining().isEmpty());
  }

  @Test
  void refusesAKeyTheServerNeverIssued() throws Exception
  {
    // The server answers a three-byte key it never issued with a message that starts with the ID.
    GetPaperThread t = run(login.getPapersURL(), new byte[] {1, 2, 3}, "1");
    assertTrue(t.getDocuments().isEmpty());
    assertEquals(List.of("1 login key not recognized, please log in again"), t.getErrors());
  }

  @Test
  void givesUpOnAServerError() throws Exception
  {
    // The server has no such path, so paper 1 can't be read and stays remaining.
    GetPaperThread t = run("http://127.0.0.1:" + PaperServer.PORT + "/missing", login.getLoginKey(), "1");
    assertEquals(List.of("java.lang.Exception: Unable to read data for paper #1"), t.getErrors());
    assertEquals(List.of("1"), t.getRemaining());
  }

  @Test
  void cancelsWhileTheServerIsDown() throws Exception
  {
    GetPaperThread t = new GetPaperThread();
    // Nothing listens one port above the server's; stopPlease after half a second must end the
    // thread within seven seconds, leaving both IDs and recording the user-cancel error.
    t.initThread(null, new ArrayList<>(List.of("1", "2")),
        "http://127.0.0.1:" + (PaperServer.PORT + 1) + "/sleuth4/get", "ann", login.getLoginKey(),
        Paper.PAPER_TYPE_ANAT);
    t.start();
    Thread.sleep(500);
    t.stopPlease();
    t.join(7000);
    assertFalse(t.isAlive());
    assertEquals(List.of("1", "2"), t.getRemaining());
    assertTrue(t.getErrors().contains(GetPaperThread.ERROR_USER_CANCEL));
  }
}
