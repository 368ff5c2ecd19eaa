/*
 * Immutable pair of a readable version string and a numeric internal version; for example
 * specVersion "2.0" with implVersion 7 prints as "2.0 (7)".
 */
package com.talnolio.xhub.agent.bundled.protocol;

public class AgentVersion {
  /**
   * Human-readable version.
   */
  public final String specVersion;

  /**
   * Internal product version.
   */
  public final long implVersion;
  
  private AgentVersion() {
    this.specVersion = null;
    this.implVersion = 0;
  }

  public AgentVersion(String specVersion, long implVersion) {
    this.specVersion = specVersion;
    this.implVersion = implVersion;
  }
  
  @Override
  public String toString() {
    return String.format("%s (%s)", specVersion, implVersion);
  }
}
