/*
 * Buffers log calls made before a real Logger exists and replays them once one is attached; after
 * that, calls are written straight through. The single process-wide instance is shared, and
 * pendingEntries also serves as the lock that guards both the buffer and the hand-over.
 */
package com.talnolio.xrebel.logging;

import com.talnolio.xhub.agent.bundled.org.slf4j.Logger;

import java.util.ArrayList;
import java.util.List;

public final class EarlyLogger {

  private static final EarlyLogger instance = new EarlyLogger();

  private final List<LogEntry> pendingEntries = new ArrayList<EarlyLogger.LogEntry>(2);
  /**
   * Volatile so that record can skip locking once a logger has been attached.
   */
  private volatile Logger logger = null;

  public static enum LogLevel {
    INFO, WARNING, ERROR
  }

  public static class LogEntry {
    public final LogLevel level;
    public final String message;
    public final Object[] arguments;

    public LogEntry(LogLevel level, String message, Object[] arguments) {
      this.level = level;
      this.message = message;
      this.arguments = arguments;
    }
  }

  public static EarlyLogger getInstance() {
    return instance;
  }

  private EarlyLogger() {
  }

  public void record(LogEntry logEntry) {
    if (logger == null) {
      synchronized (pendingEntries) {
        // Checked again under the lock because attachLogger may have run in between. Without this
        // check, the entry could land in the buffer after it was flushed and never be written.
        if (logger == null) {
          pendingEntries.add(logEntry);
          return;
        }
      }
    }
    writeEntry(logger, logEntry);
  }

  public void info(String message, Object... arguments) {
    record(new LogEntry(LogLevel.INFO, message, arguments));
  }

  public void warn(String message, Object... arguments) {
    record(new LogEntry(LogLevel.WARNING, message, arguments));
  }

  public void error(String message, Object... arguments) {
    record(new LogEntry(LogLevel.ERROR, message, arguments));
  }

  /**
   * Buffered entries are written in the order they were recorded and then discarded, so attaching
   * a second logger does not replay them.
   */
  public void attachLogger(Logger logger) {
    synchronized (pendingEntries) {
      this.logger = logger;
      for (LogEntry e : pendingEntries) writeEntry(logger, e);
      pendingEntries.clear();
    }
  }

  private void writeEntry(Logger logger, LogEntry logEntry) {
    switch (logEntry.level) {
      case INFO:
        logger.info(logEntry.message, logEntry.arguments);
        break;
      case WARNING:
        logger.warn(logEntry.message, logEntry.arguments);
        break;
      case ERROR:
        logger.error(logEntry.message, logEntry.arguments);
        break;
      default:
        throw new IllegalArgumentException("Invalid log level: " + logEntry.level);
    }
  }
}
