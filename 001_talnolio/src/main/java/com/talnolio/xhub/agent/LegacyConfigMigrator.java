package com.talnolio.xhub.agent;

import com.talnolio.xrebel.logging.sdk.LoggingStreams;

import java.io.File;

/**
 * Moves settings from an earlier agent's home into the current one. Runs only when no metadata
 * path is set. This agent has no earlier home, so there is nothing to move.
 */
public class LegacyConfigMigrator {

  public LegacyConfigMigrator(LoggingStreams loggingStreams) {
  }

  public void migrate(File configDir) {
  }
}
