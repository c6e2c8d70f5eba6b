package org.vallavik.util;

/** Base64 text of bytes */
public class Base64
{
  public static String encodeBytes(byte[] bytes)
  {
    return java.util.Base64.getEncoder().encodeToString(bytes);
  }
}
