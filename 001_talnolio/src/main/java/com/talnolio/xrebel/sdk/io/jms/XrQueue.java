package com.talnolio.xrebel.sdk.io.jms;

/**
 * Added to javax.jms.Queue.
 */
public interface XrQueue {

  String getQueueName();
}
