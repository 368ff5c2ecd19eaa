package com.talnolio.xhub.agent;

import com.talnolio.xrebel.sdk.io.IOQuery;
import com.talnolio.xrebel.sdk.protocol.io.IOEvent;
import com.talnolio.xrebel.traces.StackSnapshot;

/**
 * One message published to RabbitMQ, with the error of the publish if it failed. The title is
 * exchange/routing key.
 */
public class RabbitMqIOQuery extends IOQuery {

  public final RabbitMqInfo info;

  public RabbitMqIOQuery(long time, long duration, StackSnapshot stack, Exception exception, RabbitMqInfo info) {
    super(IOEvent.EventType.rabbitmq, time, duration, info.exchange + "/" + info.routingKey(), info.body(), stack, "amqp-client");
    this.info = info;
    this.exception = exception;
  }

  /**
   * Title and body (exchange, routing key and message) decide equality.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o != null && getClass() == o.getClass())) return false;

    RabbitMqIOQuery that = (RabbitMqIOQuery) o;
    if (title != null ? !title.equals(that.title) : that.title != null) return false;
    return body != null ? body.equals(that.body) : that.body == null;
  }

  @Override
  public int hashCode() {
    int result = title != null ? title.hashCode() : 0;
    result = 31 * result + (body != null ? body.hashCode() : 0);
    return result;
  }
}
