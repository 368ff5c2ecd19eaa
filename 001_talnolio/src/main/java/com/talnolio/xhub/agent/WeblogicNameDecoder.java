/*
 * Decodes names in which an underscore, a digit n and then n hex digits stand for one character,
 * and "_0" stands for an underscore, after stripping all leading underscores; both methods decode
 * the same way.
 */
package com.talnolio.xhub.agent;

public class WeblogicNameDecoder implements NameDecoder {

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
      if (ch == '_' && i + 1 < name.length()) {
        char cch = name.charAt(i + 1);
        if (Character.isDigit(cch)) {
          // The digit gives how many hex digits follow: "a_241b" reads "41" as 'A' and gives
          // "aAb", while "a_0b" gives "a_b".
          int encodedSymbolLength = Character.digit(cch, 10);
          if (encodedSymbolLength > -1) {
            if (encodedSymbolLength == 0) {
              jspName.append('_');
              i += 2;
            } else if (i + 1 + encodedSymbolLength < name.length()) {
              String encoded = name.substring(i + 2, i + 2 + encodedSymbolLength);
              try {
                jspName.append((char) Integer.parseInt(encoded, 16));
              } catch (NumberFormatException e) {
                // ignore
              }
              // Digits that are not valid hex append nothing, but are still skipped.
              i += 2 + encodedSymbolLength;
            } else {
              jspName.append(ch);
              i++;
            }
          } else {
            jspName.append(ch);
            i++;
          }
        } else {
          jspName.append(ch);
          i++;
        }
      } else {
        jspName.append(ch);
        i++;
      }
    }
    return jspName.toString();
  }

}
