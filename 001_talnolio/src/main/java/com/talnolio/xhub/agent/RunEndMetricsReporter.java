/*
 * Counts completed asynchronous requests, with timed-out ones kept separately, and reports the
 * counts as run-end metrics. postInit wires two delivery paths: interim counts are scheduled each
 * time a configuration response is handled, and whatever remains is sent synchronously by a
 * shutdown hook. Reading the counters resets them, so each request is reported at most once across
 * all deliveries.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.com.google.common.base.Optional;
import com.talnolio.xhub.agent.bundled.com.google.inject.Inject;
import com.talnolio.xhub.agent.bundled.com.google.inject.Singleton;
import com.talnolio.xhub.agent.bundled.org.slf4j.Logger;
import com.talnolio.xhub.agent.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xhub.agent.bundled.server.protocol.ConfigResponse;
import com.talnolio.xhub.agent.bundled.server.protocol.metrics.AsyncStatistics;
import com.talnolio.xhub.agent.bundled.server.protocol.metrics.RunEndMetrics;
import com.talnolio.xrebel.async.AsyncContext;
import com.talnolio.xrebel.modules.PostInitCoreModule;
import com.talnolio.xrebel.sdk.collectors.RequestContext;
import com.talnolio.xrebel.stats.RequestContextHandler;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicLong;

@Singleton
public class RunEndMetricsReporter implements PostInitCoreModule, RequestContextHandler {
  private static final Logger log = LoggerFactory.getLogger("QRebel");

  private final ShutdownManager shutdownRegistry;
  private final ConfigManager configManager;
  private final MetricsReporter serverConnector;

  private final AtomicLong count = new AtomicLong(0);
  private final AtomicLong capCount = new AtomicLong(0);

  @Inject
  public RunEndMetricsReporter(ShutdownManager shutdownRegistry, ConfigManager configManager, MetricsReporter serverConnector) {
    this.shutdownRegistry = shutdownRegistry;
    this.configManager = configManager;
    this.serverConnector = serverConnector;
  }

  @Override
  public void handle(RequestContext context) {
    // Every context passed here must be an AsyncContext, or the cast throws ClassCastException.
    AsyncContext actx = (AsyncContext) context;
    (actx.getAsyncData().timedOut ? capCount : count).incrementAndGet();
  }

  /**
   * The two counters are swapped to zero one after the other, not together, so an increment that
   * lands between the two reads is counted in the next report.
   */
  public AsyncStatistics getStatistics() {
    // counters are reset when read
    return new AsyncStatistics(count.getAndSet(0), capCount.getAndSet(0));
  }

  public Optional<RunEndMetrics> takeRunEndMetrics() {
    AsyncStatistics asyncStatistics = getStatistics();
    // When both counts are zero nothing is reported. Reading still resets the counters, which were
    // zero anyway.
    if (asyncStatistics.count > 0 || asyncStatistics.capCount > 0) {
      return Optional.of(new RunEndMetrics(asyncStatistics));
    }
    return Optional.absent();
  }

  @Override
  public void postInit() {
    // Interim run end metrics are sent whenever a project configuration is received,
    // the remaining metrics are sent at shutdown.
    configManager.addListener(new ConfigHandler() {
      @Override
      public void handle(ConfigResponse response) throws IOException {
        Optional<RunEndMetrics> interimMetrics = takeRunEndMetrics();
        if(interimMetrics.isPresent()) {
          serverConnector.scheduleRunEndMetrics(interimMetrics.get());
        }
      }
    });

    // At shutdown the metrics are sent directly rather than scheduled, and a send failure is only
    // logged.
    shutdownRegistry.register(new ShutdownHook() {
      @Override
      public ShutdownPhase getPhase() { return ShutdownPhase.RUN_END_METRICS; }
      @Override
      public void execute() {
        Optional<RunEndMetrics> metrics = takeRunEndMetrics();
        log.debug("Run end metrics to be delivered at shutdown: {}", metrics.isPresent() ? "some" : "none");

        if (metrics.isPresent()) {
          try {
            serverConnector.sendRunEndMetrics(metrics.get());
          } catch (IOException e) {
            log.warn("Error reporting run end metrics during agent shutdown.", e);
          }
        }
      }
    });
  }
}
