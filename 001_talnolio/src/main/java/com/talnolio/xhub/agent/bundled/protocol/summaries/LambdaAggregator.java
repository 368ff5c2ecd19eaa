/*
 * Normalizes generated class and method names so that events from proxies, anonymous classes and
 * lambdas group under one stable key. makeMethodAggregation first trims a CGLIB suffix, then
 * replaces anonymous or lambda suffixes with "$λ", and maps methods starting with "lambda$" to
 * "λ".
 */
package com.talnolio.xhub.agent.bundled.protocol.summaries;

import com.talnolio.xhub.agent.bundled.protocol.aggregation.MethodAggregation;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LambdaAggregator {

  private static final String CGLIB_INFIX = "CGLIB$$";

  private static final Pattern[] ANONYMOUS_CLASS_SUFFIX_PATTERNS = new Pattern[]{
          Pattern.compile("\\$[0-9]+"),
          Pattern.compile("\\$\\$Lambda"),
          Pattern.compile("\\$\\$inlined")
  };

  private static final String[] ANONYMOUS_METHOD_PREFIXES = new String[] { "lambda$" };


  public static MethodAggregation makeMethodAggregation(String className, String methodName, String interfaceClass) {
    String stableClassName = getStableClassName(className);
    String anonymousClassName = getAnonymousClassName(stableClassName);
    String stableMethodName = getStableMethodName(methodName);

    // An interface class is kept only for anonymous or lambda classes. A named class always gets a
    // null interface.
    if(anonymousClassName != null) {
      return new MethodAggregation(anonymousClassName, stableMethodName, interfaceClass);
    } else {
      return new MethodAggregation(stableClassName, stableMethodName, null);
    }
  }


  // cuts the name after the last "CGLIB" marker, dropping the generated "$$" suffix
  private static String getStableClassName(String className) {
    // Example: "a.Foo$$EnhancerBySpringCGLIB$$1f2" gives index+7-2 = index+5, leaving
    // "a.Foo$$EnhancerBySpringCGLIB".
    int index = className.lastIndexOf(CGLIB_INFIX);
    if(index > -1) {
      return className.substring(0, index + CGLIB_INFIX.length() -2);
    }

    return className;
  }

  private static String getAnonymousClassName(String className) {
    boolean hadAnonymous = false;
    String stripped = className;
    // The patterns run in array order on the text already cut, and each one cuts at its first
    // match, not at the end. For "a.B$$Lambda$14", the first pattern matches "$14" and gives
    // "a.B$$Lambda$λ", then the second pattern matches "$$Lambda" and gives "a.B$λ".
    for(Pattern pattern : ANONYMOUS_CLASS_SUFFIX_PATTERNS) {
      Matcher matcher = pattern.matcher(stripped);
      if(matcher.find()) {
        stripped = stripped.substring(0, matcher.start()) + "$λ";
        hadAnonymous = true;
      }
    }

    // Null tells the caller the class is named, not anonymous.
    return hadAnonymous ? stripped : null;
  }

  private static String getStableMethodName(String methodName) {
    for(String prefix : ANONYMOUS_METHOD_PREFIXES) {
      // Any method beginning with "lambda$", such as "lambda$main$0", collapses to "λ", so all
      // lambdas of one class aggregate together.
      if(methodName.startsWith(prefix)) {
        return "λ";
      }
    }
    return methodName;
  }
}
