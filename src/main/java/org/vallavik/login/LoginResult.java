package org.vallavik.login;

/** what a login gives: the key and the servlets to use it on */
public class LoginResult
{
  private byte[] key;
  private String searchURL;
  private String getURL;

  public byte[] getKey() { return key; }
  public void setKey(byte[] key) { this.key = key; }
  public String getSearchURL() { return searchURL; }
  public void setSearchURL(String url) { searchURL = url; }
  public String getGetURL() { return getURL; }
  public void setGetURL(String url) { getURL = url; }
}
