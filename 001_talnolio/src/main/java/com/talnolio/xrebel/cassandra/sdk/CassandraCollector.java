/*
 * Turns instrumented driver objects into CassandraIOQuery records on the IOCollector, each tagged
 * with a stack snapshot and the driver package name. registerTimedRequest unwraps a timed request
 * into its statement and time measurement and passes them to registerQuery. registerQuery handles
 * single and batch statements; anything else is logged and dropped. Both methods catch their own
 * exceptions, so a failure here only produces a log line.
 */
package com.talnolio.xrebel.cassandra.sdk;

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

  private static final Logger log = LoggerFactory.getLogger("Cassandra");

  private final IOCollector underlying;

  @Inject
  public CassandraCollector(IOCollector underlying) {
    this.underlying = underlying;
  }

  public void registerTimedRequest(Object o, int loggable, Exception exception) {
    if (o == null) return;
    try {
      // Only XrTimedRequest objects are understood. A null request is ignored silently, and any
      // other type is logged at info level.
      if (o instanceof XrTimedRequest) {
        XrTimedRequest requestHandler = (XrTimedRequest) o;
        registerQuery(requestHandler.__xr__getStatement(), requestHandler.__xr__getTime(), loggable, exception);
      } else {
        log.info("Unsupported requestHandler: " + o);
      }
    } catch (Exception e) {
      log.error("Failed to register query: ", e);
    }
  }

  public void registerQuery(Object o, TimeMeasurement timeMeasurement, int loggable, Exception exception) {
    // Nothing is built, not even the stack snapshot, while the collector is inactive.
    if (!underlying.isActive()) return;
    try {
      if (o instanceof XrCassandraStatement) {
        XrCassandraStatement q = (XrCassandraStatement) o;

        underlying.add(new CassandraIOQuery(
            timeMeasurement,
            new CassandraIOQuery.Statement(q.__xr__getQueryString(), paramsToString(q)),
            underlying.stackProvider().getStackSnapshot(),
            "com.datastax.driver", loggable, exception));
      } else if (o instanceof XrCassandraBatchStatement) {
        XrCassandraBatchStatement q = (XrCassandraBatchStatement) o;
        List<CassandraIOQuery.Statement> list = new ArrayList<CassandraIOQuery.Statement>();
        // Batch entries that are not XrCassandraStatement are logged and left out, yet the batch
        // is still recorded, even with an empty list.
        for (Object statement : q.__xr__getStatements()) {
          if (statement instanceof XrCassandraStatement) {
            XrCassandraStatement s = (XrCassandraStatement) statement;
            list.add(new CassandraIOQuery.Statement(s.__xr__getQueryString(), paramsToString(s)));
          } else {
            log.info("Non supported query reported: " + statement);
          }
        }
        underlying.add(new CassandraIOQuery(
            timeMeasurement,
            new CassandraIOQuery.Batch(list),
            underlying.stackProvider().getStackSnapshot(),
            "com.datastax.driver", loggable, exception));
      } else {
        log.info("Non supported query reported: " + o);
      }
    } catch (Exception e) {
      log.error("Failed to register query: ", e);
    }
  }

  /**
   * Builds one display string per bound parameter. The String abc becomes 'abc' in quotes, the
   * Integer 5 becomes 5, and a null value becomes null. A statement reporting zero parameters
   * gives an empty array.
   */
  private String[] paramsToString(XrCassandraStatement q) {
    int params = q.__xr__getParamsLength();
    String[] values = new String[params];
    for (int i = 0; i < params; i++) {
      Object obj = q.__xr__getObjectValue(i);
      if (obj instanceof String) {
        values[i] = "'" + obj + "'";
      } else {
        values[i] = String.valueOf(obj);
      }
    }
    return values;
  }
}
