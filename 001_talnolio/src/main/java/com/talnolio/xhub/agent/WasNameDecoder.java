/*
 * Decodes names in which an underscore, two hex digits and another underscore stand for one
 * character, after removing a single leading underscore. Class-name decoding turns the first
 * remaining underscore into a colon.
 */
package com.talnolio.xhub.agent;

public class WasNameDecoder implements NameDecoder {

  @Override
  public String decodeName(String name) {
    return decode(name, false);
  }

  @Override
  public String decodeClassName(String className) {
    return decode(className, true);
  }

  private String decode(String name, boolean handleColon) {
    if (name.startsWith("_")) {
      name = name.substring(1);
    }
    int i = 0;
    StringBuilder jspName = new StringBuilder();
    boolean checkDoubleColon = true;
    while (i < name.length()) {
      char ch = name.charAt(i);
      // Needs a character after the closing underscore, so "a_41_b" gives "aAb". A non-hex pair
      // falls through and the underscore is handled below.
      if (ch == '_' && i + 4 < name.length() && name.charAt(i + 3) == '_') {
        String hex = name.substring(i + 1, i + 3);
        try {
          jspName.append((char) Integer.parseInt(hex, 16));
          i += 4;
          continue;
        } catch (NumberFormatException e) {
          // ignore
        }
      }
      if (ch == '_' && checkDoubleColon && handleColon) {
        checkDoubleColon = false;
        jspName.append(':');
        i++;
      } else {
        jspName.append(ch);
        i++;
      }
    }
    return jspName.toString();
  }
}
