/*
 * Reads the agent settings once from the configuration's property source into final public fields,
 * applying a default where a property is unset and failing when the auth token is absent. Only the
 * constructor reads properties, so each field keeps the value seen at construction time.
 * getFakeTimeOffset is the exception: it reads the source again on every call. Some fields are
 * derived rather than copied: the incomplete-app flag, the sanitized catch-all app name, a timeout
 * converted to milliseconds, and a profiling config file chosen from three possible locations.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.com.google.common.base.Optional;
import com.talnolio.xhub.agent.bundled.protocol.AppInfo;
import com.talnolio.xrebel.AgentLocator;
import com.talnolio.xrebel.conf.PropertySourceReader;
import com.talnolio.xrebel.conf.RebelConfiguration;

import java.io.File;

public class AgentConfig {

  public final String hubApiUrl;
  public final AppInfo appInfo;
  public final boolean appInfoIncomplete;
  public final String unlockDevOptions;
  public final boolean useGzip;
  public final boolean checkCertificates;
  public final String authToken;
  public final PropertySourceReader propertySource;
  public final int parallelDeliveries;
  public final long shutdownDeliveryTimeoutMillis;
  public final File profilingConfigFile;
  public final boolean aggregateExceptions;
  public final boolean warmupDetection;
  /**
   * Null means the property is unset, which is kept distinct from an explicit false.
   */
  public final Boolean hitSampling;
  /**
   * Null when the property is unset.
   */
  public final Long hitSamplingFrame;
  public final String tmpDir;
  public final boolean reportQueueSizeSet;
  public final boolean profilingStaticResources;
  /**
   * Absent when the property is unset, so callers can tell "not configured" apart from true or
   * false.
   */
  public final Optional<Boolean> autoUpdate;
  public final boolean appAutoDiscovery;
  public final String catchallAppName;

  public final boolean dropEvents;
  public final File debugEventsDir;

  public AgentConfig(RebelConfiguration configuration) throws MissingPropertyException {
    propertySource = configuration.propertySource;

    hubApiUrl = propertySource.getString("xrebel.hub.api.url", "https://upload.qrebel.com/rest/agent-api");
    String authToken1 = propertySource.getString("xrebel.hub.auth_token", null);
    // A missing token throws from the constructor, so no AgentConfig instance can exist without a
    // token.
    if (authToken1 == null) {
      throw new MissingPropertyException("Authentication token must be defined with e.g. -Dqrebel.auth_token=mytoken");
    }
    authToken = authToken1;
    appInfo = new AppInfo(
        propertySource.getString("xrebel.hub.app.id", null),
        propertySource.getString("xrebel.hub.app.name", null),
        propertySource.getString("xrebel.hub.app.version", null),
        propertySource.getString("xrebel.hub.app.build", null),
        false
    );
    appAutoDiscovery = propertySource.getBoolean("xrebel.hub.app_auto_discovery", false);

    // Validation runs only when a name was configured; a null name skips it.
    if (appInfo.name != null) {
      PathNormalizer.validate(appInfo.name);
    }

    // True when either part is missing; for example, version "1.2" with no build gives true.
    appInfoIncomplete = appInfo.version == null || appInfo.build == null;
    catchallAppName = PathNormalizer.sanitize(propertySource.getString("xrebel.hub.catchall_app.name", "Untitled"));

    unlockDevOptions = propertySource.getString("xrebel.hub.unlock_dev_options", null);
    useGzip = propertySource.getBoolean("xrebel.hub.use_gzip", true);
    checkCertificates = propertySource.getBoolean("xrebel.hub.check_certificates", true);
    parallelDeliveries = propertySource.getInt("xrebel.hub.number_of_parallel_deliveries", 6);
    // The value is in seconds and is multiplied by a long, so a large setting cannot overflow an
    // int. The default of 300 seconds becomes 300000 ms.
    shutdownDeliveryTimeoutMillis = propertySource.getInt("xrebel.hub.shutdown_delivery_timeout.sec", 5 * 60) * 1000L;
    aggregateExceptions = propertySource.getBoolean("xrebel.hub.aggregate_exceptions", true);
    warmupDetection = propertySource.getBoolean("xrebel.hub.warmup_detection", false);
    String hitSampling1 = propertySource.getString("xrebel.hub.hit_sampling");
    // Null when unset; otherwise any text other than a case-insensitive "true" parses to false.
    hitSampling = hitSampling1 != null ? Boolean.parseBoolean(hitSampling1) : null;
    hitSamplingFrame = propertySource.getLong("xrebel.hub.hit_sampling.frame");

    String profilingConfigFileName = propertySource.getString("xrebel.hub.profiling_config_file", null);
    // An explicit path takes priority; without one, the file is looked for in the configuration
    // directory.
    File profilingConfigFile1 = profilingConfigFileName != null ? new File(profilingConfigFileName) : new File(configuration.configDir, "profiling-config.xml");
    // If the chosen candidate is not an existing file, the profiling-config.xml next to the agent
    // jar is used instead, even when an explicit path was given.
    profilingConfigFile = SystemAccess.isFile(profilingConfigFile1) ? profilingConfigFile1 : new File(AgentLocator.getJarDir(), "profiling-config.xml");

    // Only whether the property is present is recorded, not its value.
    reportQueueSizeSet = propertySource.isSet("xrebel.hub.report_queue_size");
    tmpDir = propertySource.getString("xrebel.hub.tmpdir");
    profilingStaticResources = propertySource.getBoolean("xrebel.hub.profiling.static_resources", true);
    autoUpdate = Optional.fromNullable(propertySource.getBooleanOrNull("xrebel.hub.auto_update"));

    dropEvents = propertySource.getBoolean("xrebel.hub.dev.drop_events", false);
    String debugEventsDirName = propertySource.getString("xrebel.hub.dev.debug_events_dir", null);
    // Null when no debug directory is configured.
    debugEventsDir = debugEventsDirName != null ? new File(debugEventsDirName) : null;
  }

  public long getFakeTimeOffset() {
    // Converts seconds to negative milliseconds: 30 gives -30000, and an unset property gives 0.
    return -1000L * Optional.fromNullable(propertySource.getInteger("faketime.offset.seconds")).or(0);
  }

}
