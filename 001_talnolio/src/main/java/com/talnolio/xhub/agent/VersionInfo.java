/*
 * Immutable pair of a discovered version string and the source that produced it.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.server.protocol.discovery.VersionSource;

public class VersionInfo {

  public final VersionSource source;
  public final String value;

  public VersionInfo(final VersionSource source, final String value) {
    this.source = source;
    this.value = value;
  }
}
