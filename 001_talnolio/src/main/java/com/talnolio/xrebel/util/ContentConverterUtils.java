package com.talnolio.xrebel.util;

import java.util.Locale;

/**
 * Decides which content types are shown as text and how binary content is summed up.
 */
public class ContentConverterUtils {

  /**
   * A media type (parameters after ';' are ignored) counts as text when it is text/* or names
   * json, xml, javascript or form data. Null is not text.
   */
  public static boolean isTextType(String contentType) {
    if (contentType == null) {
      return false;
    }
    String type = contentType;
    int semicolon = type.indexOf(';');
    if (semicolon >= 0) {
      type = type.substring(0, semicolon);
    }
    type = type.trim().toLowerCase(Locale.ENGLISH);
    return type.startsWith("text/")
        || type.contains("json")
        || type.contains("xml")
        || type.contains("javascript")
        || type.equals("application/x-www-form-urlencoded");
  }

  /**
   * Stands in for a body that is not shown as text.
   */
  public static String binaryToString(long length) {
    return "[binary content, " + length + " bytes]";
  }
}
