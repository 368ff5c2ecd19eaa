package com.talnolio.xrebel.logging.sdk;

import java.io.PrintStream;

/**
 * The console streams of the agent, taken when the agent starts, so that the application
 * replacing System.out or System.err later doesn't swallow the agent's messages.
 */
public class LoggingStreams {

  public final PrintStream stdOut;
  public final PrintStream stdErr;

  public LoggingStreams(PrintStream stdOut, PrintStream stdErr) {
    this.stdOut = stdOut;
    this.stdErr = stdErr;
  }

  public static LoggingStreams createDefault() {
    return new LoggingStreams(System.out, System.err);
  }
}
