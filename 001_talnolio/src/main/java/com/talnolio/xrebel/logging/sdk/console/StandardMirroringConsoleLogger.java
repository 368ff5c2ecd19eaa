/*
 * Extends the console logger so each message also reaches an SLF4J logger. showInConsole first
 * prints through the parent, then forwards the formatted message and any throwable to mirrorLog at
 * the matching level: INFO to info, WARNING to warn and ERROR to error.
 */
package com.talnolio.xrebel.logging.sdk.console;

import com.talnolio.xhub.agent.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.logging.sdk.LoggingStreams;

public class StandardMirroringConsoleLogger extends StandardConsoleLogger {

  private final Logger mirrorLog;

  public StandardMirroringConsoleLogger(LoggingStreams streams, String prefix, Logger mirrorLog) {
    super(streams, prefix);
    this.mirrorLog = mirrorLog;
  }

  @Override
  protected void showInConsole(String message, Throwable throwable, Level level) {
    super.showInConsole(message, throwable, level);

    switch (level) {
      case INFO:    mirrorLog.info (message, throwable); break;
      case WARNING: mirrorLog.warn (message, throwable); break;
      case ERROR:   mirrorLog.error(message, throwable); break;
    }
  }
}
