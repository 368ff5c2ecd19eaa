package com.talnolio.xrebel.sdk.io.jms;

/**
 * Added to javax.jms.Topic.
 */
public interface XrTopic {

  String getTopicName();
}
