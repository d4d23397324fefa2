/*
 * Decodes Base64 with the MIME decoder, which skips line breaks, and encodes without adding them.
 */
package com.abc;

import java.util.Base64;

public class Base64Helper
{
  public static byte[] decode(String str)
  {
    return Base64.getMimeDecoder().decode(str);
  }
  
  public static String encode(byte[] data)
  {
    return Base64.getEncoder().encodeToString(data);
  }
}
