package org.vallavik.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;

public class StringUtilities
{
  /** reads the first lines of a web page
    * @return an array of nLines, null past the end of the page (or all null if it can't be read)
    */
  public static String[] readOnlineString(String url, int nLines)
  {
    String[] lines = new String[nLines];
    try(BufferedReader in = new BufferedReader(new InputStreamReader(new URL(url).openStream())))
    {
      for(int i=0; i<nLines; i++)
      {
        lines[i] = in.readLine();
        if(lines[i]==null)
          break;
      }
    }
    catch(IOException e)
    {
      System.err.println("StringUtilities.readOnlineString - "+url+": "+e);
    }
    return lines;
  }
}
