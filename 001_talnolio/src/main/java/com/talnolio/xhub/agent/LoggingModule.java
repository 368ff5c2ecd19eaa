/*
 * initialize registers a shutdown hook in the LOGGING phase, which writes one last line naming the
 * agent's log file. When that line is written is decided by ShutdownManager according to the
 * phase.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.com.google.inject.Inject;
import com.talnolio.xhub.agent.bundled.org.slf4j.Logger;
import com.talnolio.xhub.agent.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.BoottimeServices;
import com.talnolio.xrebel.modules.CoreModule;

/**
 * Ends the agent's log at JVM shutdown, in the last shutdown phase, after the queues are drained.
 */
public class LoggingModule implements CoreModule {
  /**
   * Same logger name as the start line LoggingBootstrap writes, so start and stop appear together.
   */
  private static final Logger logger = LoggerFactory.getLogger("QRebel");

  private final LoggingContext loggingContext;
  private final ShutdownManager shutdownManager;

  @Inject
  public LoggingModule(LoggingContext loggingContext, ShutdownManager shutdownManager) {
    this.loggingContext = loggingContext;
    this.shutdownManager = shutdownManager;
  }

  @Override
  public void initialize(BoottimeServices services) {
    // Nothing is logged at shutdown unless initialize has run.
    shutdownManager.register(new ShutdownHook() {
      @Override
      public ShutdownPhase getPhase() {
        return ShutdownPhase.LOGGING;
      }

      @Override
      public void execute() {
        logger.info("QRebel agent stopped, log file {}", loggingContext.logFile);
      }
    });
  }
}
