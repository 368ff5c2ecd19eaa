/*
 * Records a RabbitMQ message as an IO event. Message metadata goes in rabbitInfo and the message
 * text in messageBody.
 */
package com.talnolio.xrebel.sdk.protocol.io;

import com.talnolio.xrebel.sdk.protocol.source.RabbitMessageInfo;

public class RabbitMQEvent extends IOEvent
{
   public final RabbitMessageInfo rabbitInfo;
   public final String messageBody;

   private RabbitMQEvent() {
      super();
      this.rabbitInfo = null;
      this.messageBody = null;
   }

   public RabbitMQEvent(final String id, final long timestamp, final long durationNanos, final RabbitMessageInfo rabbitInfo,
                        final String eventInfo, final String messageBody, final String exceptionId, final IOEventSamplingInfo samplingPopulation)
   {
      // eventInfo becomes the title, but the hash is taken from messageBody. Events with equal
      // bodies therefore share a hash, whatever their info.
      super(id, EventType.rabbitmq, eventInfo, timestamp, durationNanos, null, exceptionId, IOEvent.generateHash(messageBody), samplingPopulation);
      this.messageBody = messageBody;
      this.rabbitInfo = rabbitInfo;
   }
}
