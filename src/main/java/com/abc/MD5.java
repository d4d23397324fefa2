/*
 * Hashes a string's UTF-8 bytes with MD5 and returns the 16-byte digest as 32 upper-case hex
 * characters.
 */
package com.abc;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class MD5
{
  public String getMD5ofStr(String str)
    throws Exception
  {
    StringBuffer buffer = new StringBuffer();
    for (byte b : MessageDigest.getInstance("MD5").digest(str.getBytes(StandardCharsets.UTF_8))) {
      buffer.append(String.format("%02X", b & 0xff));
    }
    return buffer.toString();
  }
}
