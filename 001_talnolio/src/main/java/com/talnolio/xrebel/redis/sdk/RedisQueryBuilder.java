/*
 * Converts a finished Redis message tree into one RedisIOQuery. Timing, exception and stack
 * snapshot are copied as they are, and one counter instance owned by the builder supplies the row
 * count. The nested command messages become nested Message objects through recursion.
 */
package com.talnolio.xrebel.redis.sdk;

import com.talnolio.xrebel.sdk.io.IOQuery;
import com.talnolio.xrebel.sdk.io.RedisIOQuery;
import com.talnolio.xrebel.traces.StackSnapshot;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns a finished Redis exchange into its IO query, with the rows counted by RedisRowCounter.
 */
public class RedisQueryBuilder {

  private final RedisRowCounter rowCounter = new RedisRowCounter();

  public IOQuery build(XrRedisMessage redisMessage, StackSnapshot stackSnapshot) {
    return new RedisIOQuery(redisMessage.getCreated(), redisMessage.getDuration(), toMessage(redisMessage), stackSnapshot,
        redisMessage.getException(), rowCounter.countRows(redisMessage));
  }

  /**
   * Recursion depth follows the sub-message nesting; a message with no sub-messages gives an empty
   * list, which ends the recursion at the leaves.
   */
  private static RedisIOQuery.Message toMessage(XrRedisMessage redisMessage) {
    List<RedisIOQuery.Message> subMessages = new ArrayList<RedisIOQuery.Message>(redisMessage.getSubMessages().size());
    for (XrRedisMessage subMessage : redisMessage.getSubMessages()) {
      subMessages.add(toMessage(subMessage));
    }
    return new RedisIOQuery.Message(redisMessage.getCmd(), redisMessage.getRequestBody(), subMessages);
  }
}
