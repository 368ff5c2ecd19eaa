package com.talnolio.xrebel.sdk.io;

import com.talnolio.xrebel.sdk.protocol.io.IOEvent;
import com.talnolio.xrebel.traces.StackSnapshot;

import java.util.Arrays;
import java.util.List;

/**
 * One Redis exchange: a command with its arguments, plus the commands sent with it (a pipeline or
 * transaction). The title is the command, and the driver name is always jedis.
 */
public final class RedisIOQuery extends IOQuery {

  public final Message message;

  public RedisIOQuery(long time, long duration, Message message, StackSnapshot stack, Exception exception, int rows) {
    super(IOEvent.EventType.redis, time, duration, message.cmd, null, stack, "jedis");
    this.message = message;
    this.exception = exception;
    this.numRowsProcessed = rows;
  }

  public static class Message {
    public final String cmd;
    public final byte[][] requestBody;
    public final List<Message> subMessages;

    public Message(String cmd, byte[][] requestBody, List<Message> subMessages) {
      this.cmd = cmd;
      this.requestBody = requestBody;
      this.subMessages = subMessages;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (!(o != null && getClass() == o.getClass())) return false;

      Message that = (Message) o;
      if (cmd != null ? !cmd.equals(that.cmd) : that.cmd != null) return false;
      if (!Arrays.deepEquals(requestBody, that.requestBody)) return false;
      return subMessages != null ? subMessages.equals(that.subMessages) : that.subMessages == null;
    }

    @Override
    public int hashCode() {
      int result = cmd != null ? cmd.hashCode() : 0;
      result = 31 * result + Arrays.deepHashCode(requestBody);
      result = 31 * result + (subMessages != null ? subMessages.hashCode() : 0);
      return result;
    }
  }

  /**
   * The message decides equality; timing, stack and exception are ignored.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o != null && getClass() == o.getClass())) return false;
    return message.equals(((RedisIOQuery) o).message);
  }

  @Override
  public int hashCode() {
    return message.hashCode();
  }
}
