/*
 * Tracks Redis exchanges per connection object and reports each one once it ends, with every
 * command sent before the final reply grouped into it. registerSend makes the first command on a
 * connection the outer message and queues later ones as pending sub-messages. registerFlush and
 * registerRead add their time to that outer message, and each read moves the exchange forward
 * until no pending command remains. An exception passed to any of the three ends the exchange at
 * once and reports what was gathered so far. The per-connection map is the only state shared
 * between calls.
 */
package com.talnolio.xrebel.redis.sdk;

import com.talnolio.xhub.agent.bundled.com.google.inject.Inject;
import com.talnolio.xhub.agent.bundled.com.google.inject.Singleton;
import com.talnolio.xhub.agent.bundled.org.slf4j.Logger;
import com.talnolio.xhub.agent.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.sdk.io.IOCollector;
import com.talnolio.xrebel.sdk.time.TimeMeasurement;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

@Singleton
public class RedisCollector {

  private static final Logger log = LoggerFactory.getLogger("Redis");

  /**
   * Weak keys let an entry disappear once its connection object is garbage collected, so an
   * exchange that never finishes doesn't hold the connection; the synchronized wrapper guards each
   * single map call.
   */
  private Map<Object, XrRedisMessage> ongoingRequests = Collections.synchronizedMap(new WeakHashMap<Object, XrRedisMessage>());
  private IOCollector underlying;
  private RedisQueryBuilder queryBuilder = new RedisQueryBuilder();

  @Inject
  public RedisCollector(IOCollector underlying) {
    this.underlying = underlying;
  }

  public void registerSend(Object connection, String cmd, TimeMeasurement duration, Exception stateException, byte[]... requestBody) {
    // An explicit null passed for the varargs arrives as a null array, so an empty array is stored
    // instead and the message body isn't null.
    if (requestBody == null) {
      requestBody = new byte[0][0];
    }

    XrRedisMessage redisMessage = ongoingRequests.get(connection);
    if (redisMessage == null) {
      redisMessage = new XrRedisMessage(cmd, stateException, requestBody);
      ongoingRequests.put(connection, redisMessage);
    } else {
      redisMessage.getOnGoingSubMessages().add(new XrRedisMessage(cmd, stateException, requestBody));
    }

    // The time of queued sub-commands is also summed on the outer message, which carries the whole
    // exchange's duration.
    redisMessage.incrementDuration(duration.durationInNanos);

    if (stateException != null) {
      // The exception was given to the constructor of the message just built; when that is a
      // sub-message, the outer message itself keeps no exception.
      forceMessageEnd(redisMessage, connection);
    }
  }

  public void registerFlush(Object connection, TimeMeasurement duration, Exception stateException) {
    XrRedisMessage redisMessage = ongoingRequests.get(connection);
    if (redisMessage == null) {
      log.info("Ongoing request not found for: " + connection);
      return;
    }
    redisMessage.incrementDuration(duration.durationInNanos);

    if (stateException != null) {
      redisMessage.setException(stateException);
      forceMessageEnd(redisMessage, connection);
    }
  }

  public void registerRead(Object connection, Object body, TimeMeasurement duration, Exception stateException) {
    XrRedisMessage redisMessage = ongoingRequests.get(connection);
    if (redisMessage == null) {
      log.info("Ongoing request not found for: " + connection);
      return;
    }
    redisMessage.incrementDuration(duration.durationInNanos);

    if (stateException != null) {
      redisMessage.setException(stateException);
      forceMessageEnd(redisMessage, connection);
    } else {
      // Redis answers in send order: the outer command first, then each sub-message, which is taken
      // from the first pending one as the reply before it is read. With no pending sub-messages,
      // this read answers the last command and ends the exchange.
      List<XrRedisMessage> answered = redisMessage.getSubMessages();
      (answered.isEmpty() ? redisMessage : answered.get(answered.size() - 1)).setResponseBody(body);
      if (redisMessage.getOnGoingSubMessages().isEmpty()) {
        ongoingRequests.remove(connection);
        report(redisMessage);
      } else {
        answered.add(redisMessage.getOnGoingSubMessages().remove(0));
      }
    }
  }

  protected void report(XrRedisMessage redisMessage) {
    // While the underlying collector is inactive nothing is built, not even the stack snapshot,
    // and the finished message is dropped.
    if (underlying.isActive()) {
      underlying.add(queryBuilder.build(redisMessage, underlying.stackProvider().getStackSnapshot()));
    }
  }

  private void forceMessageEnd(XrRedisMessage redisMessage, Object connection) {
    ongoingRequests.remove(connection);
    // Commands that were sent but never answered are moved to the answered list, so the report
    // still includes them, with no response body set.
    redisMessage.getSubMessages().addAll(redisMessage.getOnGoingSubMessages());
    report(redisMessage);
  }
}
