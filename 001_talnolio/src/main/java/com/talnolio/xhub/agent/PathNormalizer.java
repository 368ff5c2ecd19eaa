/*
 * Validates and sanitizes app names against one allowed character class; validate throws, while
 * sanitize turns an invalid name into a usable one.
 */
package com.talnolio.xhub.agent;

import java.util.regex.Pattern;

public class PathNormalizer {
  public static final Pattern NAME_PATTERN = Pattern.compile("[ \\.\\p{Alnum}-_]+");
  private static final Pattern INVALID_CHARS_PATTERN = Pattern.compile("[^ \\.\\p{Alnum}-_]");
  
  public static void validate(String name) {
    if (!isValid(name)) {
      throw new IllegalArgumentException(String.format("Invalid app name '%s', please use: alpha-numeric characters, spaces and \".\", \"_\", \"-\"", new Object[] { name }));
    }
  }
  
  private static boolean isValid(String name) {
    // matches() requires the whole string to match, and the + means an empty name is invalid.
    return NAME_PATTERN.matcher(name).matches();
  }
  
  public static String sanitize(String name) {
    if (isValid(name)) {
      return name;
    }
    // Only one leading slash is dropped; each remaining slash becomes a dash and every other
    // character outside the allowed class is removed. Example: "app#1" becomes "app1".
    if (name.startsWith("/")) {
      name = name.substring(1);
    }
    name = name.replace('/', '-');
    name = INVALID_CHARS_PATTERN.matcher(name).replaceAll("");
    // A name with no allowed characters, e.g. "###" or "", is returned as "-" rather than empty.
    if (name.isEmpty()) {
      return "-";
    }
    return name;
  }
}
