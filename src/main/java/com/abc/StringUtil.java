/*
 * Right-pads a string with spaces up to len and leaves longer strings unchanged.
 */
package com.abc;

public class StringUtil
{
  public static String paddingTailNull(String str, int len)
  {
    StringBuffer buffer = new StringBuffer(str);
    while (buffer.length() < len) {
      buffer.append(' ');
    }
    return buffer.toString();
  }
}
