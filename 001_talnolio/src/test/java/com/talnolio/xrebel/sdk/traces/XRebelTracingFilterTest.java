/*
 * Builds an XRebelTracingFilter from a blacklist and an exclusion list, then checks isTracedClass
 * on class names in both dotted and slash-separated form. The blacklist combines the internal
 * packages, the hardcoded list and the active lines of the bundled blacklist resource. The
 * exclusion list combines the hardcoded exclusions and the names keyed in
 * blacklistExcludedMethods.
 */
package com.talnolio.xrebel.sdk.traces;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.talnolio.xhub.agent.VersionedLines;
import com.talnolio.xrebel.util.filters.ClassNameFilter;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

/**
 * The tracing filter as the agent builds it by default: the JDK, the agent and the containers of
 * the bundled blacklist are not traced, the application is, and the exclusions win over the
 * blacklist.
 */
public class XRebelTracingFilterTest {

  /**
   * The first argument lists what is not traced, and the second lists exclusions that override it;
   * the map keys are copied into a list for combine.
   */
  private final XRebelTracingFilter filter = new XRebelTracingFilter(
      ClassNameFilter.combine(ClassNameFilter.ztInternalPackages, XRebelTracingFilter.hardcodedBlacklist,
          bundled(XRebelTracingFilter.BLACKLIST_NAME)),
      ClassNameFilter.combine(XRebelTracingFilter.hardcodedExclusions,
          new ArrayList<String>(XRebelTracingFilter.blacklistExcludedMethods.keySet())));

  /**
   * Loads the named resource through the filter's class loader and keeps only its active lines.
   * Any exception while reading fails the test with the resource name.
   */
  private static List<String> bundled(String name) {
    InputStream in = XRebelTracingFilter.class.getClassLoader()
        .getResourceAsStream("com/talnolio/xrebel/resources/" + name);
    try {
      return VersionedLines.read(in, null).getActiveLines();
    } catch (Exception e) {
      throw new AssertionError("bundled " + name + ": " + e);
    }
  }

  @Test
  public void jdkAgentAndContainerAreNotTraced() {
    // The same filter is expected to match both "java.util.X" and "javax/servlet/X" name forms.
    assertFalse(filter.isTracedClass("java.util.ArrayList"));
    assertFalse(filter.isTracedClass("javax/servlet/http/HttpServlet"));
    assertFalse(filter.isTracedClass("sun.misc.Unsafe"));
    assertFalse(filter.isTracedClass("com/talnolio/xrebel/sdk/traces/TraceLog"));
    assertFalse(filter.isTracedClass("com.talnolio.xhub.agent.bundled.com.google.common.collect.Lists"));
    assertFalse(filter.isTracedClass("org/apache/catalina/core/StandardWrapperValve"));
    assertFalse(filter.isTracedClass("org.apache.coyote.http11.Http11Processor"));
    assertFalse(filter.isTracedClass("org.eclipse.jetty.server.Server"));
  }

  @Test
  public void applicationIsTraced() {
    // Inner classes, written with '$', are expected to be treated like their outer class.
    assertTrue(filter.isTracedClass("com/example/shop/CartService"));
    assertTrue(filter.isTracedClass("com.example.shop.CartService$Item"));
    // a name that only starts like a blacklisted package
    assertTrue(filter.isTracedClass("javaapp.Main"));
  }

  @Test
  public void exclusionsWinOverTheBlacklist() {
    // These match blacklisted packages yet are traced because an exclusion names them. ThreadLocal
    // starts with "java.lang.Thread" but is still not traced, so an exclusion must match more than
    // a name prefix.
    assertTrue(filter.isTracedClass("java.util.concurrent.FutureTask"));
    assertTrue(filter.isTracedClass("java/lang/Thread"));
    assertTrue(filter.isTracedClass("com.sun.faces.lifecycle.LifecycleImpl"));
    assertFalse(filter.isTracedClass("java.lang.ThreadLocal"));
  }
}
