package org.vallavik.paperio;

import org.vallavik.util.Base64;
import org.w3c.dom.Document;

/** a request for one paper, and the server's reason when it has no such paper */
public class PaperRequestXML extends XMLIO
{
  public PaperRequestXML(String dtdPath)
  {
    super("PaperRequest",dtdPath);
  }

  public void setLogin(Document doc, String name, byte[] key)
  {
    setText(doc,"Name",name);
    setText(doc,"Key",Base64.encodeBytes(key));
  }

  /** @param database VBM, Functional or Resting */
  public void setDatabase(Document doc, String database)
  {
    setText(doc,"Database",database);
  }

  public void setID(Document doc, int id)
  {
    setText(doc,"ID",Integer.toString(id));
  }

  public String getMessage(Document doc)
  {
    return getText(doc,"Message");
  }
}
