/*
 * Immutable envelope sent for one incoming event, bundling the project id, application info, event
 * statistics, run info, optional sampling decisions and an optional root event. The shorter
 * constructors chain to the full one and default the missing parts to null. Copies are made with
 * stripRootEvent or withSamplingInfo, both excluded from JSON by JsonIgnore.
 */
package com.talnolio.xhub.agent.bundled.protocol;

import com.talnolio.xhub.agent.bundled.com.fasterxml.jackson.annotation.JsonIgnore;
import com.talnolio.xhub.agent.bundled.com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.talnolio.xhub.agent.bundled.xrprotocol.Event;

/**
 * Fixes the serialized order of the listed properties; rootEvent is not listed, so Jackson writes
 * it after them.
 */
@JsonPropertyOrder({"protocolVersion", "projectId", "appInfo", "eventStats", "runInfo", "samplingInfo"})
public class IncomingEventSnapshot {

  /**
   *  Events protocol version.
   */
  public final int protocolVersion = 5;
    
  /**
   * Event owner project id.
   */
  public final long projectId;
  public final AppInfo appInfo;
  public final EventStats eventStats;
  public final RunInfo runInfo;

  public final Sampling samplingInfo;

  // Stays null unless one of the two longer constructors supplies it; stripRootEvent clears it in
  // a copy.
  public final Event rootEvent;
  
  /**
   * Used for deserialization only.
   */
  @SuppressWarnings("unused")
  private IncomingEventSnapshot() {
    this.projectId = 0;
    this.appInfo = null;
    this.eventStats = null;
    this.runInfo = null;
    this.rootEvent = null;
    this.samplingInfo = null;
  }
  
  // Equivalent to passing null for both rootEvent and samplingInfo.
  public IncomingEventSnapshot(long projectId, AppInfo appInfo, EventStats eventStats, RunInfo runInfo) {
    this(projectId, appInfo, eventStats, runInfo, null);
  }
  
  public IncomingEventSnapshot(long projectId, AppInfo appInfo, EventStats eventStats, RunInfo runInfo, Event rootEvent) {
    this(projectId, appInfo, eventStats, runInfo, rootEvent, null);
  }
  
  public IncomingEventSnapshot(long projectId, AppInfo appInfo, EventStats eventStats, RunInfo runInfo, Event rootEvent, Sampling samplingInfo) {
    this.projectId = projectId;
    this.appInfo = appInfo;
    this.eventStats = eventStats;
    this.runInfo = runInfo;
    this.rootEvent = rootEvent;
    this.samplingInfo = samplingInfo;
  }
  
  // Copy without the root event; all other parts, including samplingInfo, are kept.
  @JsonIgnore
  public IncomingEventSnapshot stripRootEvent() {
    return new IncomingEventSnapshot(projectId, appInfo, eventStats, runInfo, null, samplingInfo);
  }

  // Replaces both eventStats and samplingInfo in the copy, so the caller passes updated statistics
  // together with the sampling decision.
  @JsonIgnore
  public IncomingEventSnapshot withSamplingInfo(EventStats eventStats, Sampling samplingInfo) {
    return new IncomingEventSnapshot(projectId, appInfo, eventStats, runInfo, rootEvent, samplingInfo);
  }
}
