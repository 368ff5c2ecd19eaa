/*
 * Records a query-style database call as an IO event, with query text, parameters and driver name.
 * The JSON mapping uses it for sql, cassandra, neo4j and hbase.
 */
package com.talnolio.xrebel.sdk.protocol.io;

import java.util.Map;

public class QueryIOEvent extends IOEvent
{
   public final String query;
   public final Map<String, String> params;
   public final String driverName;

   protected QueryIOEvent() {
      this.query = null;
      this.params = null;
      this.driverName = null;
   }

   public QueryIOEvent(final String id, final EventType type, final long timestamp, final long durationNanos, final String title, final String query, final int resultSize, final Map<String, String> params, final String exceptionId, final String driverName, String queryHash, final IOEventSamplingInfo samplingPopulation)
   {
      // The caller supplies the hash as queryHash; it is not derived from the title here.
      super(id, type, title, timestamp, durationNanos, resultSize, exceptionId, queryHash, samplingPopulation);
      this.query = query;
      this.params = params;
      this.driverName = driverName;
   }
}
