/*
 * On Java 9 or newer, exposes java.base to the agent through instrumentation. Any exception,
 * including a failure to read the version, is caught and shown as a console banner followed by the
 * stack trace, so agent startup is not aborted.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xrebel.jdk9.ModulesSupport;
import com.talnolio.xrebel.logging.sdk.LoggingStreams;
import com.talnolio.xrebel.logging.sdk.console.ConsoleLogger;
import com.talnolio.xrebel.logging.sdk.console.StandardConsoleLogger;

import java.lang.instrument.Instrumentation;

public class Jdk9SupportInitializer {

  public static void initJdk9Support(Instrumentation instrumentation, LoggingStreams loggingStreams) {
    try {
      // "1.8" parses to 1.8 and stays below 9, while "11" parses to 11.0 and passes.
      if (getJavaSpecificationVersion() >= 9.0f) {
        ModulesSupport.exposeJavaBase(instrumentation);
      }
    }
    catch (Exception e) {
      ConsoleLogger logger = new StandardConsoleLogger(loggingStreams, "QRebel: ");
      logger.showError("");
      logger.showError("");
      logger.showError("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
      logger.showError("");
      logger.showError(" Failed to initialize JDK9 support in QRebel agent! ");
      logger.showError("");
      logger.showError(" " + e.getMessage());
      logger.showError("");
      logger.showError("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
      logger.showError("");
      logger.showError("");

      logger.showError("Failed to initialize the agent", e);
    }
  }

  private static Float getJavaSpecificationVersion() {
    return Float.parseFloat(SystemAccess.getProperty("java.specification.version"));
  }
}
