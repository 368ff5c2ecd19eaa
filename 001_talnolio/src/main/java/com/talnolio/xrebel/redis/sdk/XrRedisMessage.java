/*
 * Holds one Redis command: its name, request arguments, response, failure and summed duration. It
 * also keeps two lists that RedisCollector fills, in send order: commands sent after it that still
 * await a reply, and those already answered. Both lists are returned live, so callers change them
 * in place. Creation time is captured twice, as wall-clock milliseconds and as a nanoTime value
 * that only means something next to other nanoTime readings.
 */
package com.talnolio.xrebel.redis.sdk;

import java.util.ArrayList;
import java.util.List;

public class XrRedisMessage {

  private String cmd;
  private long created;
  private long createdNs;
  private byte[][] requestBody;
  private Object responseBody;
  private Exception exception;
  /**
   * Starts at zero and only grows through incrementDuration.
   */
  private long duration = 0;
  private List<XrRedisMessage> onGoingSubMessages = new ArrayList<XrRedisMessage>(2);
  private List<XrRedisMessage> subMessages = new ArrayList<XrRedisMessage>(2);

  public XrRedisMessage() {
    created = System.currentTimeMillis();
    createdNs = System.nanoTime();
  }

  public XrRedisMessage(String cmd, byte[][] requestBody) {
    this();
    this.cmd = cmd;
    this.requestBody = requestBody;
  }

  public XrRedisMessage(String cmd, Exception exception, byte[][] requestBody) {
    this(cmd, requestBody);
    this.exception = exception;
  }

  public String getCmd() {
    return cmd;
  }

  public long getCreated() {
    return created;
  }

  public long getCreatedNs() {
    return createdNs;
  }

  public byte[][] getRequestBody() {
    return requestBody;
  }

  public void setRequestBody(byte[][] requestBody) {
    this.requestBody = requestBody;
  }

  public Object getResponseBody() {
    return responseBody;
  }

  public void setResponseBody(Object responseBody) {
    this.responseBody = responseBody;
  }

  public List<XrRedisMessage> getSubMessages() {
    return subMessages;
  }

  public List<XrRedisMessage> getOnGoingSubMessages() {
    return onGoingSubMessages;
  }

  public long getDuration() {
    return duration;
  }

  public void incrementDuration(long incr) {
    this.duration += incr;
  }

  public Exception getException() {
    return exception;
  }

  public void setException(Exception exception) {
    this.exception = exception;
  }
}
