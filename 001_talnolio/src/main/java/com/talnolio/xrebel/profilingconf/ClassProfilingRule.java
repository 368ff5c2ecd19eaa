/*
 * Holds the profiling rule for one class: an optional class-level entry point plus entries keyed
 * by method name, matched through a NamePatternMatchMap built from the methods map.
 */
package com.talnolio.xrebel.profilingconf;

import com.talnolio.xhub.agent.bundled.com.google.common.base.Optional;
import com.talnolio.xrebel.util.filters.NamePatternMatchMap;

import java.util.HashMap;
import java.util.Map;

public class ClassProfilingRule {
  
  public final Map<String, EntryPointConfig> methods = new HashMap<String, EntryPointConfig>(0);
  private volatile NamePatternMatchMap<EntryPointConfig> matcher = null;

  /**
   * Represents a definition of entry point on class level.
   */
  public Optional<EntryPointConfig> classEntry;

  public ClassProfilingRule(Optional<EntryPointConfig> classEntry) {
    this.classEntry = classEntry;
  }

  /**
   * Synchronized lazy build: the matcher is created once, from methods as they stand at the first
   * call, and later calls reuse it.
   */
  public synchronized NamePatternMatchMap<EntryPointConfig> getMethodMatcher() {
    if (matcher == null) {
      matcher = new NamePatternMatchMap<EntryPointConfig>(methods);
    }
    return matcher;
  }
}
