/*
 * Provides AES, Base64, URL and MD5 helpers built on the JCE Cipher and MessageDigest and on
 * android.util.Base64. aesEncrypt and aesDecrypt hold the shared key and IV checks and the cipher
 * setup. The default and Base64 variants wrap text coding around those two methods and fall back
 * to the native key from NetUtils. They log failures and return an empty string rather than
 * throwing.
 */
package com.minelor.spartanwar.utils.network;

import android.util.Base64;

import com.minelor.spartanwar.utils.system.DebugUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SecurityUtils
{
  private static final String TAG = "SecurityUtils";

  public static String EncodeBase64(String src)
  {
    // Encodes src with the platform default charset; NO_WRAP keeps the output on a single line.
    return Base64.encodeToString(src.getBytes(), Base64.NO_WRAP);
  }
  public static byte[] aesDecrypt(byte[] srcData, byte[] key, byte[] iv) {
    // The key must be 16, 24 or 32 bytes, which selects AES-128, -192 or -256; a null key or any
    // other length logs and returns null.
    if ((key == null) || ((key.length != 16) && (key.length != 24) && (key.length != 32))) {
      DebugUtil.LogErr("SecurityUtils", "key's bit length is not 128/192/256");
      return null;
    }
    if ((iv != null) && (iv.length != 16)) {
      DebugUtil.LogErr("SecurityUtils", "iv's bit length is not 16");
      return null;
    }
    try
    {
      Cipher cipher;
      // A non-null IV selects CBC mode with that IV; a null IV selects ECB, which uses no IV.
      if (iv != null) {
        SecretKeySpec skeySpec = new SecretKeySpec(key, "AES/CBC/PKCS7Padding");
        cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
        cipher.init(Cipher.DECRYPT_MODE, skeySpec, new IvParameterSpec(iv));
      } else {
        SecretKeySpec skeySpec = new SecretKeySpec(key, "AES/ECB/PKCS7Padding");
        cipher = Cipher.getInstance("AES/ECB/PKCS7Padding");
        cipher.init(Cipher.DECRYPT_MODE, skeySpec);
      }
      // A wrong key or corrupt data makes doFinal throw on the padding; the catch below logs it
      // and the method returns null.
      return cipher.doFinal(srcData);
    } catch (Exception e) {
      DebugUtil.LogException("SecurityUtils", e);
    }return null;
  }
  public static String aesDecryptFromBase64(byte[] key, byte[] src) {
    String dstString = "";
    try {
      // Decodes the Base64 text, then decrypts it in CBC mode with a fresh 16-byte IV array and
      // reads the plaintext as UTF-8.
      byte[] base64DecodeData = Base64.decode(src, Base64.DEFAULT);
      dstString = new String(aesDecrypt(base64DecodeData, key, new byte[16]), "UTF-8");
    } catch (UnsupportedEncodingException e) {
      DebugUtil.LogException("SecurityUtils", e);
    } catch (NullPointerException e) {
      DebugUtil.LogException("SecurityUtils", e);
    } catch (Exception e) {
      DebugUtil.LogException("SecurityUtils", e);
    }

    // Any failure leaves dstString empty. For example, a null from aesDecrypt makes new String
    // throw NullPointerException, which is caught above. A plaintext equal to the text "null" is
    // also mapped to "".
    if (dstString.equals("null")) {
      return "";
    }
    return dstString;
  }
  public static String aesDefaultDecrypt(byte[] src) {
    String dstString = "";
    try {
      // The default-charset bytes of the native key must come to 16, 24 or 32; otherwise
      // aesDecrypt returns null and this method returns "".
      dstString = new String(aesDecrypt(src, NetUtils.fuck().getBytes(), new byte[16]), "UTF-8");
    } catch (UnsupportedEncodingException e) {
      DebugUtil.LogException("SecurityUtils", e);
    } catch (NullPointerException e) {
      DebugUtil.LogException("SecurityUtils", e);
    } catch (Exception e) {
      DebugUtil.LogException("SecurityUtils", e);
    }

    if (dstString.equals("null")) {
      return "";
    }
    return dstString;
  }

  public static String aesDefaultEncrypt(String src, String key) {
    String dstString = "";
    // A null or empty key falls back to the native key.
    if ((key == null) || (key.length() == 0)) {
      key = NetUtils.fuck();
    }
    try {
      // Encrypts the plaintext bytes with AES/CBC and a zero-filled 16-byte IV, then encodes them
      // as single-line Base64 and URL-encodes the result. URL encoding turns the Base64 characters
      // '+', '/' and '=' into %2B, %2F and %3D.
      dstString = urlEncode(Base64.encodeToString(aesEncrypt(src.getBytes(), key.getBytes(), new byte[16]), Base64.NO_WRAP));
    } catch (NullPointerException e) {
      DebugUtil.LogException("SecurityUtils", e);
    } catch (Exception e) {
      DebugUtil.LogException("SecurityUtils", e);
    }

    if (dstString.equals("null")) {
      return "";
    }
    return dstString;
  }

  /**
   * Uses the same key and IV rules and mode choice as aesDecrypt, but invalid input returns null
   * without logging. PKCS7 padding always adds 1 to 16 bytes, so 5 input bytes give 16 output
   * bytes and 16 input bytes give 32.
   */
  public static byte[] aesEncrypt(byte[] srcData, byte[] key, byte[] iv) {
    byte[] dstData = null;
    if ((key == null) || ((key.length != 16) && (key.length != 24) && (key.length != 32))) {
      return dstData;
    }
    if ((iv != null) && (iv.length != 16)) {
      return dstData;
    }
    try
    {
      Cipher cipher;
      if (iv != null) {
        SecretKeySpec skeySpec = new SecretKeySpec(key, "AES/CBC/PKCS7Padding");
        cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec, new IvParameterSpec(iv));
      } else {
        SecretKeySpec skeySpec = new SecretKeySpec(key, "AES/ECB/PKCS7Padding");
        cipher = Cipher.getInstance("AES/ECB/PKCS7Padding");
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
      }
      dstData = cipher.doFinal(srcData);
    } catch (Exception e) {
      DebugUtil.LogException("SecurityUtils", e);
    }
    return dstData;
  }
  public static String md5Encode(String src) {
    MessageDigest messageDigest = null;
    try {
      messageDigest = MessageDigest.getInstance("MD5");
    } catch (Exception e) {
      DebugUtil.LogException("SecurityUtils", e);
      return "";
    }

    // Only the low byte of each char is hashed.
    char[] charArray = src.toCharArray();
    byte[] byteArray = new byte[charArray.length];

    for (int i = 0; i < charArray.length; i++) {
      byteArray[i] = ((byte)charArray[i]);
    }
    // MD5 always gives 16 bytes, so the hex string has 32 characters.
    byte[] md5Bytes = messageDigest.digest(byteArray);
    StringBuffer hexValue = new StringBuffer();
    for (int i = 0; i < md5Bytes.length; i++) {
      // Masks each byte to 0-255 and pads single digits: byte 0x0A gives val 10, written "0a" and
      // then "0A" after upper-casing.
      int val = md5Bytes[i] & 0xFF;
      if (val < 16) {
        hexValue.append("0");
      }
      hexValue.append(Integer.toHexString(val));
    }
    return hexValue.toString().toUpperCase();
  }
  public static String urlDecode(String src) {
    try {
      // Uses the one-argument decoder with the platform default charset. Malformed escapes such as
      // "a%2" throw, and the input is then returned unchanged.
      return URLDecoder.decode(src);
    } catch (Exception e) {
      DebugUtil.LogException("SecurityUtils", e);
    }
    return src;
  }

  public static String urlEncode(String src) {
    try {
      // Uses the one-argument encoder with the platform default charset; spaces become '+'. If it
      // throws, the input is returned as it is.
      return URLEncoder.encode(src);
    } catch (Exception e) {
      DebugUtil.LogException("SecurityUtils", e);
    }
    return src;
  }
}
