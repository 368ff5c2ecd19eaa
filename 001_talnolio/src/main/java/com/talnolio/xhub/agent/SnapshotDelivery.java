/*
 * Delivers snapshot events to a sink, retrying failed writes and renewing the sink through
 * ConfigManager when it is missing or expired. In debug mode, a debug directory plus a matching
 * unlock key make the sink a local FileSnapshotSink. Otherwise ConfigResponseHandler installs a
 * StorageUploader each time configuration arrives. Each event is handed to Privileged.runAction as
 * a DeliveryTask, and the event's file is cleaned up after its last attempt whatever the outcome.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.com.google.inject.Inject;
import com.talnolio.xhub.agent.bundled.com.google.inject.Singleton;
import com.talnolio.xhub.agent.bundled.org.apache.commons.lang3.time.StopWatch;
import com.talnolio.xhub.agent.bundled.org.apache.http.impl.client.CloseableHttpClient;
import com.talnolio.xhub.agent.bundled.org.slf4j.Logger;
import com.talnolio.xhub.agent.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.logging.sdk.console.ConsoleLogger;
import com.talnolio.xrebel.logging.sdk.console.ConsoleLoggerImpl;
import java.util.function.Consumer;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;

@Singleton
public class SnapshotDelivery implements Consumer<SnapshotEvent> {
  static final Logger log = LoggerFactory.getLogger("Delivery");
  private static final ConsoleLogger console = ConsoleLoggerImpl.getInstance();

  private final ConfigManager renewer;

  /**
   * Volatile so a sink replaced by the config listener on another thread is seen by delivery
   * threads. It stays null until configuration arrives, unless debug mode set it.
   */
  volatile SnapshotSink sink;

  @Inject
  public SnapshotDelivery(AgentConfig config, ConfigManager renewer, CloseableHttpClient httpClient) throws NoSuchAlgorithmException {
    this.renewer = renewer;

    if (config.debugEventsDir != null && KeyStores.matchesSigningKey(config)) {
      log.info("DEBUG MODE: Snapshots will be copied to {}", config.debugEventsDir);
      console.showInfo("DEBUG MODE: Snapshots will be copied to {}", config.debugEventsDir);
      this.sink = new FileSnapshotSink(config.debugEventsDir);
    }
    else {
      renewer.addListener(ConfigResponseHandler.create(this, config, httpClient));
    }
  }

  public void deliver(SnapshotEvent event) {
    // Once ConfigManager reports it is stopped, events are dropped with a debug log instead of
    // being delivered.
    if (!renewer.isStopped()) {
      Privileged.runAction(DeliveryTask.create(this, event));
    }
    else {
      log.debug("Not delivering snapshot of event {} due to incompatible API client.", event.snapshot.id);
    }
  }

  final void deliverWithRetries(final SnapshotEvent event) {
    log.debug("Sending updates for {}", event.snapshot.id);

    final StopWatch stopWatch = new StopWatch();
    stopWatch.start();
    try {
      // Four retries 1500 ms apart allow up to five attempts and at least 6 s of sleeping before
      // the last exception reaches the catch blocks below.
      RetryingFunction<SnapshotEvent, Void, IOException> uploader = RetryingFunctions.retrying(new ThrowingFunction<SnapshotEvent, Void, IOException>() {

        @Override
        public Void invoke(SnapshotEvent event) throws IOException {
          log.debug("Delivery attempt time:{} ms", stopWatch.getTime());

          // The check is repeated under the instance lock so that concurrent deliveries trigger
          // one config request. getConfig is expected to replace sink through the registered
          // listener. A HubException becomes a RuntimeException, which RetryingFunction records as
          // a runtime failure and retries like any other.
          if (sink == null || sink.isExpired()) {
            synchronized (SnapshotDelivery.this) {
              if (sink == null || sink.isExpired()) {
                log.debug("Uploader is null or expired, re-newing...");
                try {
                  renewer.getConfig();
                } catch (HubException e) {
                  throw new RuntimeException("Incompatible client", e);
                }
              }
            }
          }

          // If renewal still left no sink, the attempt returns normally and counts as a success,
          // so the event is not written.
          if (sink != null) {
            sink.write(event);
          }

          return null;
        }
      })
        .withMaxRetries(4)
        .withRetryDelayMillis(1500L)
        .withSuccessListener(SuccessLogger.getInstance())
        .withRetryListener(FailureLogger.getInstance())
        .build();

      uploader.invoke(event);
    }
    catch (IOException e) {
      console.showError("Couldn't connect to QRebel servers. Please contact support@vendor.example");
      log.error("Error delivering snapshot", e);
    }
    catch (RuntimeException e) {
      console.showError("Unexpected error while delivering snapshot to QRebel servers. Please contact support@vendor.example");
      log.error("Error delivering snapshot", e);
    }
    finally {
      // deleteFile is called after success and after either kind of failure, so the event's file
      // is handled once delivery is over.
      event.deleteFile();
      log.debug("Delivery time, total for {}: {} ms", event.snapshot.id, stopWatch.getTime());
    }
  }

  @Override
  public void accept(SnapshotEvent event) {
    deliver(event);
  }
}
