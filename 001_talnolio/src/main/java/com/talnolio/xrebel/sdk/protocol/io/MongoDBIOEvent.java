/*
 * Records a MongoDB operation as an IO event, with its query text, the collection touched, the
 * batch size and the round-trip count. The hash is taken from the title, not from the query.
 */
package com.talnolio.xrebel.sdk.protocol.io;

import java.util.Collections;
import java.util.List;

public class MongoDBIOEvent extends IOEvent
{

   public final List<String> tableNames; // in MongoDB table means collection
   public final int roundtrips;
   public final int batchSize;
   public final String query;

   private MongoDBIOEvent() {
      super();
      this.tableNames = null;
      this.roundtrips = 0;
      this.batchSize = 0;
      this.query = null;
   }

   public MongoDBIOEvent(final String id, final long timestamp, final long durationNanos, final String title, final String query, final int resultSize, final String tableName, final int batchSize, final int roundTrips, final String exceptionId, final IOEventSamplingInfo samplingPopulation)
   {
      super(id, EventType.mongodb, title, timestamp, durationNanos, resultSize, exceptionId, IOEvent.generateHash(title), samplingPopulation);
      // The single collection name is wrapped in an immutable one-element list, so tableNames
      // cannot change after construction. A null name gives a list holding null.
      this.tableNames = Collections.singletonList(tableName);
      this.roundtrips = roundTrips;
      this.batchSize = batchSize;
      this.query = query;
   }
}
