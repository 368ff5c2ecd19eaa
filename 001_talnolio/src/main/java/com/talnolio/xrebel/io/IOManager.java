/*
 * Takes IO queries from instrumentation, stores them in the active request's collector context,
 * and later converts a request's stored queries into protocol objects. add() first feeds the
 * optional stats handler and the exception reporter for each query seen under an active context.
 * It then stops if the per-request limit has been reached; otherwise it stores the query in a
 * collector that collectorProvider creates lazily. getIOEvents reads the stored queries back and
 * converts each one, skipping nulls and logging failures so that one bad query does not lose the
 * rest.
 */
package com.talnolio.xrebel.io;

import com.talnolio.xhub.agent.QueryCollector;
import com.talnolio.xhub.agent.bundled.com.google.common.base.Optional;
import com.talnolio.xhub.agent.bundled.com.google.inject.Inject;
import com.talnolio.xhub.agent.bundled.com.google.inject.Singleton;
import com.talnolio.xhub.agent.bundled.org.slf4j.Logger;
import com.talnolio.xhub.agent.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.sdk.collectors.Collector;
import com.talnolio.xrebel.sdk.collectors.CollectorContext;
import com.talnolio.xrebel.sdk.collectors.CollectorImpl;
import com.talnolio.xrebel.sdk.collectors.CurrentSinks;
import com.talnolio.xrebel.sdk.collectors.LazyInitializeCollector;
import com.talnolio.xrebel.sdk.collectors.RequestContext;
import com.talnolio.xrebel.sdk.io.IOCollector;
import com.talnolio.xrebel.sdk.io.IOProvider;
import com.talnolio.xrebel.sdk.io.IOQuery;
import com.talnolio.xrebel.sdk.io.IOQueryListener;
import com.talnolio.xrebel.sdk.toprotocol.ProtocolConverter;
import com.talnolio.xrebel.stats.ExceptionsReporting;
import com.talnolio.xrebel.stats.IOQueryHandler;
import com.talnolio.xrebel.traces.sdk.StackProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

@Singleton
public class IOManager implements IOCollector, IOProvider {

  private static final Logger log = LoggerFactory.getLogger("IO");

  private final RebelConfiguration configuration;

  private final StackProvider stackProviderField;

  private final IOQueryListener queryListener;
  private final ExceptionsReporting exceptionsReporting;
  private final IOQueryHandler statsListener;

  /**
   * A negative ioQueryLimit means no limit. A limit of 0 blocks every query from being stored,
   * because a count of 0 already satisfies >= 0.
   */
  private final boolean hasQueryLimit;

  @Inject
  public IOManager(
    RebelConfiguration configuration,
    StackProvider stackProvider,
    Optional<IOQueryListener> queryListener,
    Optional<ExceptionsReporting> exceptionsReporting,
    Optional<IOQueryHandler> statsListener
  ) {
    this.configuration = configuration;
    this.hasQueryLimit = configuration.ioQueryLimit >= 0;

    this.stackProviderField = stackProvider;

    // Optional dependencies that are not bound become null, and every use below checks for null.
    this.queryListener = queryListener.orNull();
    this.exceptionsReporting = exceptionsReporting.orNull();
    this.statsListener = statsListener.orNull();
  }

  @Override
  public void add(IOQuery ioQuery) {
    CollectorContext context = CurrentSinks.getAnyActiveContext();

    // With no active context the query is dropped completely and is not even passed to the stats
    // handler.
    if (context == null) {
      return;
    }

    // Stats and exception reporting come before the limit check, so they still see queries that
    // are not stored.
    if (statsListener != null) {
      statsListener.handle(ioQuery, context);
    }

    if (ioQuery.exception != null && exceptionsReporting != null) {
      exceptionsReporting.exceptionOccurred();
    }

    // With ioQueryLimit 3, queries arriving at counts 0, 1 and 2 are stored, and the fourth sees a
    // count of 3 and is skipped.
    if (exceedsQueryLimit(context)) {
      log.trace("Exceeded query count limit for Request #{}", context.contextId);
      return;
    }

    log.trace("Registered {} query under Request #{}", ioQuery.type, context.contextId);

    // The listener is told the query is finished only when the collector's add returns true.
    boolean hasAllData = context
        .getCollector(IOQuery.class, new LazyInitializeCollector<IOQuery>(collectorProvider))
        .add(ioQuery);

    if (hasAllData && queryListener != null) {
      queryListener.finishQuery(ioQuery);
    }
  }


  /**
   * Supplies a new collector to LazyInitializeCollector when one is needed; useQueryCollector is
   * read on each call, not at construction.
   */
  private final Callable<Collector<IOQuery>> collectorProvider = new Callable<Collector<IOQuery>>() {
    @Override
    public Collector<IOQuery> call() throws Exception {
      return newCollector();
    }

    public Collector<IOQuery> newCollector() {
      if (IOManager.this.configuration.useQueryCollector) {
        return new QueryCollector();
      } else {
        return new CollectorImpl<IOQuery>();
      }
    }
  };

  @Override
  public <T> List<T> getIOEvents(RequestContext context, ProtocolConverter<IOQuery, T> converter) {
    log.trace("Get IO info for Request #{}", context.contextId);

    Collection<IOQuery> queries = context.getElements(IOQuery.class);
    log.debug("Calls registered for Request #{} : {} IO Queries", context.contextId, queries.size());

    return convertQueries(queries, context, converter);
  }

  private <T> List<T> convertQueries(Collection<IOQuery> queries, RequestContext context, ProtocolConverter<IOQuery, T> converter) {
    // Sized for every query, but entries for which the converter returns null are left out, so the
    // list can be shorter.
    List<T> result = new ArrayList<>(queries.size());

    for (IOQuery query : queries) {
      try {
        T protocolQuery = converter.toProtocolObject(query, context);
        if (protocolQuery != null) {
          result.add(protocolQuery);
        }
      }
      catch (Throwable t) {
        // An ExecutionException is unwrapped to its cause for the log, and an InterruptedException
        // restores the thread's interrupt flag; in both cases the loop carries on with the next
        // query.
        Throwable actualException = t;
        if (t instanceof ExecutionException && t.getCause() != null) {
          actualException = t.getCause();
        }
        else if (t instanceof InterruptedException) {
          Thread.currentThread().interrupt();
        }

        log.error("Error preparing IOQuery " + query, actualException);
      }
    }

    return result;
  }

  private boolean exceedsQueryLimit(CollectorContext context) {
    return hasQueryLimit && context.getElementCount(IOQuery.class) >= configuration.ioQueryLimit;
  }

  @Override
  public StackProvider stackProvider() {
    return stackProviderField;
  }

  @Override
  public boolean isActive() {
    return CurrentSinks.isActive();
  }

}
