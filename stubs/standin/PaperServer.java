/*
 * Stand-in for the paper server, which can't be had here: a small HTTP server on
 * 127.0.0.1:7101 that serves the folder named on its command line.
 *   users.txt              name=password lines: the users that may sign in
 *   <Database>/<ID>.xml    one paper of the database VBM, Functional or Resting
 *   any other file         served at its own path (the statistics pages, ...)
 * /sleuth4/login signs a user in and answers a random key; /sleuth4/get answers a paper to a
 * key that it issued. Requests are the program's XML documents, written with writeUTF.
 */
package standin;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.vallavik.paperio.PaperXML;
import org.w3c.dom.Document;

public class PaperServer
{
  public static final int PORT = 7101;

  private final Path folder;
  /** issued keys (Base64) and the user that each was issued to */
  private final Map<String, String> keys = new ConcurrentHashMap<>();
  private final SecureRandom random = new SecureRandom();

  private PaperServer(Path folder)
  {
    this.folder = folder.toAbsolutePath().normalize();
  }

  public static void main(String[] args) throws IOException
  {
    start(Path.of(args[0]));
    System.out.println("paper server stand-in on http://127.0.0.1:" + PORT + "/ serving " + args[0]);
  }

  public static HttpServer start(Path folder) throws IOException
  {
    PaperServer s = new PaperServer(folder);
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
    server.createContext("/sleuth4/login", s::login);
    server.createContext("/sleuth4/get", s::get);
    server.createContext("/", s::file);
    server.start();
    return server;
  }

  private void login(HttpExchange ex) throws IOException
  {
    Document request = read(ex);
    String name = text(request, "Name");
    String password = text(request, "Password");
    Properties users = new Properties();
    try (InputStream in = Files.newInputStream(folder.resolve("users.txt")))
    {
      users.load(in);
    }
    String reply;
    if (name == null || name.isEmpty())
      reply = "<Name>no user name given</Name>";
    else if (!users.containsKey(name))
      reply = "<Name>unknown user " + escape(name) + "</Name>";
    else if (!users.getProperty(name).equals(password))
      reply = "<Name>wrong password for " + escape(name) + "</Name>";
    else
    {
      byte[] key = new byte[16];
      random.nextBytes(key);
      String k = Base64.getEncoder().encodeToString(key);
      keys.put(k, name);
      reply = "<Name>" + escape(name) + "</Name><Key>" + k + "</Key>";
    }
    send(ex, document("Login", reply));
  }

  private void get(HttpExchange ex) throws IOException
  {
    Document request = read(ex);
    String key = text(request, "Key");
    String database = text(request, "Database");
    Path paper = inFolder(database + "/" + text(request, "ID") + ".xml");
    if (key == null || !keys.getOrDefault(key, "").equals(text(request, "Name")))
      send(ex, document("Result", "<Message>login key not recognized, please log in again</Message>"));
    else if (paper == null)
      send(ex, document("PaperRequest", "<Message>not found in the " + escape(database) + " database</Message>"));
    else
      send(ex, Files.readAllBytes(paper));
  }

  /** the folder's file at path, or null if there is none */
  private Path inFolder(String path)
  {
    Path p = folder.resolve(path).normalize();
    return p.startsWith(folder) && Files.isRegularFile(p) ? p : null;
  }

  private void file(HttpExchange ex) throws IOException
  {
    Path p = inFolder(ex.getRequestURI().getPath().substring(1));
    if (p == null)
    {
      ex.sendResponseHeaders(404, -1);
      ex.close();
      return;
    }
    send(ex, Files.readAllBytes(p));
  }

  static Document read(HttpExchange ex) throws IOException
  {
    return new PaperXML().parse(new DataInputStream(ex.getRequestBody()).readUTF());
  }

  static String text(Document doc, String tag)
  {
    var list = doc.getElementsByTagName(tag);
    return list.getLength() == 0 ? null : list.item(0).getTextContent();
  }

  static String escape(String s)
  {
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
  }

  static byte[] document(String root, String body)
  {
    return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><!DOCTYPE " + root
        + " SYSTEM \"http://vallavik.org/DTDs/" + root + ".dtd\"><" + root + ">" + body
        + "</" + root + ">").getBytes(StandardCharsets.UTF_8);
  }

  static void send(HttpExchange ex, byte[] body) throws IOException
  {
    ex.sendResponseHeaders(200, body.length);
    ex.getResponseBody().write(body);
    ex.close();
  }
}
