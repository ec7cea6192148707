/*
 * Codes for how an HTTP request is handled, each tied to an int. valueOf(int) maps 1 and 2 to
 * their constants and falls back to EXT_HTTP_MODE_NORMAL for any other int, so 0 and 5 both give
 * NORMAL.
 */
package com.minelor.spartanwar.utils.network;

public enum RequestMode
{
  EXT_HTTP_MODE_NORMAL(0), EXT_HTTP_MODE_DOWNLOAD(1), EXT_HTTP_MODE_NOT_ENCRYPT(2);

  private int value = 0;

  private RequestMode(int value) {
    this.value = value;
  }

  public static RequestMode valueOf(int value) {
    switch (value) {
    case 1:
      return EXT_HTTP_MODE_DOWNLOAD;
    case 2:
      return EXT_HTTP_MODE_NOT_ENCRYPT;
    }
    return EXT_HTTP_MODE_NORMAL;
  }
  public int value() {
    return this.value;
  }
}
