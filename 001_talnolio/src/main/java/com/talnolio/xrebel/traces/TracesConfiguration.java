package com.talnolio.xrebel.traces;

import com.talnolio.xhub.agent.bundled.com.google.inject.Inject;
import com.talnolio.xhub.agent.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.conf.PropertySourceReader;
import com.talnolio.xrebel.conf.RebelConfiguration;

/**
 * Trace settings read once from xrebel.traces.* properties; every field is fixed after
 * construction.
 */
@Singleton
public class TracesConfiguration {

  /**
   * Choices for xrebel.traces.time_provider; busy is the default.
   */
  public static enum TimeProviderType {
    busy,
    sleep,
    nano;
  }

  /** Extract line numbers from *.class files. */
  public final boolean lineNumbers;

  /** Count method executions. */
  public final boolean countMethods;

  /** Maximum time of progressive threshold growing per branch. */
  public final long pruningThreshold;

  /** Aggregation threshold */
  public final double filterThreshold;

  /** Dump bytecode during instrumentation. */
  public final boolean dumpBytecode;

  /** In the case of dump bytecode, where to the dump the bytecode? */
  public final String dumpBytecodePath;
  
  /** In the case of dump bytecode, whether to dump all classes or restrict dumping to traced classes. */
  public final boolean dumpBytecodeAll;

  /** Ignore methods of collection classes. */
  public final boolean ignoreCollections;

  /** Output analysis results. */
  public final boolean printAnalysis;

  /** Whether to show/attach IO nodes while viewing traces. */
  public final boolean showAllIo;

  /** Maximum number of reported top traces. */
  public final int maxReported;

  /** Percentage of top traces that should be sampled to XR Hub. */
  public final float samplingPercent;

  /** Minimum number of calls to the method to consider detailed tracing. */
  public final long countThreshold;

  /** Minimum APT of the request to the detailed tracing. */
  public final long minRequestTime;

  /** Minimum percentage from the request duration to be allotted to the trace in order to be considered detailed tracing. */
  public final double percentageThreshold;

  /** Whether to trace JDBC. */
  public final boolean traceJdbc;

  /** Whether to filter resources. */
  public final boolean filterResources;

  /** Whether traces should be gathered and converted at all. */
  public final boolean enabled;

  /** How constructors should be instrumented. */
  public final Boolean constructors;

  /** Provider for time stamps - busy/sleep/nano. */
  public final TimeProviderType timeProvider;

  /** In the case of sleep provider, the sleep time. */
  public final long sleepTimeNs;

  @Inject
  public TracesConfiguration(RebelConfiguration config) {
    // Injected path; the other constructor takes a property source directly.
    this(config.propertySource);
  }

  public TracesConfiguration(PropertySourceReader prop) {
    lineNumbers = prop.getBoolean("xrebel.traces.line_numbers", true);
    countMethods = prop.getBoolean("xrebel.traces.count_methods", true);
    pruningThreshold = prop.getLong("xrebel.traces.pruning_threshold", 1000L);
    filterThreshold = prop.getDouble("xrebel.traces.filter_threshold", 0.01d);
    dumpBytecodeAll = prop.getBoolean("xrebel.traces.dump_bytecode_all", false);
    // dump_bytecode_all implies dump_bytecode even when dump_bytecode is false.
    dumpBytecode = dumpBytecodeAll || prop.getBoolean("xrebel.traces.dump_bytecode", false);
    dumpBytecodePath = prop.getString("xrebel.traces.dump_bytecode_path", (String)null);
    ignoreCollections = prop.getBoolean("xrebel.traces.ignore_collections", true);
    // Read from JVM system properties through Boolean.getBoolean, not the property source; true
    // only for the text "true", ignoring case.
    printAnalysis = Boolean.getBoolean("xrebel.traces.print_analysis");
    showAllIo = prop.getBoolean("xrebel.traces.show_all_io", true);
    traceJdbc = prop.getBoolean("xrebel.traces.trace_jdbc", false);
    maxReported = prop.getInt("xrebel.traces.top.max_reported", 5);
    // Narrowed to float; per the field's doc the default 1 is a percent.
    samplingPercent = (float)prop.getDouble("xrebel.traces.top.sampling_percent", 1d);
    percentageThreshold = prop.getDouble("xrebel.traces.top.percentage_threshold", 5d);
    countThreshold = prop.getLong("xrebel.traces.top.count_threshold", 100000L);
    minRequestTime = prop.getLong("xrebel.traces.top.min_request_time", 100L);
    filterResources = prop.getBoolean("xrebel.traces.filter_resources", true);
    enabled = prop.getBoolean("xrebel.traces.enabled", true);
    constructors = prop.getBoolean("xrebel.traces.constructors", false);
    timeProvider = prop.getEnum("xrebel.traces.time_provider", TimeProviderType.class, TimeProviderType.busy);
    // Clamped to at least 1 ns, so zero or negative settings become 1.
    sleepTimeNs = Math.max(1, prop.getLong("xrebel.traces.time_provider.sleep_time.ns", 1000L));
  }
}
