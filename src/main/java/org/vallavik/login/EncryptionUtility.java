/*
 * Encrypts and decrypts bytes with AES, turning a key of any length into a 128-bit AES key by
 * hashing it with SHA-256 and keeping the first 16 bytes, so both directions go through one
 * private routine.
 */
package org.vallavik.login;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/** AES keyed from the bytes of any length that are given as the key */
public class EncryptionUtility
{
  public byte[] encrypt(byte[] data, byte[] key)
  {
    return run(Cipher.ENCRYPT_MODE,data,key);
  }

  public byte[] decrypt(byte[] data, byte[] key)
  {
    return run(Cipher.DECRYPT_MODE,data,key);
  }

  private byte[] run(int mode, byte[] data, byte[] key)
  {
    try
    {
      // A 3-byte key, for example, hashes to 32 bytes and is cut to 16.
      byte[] aesKey = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(key),16);
      Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
      cipher.init(mode,new SecretKeySpec(aesKey,"AES"));
      return cipher.doFinal(data);
    }
    catch(GeneralSecurityException e)
    {
      // A wrong key or damaged data on decrypt ends here as an unchecked exception.
      throw new IllegalArgumentException(e);
    }
  }
}
