/*
 * Records per-thread method call trees for tracing. startTrace opens a CallTraceTree for a request
 * context and binds its TraceContext to the current thread. The static push and pop calls from
 * instrumented methods then start and end tree nodes while that trace is active, and stopTrace or
 * the final pop closes it. A closed trace is unbound from the thread and its sink is stopped;
 * unless it is async, its tree is filtered on the executor together with any remote traces. The
 * constructor must run first, since the static entry points read the instance and timer type it
 * stores.
 */
package com.talnolio.xrebel.sdk.traces;

import com.talnolio.xhub.agent.BusyLoopTimeProvider;
import com.talnolio.xhub.agent.NullTimeProvider;
import com.talnolio.xhub.agent.SleepLoopTimeProvider;
import com.talnolio.xhub.agent.bundled.com.google.common.base.Optional;
import com.talnolio.xhub.agent.bundled.com.google.common.base.Supplier;
import com.talnolio.xhub.agent.bundled.com.google.inject.Inject;
import com.talnolio.xhub.agent.bundled.com.google.inject.Singleton;
import com.talnolio.xhub.agent.bundled.org.slf4j.Logger;
import com.talnolio.xhub.agent.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.XRebelExecutorService;
import com.talnolio.xrebel.collectors.ContextType;
import com.talnolio.xrebel.conf.TraceEnablementChecker;
import com.talnolio.xrebel.logging.LoggingFunction;
import com.talnolio.xrebel.remote.EmptyRemoteTraces;
import com.talnolio.xrebel.remote.RemoteEventServiceClient;
import com.talnolio.xrebel.remote.RemoteTraces;
import com.talnolio.xrebel.sdk.collectors.Collector;
import com.talnolio.xrebel.sdk.collectors.CollectorContext;
import com.talnolio.xrebel.sdk.collectors.CurrentSinks;
import com.talnolio.xrebel.sdk.collectors.LazyInitializeCollector;
import com.talnolio.xrebel.sdk.collectors.RequestContext;
import com.talnolio.xrebel.sdk.time.NanoTime;
import com.talnolio.xrebel.sdk.time.TimeProvider;
import com.talnolio.xrebel.traces.FilteredTrace;
import com.talnolio.xrebel.traces.RootMethodInfo;
import com.talnolio.xrebel.traces.SingleTraceCollector;
import com.talnolio.xrebel.traces.TracesConfiguration;
import com.talnolio.xrebel.traces.filter.TopMethodModule;
import com.talnolio.xrebel.traces.filter.TraceTreeBuilder;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

@Singleton
public class TraceLog {

  /**
   * Written at the end of the constructor and read by push and pop. Before that, their calls throw
   * a NullPointerException, which they catch, so push returns null and pop does nothing.
   */
  private static volatile TraceLog INSTANCE;
  /**
   * Copied from the configuration so that the static createTimeProvider can build a timer of the
   * same type for each trace.
   */
  private static volatile TracesConfiguration.TimeProviderType timeProviderType;

  // It is cleaned on trace end.
  private static final ThreadLocal<TraceContext> callStack = new ThreadLocal<>();

  private static final Logger logger = LoggerFactory.getLogger("Trace");

  /**
   * Trace-level and info-level variants of the same logger. getContextLogger picks the info
   * variant for contexts with tracing enabled, so their start and end messages appear at normal
   * log levels.
   */
  private static final LoggingFunction traceLog = LoggingFunction.forTrace(logger);
  private static final LoggingFunction infoLog = LoggingFunction.forInfo(logger);

  private final TopMethodModule topMethods;
  private final TracesConfiguration config;
  private final TraceEnablementChecker traceEnablement;
  private final XRebelExecutorService executor;
  private final RemoteEventServiceClient remoteEventServiceClient;

