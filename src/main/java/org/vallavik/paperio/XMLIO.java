package org.vallavik.paperio;

import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/** reads and writes the XML documents of one DTD
  * the documents name their DTD, so that a reader can tell them apart
  */
public class XMLIO
{
  public static final String DTD_PATH = "http://vallavik.org/DTDs/";

  private String root;
  private String systemID;

  /** @param dtdPath where the DTDs are, null for DTD_PATH */
  protected XMLIO(String root, String dtdPath)
  {
    this.root = root;
    systemID = (dtdPath==null ? DTD_PATH : dtdPath)+root+".dtd";
  }

  public Document newDocument()
  {
    try
    {
      Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
      doc.appendChild(doc.createElement(root));
      return doc;
    }
    catch(Exception e)
    {
      throw new IllegalStateException(e);
    }
  }

  public String toString(Document doc)
  {
    try
    {
      Transformer t = TransformerFactory.newInstance().newTransformer();
      t.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM,systemID);
      StringWriter out = new StringWriter();
      t.transform(new DOMSource(doc),new StreamResult(out));
      return out.toString();
    }
    catch(Exception e)
    {
      throw new IllegalStateException(e);
    }
  }

  /** @return the document, or null if it can't be read */
  public Document parse(InputStream in)
  {
    return parse(new InputSource(in));
  }

  protected Document parse(InputSource source)
  {
    try
    {
      DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
      // never fetch a DTD
      builder.setEntityResolver((publicId,systemId) -> new InputSource(new StringReader("")));
      return builder.parse(source);
    }
    catch(Exception e)
    {
      System.err.println(getClass().getSimpleName()+".parse: "+e);
      return null;
    }
  }

  /** @return the text of the first element named tag, or null if there is none */
  protected String getText(Document doc, String tag)
  {
    NodeList list = doc.getElementsByTagName(tag);
    if(list.getLength()==0)
      return null;
    return list.item(0).getTextContent();
  }

  /** sets the text of the root's element named tag, adding it if it isn't there */
  protected void setText(Document doc, String tag, String text)
  {
    Element e;
    NodeList list = doc.getElementsByTagName(tag);
    if(list.getLength()>0)
      e = (Element)list.item(0);
    else
      e = (Element)doc.getDocumentElement().appendChild(doc.createElement(tag));
    e.setTextContent(text);
  }
}
