package com.talnolio.xrebel.sdk.io.jms;

import java.util.Enumeration;

/**
 * Added to javax.jms.Message, so the agent reads messages without the JMS API on its own class
 * path. The methods are those of javax.jms.Message; their JMSException is not declared here, and
 * callers catch Exception.
 */
public interface XrJmsMessage {

  int getJMSDeliveryMode();

  long getJMSExpiration();

  int getJMSPriority();

  String getJMSMessageID();

  long getJMSTimestamp();

  String getJMSCorrelationID();

  String getJMSType();

  boolean getJMSRedelivered();

  Enumeration getPropertyNames();

  String getStringProperty(String name);
}
