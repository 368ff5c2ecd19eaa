package com.talnolio.xrebel.sql;

import com.talnolio.xrebel.sdk.protocol.io.IOEvent;
import com.talnolio.xrebel.sdk.time.TimeMeasurement;

/**
 * Takes the queries of the connections it supports instead of the default SQL reporting.
 */
public interface JdbcQueryHandler {
  boolean supports(Object connection);

  void handleQuery(IOEvent.EventType type, String statement, TimeMeasurement duration, ProcessingInfo processingInfo, Exception exception);
}
