/*
 * Turns a Cassandra driver request or statement, with its timing, result size and any exception,
 * into one CassandraIOQuery and hands it to the shared IOCollector. A request handler is unwrapped
 * into its statement and time, then passed on to registerQuery. That method records a single
 * statement or a whole batch as one query, with a stack snapshot and the source label
 * "com.datastax.driver". Nothing is recorded while the collector is inactive or for types it does
 * not support. Any exception is caught and logged, so it never reaches the caller.
 */
package com.talnolio.xrebel.sdk.io.cassandra;

import com.talnolio.xhub.agent.bundled.com.google.inject.Inject;
import com.talnolio.xhub.agent.bundled.com.google.inject.Singleton;
import com.talnolio.xhub.agent.bundled.org.slf4j.Logger;
import com.talnolio.xhub.agent.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.sdk.io.CassandraIOQuery;
import com.talnolio.xrebel.sdk.io.IOCollector;
import com.talnolio.xrebel.sdk.time.TimeMeasurement;

import java.util.ArrayList;
import java.util.List;

@Singleton
public class CassandraCollector {
  private final static Logger log = LoggerFactory.getLogger("Cassandra");
  /**
   * Supplies the active flag and the stack provider, and receives every finished query.
   */
  private final IOCollector underlying;

  @Inject
  public CassandraCollector(IOCollector underlying) {
    this.underlying = underlying;
  }

  public void registerTimedRequest(Object requestHandler, int resultSize, Exception exception) {
    if (requestHandler == null) {
      return; // don't register statement with empty handler since we don't know time
    }
    // Catches failures from the accessor calls and from registerQuery's argument evaluation, so
    // they are logged rather than thrown.
    try {
      if (requestHandler instanceof XrTimedRequest) {
        XrTimedRequest xrTimedRequest = (XrTimedRequest) requestHandler;
        registerQuery(xrTimedRequest.__xr__getStatement(), xrTimedRequest.__xr__getTime(), resultSize, exception);
      } else {
        log.info("Unsupported requestHandler: " + requestHandler);
      }
    } catch (Exception ex) {
      log.error("Failed to register query: ", ex);
    }
  }

  public void registerQuery(Object statement, TimeMeasurement time, int resultSize, Exception exception) {
    // Returns before any stack snapshot is taken, so an inactive collector costs almost nothing.
    if (!this.underlying.isActive()) {
      return;
    }
    CassandraIOQuery query;
    try {
      if (statement instanceof XrCassandraStatement) {
        XrCassandraStatement xrStatement = (XrCassandraStatement) statement;

        // add query info
        query = new CassandraIOQuery(
          time,
          new CassandraIOQuery.Statement(xrStatement.__xr__getQueryString(), paramsToString(xrStatement)),
          this.underlying.stackProvider().getStackSnapshot(),
          "com.datastax.driver",
          resultSize,
          exception
        );
        this.underlying.add(query);
      } else if (statement instanceof XrCassandraBatchStatement) {
        XrCassandraBatchStatement xrStatement = (XrCassandraBatchStatement) statement;

        // add batch info
        List<CassandraIOQuery.Statement> statements = new ArrayList<CassandraIOQuery.Statement>();
        // A batch member that is not an XrCassandraStatement is logged and left out, so the
        // recorded Batch can be shorter than the real batch, or even empty.
        for (Object batchedStatement: xrStatement.__xr__getStatements()) {
          if (batchedStatement instanceof XrCassandraStatement) {
            XrCassandraStatement xrBatchedStatement = (XrCassandraStatement) batchedStatement;
            statements.add(new CassandraIOQuery.Statement(xrBatchedStatement.__xr__getQueryString(), paramsToString(xrBatchedStatement)));
          } else {
            log.info("Non supported query reported: " + batchedStatement);
          }
        }

        // The whole batch becomes one query with a single time and result size, not one query per
        // statement.
        query = new CassandraIOQuery(
          time,
          new CassandraIOQuery.Batch(statements),
          this.underlying.stackProvider().getStackSnapshot(),
          "com.datastax.driver", resultSize, exception);
        this.underlying.add(query);
      } else {
        log.info("Non supported query reported: " + statement);
      }
    } catch (Exception ex) {
      log.error("Failed to register query: ", ex);
    }
  }

  /**
   * Quotes String values and renders all others with String.valueOf, so a null becomes "null". For
   * example, parameters "abc", 5 and null give 'abc', 5 and null. A length of zero yields an empty
   * array.
   */
  private String[] paramsToString(XrCassandraStatement xrStatement) {
    int paramsLength = xrStatement.__xr__getParamsLength();
    String[] params = new String[paramsLength];
    for (int i = 0; i < paramsLength; i++) {
      Object value = xrStatement.__xr__getObjectValue(i);
      if (value instanceof String) {
        params[i] = "'" + value + "'";
      } else {
        params[i] = String.valueOf(value);
      }
    }

    return params;
  }
}
