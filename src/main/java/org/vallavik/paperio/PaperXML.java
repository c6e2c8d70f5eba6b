package org.vallavik.paperio;

import java.io.StringReader;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/** a paper's document */
public class PaperXML extends XMLIO
{
  public PaperXML()
  {
    super("Paper",null);
  }

  /** @return the document, or null if it can't be read */
  public Document parse(String xml)
  {
    return parse(new InputSource(new StringReader(xml)));
  }
}
