package org.vallavik.util;

public class ByteConverter
{
  /** the byte as an 8-bit character */
  public static char getChar(byte b)
  {
    return (char)(b & 0xFF);
  }
}
