/*
 * Records a JMS message as an IO event. The message body becomes the title and is hashed, and the
 * messaging details travel in jmsInfo. No result size is recorded.
 */
package com.talnolio.xrebel.sdk.protocol.io;

import com.talnolio.xrebel.sdk.protocol.source.JmsInfo;

public class JmsIOEvent extends IOEvent
{

   public final JmsInfo jmsInfo;

   private JmsIOEvent() {
      super();
      this.jmsInfo = null;
   }

   public JmsIOEvent(final String id, final long timestamp, final long durationNanos, final String body, final String exceptionId, JmsInfo jmsInfo, final IOEventSamplingInfo samplingPopulation)
   {
      super(id, EventType.jms, body, timestamp, durationNanos, null, exceptionId, IOEvent.generateHash(body), samplingPopulation);
      this.jmsInfo = jmsInfo;
   }
}
