/*
 * Codes for the body format of an HTTP request, each paired with a fixed int. valueOf(int) maps 1
 * to 3 to their constants, and any other int, including 0 or negatives, to EXT_HTTP_UNKNOWN.
 */
package com.minelor.spartanwar.utils.network;

public enum RequestFormat
{
  EXT_HTTP_UNKNOWN(0), EXT_HTTP_TEXT(1), EXT_HTTP_BINARY(2), EXT_HTTP_JSON(3);

  private int value = 0;

  private RequestFormat(int value) {
    this.value = value;
  }

  public static RequestFormat valueOf(int value) {
    switch (value) {
    case 1:
      return EXT_HTTP_TEXT;
    case 2:
      return EXT_HTTP_BINARY;
    case 3:
      return EXT_HTTP_JSON;
    }
    return EXT_HTTP_UNKNOWN;
  }
  public int value() {
    return this.value;
  }
}
