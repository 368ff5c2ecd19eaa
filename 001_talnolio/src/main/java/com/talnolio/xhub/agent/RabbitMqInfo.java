/*
 * Holds one RabbitMQ message as captured at publish or delivery, and turns it into text for the
 * protocol. body() decodes the bytes, headers() and properties() turn XrBasicProperties into Pair
 * lists, and toSourceInfo bundles everything into a RabbitMessageInfo. RabbitMqIOQuery builds its
 * title from exchange and routingKey(), and its body from body().
 */
package com.talnolio.xhub.agent;

import com.talnolio.xrebel.sdk.protocol.Pair;
import com.talnolio.xrebel.sdk.protocol.source.RabbitMessageInfo;
import com.talnolio.xrebel.sdk.protocol.source.SourceInfo;
import com.talnolio.xrebel.sdk.rabbitmq.XrBasicProperties;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A RabbitMQ message: where it was published to, its properties and body, and for a consumed
 * message the consumer class and method.
 */
public class RabbitMqInfo {

  public final String exchange;
  private final String routingKey;
  /**
   * This is null when the four-argument constructor is used, and set by the six-argument
   * constructor for consumed messages.
   */
  private final Class<?> consumerClass;
  private final String consumerMethod;
  private final XrBasicProperties properties;
  /**
   * The raw bytes are kept and decoded to text only when body() is called.
   */
  private final byte[] body;

  /**
   * Publish-side constructor: the consumer class and method stay null.
   */
  public RabbitMqInfo(String exchange, String routingKey, XrBasicProperties properties, byte[] body) {
    this(exchange, routingKey, null, null, properties, body);
  }

  public RabbitMqInfo(String exchange, String routingKey, Class<?> consumerClass, String consumerMethod, XrBasicProperties properties, byte[] body) {
    this.exchange = exchange;
    this.routingKey = routingKey;
    this.consumerClass = consumerClass;
    this.consumerMethod = consumerMethod;
    this.properties = properties;
    this.body = body;
  }

  public String routingKey() {
    return routingKey;
  }

  public String body() {
    // The single body is wrapped in a one-element array for SafeByteStringDecoder and its only
    // result is taken. The bytes are decoded again on every call.
    return body != null ? SafeByteStringDecoder.toStrings(new byte[][]{body})[0] : null;
  }

  /**
   * The application headers of the message, values as text.
   */
  public List<Pair> headers() {
    List<Pair> headers = new ArrayList<Pair>();
    // With no properties or no header map the result is an empty list, never null. Values go
    // through String.valueOf, so a null header value becomes the text "null".
    Map<String, Object> map = properties != null ? properties.getHeaders() : null;
    if (map != null) {
      for (Map.Entry<String, Object> header : map.entrySet()) {
        headers.add(new Pair(header.getKey(), String.valueOf(header.getValue())));
      }
    }
    return headers;
  }

  /**
   * The message properties that are set.
   */
  public List<Pair> properties() {
    List<Pair> pairs = new ArrayList<Pair>();
    // The twelve AMQP properties are checked in a fixed order, and each unset (null) one is
    // skipped. A properties object with nothing set therefore yields an empty list.
    if (properties != null) {
      add(pairs, "content-type", properties.getContentType());
      add(pairs, "content-encoding", properties.getContentEncoding());
      add(pairs, "delivery-mode", properties.getDeliveryMode());
      add(pairs, "priority", properties.getPriority());
      add(pairs, "correlation-id", properties.getCorrelationId());
      add(pairs, "reply-to", properties.getReplyTo());
      add(pairs, "expiration", properties.getExpiration());
      add(pairs, "message-id", properties.getMessageId());
      add(pairs, "timestamp", properties.getTimestamp());
      add(pairs, "type", properties.getType());
      add(pairs, "user-id", properties.getUserId());
      add(pairs, "app-id", properties.getAppId());
    }
    return pairs;
  }

  private static void add(List<Pair> pairs, String name, Object value) {
    if (value != null) {
      pairs.add(new Pair(name, String.valueOf(value)));
    }
  }

  /**
   * headers(), properties() and body() are rebuilt on each call, and the consumer class is reduced
   * to its name (null when there is none).
   */
  public SourceInfo toSourceInfo() {
    return new RabbitMessageInfo(exchange, routingKey, consumerClass != null ? consumerClass.getName() : null, consumerMethod,
        headers(), properties(), body());
  }
}
