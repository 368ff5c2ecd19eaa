/*
 * Immutable description of one agent run: run id, time zone, user name and agent version; the
 * private constructor leaves all four null.
 */
package com.talnolio.xhub.agent.bundled.protocol;

import java.util.UUID;

public class RunInfo {
  public final UUID runId;
  
  public final String timeZone;
  
  public final String username;
  
  public final AgentVersion agentVersion;
  
  /**
   * Used for deserialization only.
   */
  private RunInfo() {
    this.runId = null;
    this.timeZone = null;
    this.username = null;
    this.agentVersion = null;
  }
  
  /**
   * Values are stored as given, with no trimming or null checks.
   */
  public RunInfo(UUID runId, String timeZone, String username, AgentVersion agentVersion) {
    this.runId = runId;
    this.timeZone = timeZone;
    this.username = username;
    this.agentVersion = agentVersion;
  }
}
