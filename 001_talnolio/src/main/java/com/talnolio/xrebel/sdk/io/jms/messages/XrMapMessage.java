/*
 * Lets the agent list a JMS map message's names and read each value.
 */
package com.talnolio.xrebel.sdk.io.jms.messages;

import java.util.Enumeration;

/**
 * Added to javax.jms.MapMessage.
 */
public interface XrMapMessage {

  Enumeration getMapNames();

  Object getObject(String name);
}
