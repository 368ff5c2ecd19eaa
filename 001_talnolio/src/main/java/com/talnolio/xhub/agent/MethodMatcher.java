/*
 * Decides whether a method, given as its name and JVM descriptor, should be instrumented. The
 * factories compare the concatenated name and descriptor exactly or by prefix, or combine several
 * matchers.
 */
package com.talnolio.xhub.agent;

import java.util.Arrays;

public interface MethodMatcher {

  public boolean matches(String name, String desc);

  class MethodMatchers {

    public static MethodMatcher exactMatcher(final String name, String desc) {
      return new MethodMatcher() {
        // Concatenated once, for example run and ()V give run()V; toString returns the same
        // string.
        private String expectedConcatenation = name + desc;

        @Override
        public boolean matches(String methodName, String methodDesc) {
          return expectedConcatenation.equals(methodName + methodDesc);
        }

        @Override
        public String toString() {
          return expectedConcatenation;
        }
      };
    }

    public static MethodMatcher prefixMatcher(final String prefix) {
      return new MethodMatcher() {
        @Override
        public boolean matches(String name, String desc) {
          // The prefix spans name and descriptor, so get( matches every get overload, while a bare
          // get also matches getName.
          return (name + desc).startsWith(prefix);
        }

        @Override
        public String toString() {
          return prefix + "*";
        }
      };
    }

    public static MethodMatcher anyOf(final MethodMatcher... matchers) {
      return new MethodMatcher() {
        @Override
        public boolean matches(String name, String desc) {
          // Returns on the first match in array order; an empty matcher list matches nothing.
          for (MethodMatcher matcher : matchers) {
            if (matcher.matches(name, desc)) {
              return true;
            }
          }
          return false;
        }

        @Override
        public String toString() {
          return "anyOf(" + Arrays.toString(matchers) + ")";
        }
      };
    }
  }
}
