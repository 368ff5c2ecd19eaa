/*
 * Maps name patterns to values and finds the values a name matches. The constructor sorts each key
 * into a plain prefix list or a compiled regex list, each with its own value map. The lookups scan
 * prefixes first, then patterns, using only this state, which is fixed after construction.
 */
package com.talnolio.xrebel.util.filters;

import com.talnolio.xhub.agent.bundled.org.slf4j.Logger;
import com.talnolio.xhub.agent.bundled.org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/** Match by prefix or by a wildcard pattern; keys that cannot be compiled are logged and skipped. */
public class NamePatternMatchMap<T> {

  private static Logger log = LoggerFactory.getLogger(NamePatternMatchMap.class.getName());

  private final Map<String, T> prefixToValue = new HashMap<String, T>();

  private final Map<Pattern, T> patternToValue = new HashMap<Pattern, T>();

  private final List<String> prefixes = new ArrayList<String>();

  private final List<Pattern> patterns = new ArrayList<Pattern>();

  public NamePatternMatchMap(Map<String, T> namePatterns) {
    for (Map.Entry<String, T> e : namePatterns.entrySet()) {
      final String prefix = e.getKey();
      try {
        // True only when the first '*' is the last character, so "com.foo.*" stores the prefix
        // "com.foo."; an empty key also passes (-1 equals -1) and then substring(0, -1) throws, so
        // it is logged and skipped.
        if (prefix.indexOf('*') == prefix.length() - 1) {
          // match by prefix
          String p = prefix.substring(0, prefix.length() - 1);
          prefixes.add(p);
          prefixToValue.put(p, e.getValue());
        } else {
          // Keys without '*' also land here, and "Foo" compiles to "^\QFoo\E", which matches only
          // "Foo" itself.
          Pattern p = Pattern.compile(toPattern(prefix));
          patterns.add(p);
          patternToValue.put(p, e.getValue());
        }
      } catch (Exception ex) {
        // A key that fails, including a null key, is dropped while the remaining keys still load.
        log.error("Cannot compile as regexp: " + prefix + ": " + ex);
      }
    }
  }

  /**
   * Creates a case sensitive match that has no value. Keys whose only '*' is at the end match by
   * prefix, other keys are matched as a wildcard pattern where '*' matches any characters.
   */
  public static NamePatternMatchMap<Void> fromList(List<String> names) {
    Map<String, Void> m = new HashMap<String, Void>();
    for (String s: names) m.put(s, null);
    return new NamePatternMatchMap<Void>(m);
  }

  /**
   * Quotes the literal text between stars and turns each '*' into ".*"; "*Foo*Bar" becomes
   * ".*\QFoo\E.*\QBar\E".
   */
  static final String toPattern(String name) {
    StringBuilder sb = new StringBuilder();
    int from = 0; // inclusive
    if (name.startsWith("*")) {
      // one insignificant '.*' for the beginning
      sb.append(".*");
      from = 1;
    } else sb.append("^");
    int to = name.indexOf('*', from);
    while (to > -1) {
      // Skips empty segments, so "a**b" gives two adjacent ".*" with nothing quoted between them.
      if (from < to) sb.append(Pattern.quote(name.substring(from, to)));
      sb.append(".*");
      from = to + 1;
      to = name.indexOf('*', from);
    }
    if (from < name.length()) sb.append(Pattern.quote(name.substring(from, name.length())));
    return sb.toString();
  }

  public boolean contains(String name) {
    for (String prefix : prefixes) {
      if (name.startsWith(prefix)) return true;
    }
    for (Pattern p : patterns) {
      if (p.matcher(name).matches()) return true;
    }
    return false;
  }

  /**
   * The first hit wins: prefixes are tried before patterns, each in the order the input map's
   * iteration added them.
   */
  public T get(String name) {
    for (String prefix : prefixes) {
      if (name.startsWith(prefix)) return prefixToValue.get(prefix);
    }
    for (Pattern p : patterns) {
      if (p.matcher(name).matches()) return patternToValue.get(p);
    }
    return null;
  }

  /**
   * Prefix hits come before pattern hits; a name with no match gives an empty list, not null.
   */
  public List<T> getAll(String name) {
    List<T> res = new ArrayList<T>(0); // starts with zero capacity
    for (String prefix : prefixes) {
      if (name.startsWith(prefix)) res.add(prefixToValue.get(prefix));
    }  
    for (Pattern p : patterns) {
      if (p.matcher(name).matches()) res.add(patternToValue.get(p));
    }
    return res;
  }
}
