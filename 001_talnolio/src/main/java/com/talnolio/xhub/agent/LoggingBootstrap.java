package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.org.slf4j.Logger;
import com.talnolio.xhub.agent.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xhub.agent.bundled.org.slf4j.impl.SimpleLogger;
import com.talnolio.xrebel.XRebelRuntime;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.logging.EarlyLogger;
import com.talnolio.xrebel.logging.sdk.LoggingStreams;
import com.talnolio.xrebel.logging.sdk.console.ConsoleLoggerImpl;
import com.talnolio.xrebel.logging.sdk.console.StandardMirroringConsoleLogger;

import java.io.File;

/**
 * Sets up the agent's log: the bundled slf4j simple logger writes to <home>/<buildNumber>.log, e.g.
 * ~/.qrebel-agent/qrebel-agent.log. Must run before the first logger is created, because the simple
 * logger reads its settings only once.
 */
public class LoggingBootstrap {

  public static LoggingContext createLogging(XRebelRuntime runtime, RebelConfiguration configuration, LoggingStreams loggingStreams) {
    final File logFile = new File(configuration.homeDir, runtime.getBuildNumber() + ".log");
    // Settings given with the simple logger's own -D keys are kept.
    final String level = configuration.propertySource.getString("xrebel.log.level", "info");
    Privileged.runAction(new SimpleAction() {
      @Override
      public void run() {
        logFile.getParentFile().mkdirs();
        setDefault(SimpleLogger.LOG_FILE_KEY, logFile.getPath());
        setDefault(SimpleLogger.DEFAULT_LOG_LEVEL_KEY, level);
        setDefault(SimpleLogger.SHOW_DATE_TIME_KEY, "true");
        setDefault(SimpleLogger.DATE_TIME_FORMAT_KEY, "yyyy-MM-dd HH:mm:ss.SSS");
      }
    });

    Logger log = LoggerFactory.getLogger("QRebel");
    log.info("{} {} ({}) starting, log file {}", runtime.getVersion(), runtime.getVendor(), runtime.getDescription(), logFile);

    ConsoleLoggerImpl.setInstance(new StandardMirroringConsoleLogger(loggingStreams, "QRebel: ", LoggerFactory.getLogger("Console")));
    // Messages logged while the settings were read go to the log now.
    EarlyLogger.getInstance().attachLogger(log);
    return new LoggingContext(logFile);
  }

  private static void setDefault(String key, String value) {
    if (System.getProperty(key) == null) {
      System.setProperty(key, value);
    }
  }
}
