package org.vallavik.sleuth;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.Random;

import org.vallavik.login.EncryptionUtility;
import org.vallavik.login.LoginResult;
import org.vallavik.paper2.Paper;
import org.vallavik.paperio.LoginXML;
import org.vallavik.util.Base64;
import org.vallavik.util.ByteConverter;
import org.vallavik.util.FileIO;
import org.vallavik.util.StringUtilities;
import org.w3c.dom.Document;

public class SleuthLogin
{
 // strings for servlet connections
  public static final String CONTENT_OCTET = "application/octet-stream";

  private static float jvm = 0;
  private static int connectTimeout = 5000;
  private static int readTimeout_Little = 10000;
  private static int readTimeout_Big = 1500000; // 25 min

  private String statPageFunc = "http://vallavik.org/bmapStats.html";
  private String statPageVBM = "http://vallavik.org/vbmStats.html";
  private String statPageRest = "http://vallavik.org/restStats.html";

  // letters ordered by their frequency in English text
  private char[] freq1 = {'e','t','a','o','n','s','r','h','l','d'};
  private char[] freq2 = {'c','u','m','f','p','g','w','y','b','v',
                          'k','x','j','q','z'};

  private LoginXML loginXML;
  private LoginResult loginResult;
  private String loginError = null;
  private String userName = null;
  private SleuthPrefs prefs;

  private boolean debug = false;
  private boolean ssl = true;

  public SleuthLogin(SleuthPrefs prefs)
  {
    this.prefs = prefs;

    loginXML = new LoginXML(null);

    String s = System.getProperty("java.version");
    jvm = Float.parseFloat(s.substring(0,Math.min(3,s.length())));
  }

  /** no longer changes the paths
    */
  public void setPaths()
  {
    System.err.println("SleuthLogin.setPaths - no longer changes paths");
  }

  /** checks to see if we can connect to the URL before trying to - this allows
    * us to deal more gracefully with server issues
    */
  public boolean checkHttp(String hostName,int port,int timeout)
  {
    try
    {
      URL url = new URL("http",hostName,port,"");
      URLConnection connection = url.openConnection();
      if(jvm>=1.5)
      {
        connection.setConnectTimeout(timeout);
        connection.setReadTimeout(timeout);
      }
      connection.setDoOutput(true);
      connection.getOutputStream();
      return true;
    }
    catch(IOException e)
    {
      System.out.println("unable to connect to http://"+hostName+":"+port);
      return false;
    }
  }


