/*
 * Estimates how many rows a finished Redis exchange returned, by counting values in response
 * bodies for a fixed table of read-style commands. countRows chooses between two layouts. For a
 * MULTI transaction whose last sub-message holds a list of results, those results are paired with
 * sub-messages by position. For any other exchange, each message's own response body is counted.
 * countResponseParams gives zero for commands outside the table and for null bodies, and otherwise
 * adds the table's correction to the recursive count.
 */
package com.talnolio.xrebel.redis.sdk;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RedisRowCounter {

  private final Map<String, Integer> rowCountCommands;

  public RedisRowCounter() {
    rowCountCommands = getRowCountCommands();
  }

  public int countRows(XrRedisMessage redisMessage) {
    int fetchedRows = 0;

    // Sub-messages are stored in send order, which lines up with the transaction's result list: the
    // reply to EXEC, the last of them. Results beyond the number of sub-messages are skipped.
    List<XrRedisMessage> messages = redisMessage.getSubMessages();
    Object results = messages.isEmpty() ? null : messages.get(messages.size() - 1).getResponseBody();
    // Both conditions must hold; a MULTI exchange with no sub-messages, or whose last reply isn't
    // a list, falls to the else branch and is counted message by message.
    if ("MULTI".equals(redisMessage.getCmd()) && results instanceof List) {
      List<Object> bodyResults = (List) results;

      // Example: sub-messages SET, GET, EXEC with results [OK, value] pair SET with OK and GET
      // with value; the loop stops after two results, so EXEC is never counted.
      for (int i = 0; i < bodyResults.size(); i++) {
        if (i >= messages.size()) {
          break;
        }

        String currentCmd = messages.get(i).getCmd();
        Object currentResponseBody = bodyResults.get(i);
        fetchedRows += countResponseParams(currentCmd, currentResponseBody);
      }
    } else {
      fetchedRows += countResponseParams(redisMessage.getCmd(), redisMessage.getResponseBody());
      for (XrRedisMessage message : redisMessage.getSubMessages()) {
        fetchedRows += countResponseParams(message.getCmd(), message.getResponseBody());
      }
    }
    return fetchedRows;
  }

  private int countResponseParams(String cmd, Object params) {
    // A lookup miss means the command isn't counted at all, so only commands in the table add
    // rows.
    Integer temp = rowCountCommands.get(cmd);
    if (temp == null || params == null) {
      return 0;
    }
    int paramsTotal = count(params);
    paramsTotal += temp;
    return paramsTotal;
  }

  @SuppressWarnings("unchecked")
  private int count(Object params) {
    // Null values and empty lists count 0, and nested lists are summed. A byte[][] counts its
    // outer length, and any other value, a single byte[] included, counts 1; for example [a, null,
    // [b, c]] counts 3.
    if (params == null) {
      return 0;
    } else if (params instanceof List) {
      int sum = 0;
      for (Object p : ((List<Object>) params)) {
        sum += count(p);
      }
      return sum;
    } else if (params instanceof byte[][]) {
      return ((byte[][]) params).length;
    } else {
      return 1;
    }
  }

  /**
   * Built once per instance in the constructor; keys must match the command names stored on
   * messages exactly, case included.
   */
  private Map<String, Integer> getRowCountCommands() {
    // commands whose responses count as rows, mapped to a correction added to the counted values
    Map<String, Integer> rowCountCommands = new HashMap<>();
    rowCountCommands.put("GET", 0);
    rowCountCommands.put("GETSET", 0);
    rowCountCommands.put("MGET", 0);
    rowCountCommands.put("HGET", 0);
    rowCountCommands.put("HMGET", 0);
    rowCountCommands.put("HGETALL", 0);
    rowCountCommands.put("GETBIT", 0);
    rowCountCommands.put("GETRANGE", 0);
    rowCountCommands.put("EXISTS", 0);
    rowCountCommands.put("HEXISTS", 0);
    rowCountCommands.put("KEYS", 0);
    rowCountCommands.put("HKEYS", 0);
    rowCountCommands.put("RANDOMKEY", 0);
    rowCountCommands.put("DECRBY", 0);
    rowCountCommands.put("DECR", 0);
    rowCountCommands.put("INCRBY", 0);
    rowCountCommands.put("INCR", 0);
    rowCountCommands.put("HINCRBY", 0);
    rowCountCommands.put("ZINCRBY", 0);
    rowCountCommands.put("INCRBYFLOAT", 0);
    rowCountCommands.put("HINCRBYFLOAT", 0);
    rowCountCommands.put("LRANGE", 0);
    rowCountCommands.put("ZRANGE", 0);
    rowCountCommands.put("ZREVRANGE", 0);
    rowCountCommands.put("ZRANGEBYSCORE", 0);
    rowCountCommands.put("ZREVRANGEBYSCORE", 0);
    rowCountCommands.put("ZREMRANGEBYRANK", 0);
    rowCountCommands.put("ZREMRANGEBYSCORE", 0);
    rowCountCommands.put("ZRANGEBYLEX", 0);
    rowCountCommands.put("ZREMRANGEBYLEX", 0);
    rowCountCommands.put("SETRANGE", 0);
    rowCountCommands.put("GETRANGE", 0);
    rowCountCommands.put("LINDEX", 0);
    rowCountCommands.put("SMEMBERS", 0);
    rowCountCommands.put("SISMEMBER", 0);
    rowCountCommands.put("SRANDMEMBER", 0);
    rowCountCommands.put("ZRANK", 0);
    rowCountCommands.put("ZREVRANK", 0);
    rowCountCommands.put("ZREMRANGEBYRANK", 0);
    rowCountCommands.put("SORT", 0);
    // Scan replies carry a cursor ahead of the matched items, and -1 removes it: a cursor plus a
    // list of three keys counts 4, giving 3.
    rowCountCommands.put("SCAN", -1);
    rowCountCommands.put("HSCAN", -1);
    rowCountCommands.put("SSCAN", -1);
    rowCountCommands.put("ZSCAN", -1);

    return rowCountCommands;
  }
}
