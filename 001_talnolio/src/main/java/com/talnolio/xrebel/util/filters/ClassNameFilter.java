/*
 * Tests class names against a list of name patterns; both the patterns and every tested name go
 * through ClassNameUtils conversion before RegexMatchingFilter matches them. The unconverted
 * patterns are kept only for toString.
 */
package com.talnolio.xrebel.util.filters;

import com.talnolio.xhub.agent.bundled.com.google.common.collect.ImmutableList;
import com.talnolio.xhub.agent.bundled.com.google.common.collect.Lists;
import com.talnolio.xhub.agent.bundled.org.apache.commons.lang3.StringUtils;
import com.talnolio.xrebel.util.ClassNameUtils;

import java.util.List;

public class ClassNameFilter extends RegexMatchingFilter {

  public static final List<String> ztInternalPackages = ImmutableList.of(
      "com.talnolio.xrebel.*",
      "com.talnolio.jrebel.*",
      "org.zeroturnaround.jrebel.*",
      "com.talnolio.jrebelbase.*",
      "com.talnolio.javarebel.*",
      "org.zeroturnaround.javarebel.*",
      "com.talnolio.reload.*",
      "com.talnolio.xhub.agent.*",
      "org.zeroturnaround.bundled.*"
  );

  /**
   * Shared instance over the package list above, built once when the class loads.
   */
  public static final ClassNameFilter ztInternalBlacklist = new ClassNameFilter(ztInternalPackages);

  private final String filtered;

  /**
   * Converts class names into a pattern used by RegexMatchingFilter class.
   */
  public ClassNameFilter(List<String> filters) {
    super(ClassNameUtils.convertToInternalClassNames(filters));
    // Keeps the patterns as the caller passed them, before conversion and one per line, for
    // toString.
    this.filtered = StringUtils.join(filters, '\n');
  }

  @Override
  public String toString() {
    return "ClassNameFilter{\n" + filtered + "\n}";
  }

  /**
   * Null lists are skipped and duplicates kept; combine(a, null, b) gives a's entries followed by
   * b's.
   */
  public static ClassNameFilter combine(@SuppressWarnings("rawtypes") List... filters) {
    List<String> combined = Lists.newArrayList();
    for (List<String> filter : filters) {
      if (filter != null) combined.addAll(filter);
    }
    return new ClassNameFilter(combined);
  }

  /** Unlike super, the input is converted to an internal class name before matching. */
  @Override
  public boolean matches(String input) {
    // Converting the single name puts it in the same form as the patterns converted in the
    // constructor.
    return super.matches(ClassNameUtils.convertToInternalClassname(input));
  }

}
