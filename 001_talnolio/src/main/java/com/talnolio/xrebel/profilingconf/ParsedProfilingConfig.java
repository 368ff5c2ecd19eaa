/*
 * Raw result of parsing the profiling XML, built by ProfilingConfigParser and read by
 * ProfilingConfigLoader, which merges the class and method entries into per-class rules.
 */
package com.talnolio.xrebel.profilingconf;

import com.talnolio.xhub.agent.bundled.com.google.common.base.Optional;

import java.util.List;

class ParsedProfilingConfig {
  final List<ClassEntry> classEntries;
  final List<MethodEntry> methodEntries;
  final List<EntryPointRule> patternEntries;
  final List<String> tracingWhitelist;
  final List<String> entryPointWhitelist;
  /**
   * Non-fatal name-template warnings; the loader shows each one and counts them as warnings.
   */
  final List<String> errors;
  final EntryPointStats entryPointStats;

  ParsedProfilingConfig(List<ClassEntry> classEntries, List<MethodEntry> methodEntries, List<EntryPointRule> patternEntries, List<String> tracingWhitelist, List<String> entryPointWhitelist, List<String> errors, EntryPointStats entryPointStats) {
    this.classEntries = classEntries;
    this.methodEntries = methodEntries;
    this.patternEntries = patternEntries;
    this.tracingWhitelist = tracingWhitelist;
    this.entryPointWhitelist = entryPointWhitelist;
    this.errors = errors;
    this.entryPointStats = entryPointStats;
  }


  /**
   * An entryPoint element with a class attribute but no method attribute.
   */
  static class ClassEntry {
    final String className;
    final Optional<EntryPointName> entryPoint;

    ClassEntry(String className, Optional<EntryPointName> entryPoint) {
      this.className = className;
      this.entryPoint = entryPoint;
    }
  }

  /**
   * An entryPoint element with both class and method attributes; several can share one class.
   */
  static class MethodEntry {
    final String className, methodName;
    final Optional<EntryPointName> entryPoint;

    MethodEntry(String className, String methodName, Optional<EntryPointName> entryPoint) {
      this.className = className;
      this.methodName = methodName;
      this.entryPoint = entryPoint;
    }
  }
}
