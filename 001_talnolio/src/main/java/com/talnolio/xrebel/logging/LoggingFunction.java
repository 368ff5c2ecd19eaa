/*
 * Wraps an slf4j Logger as a single log(String, Object...) call, with the level fixed at trace or
 * info by the factory method used.
 */
package com.talnolio.xrebel.logging;

import com.talnolio.xhub.agent.bundled.org.slf4j.Logger;

public abstract class LoggingFunction {

  /**
   * The factory subclasses log through their captured parameter, which is this same Logger.
   */
  final Logger logger;

  LoggingFunction(Logger logger) {
    this.logger = logger;
  }

  public abstract void log(String s, Object... args);

  public static LoggingFunction forTrace(final Logger logger) {
    return new LoggingFunction(logger) {
      @Override
      public void log(String s, Object... args) {
        logger.trace(s, args);
      }
    };
  }

  public static LoggingFunction forInfo(final Logger logger) {
    return new LoggingFunction(logger) {
      @Override
      public void log(String s, Object... args) {
        logger.info(s, args);
      }
    };
  }
}
