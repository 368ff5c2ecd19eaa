package com.talnolio.xrebel.logging.sdk.console;

/**
 * Messages meant for the user, shown on the console. Arguments fill {} placeholders; a trailing
 * Throwable is shown with its stack trace.
 */
public interface ConsoleLogger {

  void showInfo(String message, Object... arguments);

  void showWarning(String message, Object... arguments);

  void showError(String message, Object... arguments);
}
