/*
 * Keeps the parent's discard decision unchanged but logs a warning the first time a record is
 * dropped; later discards are not logged.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.org.slf4j.LoggerFactory;

public class DiscardWarningLogBuffer extends AsyncAppenderBuilder {

  /**
   * Volatile so that a flag set by one logging thread is visible to the others.
   */
  volatile boolean discardWarningLogged = false;

  @Override
  protected boolean shouldDiscard(LogRecord record) {
    boolean discard = super.shouldDiscard(record);
    if (discard && !discardWarningLogged) {
      discardWarningLogged = true;
      LoggerFactory.getLogger(DiscardWarningLogBuffer.class).warn("At least one event has been discarded from this log.");
    }
    return discard;
  }
}
