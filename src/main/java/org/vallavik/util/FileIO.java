package org.vallavik.util;

import java.io.BufferedInputStream;
import java.io.InputStream;

public class FileIO
{
  /** opens the resource name found beside the class of obj
    * @return a buffered stream, or null if there is no such resource
    */
  public static BufferedInputStream openStream(Object obj, String name)
  {
    InputStream in = obj.getClass().getResourceAsStream(name);
    if(in==null)
      return null;
    return new BufferedInputStream(in);
  }
}
