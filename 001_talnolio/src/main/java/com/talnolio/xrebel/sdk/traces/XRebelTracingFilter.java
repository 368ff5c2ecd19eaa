/*
 * Decides which classes are instrumented for tracing by checking a class name against two pattern
 * filters built once at construction. The blacklist combines internal packages, JDK prefixes and
 * patterns from a resource file. It also takes JDBC driver packages unless traceJdbc is set and,
 * when expanded lists are enabled, a further resource file. The exclusions combine fixed patterns,
 * the classes that have exempted methods and an optional exclusions file. A name that matches an
 * exclusion is traced even if the blacklist also matches it.
 */
package com.talnolio.xrebel.sdk.traces;

import com.talnolio.xhub.agent.bundled.com.google.common.collect.Lists;
import com.talnolio.xhub.agent.bundled.com.google.common.collect.Maps;
import com.talnolio.xhub.agent.bundled.com.google.common.collect.Sets;
import com.talnolio.xhub.agent.bundled.com.google.inject.Inject;
import com.talnolio.xhub.agent.bundled.com.google.inject.Singleton;
import com.talnolio.xhub.agent.bundled.org.slf4j.Logger;
import com.talnolio.xhub.agent.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.JvmInfo;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.sql.JdbcDriverClasses;
import com.talnolio.xrebel.traces.ResourceFile;
import com.talnolio.xrebel.traces.TracesConfiguration;
import com.talnolio.xrebel.util.AgentResourceLoader;
import com.talnolio.xrebel.util.NoConflict;
import com.talnolio.xrebel.util.filters.ClassNameFilter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@Singleton
public class XRebelTracingFilter implements TracingFilter {
  private static final Logger log = LoggerFactory.getLogger("Trace");

  public static final String BLACKLIST_NAME = "traces-blacklist.txt";
  public static final String EXPANDED_BLACKLIST_NAME = "expanded-traces-blacklist.txt";
  public static final String EXPANDED_BLACKLIST_EXCLUSIONS_NAME = "traces-blacklist-exclusions.txt";

  /**
   * Prefix patterns for platform packages, always part of the blacklist.
   */
  protected static final List<String> hardcodedBlacklist = Arrays.asList(
          "java.*", "javax.*",
          "sun.*", "sunw.*",
          "jdk.*", "com.sun.*"
  );

  /**
   * Always part of the exclusions, so these packages are traced even where the blacklist matches
   * them.
   */
  protected static final List<String> hardcodedExclusions = Arrays.asList(
          NoConflict.unshaded("org", "springframework.samples.*"),
          "com.talnolio.xhub.server.*",
          "com.sun.faces.*"
  );

  /**
   * Blacklisted classes whose listed methods are exempted from the blacklist.
   */
  public static final Map<String, Set<String>> blacklistExcludedMethods = Maps.newHashMap();

  static {
    // Method entries may be a bare name, as for FutureTask, or a name with a JVM method
    // descriptor; the Thread entry depends on the JVM vendor.
    blacklistExcludedMethods.put("java.util.concurrent.FutureTask", Sets.newHashSet("get"));
    if (JvmInfo.isIbmOrOpenJ9) {
      blacklistExcludedMethods.put("java.lang.Thread", Sets.newHashSet("join()V", "join(JI)V"));
    } else {
      blacklistExcludedMethods.put("java.lang.Thread", Sets.newHashSet("join(J)V"));
    }
  }

  /**
   * Any name it matches is left untraced unless blacklistExclusions also matches it.
   */
  protected final ClassNameFilter blacklist;
  /**
   * Exclusions are defined as patterns that override the blacklist.
   * <p>
   * NOTE: Method exclusions are not supported;
   * classes with blacklist-excluded methods will still be instrumented!
   */
  protected final ClassNameFilter blacklistExclusions;

  /**
   * Builds both filters from configuration and resource files. The keys of
   * blacklistExcludedMethods join the exclusions as whole classes.
   */
  @Inject
  public XRebelTracingFilter(TracesConfiguration configuration, RebelConfiguration rebelConfiguration, AgentResourceLoader loader) {
    this(
      ClassNameFilter.combine(
        ClassNameFilter.ztInternalPackages,
        hardcodedBlacklist,
        loadExclusions(configuration, rebelConfiguration, loader, BLACKLIST_NAME),
        configuration.traceJdbc ? Collections.<String>emptyList() : getJdbcExclusions(), // keep JDBC driver packages out of tracing unless traceJdbc is set
        loadExpandedExclusions(configuration, rebelConfiguration, loader, EXPANDED_BLACKLIST_NAME)
      ),
      ClassNameFilter.combine(
        hardcodedExclusions,
        Lists.newArrayList(blacklistExcludedMethods.keySet()),
        loadExpandedExclusions(configuration, rebelConfiguration, loader, EXPANDED_BLACKLIST_EXCLUSIONS_NAME)
      )
    );
  }

  protected XRebelTracingFilter(ClassNameFilter blacklist, ClassNameFilter blacklistExclusions) {
    this.blacklist = blacklist;
    this.blacklistExclusions = blacklistExclusions;

    log.info("Blacklist: " + this.blacklist.toString());
    log.info("Blacklist exclusions: " + this.blacklistExclusions.toString());
  }

  @Override
  public boolean isTracedClass(String name) {
    // With the built-in lists, java.util.concurrent.FutureTask matches java.* but also matches its
    // exclusion, so it is traced. java.util.HashMap matches java.* and no exclusion, so it is not
    // traced.
    return !blacklist.matches(name) || blacklistExclusions.matches(name);
  }

  private static List<String> loadExpandedExclusions(TracesConfiguration configuration, RebelConfiguration rebelConfiguration, AgentResourceLoader loader, String resource) {
    // With expanded lists switched off, the resource is not read and contributes no patterns.
    if (rebelConfiguration.useExpandedBlacklist) {
      return loadExclusions(configuration, rebelConfiguration, loader, resource);
    }
    return Collections.emptyList();
  }

  private static List<String> loadExclusions(TracesConfiguration configuration, RebelConfiguration rebelConfiguration, AgentResourceLoader loader, String resource) {
    // Any load failure is logged and yields an empty list, so a missing or unreadable file drops
    // its patterns instead of failing construction.
    try {
      // The resource list is loaded regardless of traceJdbc.
      return new ResourceFile(rebelConfiguration, loader, resource).load(-1L).lines;
    } catch (Exception e) {
      log.error("Failed to load " + "blacklist" + ": " + e, e);
    }
    return Collections.emptyList();
  }

  private static List<String> getJdbcExclusions() {
    // A set, so drivers that share a package yield one pattern.
    Set<String> allDriverClassnames = new HashSet<String>();

    List<String[]> driverClasses = Arrays.asList(JdbcDriverClasses.drivers,
      JdbcDriverClasses.connectionPools,
      JdbcDriverClasses.dataSources);

    for (String[] drivers : driverClasses) {
      for (String driver : drivers) {
        // Turns each driver class name into a pattern for its package, e.g. com.example.db.Driver
        // becomes com.example.db.*. Names with no dot, or with their last dot at the start, are
        // skipped.
        int i = driver.lastIndexOf('.');
        if (i > 0) {
          allDriverClassnames.add(driver.substring(0, i) + ".*");
        }
      }
    }

    return new ArrayList<String>(allDriverClassnames);
  }

}
