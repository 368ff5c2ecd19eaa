package com.talnolio.xrebel.sdk.io.jms.messages;

/**
 * Marks javax.jms.BytesMessage.
 */
public interface XrBytesMessage {
}
