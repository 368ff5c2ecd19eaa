package com.talnolio.xrebel.sdk.io.jms.messages;

/**
 * Marks javax.jms.ObjectMessage.
 */
public interface XrObjectMessage {
}
