/*
 * Reverses Jasper name mangling, in which an underscore followed by four hex digits stands for one
 * character. Class-name decoding also turns the first "_005f" escape, or the first underscore that
 * starts no valid escape, into a single colon.
 */
package com.talnolio.xhub.agent;

public class JasperNameDecoder implements NameDecoder {

  @Override
  public String decodeName(String name) {
    return decode(name, false);
  }

  @Override
  public String decodeClassName(String name) {
    return decode(name, true);
  }

  private String decode(String name, boolean handleColon) {
    int i = 0;
    StringBuilder jspName = new StringBuilder();
    boolean checkDoubleColon = true;
    while (i < name.length()) {
      char ch = name.charAt(i);
      // An escape is decoded only when at least one character follows its four digits: "x_0041y"
      // gives "xAy", but a name ending in "_0041" keeps it as written.
      if (ch == '_' && i + 5 < name.length()) {
        String numStr = name.substring(i + 1, i + 5);
        if (checkDoubleColon && handleColon && numStr.equals("005f")) {
          checkDoubleColon = false;
          jspName.append(":");
          i += 5;
        } else {
          try {
            jspName.append((char) Integer.parseInt(numStr, 16));
            i += 5;
          } catch (NumberFormatException e) {
            // The four characters were not hex; in class-name mode this underscore becomes the
            // colon, and the flag ensures only one colon is ever produced.
            if (ch == '_' && checkDoubleColon && handleColon) {
              checkDoubleColon = false;
              jspName.append(':');
              i++;
            } else {
              jspName.append(ch);
              i++;
            }
          }
        }
      } else {
        jspName.append(ch);
        i++;
      }
    }
    return jspName.toString();
  }
}
