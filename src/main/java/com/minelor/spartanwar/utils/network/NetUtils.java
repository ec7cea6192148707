/*
 * Static helper layer that the game's networking code calls for Base64, AES, URL coding and MD5.
 * Most methods forward straight to SecurityUtils. The byte[] overloads wrap the String versions.
 * init and purge start up and release the native side that supplies the default key.
 */
package com.minelor.spartanwar.utils.network;

import com.minelor.spartanwar.GameActivity;

public class NetUtils
{
  private static final String TAG = "NetUtils";

  public static String EncodeBase64(String srcData)
  {
    return SecurityUtils.EncodeBase64(srcData);
  }
  public static byte[] aesDecrypt(byte[] srcData, byte[] key, byte[] iv) {
    return SecurityUtils.aesDecrypt(srcData, key, iv);
  }
  public static String aesDecryptFromBase64(byte[] key, String srcData) {
    return SecurityUtils.aesDecryptFromBase64(key, srcData.getBytes());
  }
  public static String aesDefaultDecrypt(byte[] srcData) {
    return SecurityUtils.aesDefaultDecrypt(srcData);
  }

  public static String aesDefaultEncrypt(String srcData, String key) {
    return SecurityUtils.aesDefaultEncrypt(srcData, key);
  }

  /**
   * Turns src into a String with the platform default charset and encrypts it through the String
   * overload. It returns the UTF-8 bytes of the URL-encoded Base64 text, or null if that getBytes
   * call throws.
   */
  public static byte[] aesDefaultEncrypt(byte[] src, String key) {
    String dstStr = SecurityUtils.aesDefaultEncrypt(new String(src), key);
    byte[] dstData = null;
    try
    {
      dstData = dstStr.getBytes("UTF-8");
    } catch (Exception e) {
    }
    return dstData;
  }
  public static byte[] aesEncrypt(byte[] srcData, byte[] key, byte[] iv) {
    return SecurityUtils.aesEncrypt(srcData, key, iv);
  }
  public static String urlDecode(String src) {
    return SecurityUtils.urlDecode(src);
  }

  /**
   * Does the same String round trip as the urlEncode byte overload below: a default-charset
   * decode, then the UTF-8 bytes of the result, or null if that conversion throws.
   */
  public static byte[] urlDecode(byte[] src) {
    String s = SecurityUtils.urlDecode(new String(src));
    byte[] out = null;
    try
    {
      out = s.getBytes("UTF-8");
    } catch (Exception e) {
    }
    return out;
  }
  public static String urlEncode(String src) {
    return SecurityUtils.urlEncode(src);
  }

  public static byte[] urlEncode(byte[] src) {
    String s = SecurityUtils.urlEncode(new String(src));
    byte[] out = null;
    try
    {
      out = s.getBytes("UTF-8");
    } catch (Exception e) {
    }
    return out;
  }
  public static String md5Encode(String src) {
    return SecurityUtils.md5Encode(src);
  }

  // Default AES key supplied by the native library.
  public static native String fuck();

  private static native void initJNI();

  private static native void releaseJNI();

  public static void init() {
    // Runs on the caller's thread straight away, unlike the release in purge.
    initJNI();
  }
  /**
   * Returns at once; releaseJNI runs later, when the GL view's thread takes the queued event.
   */
  public static void purge() {
    // Release the native side on the GL thread.
    GameActivity.gameActivity.mGLView.queueEvent(new Runnable()
    {
      public void run() {
        NetUtils.releaseJNI();
      }
    });
  }
}
