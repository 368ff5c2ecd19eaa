package com.talnolio.xrebel.sql.analyzer;

import com.talnolio.xhub.agent.bundled.org.slf4j.Logger;
import com.talnolio.xhub.agent.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.modules.sdk.XRebelInjector;
import com.talnolio.xrebel.sdk.protocol.io.IOEvent;
import com.talnolio.xrebel.sdk.time.Stopwatch;
import com.talnolio.xrebel.sdk.time.TimeMeasurement;
import com.talnolio.xrebel.sql.ProcessingInfo;
import com.talnolio.xrebel.sql.helper.XRInvocationHandler;
import com.talnolio.xrebel.sql.sdk.SQLCollector;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Follows one JDBC statement: created while a connection method creates the statement (the time
 * between onRegister and onClear is the prepare time), then told by the instrumented statement of
 * its parameters, batches and executions, and by its result sets of the rows they read. Each
 * execution is reported to the SQLCollector. JDBC types are passed as Object, because this class
 * is loaded where java.sql may not be visible.
 */
public abstract class AbstractStatementSpy implements XRInvocationHandler {
  private static final Logger log = LoggerFactory.getLogger("JDBC");

  public final IOEvent.EventType type;

  private final Map<String, String> params = new LinkedHashMap<String, String>();
  private final List<BatchEntry> batch = new ArrayList<BatchEntry>();

  private Stopwatch prepareWatch;
  private TimeMeasurement prepareTime;

  /**
   * Nesting depth of execute calls: drivers and pools call one execute method from another, and
   * only the outermost call is reported.
   */
  private int depth;
  private ProcessingInfo current;
  /**
   * The result set whose rows are counted: a pool's result set and the driver's result set it
   * wraps both report the same rows, and the driver's reports first.
   */
  private Object rowSource;

  protected AbstractStatementSpy(IOEvent.EventType type) {
    this.type = type;
  }

  /**
   * The SQL an execute or addBatch call with these arguments runs.
   */
  protected abstract String sqlOf(Object[] args);

  /**
   * The bound parameters, or null for a statement without parameters.
   */
  protected abstract Map<String, String> paramsOf();

  public void onRegister() {
    prepareWatch = new Stopwatch();
  }

  public void onClear() {
    if (prepareWatch != null) {
      prepareTime = prepareWatch.stop();
    }
  }

  /**
   * Returns true for the outermost execute call, which starts a new row count.
   */
  public boolean enterExecution() {
    if (depth++ > 0) {
      return false;
    }
    current = new ProcessingInfo();
    rowSource = null;
    return true;
  }

  public void exitExecution() {
    depth--;
  }

  public void setParameter(Object key, Object value) {
    params.put(String.valueOf(key), formatValue(value));
  }

  public void clearParameters() {
    params.clear();
  }

  protected Map<String, String> currentParams() {
    return new LinkedHashMap<String, String>(params);
  }

  public void addBatch(Object[] args) {
    batch.add(new BatchEntry(sqlOf(args), paramsOf()));
  }

  public void clearBatch() {
    batch.clear();
  }

  /**
   * Called when the outermost execute call returned a result or threw an error. A batch is
   * reported as one query per batched entry, each with its own row count and an equal share of the
   * time.
   */
  public void executed(Object connection, String methodName, Object[] args, Object result, TimeMeasurement time, Exception error) {
    try {
      SQLCollector collector = XRebelInjector.getInstance(SQLCollector.class);
      if (methodName.startsWith("executeBatch") || methodName.startsWith("executeLargeBatch")) {
        List<BatchEntry> entries = new ArrayList<BatchEntry>(batch);
        batch.clear();
        if (entries.isEmpty() || !collector.collector.isActive()) {
          return;
        }
        TimeMeasurement share = new TimeMeasurement(time.startTimeInMillis, time.durationInNanos / entries.size());
        for (int i = 0; i < entries.size(); i++) {
          ProcessingInfo info = new ProcessingInfo(countAt(result, i));
          if (error != null) {
            info.setError(error);
          }
          collector.registerQuery(connection, type, entries.get(i).sql, entries.get(i).params, prepareTime, share, info, error);
        }
        return;
      }

      if (!collector.collector.isActive()) {
        return;
      }
      ProcessingInfo info = current;
      if (result instanceof Number) {
        info.setState(((Number) result).intValue());
      }
      if (error != null) {
        info.setError(error);
      }
      collector.registerQuery(connection, type, sqlOf(args), paramsOf(), prepareTime, time, info, error);
    } catch (Throwable t) {
      log.error("Failed to register JDBC query", t);
    }
  }

  /**
   * Result sets read through this statement report each next(); a true result is one more row.
   */
  @Override
  public void invoke(Object target, String methodName, Object[] args, Object result) {
    ProcessingInfo info = current;
    if (info != null && "next".equals(methodName) && Boolean.TRUE.equals(result)) {
      if (rowSource == null) {
        rowSource = target;
      }
      if (rowSource == target) {
        info.setState(info.getState() + 1);
      }
    }
  }

  /**
   * Row count of a batch entry from the int[] or long[] of executeBatch; unknown counts give 0.
   */
  private static int countAt(Object counts, int i) {
    if (counts != null && counts.getClass().isArray() && i < Array.getLength(counts)) {
      long count = ((Number) Array.get(counts, i)).longValue();
      return count > 0 ? (int) count : 0;
    }
    return 0;
  }

  /**
   * Text, date and time values are quoted, e.g. 'abc'; other values print as they are.
   */
  public static String formatValue(Object value) {
    if (value == null) {
      return "null";
    }
    String simpleName = value.getClass().getSimpleName();
    if (SqlKeywords.QUOTED_TYPE_NAMES.contains(simpleName) || SqlKeywords.OTHER_QUOTED_TYPE_NAMES.contains(simpleName)) {
      return "'" + value + "'";
    }
    return String.valueOf(value);
  }

  private static class BatchEntry {
    final String sql;
    final Map<String, String> params;

    BatchEntry(String sql, Map<String, String> params) {
      this.sql = sql;
      this.params = params;
    }
  }
}
