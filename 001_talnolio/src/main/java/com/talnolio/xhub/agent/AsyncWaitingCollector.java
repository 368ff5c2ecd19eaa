/*
 * Holds finished request contexts until their asynchronous children end, then hands each one to
 * the event queue as a `QueuedContext`. `enqueue` only adds to a shared synchronized list. A
 * daemon thread started in `postInit` scans that list about once a second. On shutdown, a
 * registered hook stops the thread and keeps scanning the remaining contexts until the list is
 * empty or a timeout ends. Contexts enqueued before `postInit` wait in the list until the thread
 * starts.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.com.google.inject.Inject;
import com.talnolio.xhub.agent.bundled.com.google.inject.Singleton;
import com.talnolio.xhub.agent.bundled.org.slf4j.Logger;
import com.talnolio.xhub.agent.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.modules.PostInitCoreModule;
import com.talnolio.xrebel.sdk.collectors.RequestContext;
import com.talnolio.xrebel.sdk.collectors.TimeProviderMillis;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

@Singleton
public class AsyncWaitingCollector implements PostInitCoreModule {

  private static final Logger log = LoggerFactory.getLogger("Async Waiting");

  private final EventQueue<QueuedContext> eventSink;
  private final ShutdownManager collectorRegistry;
  /**
   * Synchronized so that `enqueue` can add while a scan runs; iterating it requires holding its
   * lock, which `checkWaitingContexts` does.
   */
  private final List<RequestContext> waitingContexts = Collections.synchronizedList(new LinkedList<>());
  private final RebelConfiguration configuration;

  @Inject
  public AsyncWaitingCollector(EventQueue<QueuedContext> eventSink, ShutdownManager collectorRegistry, RebelConfiguration configuration) {
    this.eventSink = eventSink;
    this.collectorRegistry = collectorRegistry;
    this.configuration = configuration;
  }

  public void enqueue(RequestContext requestContext) {
    if (log.isTraceEnabled()) {
      log.trace("Event {} will be waiting for {} async context ({} async contexts in total)",
          requestContext.contextId, requestContext.activeAsyncContextCount.get(), requestContext.childCount.get());
    }

    waitingContexts.add(requestContext);
  }

  private class WaiterThread implements Runnable {

    /**
     * Both flags are volatile because the shutdown hook writes `running` and reads `finished` from
     * another thread.
     */
    volatile boolean running = true;
    volatile boolean finished = false;

    @Override
    public void run() {
      // The interrupt from the shutdown hook cuts the sleep short, so `running` is re-read
      // promptly.
      while (running) {
        checkWaitingContexts();

        try {
          Thread.sleep(1000L);
        } catch (InterruptedException e) {
          // Ignore
        }
      }

      log.trace("Thread finishing with {} remaining events to be handled by shutdown thread.", waitingContexts.size());

      // The shutdown hook runs its own scans only once this is set.
      finished = true;
    }
  }

  /**
   * Each context leaves the list in one of two ways: it is submitted once its active async count
   * drops to zero or below, or it is submitted regardless once it has waited past the async
   * timeout plus two seconds. Anything else stays for the next pass.
   */
  private void checkWaitingContexts() {
    synchronized (waitingContexts) {
      // Read once so every context in one pass is judged against the same time.
      long currentTime = TimeProviderMillis.getCurrentTime();

      Iterator<RequestContext> iterator = waitingContexts.iterator();
      while (iterator.hasNext()) {
        RequestContext requestContext = iterator.next();

        int activeAsyncContexts = requestContext.activeAsyncContextCount.get();

        if (activeAsyncContexts <= 0) {
          submitContext(requestContext);
          iterator.remove();

          if (log.isTraceEnabled()) {
            log.trace("All async contexts finished and queued event {} ({} async contexts in total)",
                requestContext.contextId, requestContext.childCount.get());
          }

        } else if (currentTime > requestContext.requestData.start + configuration.asyncTimeoutMillis + 2000L) {
          // Example: with start 10000 ms and `asyncTimeoutMillis` 30000, the context is submitted
          // once the time passes 42000 ms, even if its count is still positive.
          submitContext(requestContext);
          iterator.remove();

          if (log.isTraceEnabled()) {
            log.trace("Async contexts count not properly updated for event {} ({} async contexts in total, {} active)",
                requestContext.contextId, requestContext.childCount.get(), activeAsyncContexts);
          }

        } else {
          if (log.isTraceEnabled()) {
            log.trace("Some ({}) async contexts still running for event {} ({} async contexts in total, {} active)",
                activeAsyncContexts, requestContext.contextId, requestContext.childCount.get(), activeAsyncContexts);
          }
        }
      }
    }
  }

  /**
   * Wrapping and enqueuing is the only hand-off to downstream processing; removal from the waiting
   * list is done by the caller's iterator.
   */
  private void submitContext(RequestContext requestContext) {
    QueuedContext queuedContext = new QueuedContext(requestContext);
    eventSink.enqueue(queuedContext);
  }

  @Override
  public void postInit() {
    final WaiterThread waiter = new WaiterThread();
    final Thread waiterThread = new Thread(waiter, "QRebel Async Waiter");
    // A daemon thread so that it cannot keep the JVM alive; draining at exit is left to the
    // shutdown hook.
    waiterThread.setDaemon(true);
    waiterThread.start();

    collectorRegistry.register(new ShutdownHook() {
      @Override
      public ShutdownPhase getPhase() {
        return ShutdownPhase.ASYNC_WAITING;
      }

      @Override
      public void execute() {
        log.info("Async Waiting Collector is shutting down.", waitingContexts.size());

        // Stopping the waiter first means that, once `finished` is set, only this hook scans the
        // list.
        waiter.running = false;
        waiterThread.interrupt();

        final long checkInterval = 1000L;
        // The budget is the async timeout plus two check intervals, e.g. 30000 + 2000 = 32000 ms.
        final long shutdownTimeout = configuration.asyncTimeoutMillis + 2 * checkInterval;

        final long startTime = System.currentTimeMillis();
        long currentTime = startTime;

        log.info("Async timeout during shutdown is {} ms, {} events remaining.", shutdownTimeout, waitingContexts.size());

        // Ends as soon as the list is empty or the budget is used up; contexts still waiting after
        // that are not submitted here.
        while (!waitingContexts.isEmpty() && currentTime - startTime < shutdownTimeout) {

          if (waiter.finished) {
            log.trace("Checking waiting async during shutdown, {} events remaining.", waitingContexts.size());
            checkWaitingContexts();

          } else {
            log.trace("Skipping async wait check during shutdown because waiter thread is not yet finished.");
          }

          // Sleeps only while contexts remain, so an emptied list ends the loop without waiting.
          if (!waitingContexts.isEmpty()) {
            try {
              Thread.sleep(checkInterval);
            } catch (InterruptedException e) {
              // Re-asserts the interrupt flag so the thread running the hook still sees it.
              Thread.currentThread().interrupt();
            }

            currentTime = System.currentTimeMillis();
          }
        }
      }
    });
  }
}
