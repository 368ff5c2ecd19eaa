package com.talnolio.xrebel.conf;

import com.talnolio.xhub.agent.SystemAccess;

import java.io.File;

/**
 * Finds the agent's home directory, where its properties file, lists and log are kept.
 */
public class BuildConfigLocator {

  private final String buildNumber;

  public BuildConfigLocator(String buildNumber) {
    this.buildNumber = buildNumber;
  }

  /**
   * The metadata path when xrebel.metadata.path is set (RebelModule copies qrebel.metadata.path
   * into it first), otherwise ~/.<buildNumber>, e.g. ~/.qrebel-agent. The directory may not exist
   * yet.
   */
  public File locate() {
    String metadataPath = SystemAccess.getProperty("xrebel.metadata.path");
    if (metadataPath != null) {
      return new File(metadataPath);
    }
    return new File(SystemAccess.getProperty("user.home"), "." + buildNumber);
  }
}
