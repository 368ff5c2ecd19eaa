package com.talnolio.xrebel.util.filters;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Matches a name against a list of patterns, where '*' matches any characters and '.' any one
 * character; the whole name must match one pattern.
 */
public class RegexMatchingFilter {

  private final List<Pattern> patterns;

  public RegexMatchingFilter(List<String> filters) {
    patterns = new ArrayList<Pattern>(filters.size());
    for (String filter : filters) {
      patterns.add(Pattern.compile(toRegex(filter)));
    }
  }

  /**
   * For example "org.foo*" becomes "\Qorg\E.\Qfoo\E.*"; every other character stands for itself.
   */
  private static String toRegex(String filter) {
    StringBuilder sb = new StringBuilder();
    int from = 0;
    for (int i = 0; i < filter.length(); i++) {
      char c = filter.charAt(i);
      if (c == '*' || c == '.') {
        if (from < i) sb.append(Pattern.quote(filter.substring(from, i)));
        sb.append(c == '*' ? ".*" : ".");
        from = i + 1;
      }
    }
    if (from < filter.length()) sb.append(Pattern.quote(filter.substring(from)));
    return sb.toString();
  }

  public boolean matches(String input) {
    for (Pattern p : patterns) {
      if (p.matcher(input).matches()) return true;
    }
    return false;
  }
}