  @Inject
  public TraceLog(TracesConfiguration config, TopMethodModule topMethods, XRebelExecutorService executor, TraceEnablementChecker traceEnablement, Optional<RemoteEventServiceClient> remoteClient) {
    this.config = config;
    this.traceEnablement = traceEnablement;
    this.topMethods = topMethods;
    this.executor = executor;
    this.remoteEventServiceClient = remoteClient.orNull();

    // Starts the shared background timer that the chosen provider type needs, once per instance;
    // nano needs none.
    switch (config.timeProvider) {
      case busy:
        BusyLoopTimeProvider.startThread();
        logger.info("Using busy loop timer");
        break;
      case sleep:
        SleepLoopTimeProvider.startLoop(config.sleepTimeNs);
        logger.info("Using sleep loop timer with sleep time " + config.sleepTimeNs + "ns");
        break;
      case nano:
        logger.info("Using nanoTime directly");
        break;
      default:
        break;
    }

    INSTANCE = this;
    timeProviderType = config.timeProvider;
  }


  /**
   * Entry point for instrumented method entry. Any Exception, including one from a missing
   * instance, is caught and logged only at trace level, so none reaches the instrumented code. A
   * null result makes the matching pop do nothing.
   */
  public static TraceContext push(long newTime) {
    try {
      return INSTANCE.pushImpl(newTime);
    } catch (Exception e) {
      if (logger.isTraceEnabled()) {
        logger.trace("Failed to push: " + e, e);
      }
      return null;
    }
  }

  /**
   * Counterpart of push and takes the context that push returned; exceptions are swallowed in the
   * same way.
   */
  public static void pop(long newTime, TraceContext traceContext) {
    try {
      INSTANCE.popImpl(newTime, traceContext);
    } catch (Exception e) {
      if (logger.isTraceEnabled()) {
        logger.trace("Failed to pop: " + e, e);
      }
    }
  }

  private TraceContext pushImpl(final long newTime) {
    // don't start tracing a method if no trace is already active
    TraceContext traceContext = callStack.get();
    // A trace that is ending accepts no new methods, so methods entered after stopTrace get no
    // node and their pop receives null.
    if (traceContext == null || traceContext.ending()) {
      return null;
    }

    // A failure inside the tree is logged but the context is still returned, so the matching pop
    // still calls endMethod.
    try {
      traceContext.traceTree.startMethod(newTime);
    } catch (Exception e) {
      logger.error("push failed", e);
    }

    return traceContext;
  }

  /**
   * @param parentContext RequestContext that this trace belongs to.
   */

  public TraceContext startTrace(final RequestContext parentContext, RootMethodInfo rootMethod) {
    // Returns null, meaning no trace, when there is no request context or tracing is disabled in
    // configuration; it also returns null below when the sink refuses to start.
    if (parentContext == null || !config.enabled) {
      return null;
    }

    final boolean traceDataEnabled = isTraceDataEnabled(parentContext);
    // Timing is collected only when both the request context and the global enablement checker
    // allow it; otherwise a NullTimeProvider is passed to the tree.
    final TimeProvider timeProvider =
            traceDataEnabled ? createTimeProvider() : new NullTimeProvider();

    final CallTraceTree trace = new CallTraceTree(rootMethod, timeProvider,
            config.pruningThreshold, topMethods.shouldSample());

    getContextLogger(parentContext).log("Started tracing {}: {}", trace.traceId, rootMethod.methodName);

    final TraceContext traceContext = CurrentSinks.start(ContextType.TRACE, new Supplier<TraceContext>() {
      @Override
      public TraceContext get() {
        return new TraceContext(trace, parentContext, traceDataEnabled);
      }
    });
    if (traceContext == null) {
      logger.warn("Failed to start tracecontext: {}", trace.traceId);
      return null;
    }

    // Binds the trace to this thread so that later push calls on the same thread add nodes to it;
    // any earlier value is overwritten.
    callStack.set(traceContext);

    // Registers on the request context a factory that wraps this trace context in a
    // SingleTraceCollector.
    parentContext.getCollector(TraceContext.class,
            new LazyInitializeCollector<>(new Callable<Collector<TraceContext>>() {
              @Override
              public Collector<TraceContext> call() {
                return new SingleTraceCollector(traceContext);
              }
            }));

    return traceContext;
  }

