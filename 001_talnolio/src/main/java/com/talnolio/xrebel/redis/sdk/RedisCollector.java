package com.talnolio.xrebel.redis.sdk;

import com.talnolio.xhub.agent.bundled.com.google.inject.Inject;
import com.talnolio.xhub.agent.bundled.com.google.inject.Singleton;
import com.talnolio.xhub.agent.bundled.org.slf4j.Logger;
import com.talnolio.xhub.agent.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.sdk.io.IOCollector;
import com.talnolio.xrebel.sdk.time.TimeMeasurement;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * One instance is shared, so every connection's in-flight command is tracked in this single map.
 */
@Singleton
public class RedisCollector {

  private static final Logger log = LoggerFactory.getLogger("Redis");

  /**
   * Keyed by the connection object. Weak keys let a connection that is never read from drop its
   * entry. The map is synchronized because different connections may report from different
   * threads.
   */
  private Map<Object, XrRedisMessage> ongoingRequests = Collections.synchronizedMap(new WeakHashMap<Object, XrRedisMessage>());
  private IOCollector underlying;
  private RedisQueryBuilder queryBuilder = new RedisQueryBuilder();

  @Inject
  public RedisCollector(IOCollector underlying) {
    this.underlying = underlying;
  }

  /**
   * A command sent while another is still open on the same connection becomes a pending
   * sub-message of it. Its time is added to the outer message's duration.
   */
  public void registerSend(Object connection, String cmd, TimeMeasurement duration, Exception stateException, byte[]... requestBody) {
    if (requestBody == null) {
      // A null body is stored as an empty array, so message request bodies are never null.
      requestBody = new byte[0][0];
    }

    XrRedisMessage redisMessage = ongoingRequests.get(connection);
    if (redisMessage == null) {
      redisMessage = new XrRedisMessage(cmd, stateException, requestBody);
      ongoingRequests.put(connection, redisMessage);
    } else {
      redisMessage.getOnGoingSubMessages().add(new XrRedisMessage(cmd, stateException, requestBody));
    }

    redisMessage.incrementDuration(duration.durationInNanos);

    // A failure ends the whole exchange now, because no read will follow to close it.
    if (stateException != null) {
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
      // With no pending sub-messages, this read answers the outer command and ends the exchange.
      if (redisMessage.getOnGoingSubMessages().isEmpty()) {
        redisMessage.setResponseBody(body);
        ongoingRequests.remove(connection);
        report(redisMessage);
      } else {
        // Pending sub-messages are answered from the last one sent. Completed ones are therefore
        // appended in reverse send order.
        XrRedisMessage subMessage = redisMessage.getOnGoingSubMessages().remove(redisMessage.getOnGoingSubMessages().size() - 1);
        subMessage.setResponseBody(body);
        redisMessage.getSubMessages().add(subMessage);
      }
    }
  }

  protected void report(XrRedisMessage redisMessage) {
    if (underlying.isActive()) {
      underlying.add(queryBuilder.build(redisMessage, underlying.stackProvider().getStackSnapshot()));
    }
  }

  /**
   * Pending sub-messages are moved over without responses, so a forced report still lists every
   * sent command.
   */
  private void forceMessageEnd(XrRedisMessage redisMessage, Object connection) {
    ongoingRequests.remove(connection);
    redisMessage.getSubMessages().addAll(redisMessage.getOnGoingSubMessages());
    report(redisMessage);
  }
}
