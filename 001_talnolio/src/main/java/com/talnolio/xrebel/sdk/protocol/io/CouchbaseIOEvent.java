/*
 * Records a Couchbase operation as an IO event. On top of the common fields it carries the raw
 * body, a sub-type and optional view query details. The info string serves both as the event title
 * and as the input to its MD5 hash.
 */
package com.talnolio.xrebel.sdk.protocol.io;

import com.talnolio.xrebel.sdk.protocol.CouchbaseViewQueryInfo;

public class CouchbaseIOEvent extends IOEvent
{
   /** For certain types {@link #viewQueryInfo} can be null. */
   public final String body;
   public final CouchbaseViewQueryInfo viewQueryInfo;
   public final String subType;

   protected CouchbaseIOEvent() {
      this.body = null;
      this.subType = null;
      this.viewQueryInfo = null;
   }

   public CouchbaseIOEvent(final String id, final EventType type, final long timestamp, final long duration, final String info, final String body, final int resultSize, final String subType, final CouchbaseViewQueryInfo viewQueryInfo, final String exceptionId, final IOEventSamplingInfo samplingPopulation)
   {
      // The int resultSize is boxed, so it is never null for this type. The hash comes from info,
      // so events with equal info share a hash.
      super(id, type, info, timestamp, duration, resultSize, exceptionId, IOEvent.generateHash(info), samplingPopulation);
      this.body = body;
      this.viewQueryInfo = viewQueryInfo;
      this.subType = subType;
   }
}
