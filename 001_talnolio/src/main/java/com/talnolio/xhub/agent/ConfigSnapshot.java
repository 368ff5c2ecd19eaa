/*
 * The active lines of a configuration file, with the modification time read before they were
 * loaded.
 */
package com.talnolio.xhub.agent;

import java.util.List;

public class ConfigSnapshot {

  public final List<String> lines;
  public final long lastModified;

  public ConfigSnapshot(List<String> lines, long lastModified) {
    this.lines = lines;
    this.lastModified = lastModified;
  }
}
