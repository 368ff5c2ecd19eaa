/*
 * Reads Content-Type and Content-Encoding information from raw header values, parsing the
 * Content-Type with the bundled header parser and judging only its first element.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.org.apache.http.HeaderElement;
import com.talnolio.xhub.agent.bundled.org.apache.http.NameValuePair;
import com.talnolio.xhub.agent.bundled.org.apache.http.message.BasicHeaderValueParser;
import com.talnolio.xrebel.sdk.protocol.Pair;
import com.talnolio.xrebel.util.ContentConverterUtils;

public class ContentTypeUtils {

  /**
   * Returns the charset only for text types, so "text/html; charset=UTF-8" gives "UTF-8" if
   * ContentConverterUtils counts "text/html" as text. A missing header, a non-text type or no
   * charset parameter gives null.
   */
  public static String getCharset(String contentTypeHeader) {
    if (contentTypeHeader != null) {
      HeaderElement[] types = BasicHeaderValueParser.parseElements(contentTypeHeader, null);
      if (types.length > 0 && ContentConverterUtils.isTextType(types[0].getName()) ) {
        NameValuePair charset = types[0].getParameterByName("charset");
        if (charset != null) {
          return charset.getValue();
        }
      }
    }
    return null;
  }

  public static boolean isTextContent(String contentTypeHeader) {
    if (contentTypeHeader != null ) {
      HeaderElement[] types = BasicHeaderValueParser.parseElements(contentTypeHeader, null);
      if (types.length > 0 && ContentConverterUtils.isTextType(types[0].getName())) {
        return true;
      }
    }
    return false;
  }

  /**
   * Returns the value of the first header whose name matches case-insensitively, or null if none
   * matches; the array itself must not be null.
   */
  public static String getContentEncoding(Pair[] headers) {
    for (Pair header : headers) {
      if ("Content-Encoding".equalsIgnoreCase(header.name)) {
        return header.value;
      }
    }
    return null;
  }

}
