package com.talnolio.xrebel.sdk.io.jms.messages;

/**
 * Marks javax.jms.StreamMessage.
 */
public interface XrStreamMessage {
}