  private static LoggingFunction getContextLogger(CollectorContext context) {
    return context.isTraceEnabled ? infoLog : traceLog;
  }

  private boolean isTraceDataEnabled(CollectorContext context) {
    return context.isTraceEnabled && traceEnablement.isEnabled();
  }

  public void stopTrace() {
    // don't allow ending a trace if one is not started
    TraceContext traceContext = callStack.get();
    // Without a started trace on this thread there is nothing to end, so only a warning is logged.
    if (traceContext == null) {
      logger.warn("Stopping trace without start event");
      return;
    }

    // Marks the context as ending before trying to close it. If methods are still open,
    // stopTraceImpl returns early, and a later popImpl closes the trace once ending() holds.
    traceContext.end();
    stopTraceImpl(traceContext);
  }

  public CallTraceTree getTraceTree() {
    TraceContext context = callStack.get();
    if (context != null) {
      return context.traceTree;
    }
    return null;
  }

  public void stopTraceImpl(TraceContext context) {
    CallTraceTree traceTree = context.traceTree;
    // Closes only when the tree is back at its root; otherwise it returns and leaves the work to a
    // later pop.
    if (traceTree.current != traceTree.root) {
      return;
    }

    traceTree.endTrace();
    // Execution time is divided by 1,000,000 for the log, so 250,000,000 prints as 250.
    getContextLogger(context.primaryContext).log("Trace {} ended, took {}", traceTree.traceId, traceTree.root.getExecutionTime() / 1000000L);

    callStack.remove();
    CurrentSinks.stop(context);

    // For async contexts this method submits no filtering.
    if (!context.async) {
      // synchronous traces are filtered right away
      filterContext(context);
    }
    // Trees flagged for method counting are also handed to the top-methods module, whether or not
    // filtering ran.
    if (traceTree.countMethods) {
      topMethods.submitTree(traceTree);
    }
  }

  public void filterContext(TraceContext context) {
    // Without a remote event client an EmptyRemoteTraces is used, so local filtering still goes
    // ahead.
    RemoteTraces remoteTraces = remoteEventServiceClient != null ? remoteEventServiceClient.fetchTraces(context.primaryContext) : new EmptyRemoteTraces();
    filterContext(context, remoteTraces);
  }

  public void filterContext(TraceContext context, RemoteTraces remoteTraces) {
    TraceTreeBuilder builder = new TraceTreeBuilder(context, config, remoteTraces);
    // The builder runs on the executor, and finish stores its Future on the context.
    finish(context, executor.getExecutor().submit(builder));
  }

  private void popImpl(final long newTime, TraceContext traceContext) {
    if (traceContext == null) {
      return;
    }

    // An invalid context is torn down instead of updated, and the trace is not closed through
    // stopTraceImpl.
    if (!traceContext.valid()) {
      cleanup(traceContext);
      return;
    }

    traceContext.traceTree.endMethod(newTime);
    if (traceContext.ending()) {
      stopTraceImpl(traceContext);
    }
  }

  private void cleanup(TraceContext traceContext) {
    // The isClean check keeps the same context from being torn down twice.
    if (!traceContext.isClean()) {
      callStack.remove();
      traceContext.cleanup();
    }
  }

  private static TimeProvider createTimeProvider() {
    switch (timeProviderType) {
      case busy:
        return new BusyLoopTimeProvider();
      case sleep:
        return new SleepLoopTimeProvider();
      case nano:
        return new NanoTime();
      default:
        // Reached for any timer type other than the three handled.
        throw new IllegalStateException("Invalid time provider");

    }
  }


  /**
   * Keeps only the first future set on the context and discards later ones. Every call still
   * notifies the threads waiting on the context's monitor.
   */
  private static void finish(TraceContext context, Future<FilteredTrace> stackNodeFilter) {

    synchronized (context) {
      if (context.stackNodeFilter == null) {
        context.stackNodeFilter = stackNodeFilter;
      }
      context.notifyAll();
    }
  }
}
