/*
 * Records IO events that need only a free-text description beyond the common fields. The JSON
 * mapping uses it for rmi, redis and dynamodb, and the caller supplies the hash.
 */
package com.talnolio.xrebel.sdk.protocol.io;

public class SimpleIOEvent extends IOEvent
{

   public final String description;

   private SimpleIOEvent() {
      super();
      this.description = null;
   }

   public SimpleIOEvent(final String id, final EventType type, final String title, final String description, final long timestamp, final long durationNanos, final Integer resultSize, final String exceptionId, final String hash, final IOEventSamplingInfo samplingPopulation)
   {
      super(id, type, title, timestamp, durationNanos, resultSize, exceptionId, hash, samplingPopulation);
      this.description = description;
   }
}
