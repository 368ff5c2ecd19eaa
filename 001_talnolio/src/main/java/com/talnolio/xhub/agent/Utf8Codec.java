/*
 * Converts between strings and UTF-8 bytes. The checked UnsupportedEncodingException is wrapped in
 * IllegalStateException, since every JVM must support UTF-8.
 */
package com.talnolio.xhub.agent;

import java.io.UnsupportedEncodingException;

public class Utf8Codec {
  
  public static byte[] toUtf8Bytes(String value) {
    try {
      return value.getBytes("UTF-8");
    } catch (UnsupportedEncodingException e) {
      throw new IllegalStateException("UTF-8 has to be supported by the JVM!", e);
    }
  }
  
  public static String fromUtf8Bytes(byte[] buffer) {
    return fromUtf8Range(buffer, 0, buffer.length);
  }
  
  /**
   * Decodes length bytes starting at offset; a range outside the array makes the String
   * constructor throw IndexOutOfBoundsException.
   */
  public static String fromUtf8Range(byte[] buffer, int offset, int length) {
    try {
      return new String(buffer, offset, length, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      throw new IllegalStateException("UTF-8 has to be supported by the JVM!", e);
    }
  }

}
