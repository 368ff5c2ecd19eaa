package com.talnolio.xrebel.sdk.io.jms.messages;

/**
 * Added to javax.jms.TextMessage.
 */
public interface XrTextMessage {

  String getText();
}
