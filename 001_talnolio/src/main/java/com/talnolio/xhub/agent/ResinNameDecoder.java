/*
 * Decodes names in which an underscore, decimal digits and a closing underscore stand for one
 * character, after stripping all leading underscores; both methods decode the same way.
 */
package com.talnolio.xhub.agent;

public class ResinNameDecoder implements NameDecoder {

  @Override
  public String decodeName(String name) {
    return decode(name);
  }

  @Override
  public String decodeClassName(String className) {
    return decode(className);
  }

  private String decode(String name) {
    while (name.startsWith("_")) {
      name = name.substring(1);
    }
    int i = 0;
    StringBuilder jspName = new StringBuilder();
    while (i < name.length()) {
      char ch = name.charAt(i);
      if (ch == '_') {
        StringBuilder codeS = new StringBuilder();
        int tmpIndex = i + 1;
        while (tmpIndex < name.length()) {
          char cch = name.charAt(tmpIndex);
          if ('0' <= cch && cch <= '9') {
            codeS.append(cch);
            tmpIndex++;
          } else {
            break;
          }
        }
        // An escape needs at least one digit and a closing underscore, so "x_65_y" gives "xAy". If
        // either is missing, or the digits overflow int, the underscore is copied and scanning
        // resumes at the next character.
        if (codeS.length() > 0 && tmpIndex < name.length() && name.charAt(tmpIndex) == '_') {
          try {
            jspName.append((char) Integer.parseInt(codeS.toString()));
            i = tmpIndex + 1;
            continue;
          } catch (NumberFormatException e) {
            // ignore
          }
        }
      }
      jspName.append(ch);
      i++;
    }
    return jspName.toString();
  }
}
