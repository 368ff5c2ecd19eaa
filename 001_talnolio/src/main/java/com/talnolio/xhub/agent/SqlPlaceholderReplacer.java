/*
 * Replaces placeholder strings in SQL with parameter values while leaving placeholders inside
 * quoted text alone. The SQL is split into tokens around quoted regions, and placeholders are
 * found only in the unquoted ones. Values from the ParamValueSource are written into those tokens
 * in place, and then all tokens are joined again.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.com.google.inject.Inject;
import com.talnolio.xhub.agent.bundled.com.google.inject.Singleton;
import com.talnolio.xhub.agent.bundled.org.slf4j.Logger;
import com.talnolio.xhub.agent.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.util.LogObfuscator;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@Singleton
public class SqlPlaceholderReplacer {
  private static final Logger log = LoggerFactory.getLogger("SQL");

  private final LogObfuscator logObfuscator;

  @Inject
  public SqlPlaceholderReplacer(LogObfuscator logObfuscator) {
    this.logObfuscator = logObfuscator;
  }

  public String replacePlaceholders(String sql, String placeholder, ParamValueSource paramValueSource) {
    // Matches either a doubled quote or a quoted stretch containing the placeholder that ends in a
    // quote not preceded by a backslash; these matches are never searched for placeholders.
    Pattern glue = Pattern.compile("'('|.*" + placeholder + "[^\\\\]')");
    Matcher m = glue.matcher(sql);

    List<StringBuilder> tokens = new ArrayList<>();
    List<StringBuilder> sqlTokens = new ArrayList<>();
    int i = 0;
    while (m.find()) {
      int begin = m.start();
      int end = m.end();
      if (begin > i) {
        // token until the quoted text
        StringBuilder sqlBefore = new StringBuilder(sql.substring(i, begin));
        // One builder is shared by both lists, so replacing text through sqlTokens also changes
        // the output joined from tokens.
        tokens.add(sqlBefore);
        sqlTokens.add(sqlBefore);
      }
      tokens.add(new StringBuilder(sql.substring(begin, end))); // the quoted text
      i = end;
    }

    if (i < sql.length()) {
      StringBuilder end = new StringBuilder(sql.substring(i));
      tokens.add(end);
      sqlTokens.add(end);
    }

    log.trace("Tokenized sql '" + logObfuscator.handleIOQuery(sql, "sql") + "' to " + tokens.size() + " tokens, including " + sqlTokens.size() + " sqlTokens.");

    // Find all the indices of the placeholders
    List<Placeholder> placeholders = new ArrayList<>();
    for (StringBuilder token : sqlTokens) {
      int searchFrom = 0;
      int placeholderIndex;
      while ((placeholderIndex = token.indexOf(placeholder, searchFrom)) != -1) {
        // Searching resumes one character after each hit, and each index refers to the token
        // before any replacement.
        searchFrom = placeholderIndex + 1;
        log.trace("Adding placeholder at index " + placeholderIndex + ": token= '" + logObfuscator.handleToken(token.toString(), "token") + "'");
        placeholders.add(new Placeholder(placeholderIndex, token));
      }
    }
    // Values are applied from the last placeholder back to the first, so a replacement never
    // shifts the recorded indices of earlier placeholders in the same token; with hits at 5 and
    // 12, 12 is replaced first. The first value therefore lands on the last placeholder.
    i = placeholders.size() - 1;

    int phLength = placeholder.length();
    for (String p : paramValueSource.getParamValues(placeholders.size())) {
      Placeholder ph = placeholders.get(i--);
      // A null value leaves the placeholder text unchanged and is never marked.
      String param = p == null ? placeholder : p;
      if (p != null && paramValueSource.surroundWithMarks()) {
        param = "{mark}" + param + "{/mark}";
      }

      ph.builder.replace(ph.index, ph.index + phLength, param);
    }

    // add up all the tokens produced from the input sql and the processed parameters
    StringBuilder result = new StringBuilder();
    for (StringBuilder token : tokens) {
      result.append(token.toString());
    }

    return result.toString();
  }
}
