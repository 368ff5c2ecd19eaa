/*
 * Gathers what the agent reports about itself: an agent version from the runtime's vendor and
 * numeric description, and a one-time snapshot of JVM and host facts plus a summary of the
 * profiling configuration. The snapshot is built lazily under the instance lock and then cached in
 * a volatile field, so every later caller receives the same object.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.com.google.inject.Inject;
import com.talnolio.xhub.agent.bundled.com.google.inject.Singleton;
import com.talnolio.xhub.agent.bundled.server.protocol.metrics.CustomProfilingMetrics;
import com.talnolio.xhub.agent.bundled.server.protocol.metrics.CustomProfilingStatus;
import com.talnolio.xhub.agent.bundled.server.protocol.metrics.VmInfoMetrics;
import com.talnolio.xhub.agent.bundled.server.protocol.runinfo.AgentVersion;
import com.talnolio.xrebel.XRebelRuntime;
import com.talnolio.xrebel.profilingconf.ProfilingConfig;

@Singleton
public class AgentInfoProvider {

  private final XRebelRuntime runtime;
  private final ProfilingConfig profilingConfig;

  private volatile ProfilingSnapshot cachedSnapshot;

  @Inject
  public AgentInfoProvider(XRebelRuntime runtime,
                           ProfilingConfig profilingConfig) {
    this.runtime = runtime;
    this.profilingConfig = profilingConfig;
  }

  /**
   * Long.parseLong throws NumberFormatException when the runtime description is not a plain
   * decimal number, so that value must stay numeric.
   */
  public AgentVersion getAgentVersion() {
    return new AgentVersion(
      this.runtime.getVendor(),
      Long.parseLong(this.runtime.getDescription())
    );
  }

  /**
   * Double-checked locking on the volatile field means the snapshot is built only once. The
   * profiling configuration is captured at that first call, and changes made to it afterwards do
   * not appear in later snapshots.
   */
  public ProfilingSnapshot getSnapshot() {
    if (cachedSnapshot == null) {
      synchronized (this) {
        if (cachedSnapshot == null) {
          ContainerIdentifier connector = new ContainerIdentifier();

          // The container identifier's key and value fill the application server name and version
          // slots. The processor count is read once, so later changes to available CPUs are not
          // reflected.
          final VmInfoMetrics vmInfo = new VmInfoMetrics(
            connector.getKey(),
            connector.getValue(),
            firstSystemProperty("java.version", "java.runtime.version", "java.fullversion"),
            firstSystemProperty("java.vm.name"),
            firstSystemProperty("os.arch"),
            firstSystemProperty("java.vendor", "java.vm.vendor"),
            Runtime.getRuntime().availableProcessors()
          );


          this.cachedSnapshot = new ProfilingSnapshot(
            // Create a copy of the VM info metrics
            new VmInfoMetrics(vmInfo.appServerName,
              vmInfo.appServerVersion,
              vmInfo.jvmVersion,
              vmInfo.jvmName,
              vmInfo.jvmArchitecture,
              vmInfo.jvmVendor,
              vmInfo.jvmAvailableProcessors),
            toProfilingMetrics(profilingConfig)
          );
        }
      }
    }
    return this.cachedSnapshot;
  }

  /**
   * The status crosses between two enum types by constant name, so valueOf throws
   * IllegalArgumentException if a status name has no match in CustomProfilingStatus. Only the
   * sizes of the two whitelists are reported, not their entries.
   */
  private CustomProfilingMetrics toProfilingMetrics(ProfilingConfig profilingConfig) {
    return new CustomProfilingMetrics(
      CustomProfilingStatus.valueOf(profilingConfig.status.name()),
      profilingConfig.entryPointStats.entryPoints,
      profilingConfig.entryPointStats.setNames,
      profilingConfig.entryPointStats.appendToNames,
      profilingConfig.entryPointWhitelist.size(),
      profilingConfig.tracingWhitelist.size(),
      profilingConfig.warningCount
    );
  }

  /**
   * Returns the first listed property that is set and not blank, or null if none is. For example,
   * if java.version is unset and java.runtime.version holds only spaces, the result comes from
   * java.fullversion.
   */
  private String firstSystemProperty(String... keys) {
    for (String key : keys) {
      String value = System.getProperty(key);
      if (value != null && value.trim().length() > 0) {
        return value;
      }
    }
    return null;
  }

  /**
   * An immutable pair of the VM info and profiling metrics that getSnapshot caches and hands out
   * as one unit.
   */
  public static class ProfilingSnapshot {
    public final VmInfoMetrics vmInfo;
    public final CustomProfilingMetrics profilingMetrics;

    ProfilingSnapshot(VmInfoMetrics vmInfo, CustomProfilingMetrics profilingMetrics) {
      this.vmInfo = vmInfo;
      this.profilingMetrics = profilingMetrics;
    }
  }

}
