/*
 * Records the routing, consumer, headers, properties and body of a consumed RabbitMQ message as
 * public final fields, tagged with the rabbitmq source type.
 */
package com.talnolio.xrebel.sdk.protocol.source;

import com.talnolio.xrebel.sdk.protocol.Pair;

import java.util.List;

/**
 * Source of a request started by a consumed RabbitMQ message.
 */
public class RabbitMessageInfo extends SourceInfo
{
   public final String exchange;
   public final String routingKey;
   public final String consumerClass;
   public final String consumerMethod;
   public final List<Pair> headers;
   public final List<Pair> properties;
   public final String body;

   @SuppressWarnings("unused") // property for Jackson, not meant to be instantiated
   private RabbitMessageInfo() {
      this(null, null, null, null, null, null, null);
   }

   /**
    * Keeps the header and property lists by reference rather than copying them.
    */
   public RabbitMessageInfo(String exchange, String routingKey, String consumerClass, String consumerMethod,
                            List<Pair> headers, List<Pair> properties, String body) {
      super(SourceInfoType.rabbitmq);
      this.exchange = exchange;
      this.routingKey = routingKey;
      this.consumerClass = consumerClass;
      this.consumerMethod = consumerMethod;
      this.headers = headers;
      this.properties = properties;
      this.body = body;
   }

   /**
    * Joins exchange and routing key with a slash, e.g. exchange "orders" and key "eu.new" give
    * "orders/eu.new"; a null part prints as "null".
    */
   @Override
   public String labelString() {
      return exchange + "/" + routingKey;
   }
}