  /** test of password protection
    */
  public static void dump(String URLName)
  {
    try
    {
      URL u = new URL(URLName);
      HttpURLConnection con =
        (HttpURLConnection)u.openConnection();
      byte[] b = "mydomain\\MYUSER:MYPASSWORD".getBytes();
      String pw = Base64.encodeBytes(b);
      con.setRequestProperty("Proxy-Authorization", "Basic " + pw);
      DataInputStream di = new DataInputStream(con.getInputStream());
      b = new byte[1];
      while (-1 != di.read(b, 0, 1))
      {
        System.out.print(new String(b));
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  public static String debugStream(InputStream stream)
  {
    try
    {
      BufferedInputStream buffered = new BufferedInputStream(stream);
      return debugStream(buffered);
    }
    catch(Exception e)
    {
      e.printStackTrace();
      return null;
    }
  }

  public static String debugStream(BufferedInputStream stream)
  {
    int bytePeekSize = 10000;
    return debugStream(stream,bytePeekSize);
  }

  public static String debugStream(BufferedInputStream stream,int peekSize)
  {
    try
    {
      stream.mark(peekSize);
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }

    StringBuffer sb = new StringBuffer();

    byte[] b = new byte[1];
    int i=0;
    while(i<peekSize)
    {
      try
      {
        int count = stream.read(b);
        if(count>0)
        {
          sb.append(ByteConverter.getChar(b[0]));
          i++;
          continue;
        }
      }
      catch(Exception e)
      {
        e.printStackTrace();
      }
      break;
    }

    try
    {
      stream.reset();
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }

    return sb.toString();
  }


  /** replaces the SSL software security certificate with the correct
    * certificate
    */
  public void setSSLCertificate()
  {
    setSSLCertificate(this);
  }

  public static void setSSLCertificate(Object obj)
  {
  // the trust store is a Java KeyStore (JKS) file
  // the JKS files have a passphrase that must be given before they can
  // be used - this function sends that String
    String certName = "biad15_2025_trust1.jks";
    String passphrase = "TRUSTSTORE_PASSWORD";
    File cert;

    BufferedInputStream buffered = FileIO.openStream(obj,certName);

    // copy the contents of the certificate to a temp file
    try
    {
      cert = File.createTempFile("SleuthSSL-",".cer");
      // delete the file when sleuth closes
      cert.deleteOnExit();
      // now copy the data to a file
      FileOutputStream out = new FileOutputStream(cert);
      int size = 1024;
      byte[] bytes = new byte[size];
      int read;
      do
      {
        read = buffered.read(bytes);
        if(read>0)
          out.write(bytes,0,read);
      }while(read!=-1);
      out.close();
    }
    catch(Exception e)
    {
      e.printStackTrace();
      cert = null;
    }

    // reset the installed certificate
    if(cert!=null)
    {
      System.setProperty("javax.net.ssl.trustStore",cert.getAbsolutePath());
      System.setProperty("javax.net.ssl.trustStorePassword",passphrase);
    }
  }


/// Servlet IO stuff

  /** returns a connection that will have a longer time out for reading (used when downloading a lot of data)
    * @param http The URL (as a String) to be used for the connection
    * @return a valid URLConnection
    * @exception IOException If anything goes wrong while forming the connection
    */
  public static URLConnection getSlowServletConnection(String http) throws IOException
  {
    return getServletConnection(http,SleuthLogin.CONTENT_OCTET,readTimeout_Big);
  }

  /** returns a connection that will have a shorter read timeout (used by things such as login that should be quick)
    * @param http The URL (as a String) to be used for the connection
    * @return a valid URLConnection
    * @exception IOException If anything goes wrong while forming the connection
    */
  public static URLConnection getQuickServletConnection(String http) throws IOException
  {
    return getServletConnection(http,SleuthLogin.CONTENT_OCTET,readTimeout_Little);
  }

  public static HttpURLConnection getQuickHttpServletConnection(String http) throws IOException
  {
    return getHttpServletConnection(http,SleuthLogin.CONTENT_OCTET,readTimeout_Little);
  }

  // common calls
  private static URLConnection getServletConnection(String http,String content,
                                             int readTimeout) throws IOException
  {
    URL url = new URL(http);
    URLConnection con = url.openConnection();
    con.setRequestProperty("content-type",content);
    if(jvm>=1.5F)
    {
      con.setConnectTimeout(connectTimeout);
      con.setReadTimeout(readTimeout);
    }
    con.setDoInput(true);
    con.setDoOutput( true );
    return con;
  }

  private static HttpURLConnection getHttpServletConnection(String http,String content,
                                             int readTimeout) throws IOException
  {
    URL url = new URL(http);
    HttpURLConnection con = (HttpURLConnection)url.openConnection();
    con.setRequestProperty("content-type",content);
    con.setRequestMethod("POST");
    con.setInstanceFollowRedirects(false);
    if(jvm>=1.5F)
    {
      con.setConnectTimeout(connectTimeout);
      con.setReadTimeout(readTimeout);
    }
    con.setDoInput(true);
    con.setDoOutput( true );
    return con;
  }



/// database statistics


  // return: nPapers, nParadigmClasses, nExperiments, nLocations, nSubjects
   public int[] getDatabaseStatistics(int paperType)
   {
     int[] stats = new int[5];
     Arrays.fill(stats,0);
     String url;

     if(paperType==Paper.PAPER_TYPE_ANAT)
       url = statPageVBM;
     else if(paperType==Paper.PAPER_TYPE_FUNC)
       url = statPageFunc;
     else if(paperType==Paper.PAPER_TYPE_REST)
       url = statPageRest;
     else
     {
       System.err.println("SleuthLogin.getDatabaseStatistics - unrecognized paper type "+paperType);
       return stats;
     }

     String [] s = StringUtilities.readOnlineString(url,20);

     for(int i=0; i<s.length; i++)
     {
       if(s[i]!=null)
       {
         int start = s[i].lastIndexOf(": ");
         int stop = s[i].lastIndexOf("</li>");
         if(start!=-1 && stop!=-1)
         {
           String temp = s[i].substring(start+2,stop);
           int count = Integer.parseInt(temp);
           if(s[i].indexOf("Papers")>0)
             stats[0] = count;
           if(s[i].indexOf("Paradigm Classes")>0)
             stats[1] = count;
           if(s[i].indexOf("Experiments")>0)
             stats[2] = count;
           if(s[i].indexOf("Locations")>0)
             stats[3] = count;
           if(s[i].indexOf("Subjects")>0)
             stats[4] = count;
         }
       }
     }
     return stats;
   }


///// login

  public void negociateLogin(String user_name, String password)
  {
    byte[] key = getLoginKey(user_name,password);
    if(key==null) // not logged in
    {
      userName = null;
      loginResult = null;
      return;
    }
    // else
    userName = user_name;
    loginError = null;

    if(loginResult==null)
      loginResult = new LoginResult();
    loginResult.setKey(key);
    loginResult.setSearchURL(getSearchURL());
    loginResult.setGetURL(getPapersURL());

    saveLoginData();
    if(prefs.getSaveLogin())
      prefs.setLoginName(user_name);
    prefs.setLoginDate(System.currentTimeMillis());
  }

  /** returns the login key from the server
    * saves the error message in loginError if there is an error
    */
  private byte[] getLoginKey(String user_name,String password)
  {
    String loginServlet;

    if(SleuthFrame.forceAngelasMac)
      loginServlet = "http://127.0.0.1:7101/sleuth4/login";
    else
      loginServlet = getLoginURL();

    HttpURLConnection connection;

    try{connection = getQuickHttpServletConnection(loginServlet);}
    catch(Exception e)
    {
      loginError = "could not connect to server";
      System.out.println("ServletIO.negociate: opening connection");
      if(debug) System.err.println("ServletIO.negociate: opening connection:"+e.getMessage());
      e.printStackTrace();
      return null;
    }

    Document login = loginXML.newDocument();
    loginXML.setLogin(login,user_name,password);

    try
    {
      DataOutputStream dataOut = new DataOutputStream(connection.getOutputStream());
      dataOut.writeUTF(loginXML.toString(login)); // send request
      dataOut.flush();
      dataOut.close();
    }
    catch(Exception e)
    {
      loginError = "could not send login to server";
      if(debug) System.err.println("getLoginKey sending login info:"+e.getMessage());
      System.out.println("ServletIO.negociate: sending login info");
      e.printStackTrace();
      return null;
    }

    Document response;
    try{ response = loginXML.parse(connection.getInputStream()); } //response
    catch(Exception e)
    {
      System.out.println("ServletIO.negociate: receiving login response");
      e.printStackTrace();
      response = null;
    }

    if(response==null)
    {
      loginError = "invalid response from server";
      return null;
    }

    // check response
    String name = loginXML.getLoginName(response);
    byte[] key = loginXML.getLoginKey(response);
    if(key==null || key.length==0)
    {
      if(name==null)
        loginError = "mysterious error on server";
      else
        loginError = name;

      return null;
    }
    // else
    return key;
  }


  /* stores the encrypted login data in the preferences
   *    - the encrypted byte[]s are stored together
   *    - their lengths are stored as letter strings, each ending in a delimiter letter
   */
  public void saveLoginData()
  {
    if(loginResult==null)
      return;

    if(prefs.getSavePassword())
      saveLoginData(loginResult);
  }

  /* finds the common section between searchURL and papersURL
   *  and combines those four byte[]s
   */
  private void saveLoginData(LoginResult r)
  {
  // key is the user name plus a fixed phrase
    byte[] prefKey = (userName+"i don't know what key to use, but I'm going to try using a longer one").getBytes();


    String searchPath = r.getSearchURL();
    String papersPath = r.getGetURL();
    String same = "";
    for(int i=0; i<papersPath.length() && i<searchPath.length(); i++)
    {
      if(papersPath.charAt(i)==searchPath.charAt(i))
        same += papersPath.charAt(i);
      else
        break;
    }

    searchPath = searchPath.substring(same.length(),searchPath.length());
    papersPath = papersPath.substring(same.length(),papersPath.length());

    EncryptionUtility eu = new EncryptionUtility();
    byte[] enKey = eu.encrypt(r.getKey(),prefKey);
    byte[] enSame = eu.encrypt(same.getBytes(),prefKey);
    byte[] enSearch = eu.encrypt(searchPath.getBytes(),prefKey);
    byte[] enPapers = eu.encrypt(papersPath.getBytes(),prefKey);

    // combine all four bytes
    int nKey = enKey.length;
    int nSame = enSame.length;
    int nSearch = enSearch.length;
    int nPapers = enPapers.length;
    int total = nKey+nSame+nSearch+nPapers;
    int off=0;
    byte[] big = new byte[total];
    for(int i=0; i<nSame; i++)
      big[off+i] = enSame[i];
    off += nSame;
    for(int i=0; i<nKey; i++)
      big[off+i] = enKey[i];
    off += nKey;
    for(int i=0; i<nSearch; i++)
      big[off+i] = enSearch[i];
    off += nSearch;
    for(int i=0; i<nPapers; i++)
      big[off+i] = enPapers[i];
    off += nPapers;

    // save all of the byte[]s
    prefs.setLoginData(big);

    // save sizes as a String
    String sKey = "";
    int i;
    while(nKey>0)
    {
      i = nKey%10;
      nKey -= i;
      nKey /= 10;
      sKey = getLetter(i) + sKey;
    }
    sKey = sKey + getLetter(-40); // delimiter

    String sSame = "";
    while(nSame>0)
    {
      i = nSame%10;
      nSame -= i;
      nSame /= 10;
      sSame = getLetter(i) + sSame;
    }
    sSame = sSame + getLetter(-30); // delimiter

    String sSearch = "";
    while(nSearch>0)
    {
      i = nSearch%10;
      nSearch -= i;
      nSearch /= 10;
      sSearch = getLetter(i) + sSearch;
    }
    sSearch = sSearch + getLetter(-20); // delimiter

    String sPapers = "";
    while(nPapers>0)
    {
      i = nPapers%10;
      nPapers -= i;
      nPapers /= 10;
      sPapers = getLetter(i) + sPapers;
    }
    sPapers = sPapers + getLetter(-10); // delimiter

    prefs.setLoginKey(sSame+sKey+sSearch+sPapers);
  }

  public void loadLoginData()
  {
    loginResult = null;
    userName = prefs.getLoginName();
    if(userName==null || userName.equals(""))
      return;

    // get the current data
    String key = prefs.getLoginKey();
    byte[] all = prefs.getLoginData();
    if(key==null || all==null)
      return;

    // translate the key into the size of the byte
    // expecting the size of the byte[]s in the following order:
    //    same, key, search, papers
    // the length of the Strings for separating the adjacent byte[]s
    int[] sizes = new int[4];
    try
    {
      String temp = "";
      int i,j,index=0;
      for(i=0; i<key.length(); i++)
      {
        j = getNumber(key.charAt(i));
        if(j<0) // delimiter
        {
          sizes[index++] = Integer.parseInt(temp);
          temp = "";
        }
        else
          temp += j;
      }
    }
    catch(Exception e)
    {
      return;
    }

    // check the size
    int total = 0;
    for(int i=0; i<4; i++)
      total += sizes[i];
    if(total!=all.length)
      return;

    // separate the all byte[] into the individual byte[]s
    byte[] enSame = new byte[sizes[0]];
    byte[] enKey = new byte[sizes[1]];
    byte[] enSearch = new byte[sizes[2]];
    byte[] enPapers = new byte[sizes[3]];
    int off = 0;
    for(int i=0; i<sizes[0]; i++)
      enSame[i] = all[off+i];
    off += sizes[0];
    for(int i=0; i<sizes[1]; i++)
      enKey[i] = all[off+i];
    off += sizes[1];
    for(int i=0; i<sizes[2]; i++)
      enSearch[i] = all[off+i];
    off += sizes[2];
    for(int i=0; i<sizes[3]; i++)
      enPapers[i] = all[off+i];
    off += sizes[3];

    // setup keys
    byte[] prefKey = (userName+"i don't know what key to use, but I'm going to try using a longer one").getBytes();
    EncryptionUtility eu = new EncryptionUtility();
    byte[] deKey = eu.decrypt(enKey,prefKey);
    byte[] deSame = eu.decrypt(enSame,prefKey);
    byte[] deSearch = eu.decrypt(enSearch,prefKey);
    byte[] dePaper = eu.decrypt(enPapers,prefKey);

    String sameURL = new String(deSame);
    String searchURL = sameURL + (new String(deSearch));
    String papersURL = sameURL + (new String(dePaper));

    loginResult = new LoginResult();
    loginResult.setKey(deKey);
    loginResult.setSearchURL(searchURL);
    loginResult.setGetURL(papersURL);
    loginError = null;
  }

  /* get a letter based on the frequency of a letter in a typical
   * English word
   */
  private char getLetter(int i)
  {
    if(i>=0 && i<=9)
      return freq1[i];
    // else
    Random r = new Random(System.currentTimeMillis()+i);
    int j = r.nextInt(15);
    return freq2[j];
  }
  /* converts a letter to parsing information
   */
  private int getNumber(char c)
  {
    for(int i=0; i<10; i++)
      if(freq1[i]==c)
        return i;
    return -1;
  }


  /** returns true if the user is logged in, false otherwise */
  public boolean isLoggedIn()
  {
    return loginResult!=null;
  }

  /** returns the current user's name or null if not logged in */
  public String getUserName()
  {
    return userName;
  }

  /** log out of the java application */
  public void logout()
  {
    userName=null;
    loginResult = null;
    prefs.clearPassword();
  }

  public String getLoginError() { return loginError; }
  public byte[] getLoginKey()
  {
    try{ return loginResult.getKey(); }
    catch(Exception e) { return null; }
  }

  private String getLoginURL()
  {
    String url;
    if(ssl)
      url = "https://";
    else
      url = "http://";

    url += "apps.rii.uthscsa.edu";
    url += "/sleuth3/login";

    if(debug) System.out.println("SleuthLogin.getLoginURL: "+url);

    return url;
  }
  public String getSearchURL()
  {
    if(SleuthFrame.forceAngelasMac)
    {
      String url = "http://127.0.0.1:7101/sleuth4/search";
      System.out.println("SleuthLogin.getSearchURL: using Dana's mac");
      System.out.println("URL = "+url);
      return url;
    }
    // else
    String url;
    if(ssl)
      url = "https://";
    else
      url = "http://";
    url += "apps.rii.uthscsa.edu";
    url += "/sleuth3/search";

    if(debug)
      System.out.println("SleuthLogin.getSearchURL: "+url);

    return url;
  }
  public String getPapersURL()
  {
    if(SleuthFrame.forceAngelasMac)
    {
      System.out.println("SleuthLogin.getPaperURL: using Dana's mac & BMap");
      return "http://127.0.0.1:7101/sleuth4/get";
    }
    // else
    String url;
    if(ssl)
      url = "https://";
    else
      url = "http://";
    url += "apps.rii.uthscsa.edu";
    url += "/sleuth3/get";

    if(debug)
      System.out.println("SleuthLogin.getPaperURL: "+url);

    return url;
  }
}
