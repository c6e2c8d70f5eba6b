package org.vallavik.paperio;

import org.w3c.dom.Document;

/** the server's answer when it refuses a request */
public class ResultXML extends XMLIO
{
  public ResultXML(String dtdPath)
  {
    super("Result",dtdPath);
  }

  public String getMessage(Document doc)
  {
    return getText(doc,"Message");
  }
}
