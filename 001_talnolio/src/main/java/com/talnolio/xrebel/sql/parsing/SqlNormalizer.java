package com.talnolio.xrebel.sql.parsing;

import java.util.regex.Pattern;

/**
 * Prepares SQL text for the parser: the parser takes one statement, without the trailing
 * semicolons and surrounding whitespace that drivers accept.
 */
public class SqlNormalizer {
  private static final Pattern trailingSemicolons = Pattern.compile("[\\s;]+$");

  /**
   * For example, "  SELECT * FROM t;\n" becomes "SELECT * FROM t".
   */
  public static String normalize(String sql) {
    return trailingSemicolons.matcher(sql.trim()).replaceAll("");
  }
}
