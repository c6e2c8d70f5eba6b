/*
 * Tests SleuthLogin against a local paper server started once from a temporary folder with two
 * users, a statistics page and a members page. The tests cover installing the trust store,
 * construction under a short java.version, sign-in and its error texts, saving and restoring a
 * login through preferences until logout, reading the statistics page, checking whether a port
 * answers, and printing a page.
 */
package org.vallavik.sleuth;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.vallavik.paper2.Paper;

import com.sun.net.httpserver.HttpServer;

import standin.PaperServer;

/** sign-in, the saved login, sign-out, statistics and pages, against the paper server stand-in */
class SleuthLoginTest
{
  @TempDir
  static Path folder;
  static HttpServer server;

  @BeforeAll
  static void startServer() throws Exception
  {
    Files.writeString(folder.resolve("users.txt"), "ann=secret\nbob=pw\n");
    // Five counts as list items, read back in this order as an int array.
    Files.writeString(folder.resolve("bmapStats.html"),
        "<ul>\n<li>Papers: 12</li>\n<li>Paradigm Classes: 3</li>\n<li>Experiments: 40</li>\n"
        + "<li>Locations: 500</li>\n<li>Subjects: 600</li>\n</ul>\n");
    Files.writeString(folder.resolve("page.html"), "members only");
    server = PaperServer.start(folder);
  }

  @AfterAll
  static void stopServer()
  {
    server.stop(0);
  }

  @Test
  void installsTheTrustStore() throws Exception
  {
    // setSSLCertificate points the javax.net.ssl trust store properties at a store that must load
    // with their password and hold exactly one entry.
    new SleuthLogin(new SleuthPrefs()).setSSLCertificate();
    KeyStore trust = KeyStore.getInstance("JKS");
    try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore")))
    {
      trust.load(in, System.getProperty("javax.net.ssl.trustStorePassword").toCharArray());
    }
    assertEquals(1, trust.size());
  }

  @Test
  void startsOnAShortJavaVersion()
  {
    String version = System.getProperty("java.version");
    // A version with no dots must not stop the constructor; finally restores the real value for
    // later tests.
    System.setProperty("java.version", "21");
    try
    {
      assertNotNull(new SleuthLogin(new SleuthPrefs()));
    }
    finally
    {
      System.setProperty("java.version", version);
    }
  }

  @Test
  void signsInOrGivesTheServersError()
  {
    SleuthLogin login = new SleuthLogin(new SleuthPrefs());
    // The server's own text for the failure is kept as the login error.
    login.negociateLogin("ann", "wrong");
    assertFalse(login.isLoggedIn());
    assertEquals("wrong password for ann", login.getLoginError());

    // An empty name gives a different error text.
    login.negociateLogin("", "secret");
    assertEquals("no user name given", login.getLoginError());

    login.negociateLogin("ann", "secret");
    assertTrue(login.isLoggedIn());
    assertEquals("ann", login.getUserName());
    // The key is 16 bytes, and a successful sign-in clears the last error.
    assertEquals(16, login.getLoginKey().length);
    assertNull(login.getLoginError());
  }

  @Test
  void keepsTheLoginUntilLogout()
  {
    SleuthPrefs prefs = new SleuthPrefs();
    // With both saves on, the sign-in stores the name and key; a new SleuthPrefs reads the same
    // user node, so a fresh SleuthLogin restores them.
    prefs.setSaveLogin(true);
    prefs.setSavePassword(true);
    SleuthLogin login = new SleuthLogin(prefs);
    login.negociateLogin("ann", "secret");

    SleuthLogin restored = new SleuthLogin(new SleuthPrefs());
    restored.loadLoginData();
    assertTrue(restored.isLoggedIn());
    assertEquals("ann", restored.getUserName());
    assertArrayEquals(login.getLoginKey(), restored.getLoginKey());

    // a login saved for another user after "save login" is turned off is not restored
    prefs.setSaveLogin(false);
    // Turning save login off removes the stored name, so bob's sign-in leaves nothing that a later
    // load accepts.
    new SleuthLogin(prefs).negociateLogin("bob", "pw");
    SleuthLogin other = new SleuthLogin(new SleuthPrefs());
    other.loadLoginData();
    assertFalse(other.isLoggedIn());

    // logout clears the saved login, so a later load finds none.
    restored.logout();
    SleuthLogin after = new SleuthLogin(new SleuthPrefs());
    after.loadLoginData();
    assertFalse(after.isLoggedIn());
  }

  @Test
  void readsTheStatisticsPage()
  {
    SleuthLogin login = new SleuthLogin(new SleuthPrefs());
    assertArrayEquals(new int[] {12, 3, 40, 500, 600}, login.getDatabaseStatistics(Paper.PAPER_TYPE_FUNC));
    // An unknown paper type gives five zeros rather than an error.
    assertArrayEquals(new int[5], login.getDatabaseStatistics(-1));
  }

  @Test
  void checksAServerAndDumpsAPage()
  {
    SleuthLogin login = new SleuthLogin(new SleuthPrefs());
    // True where the server listens and false one port above, with a timeout of 1000.
    assertTrue(login.checkHttp("127.0.0.1", PaperServer.PORT, 1000));
    assertFalse(login.checkHttp("127.0.0.1", PaperServer.PORT + 1, 1000));

    PrintStream out = System.out;
    ByteArrayOutputStream page = new ByteArrayOutputStream();
    System.setOut(new PrintStream(page));
    try
    {
      // The page text is printed to System.out with no newline added, so the captured output
      // equals the file.
      SleuthLogin.dump("http://vallavik.org/page.html");
    }
    finally
    {
      System.setOut(out);
    }
    assertEquals("members only", page.toString());
  }
}
