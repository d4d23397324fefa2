/*
 * Encrypts and decrypts text with single DES in ECB mode and PKCS5 padding. initKey builds a
 * Base64 key from an optional seed. encryptDES turns UTF-8 text into Base64 cipher text, and
 * decryptDES reverses that. Both get their cipher from getCipher, so one key string works in both
 * directions.
 */
package com.abc;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class DES
{
  private static final String TRANSFORMATION = "DES/ECB/PKCS5Padding";
  
  public static String initKey(String seed)
    throws Exception
  {
    SecureRandom random = seed == null ? new SecureRandom() : new SecureRandom(seed.getBytes(StandardCharsets.UTF_8));
    KeyGenerator generator = KeyGenerator.getInstance("DES");
    generator.init(random);
    return Base64Helper.encode(generator.generateKey().getEncoded());
  }
  
  public static String encryptDES(String data, String key)
    throws Exception
  {
    byte[] result = getCipher(Cipher.ENCRYPT_MODE, key).doFinal(data.getBytes(StandardCharsets.UTF_8));
    return Base64Helper.encode(result);
  }
  
  public static String decryptDES(String data, String key)
    throws Exception
  {
    byte[] result = getCipher(Cipher.DECRYPT_MODE, key).doFinal(Base64Helper.decode(data));
    return new String(result, StandardCharsets.UTF_8);
  }
  
  private static Cipher getCipher(int mode, String key)
    throws Exception
  {
    // The spec takes the first 8 bytes of the key's UTF-8 characters, not Base64-decoded bytes, so
    // a key from initKey is used as its first 8 Base64 characters, and a shorter key throws.
    DESKeySpec spec = new DESKeySpec(key.getBytes(StandardCharsets.UTF_8));
    Cipher cipher = Cipher.getInstance(TRANSFORMATION);
    cipher.init(mode, SecretKeyFactory.getInstance("DES").generateSecret(spec));
    return cipher;
  }
}
