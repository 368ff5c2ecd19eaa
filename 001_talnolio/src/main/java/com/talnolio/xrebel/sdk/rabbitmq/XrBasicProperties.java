/*
 * Declares only getters, one per AMQP basic property, so message metadata is read through it and
 * never written.
 */
package com.talnolio.xrebel.sdk.rabbitmq;

import java.util.Date;
import java.util.Map;

/**
 * Added to com.rabbitmq.client.AMQP$BasicProperties: the message properties the agent reports.
 */
public interface XrBasicProperties {

  String getContentType();

  String getContentEncoding();

  Map<String, Object> getHeaders();

  /**
   * Boxed, so a null can stand for no value.
   */
  Integer getDeliveryMode();

  Integer getPriority();

  String getCorrelationId();

  String getReplyTo();

  String getExpiration();

  String getMessageId();

  Date getTimestamp();

  String getType();

  String getUserId();

  String getAppId();
}
