package com.talnolio.xhub.agent;

import java.io.File;

/**
 * What LoggingBootstrap set up: the agent's log file.
 */
public class LoggingContext {

  public final File logFile;

  public LoggingContext(File logFile) {
    this.logFile = logFile;
  }
}
