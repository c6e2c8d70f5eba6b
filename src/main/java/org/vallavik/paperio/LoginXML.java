package org.vallavik.paperio;

import java.util.Base64;

import org.w3c.dom.Document;

/** the login request and the server's answer: a key, or only an error text as the name */
public class LoginXML extends XMLIO
{
  public LoginXML(String dtdPath)
  {
    super("Login",dtdPath);
  }

  public void setLogin(Document doc, String name, String password)
  {
    setText(doc,"Name",name);
    setText(doc,"Password",password);
  }

  public String getLoginName(Document doc)
  {
    return getText(doc,"Name");
  }

  /** @return the key's bytes, or null if the document holds none */
  public byte[] getLoginKey(Document doc)
  {
    String key = getText(doc,"Key");
    if(key==null)
      return null;
    return Base64.getDecoder().decode(key.trim());
  }
}
