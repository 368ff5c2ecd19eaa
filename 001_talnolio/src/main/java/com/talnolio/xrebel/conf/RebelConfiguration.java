package com.talnolio.xrebel.conf;

import com.talnolio.xrebel.util.filters.ClassNameFilter;

import java.io.File;
import java.util.Arrays;

/**
 * The agent's core settings, read once when the agent starts. Hub settings are in AgentConfig and
 * trace settings in TracesConfiguration; both read the same propertySource.
 */
public class RebelConfiguration {

  public final PropertySourceReader propertySource;

  /**
   * The agent's home (see BuildConfigLocator). User-editable lists, the agent data and the log are
   * kept here.
   */
  public final File homeDir;
  public final File configDir;
  public final File dataDirectory;

  /**
   * Classes whose bytecode is dumped after transformation (ClassDumper), or null to dump none.
   */
  public final ClassNameFilter classFilter;

  public final int executorThreadCount;

  /**
   * Obfuscate SQL and other query text in the agent log.
   */
  public final boolean t;
  /**
   * Mask passwords and credentials when the system properties and VM arguments are logged.
   */
  public final boolean u;

  public final Boolean traceDataEnabled;
  public final boolean useExpandedBlacklist;

  public final long asyncTimeoutMillis;
  public final boolean asyncCompletionHandlerEnabled;
  public final int asyncMaxChildCount;
  public final int asyncMaxNestedDepth;

  public final boolean captureRequestData;
  public final boolean bodyInterceptionEnabled;
  /**
   * Longest incoming request body kept, in characters.
   */
  public final int requestBodySetting;
  public final boolean debugRequestWrapperCreation;
  public final boolean requestFinisherEnabled;
  public final boolean injectionEnabled;
  public final boolean responseInjectionEnabled;

  /**
   * Most IO queries kept per request; negative for no limit.
   */
  public final int ioQueryLimit;
  /**
   * Without all IO, queries of the same kind and duration are reported once (QueryCollector).
   */
  public final boolean useQueryCollector;
  public final boolean jdbcPrebuiltHierarchyEnabled;
  public final boolean jdbcDynamicHierarchyEnabled;
  public final boolean skipShowWarnings;
  public final int tableNamesCacheSize;
  public final boolean ormFinisherEnabled;
  public final int maxHttpBodyLength;
  public final int jmsTextMaxLength;
  public final int messageBodyMaxLength;

  public RebelConfiguration(Configuration configuration, File homeDir) {
    PropertySourceReader p = new PropertySourceReader(configuration);
    this.propertySource = p;

    this.homeDir = homeDir;
    this.configDir = homeDir;
    this.dataDirectory = homeDir;

    // Comma separated class names, "*" matching any part, e.g. "org.apache.catalina.*,com.acme.Foo".
    String dumpClasses = p.getString("xrebel.dump_classes");
    classFilter = dumpClasses != null ? new ClassNameFilter(Arrays.asList(dumpClasses.split("\\s*,\\s*"))) : null;
    executorThreadCount = p.getInt("xrebel.thread_pool_size", 20);
    t = p.getBoolean("xrebel.log.obfuscate", false);
    u = p.getBoolean("xrebel.log.mask_secrets", true);

    traceDataEnabled = p.getBoolean("xrebel.traces.all", true);
    useExpandedBlacklist = p.getBoolean("xrebel.traces.expanded_blacklist", false);

    asyncTimeoutMillis = p.getLong("xrebel.async.wait_timeout.sec", 30L) * 1000L;
    asyncCompletionHandlerEnabled = p.getBoolean("xrebel.async.completion_handler", true);
    asyncMaxChildCount = p.getInt("xrebel.async.max_child_count", 100);
    asyncMaxNestedDepth = p.getInt("xrebel.async.max_nested_depth", 5);

    captureRequestData = p.getBoolean("xrebel.request.capture_data", true);
    bodyInterceptionEnabled = p.getBoolean("xrebel.request.body_interception", true);
    requestBodySetting = p.getInt("xrebel.request.body_max_length", 10000);
    debugRequestWrapperCreation = p.getBoolean("xrebel.debug.request_wrapper_creation", false);
    requestFinisherEnabled = p.getBoolean("xrebel.request.finisher", true);
    injectionEnabled = p.getBoolean("xrebel.injection", false);
    responseInjectionEnabled = p.getBoolean("xrebel.injection.response", injectionEnabled);

    ioQueryLimit = p.getInt("xrebel.io.query_limit", -1);
    useQueryCollector = !p.getBoolean("xrebel.include_all_io", false);
    jdbcPrebuiltHierarchyEnabled = p.getBoolean("xrebel.jdbc.prebuilt_hierarchy", true);
    jdbcDynamicHierarchyEnabled = p.getBoolean("xrebel.jdbc.dynamic_hierarchy", true);
    skipShowWarnings = p.getBoolean("xrebel.sql.skip_show_warnings", true);
    tableNamesCacheSize = p.getInt("xrebel.sql.table_names_cache_size", 1000);
    ormFinisherEnabled = p.getBoolean("xrebel.orm.finisher", true);
    maxHttpBodyLength = p.getInt("xrebel.http.body_max_length", 10000);
    jmsTextMaxLength = p.getInt("xrebel.jms.text_max_length", 10000);
    messageBodyMaxLength = p.getInt("xrebel.rabbitmq.body_max_length", 10000);
  }
}
