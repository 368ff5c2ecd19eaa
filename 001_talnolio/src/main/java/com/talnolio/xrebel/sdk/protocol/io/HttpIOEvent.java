/*
 * Describes an outgoing HTTP call as an IO event of type http. It pairs the common fields with
 * request and response details and the id of the request on the remote side.
 */
package com.talnolio.xrebel.sdk.protocol.io;

import com.talnolio.xrebel.sdk.protocol.source.HttpQueryInfo;

public class HttpIOEvent extends IOEvent
{
   public final HttpQueryInfo httpQueryInfo;
   public final String remoteRequestId;

   protected HttpIOEvent() {
      this.httpQueryInfo = null;
      this.remoteRequestId = null;
   }

   public HttpIOEvent(final String id, final long timestamp, final long duration, final String info, final HttpQueryInfo httpQueryInfo, final String remoteReqId, final String exceptionId, final IOEventSamplingInfo samplingPopulation)
   {
      // No result size applies here, so null is passed; the hash is built from info.
      super(id, EventType.http, info, timestamp, duration, null, exceptionId, IOEvent.generateHash(info), samplingPopulation);
      this.httpQueryInfo = httpQueryInfo;
      this.remoteRequestId = remoteReqId;
   }
}
