/*
 * Formats SLF4J-style messages and prints them to the streams in LoggingStreams. Each show method
 * expands the {} placeholders, then showInConsole picks the stream by level, and getMessage joins
 * the text with a stack trace. Subclasses hook in by overriding showInConsole.
 */
package com.talnolio.xrebel.logging.sdk.console;

import com.talnolio.xhub.agent.bundled.org.slf4j.helpers.FormattingTuple;
import com.talnolio.xhub.agent.bundled.org.slf4j.helpers.MessageFormatter;
import com.talnolio.xrebel.logging.sdk.LoggingStreams;
import com.talnolio.xrebel.logging.sdk.StackTracePrinter;

public class StandardConsoleLogger extends ConsoleLoggerImpl {

  public static enum Level {
    INFO,
    WARNING,
    ERROR
  }

  private final LoggingStreams streams;
  private final String prefix;

  public StandardConsoleLogger(LoggingStreams streams, String prefix) {
    this.streams = streams;
    this.prefix = prefix;
  }

  @Override
  public void showInfo(String message, Object... arguments) {
    // arrayFormat fills the {} placeholders in order and returns a trailing Throwable argument
    // left over after them separately, so ("Failed {}", "x", ex) yields message "Failed x" and
    // throwable ex.
    FormattingTuple tuple = MessageFormatter.arrayFormat(message, arguments);
    showInConsole(tuple.getMessage(), tuple.getThrowable(), Level.INFO);
  }

  @Override
  public void showWarning(String message, Object... arguments) {
    FormattingTuple tuple = MessageFormatter.arrayFormat(message, arguments);
    showInConsole(tuple.getMessage(), tuple.getThrowable(), Level.WARNING);
  }

  @Override
  public void showError(String message, Object... arguments) {
    FormattingTuple tuple = MessageFormatter.arrayFormat(message, arguments);
    showInConsole(tuple.getMessage(), tuple.getThrowable(), Level.ERROR);
  }

  /**
   * Shows the log message and throwable in the console. Subclasses can override
   * this method to decide where (and whether) to direct the outputs to the
   * console.
   */
  protected void showInConsole(String message, Throwable throwable, Level level) {
    String msg = getMessage(message, throwable, true);
    // INFO goes to standard output with only the prefix, while WARNING and ERROR go to standard
    // error with the level name, so prefix "P " and warning "low" print "P WARNING low".
    if (Level.INFO == level) {
      streams.stdOut.println(prefix + msg);
    } else {
      streams.stdErr.println(prefix + level + " " + msg);
    }
  }

  private static String getMessage(String message, Throwable t, boolean includeStackTrace) {
    // premature optimizations...
    if (message != null && t == null) {
      return message;
    }
    // With no message only the stack trace is written, and with neither message nor throwable the
    // result is an empty string.
    StringBuilder sbt = new StringBuilder();
    if (message != null) {
      sbt.append(message);
    }
    if (t != null) {
      if (message != null) {
        sbt.append(": ");
      }
      if (includeStackTrace) {
        sbt.append(StackTracePrinter.getStackTraceAsString(t));
      } else {
        sbt.append(t);
      }
    }
    return sbt.toString();
  }
}
