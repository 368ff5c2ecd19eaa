package com.talnolio.xrebel.logging.sdk.console;

import com.talnolio.xhub.agent.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.logging.sdk.LoggingStreams;

/**
 * The agent's console logger. Until the agent's logging is set up it writes to the console and
 * mirrors to the agent log.
 */
public abstract class ConsoleLoggerImpl implements ConsoleLogger {

  private static volatile ConsoleLogger instance;

  public static ConsoleLogger getInstance() {
    if (instance == null) {
      instance = new StandardMirroringConsoleLogger(LoggingStreams.createDefault(), "QRebel: ", LoggerFactory.getLogger("Console"));
    }
    return instance;
  }

  public static void setInstance(ConsoleLogger logger) {
    instance = logger;
  }
}
