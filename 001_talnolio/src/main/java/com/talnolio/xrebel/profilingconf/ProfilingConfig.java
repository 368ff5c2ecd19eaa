/*
 * Final profiling configuration: per-class rules keyed by class name, the two whitelists, pattern
 * rules, a warning count, entry point statistics and a status. BAD_CONFIG and NO_CONFIG both have
 * empty collections and zero counts and differ only in status.
 */
package com.talnolio.xrebel.profilingconf;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class ProfilingConfig {
  /**
   * The loader returns this when reading or parsing throws.
   */
  public static final ProfilingConfig BAD_CONFIG = new ProfilingConfig(ConfigStatus.BAD_CONFIG, Collections.<String, ClassProfilingRule>emptyMap(), Collections.<String> emptyList(), Collections.<String> emptyList(), Collections.<EntryPointRule> emptyList(), 0, new EntryPointStats(0, 0, 0));
  /**
   * The loader returns this when the configured path is not a regular file.
   */
  public static final ProfilingConfig NO_CONFIG = new ProfilingConfig(ConfigStatus.NO_CONFIG, Collections.<String, ClassProfilingRule>emptyMap(), Collections.<String> emptyList(), Collections.<String> emptyList(), Collections.<EntryPointRule> emptyList(), 0, new EntryPointStats(0, 0, 0));

  public final ConfigStatus status;
  public final Map<String, ClassProfilingRule> classes;
  public final List<String> tracingWhitelist;
  public final List<String> entryPointWhitelist;
  public final List<EntryPointRule> patternEntries;
  /**
   * The loader sets this to the number of messages in the parser's errors list.
   */
  public final int warningCount;
  public final EntryPointStats entryPointStats;

  public ProfilingConfig(ConfigStatus status, Map<String, ClassProfilingRule> classes, List<String> tracingWhitelist, List<String> entryPointWhitelist, List<EntryPointRule> patternEntries, int warningCount, EntryPointStats entryPointStats) {
    this.status = status;
    this.classes = classes;
    this.tracingWhitelist = tracingWhitelist;
    this.entryPointWhitelist = entryPointWhitelist;
    this.patternEntries = patternEntries;
    this.warningCount = warningCount;
    this.entryPointStats = entryPointStats;
  }

}
