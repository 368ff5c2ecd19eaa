/*
 * Checks an entry point name template and returns readable error messages, or an empty list when
 * it is valid. It reports a trailing "${" that is never closed. It also reports each ${...}
 * reference whose name, compared case-insensitively, is neither a fixed variable nor starts with
 * requestheader:, responseheader: or queryparameter:.
 */
package com.talnolio.xrebel.profilingconf;

import com.talnolio.xhub.agent.bundled.com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NameTemplateValidator {
  /**
   * The reluctant group stops at the first "}", so "${class}.${method}" yields two names, class
   * and method.
   */
  public static final Pattern VARIABLE_PATTERN = Pattern.compile("\\$\\{(.*?)\\}");
  private static final Set<String> KNOWN_VARIABLES = Sets.newHashSet("url", "httpmethod", "package", "class", "method");

  public static List<String> validate(String entryPointName) {
    List<String> errors = new ArrayList<String>();

    int unfinishedVar = findUnclosedVariable(entryPointName);
    if (unfinishedVar > -1) {
      // The message shows the text from the "$" onward, e.g. "a.${url" reports "${url".
      errors.add("Unclosed variable pattern " + entryPointName.substring(unfinishedVar));
    }

    Matcher matcher = VARIABLE_PATTERN.matcher(entryPointName);
    while (matcher.find()) {
      String variableName = matcher.group(1);
      String error = checkVariableReference(variableName);
      if (error != null) {
        errors.add(error);
      }
    }
    return errors;
  }

  // Returns the index of the last "${" not followed by a closing "}", or -1. Nested variables are not handled.
  private static int findUnclosedVariable(String text) {
    char c1 = 0;
    int offset = 0;
    for (int i = 0; i < text.length(); i++) {
      char c2 = text.charAt(i);
      if (c1 == '$' && c2 == '{') {
        // offset holds the index of "{". A real match can never leave 0 there, because a "$" must
        // come before it, so 0 works as the none-found marker.
        offset = i;
      } else if (c2 == '}') {
        // Any later "}" clears the pending start.
        offset = 0;
      }
      c1 = c2;
    }
    if (offset == 0)
      return -1;
    // For "a.${url", "{" sits at index 3, so 2, the index of "$", is returned.
    return offset - 1;
  }

  private static String checkVariableReference(String varName) {
    String lowerName = varName.toLowerCase(Locale.ENGLISH);
    if (lowerName.contains(":")) {
      if (!lowerName.startsWith("requestheader:") && !lowerName.startsWith("responseheader:") && !lowerName.startsWith("queryparameter:")) {
        // An unknown prefix is reported in lowercase with ":*", e.g. "Cookie:x" gives "cookie:*".
        // Names after an accepted prefix are not checked.
        return "Unresolved variable reference: " + lowerName.split(":")[0] + ":*";
      }
    } else {
      if (!KNOWN_VARIABLES.contains(lowerName))
        return "Unresolved variable reference: " + varName;
    }
    return null;
  }
}
