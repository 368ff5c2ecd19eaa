/*
 * Decides whether a JAR should be excluded by matching three of its manifest attributes against
 * regex filter lists. isExcludedBundle is true as soon as the symbolic name, the implementation
 * title or the implementation vendor id matches its own list.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xrebel.util.filters.RegexMatchingFilter;

import java.util.Arrays;
import java.util.jar.Attributes;

public class BundleFilter {
  // bundle symbolicName regex filters
  private static final Attributes.Name symbolicNameKey = new Attributes.Name("Bundle-SymbolicName");
  private static final RegexMatchingFilter symbolicNameFilter = new RegexMatchingFilter(Arrays.asList(
    "org.eclipse.*",
    "org.glassfish.*",
    "org.postgresql.*",
    "com.sparkjava.*",
    "com.hazelcast",
    "net.sf.ehcache",
    "org.apache.logging.*"
  ));

  // bundle title regex filters
  private static final RegexMatchingFilter titleFilter = new RegexMatchingFilter(Arrays.asList(
    "org.elasticsearch*",
    "Java Runtime Environment",
    "spring-*",
    "New Relic Java Agent"
  ));

  // bundle vendorId regex filters
  private static final RegexMatchingFilter vendorIdFilter = new RegexMatchingFilter(Arrays.asList(
    "org.elasticsearch",
    "org.jboss",
    "org.jboss.*",
    "com.hazelcast"
  ));

  public static boolean isExcludedBundle(Attributes attrs) {
    // The checks short-circuit in this order, so later attributes are read only when earlier ones
    // did not match.
    return matchesAttribute(attrs, symbolicNameKey, symbolicNameFilter) ||
      matchesAttribute(attrs, Attributes.Name.IMPLEMENTATION_TITLE, titleFilter) ||
      matchesAttribute(attrs, Attributes.Name.IMPLEMENTATION_VENDOR_ID, vendorIdFilter);
  }

  private static boolean matchesAttribute(Attributes attributes, Attributes.Name attr, RegexMatchingFilter filter) {
    String value = attributes.getValue(attr);
    // An absent attribute gives null and counts as no match instead of reaching the filter.
    return (value != null && filter.matches(value));
  }
}
