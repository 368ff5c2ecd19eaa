/*
 * Deprecated immutable record of a project id, application name and event id, still carried by
 * EventStats.appEntry; the private constructor leaves the defaults 0 and null.
 */
package com.talnolio.xhub.agent.bundled.protocol;

import java.util.UUID;

@Deprecated
public class AppEntry {
  public final long projectId;
  public final String appName;
  public final UUID eventId;

  private AppEntry() {
    this.projectId = 0;
    this.appName = null;
    this.eventId = null;
  }

  public AppEntry(long projectId, String appName, UUID eventId) {
    this.projectId = projectId;
    this.appName = appName;
    this.eventId = eventId;
  }
}
