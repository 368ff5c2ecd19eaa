/*
 * Records JMS activity for the agent: sends on a thread become one timed IO query, and a received
 * message opens its own request context. startCall and endCall must be paired on the same thread.
 * The per-thread counter folds nested sends into the outermost one, which alone is recorded. start
 * returns the context, or null when it was filtered out or could not be built, and stop takes that
 * same value back.
 */
package com.talnolio.xrebel.sdk.io.jms;

import com.talnolio.xhub.agent.bundled.com.google.common.base.Supplier;
import com.talnolio.xhub.agent.bundled.com.google.inject.Inject;
import com.talnolio.xhub.agent.bundled.com.google.inject.Singleton;
import com.talnolio.xhub.agent.bundled.org.slf4j.Logger;
import com.talnolio.xhub.agent.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.collectors.ContextType;
import com.talnolio.xrebel.collectors.RequestFinisher;
import com.talnolio.xrebel.io.jms.JmsDataBuilder;
import com.talnolio.xrebel.sdk.appsourceinfo.EntryPointClassAppSourceInfo;
import com.talnolio.xrebel.sdk.collectors.CurrentSinks;
import com.talnolio.xrebel.sdk.collectors.RequestContext;
import com.talnolio.xrebel.sdk.collectors.RequestContextFilter;
import com.talnolio.xrebel.sdk.collectors.RequestContextListeners;
import com.talnolio.xrebel.sdk.io.IOCollector;
import com.talnolio.xrebel.traces.RootMethodInfo;

/**
 * Called from the instrumented JMS classes: a send becomes an IO query of the current request, a
 * received message a request context of its own.
 */
@Singleton
public class JmsContext {
  private static final Logger log = LoggerFactory.getLogger("JMS");

  private final JmsDataBuilder dataBuilder;
  private final IOCollector ioCollector;
  private final RequestFinisher requestFinisher;
  private final RequestContextListeners contextListeners;
  private final RequestContextFilter contextFilter;

  /**
   * The send in progress on this thread: its start (ms) and how deep sends nest (a producer that
   * delegates to another).
   */
  private final ThreadLocal<long[]> call = new ThreadLocal<long[]>();

  @Inject
  public JmsContext(JmsDataBuilder dataBuilder, IOCollector ioCollector, RequestFinisher requestFinisher,
                    RequestContextListeners listeners, RequestContextFilter filter) {
    this.dataBuilder = dataBuilder;
    this.ioCollector = ioCollector;
    this.requestFinisher = requestFinisher;
    this.contextListeners = listeners;
    this.contextFilter = filter;
  }

  public void startCall() {
    long[] current = call.get();
    if (current == null) {
      // First send on this thread: slot 0 holds the start time, slot 1 the nesting depth.
      call.set(new long[]{System.currentTimeMillis(), 1});
    } else {
      // A nested send only deepens the count and keeps the outer start time, so the recorded
      // duration spans the whole outer send.
      current[1]++;
    }
  }

  /**
   * The outermost send ends: its message is recorded, with the exception when it failed.
   */
  public void endCall(Object message, Exception e) {
    long[] current = call.get();
    // Example: two startCall calls give depth 2; the first endCall drops it to 1 and returns, and
    // the second drops it to 0 and records. An endCall with no startCall is ignored.
    if (current == null || --current[1] > 0) {
      return;
    }
    // Cleared before the checks below, so a skipped message leaves no stale depth or start time
    // for the next send.
    call.remove();
    if (!(message instanceof XrJmsMessage) || !ioCollector.isActive()) {
      return;
    }
    try {
      // e is null for a send that succeeded.
      ioCollector.add(dataBuilder.buildExceptionData(current[0], System.currentTimeMillis(), (XrJmsMessage) message, e));
    } catch (Exception ex) {
      log.error("Failed to register JMS message: " + ex, ex);
    }
  }

  public boolean isCallActive() {
    return call.get() != null;
  }

  public RequestContext start(final Class<?> listenerClass, final Object message) {
    log.trace("Starting JMS context {}", listenerClass);
    Supplier<RequestContext> contextDetails = new Supplier<RequestContext>() {
      @Override
      public RequestContext get() {
        try {
          // The cast fails for a message without XrJmsMessage, and the catch then yields null.
          return new RequestContext(dataBuilder.buildRequestData(listenerClass, (XrJmsMessage) message),
              ContextType.JMS, new EntryPointClassAppSourceInfo(listenerClass));
        } catch (Exception e) {
          log.error("Failed to create context for JMS message", e);
          return null;
        }
      }
    };

    RequestContext context = CurrentSinks.start(ContextType.JMS, contextDetails, contextFilter);
    if (context != null) {
      contextListeners.onContextStarted(context, new RootMethodInfo(listenerClass.getName() + ".onMessage", ""));
    }
    return context;
  }

  public void stop(RequestContext context) {
    log.trace("Stopping JMS context {}", context);
    // A null context means start was filtered out or failed, so there is nothing to stop.
    if (context != null) {
      try {
        // Listeners are told first, then the finisher runs; the finally releases the sink even
        // when either throws.
        contextListeners.onContextStopped(context);
        requestFinisher.finish(context);
      } catch (Exception e) {
        log.error("Failed to register request", e);
      } finally {
        CurrentSinks.stop(context);
      }
    }
  }
}
