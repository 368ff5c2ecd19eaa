/*
 * Builds the run description sent to the hub: a random run id, the default time zone id, the OS
 * user name and the agent version.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.com.google.common.base.Optional;
import com.talnolio.xhub.agent.bundled.com.google.inject.Inject;
import com.talnolio.xhub.agent.bundled.com.google.inject.Singleton;
import com.talnolio.xhub.agent.bundled.protocol.AgentVersion;
import com.talnolio.xhub.agent.bundled.protocol.RunInfo;
import com.talnolio.xrebel.XRebelRuntime;

import java.util.TimeZone;
import java.util.UUID;

@Singleton
public class RunInfoProvider {
  private final XRebelRuntime runtime;

  @Inject
  public RunInfoProvider(XRebelRuntime runtime) {
    this.runtime = runtime;
  }

  public RunInfo buildRunInfo() {
    // Each call makes a fresh run id: SnapshotPlanner2 builds the run info once, so one run has one.
    UUID runId = UUID.randomUUID();
    // A missing user.name becomes "unknown". A runtime description that is not numeric makes
    // Long.parseLong throw NumberFormatException.
    return new RunInfo(
      runId,
      TimeZone.getDefault().getID(),
      (String) Optional.fromNullable(SystemAccess.getProperty("user.name")).or("unknown"),
      new AgentVersion(
        runtime.getVendor(),
        Long.parseLong(this.runtime.getDescription())
      )
    );
  }
}
