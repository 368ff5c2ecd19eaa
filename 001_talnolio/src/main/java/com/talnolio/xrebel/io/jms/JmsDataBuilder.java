/*
 * Turns an instrumented JMS message into the records the agent reports. JmsRequestData is tagged
 * with a given class name, and JmsIOQuery also carries timing, a stack snapshot and an exception.
 * Both builders get their content from the same private readers, which fetch headers, string
 * properties, a truncated text body and map entries, and name the message kind and destination.
 * The header, property and destination readers catch their own exceptions, log them and fall back
 * to an empty list or "Unknown destination".
 */
package com.talnolio.xrebel.io.jms;

import com.talnolio.xhub.agent.bundled.com.google.common.base.Strings;
import com.talnolio.xhub.agent.bundled.com.google.common.collect.Lists;
import com.talnolio.xhub.agent.bundled.com.google.inject.Inject;
import com.talnolio.xhub.agent.bundled.com.google.inject.Singleton;
import com.talnolio.xhub.agent.bundled.org.slf4j.Logger;
import com.talnolio.xhub.agent.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.io.IOManager;
import com.talnolio.xrebel.sdk.io.jms.XrJmsMessage;
import com.talnolio.xrebel.sdk.io.jms.XrQueue;
import com.talnolio.xrebel.sdk.io.jms.XrTopic;
import com.talnolio.xrebel.sdk.io.jms.messages.XrBytesMessage;
import com.talnolio.xrebel.sdk.io.jms.messages.XrMapMessage;
import com.talnolio.xrebel.sdk.io.jms.messages.XrObjectMessage;
import com.talnolio.xrebel.sdk.io.jms.messages.XrStreamMessage;
import com.talnolio.xrebel.sdk.io.jms.messages.XrTextMessage;
import com.talnolio.xrebel.sdk.protocol.Pair;
import com.talnolio.xrebel.util.ContentConverterUtils;
import com.talnolio.xrebel.util.DateUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

@Singleton
public class JmsDataBuilder {

  private static final Logger log = LoggerFactory.getLogger("JMS");

  private IOManager ioManager;

  /**
   * Upper bound on the text body length, copied once from conf.jmsTextMaxLength at construction;
   * see getTextBody.
   */
  private int maxTextLength;

  @Inject
  public JmsDataBuilder(IOManager ioManager, RebelConfiguration conf) {
    this.ioManager = ioManager;

    this.maxTextLength = conf.jmsTextMaxLength;
  }

  public JmsIOQuery buildExceptionData(
    long eventStart,
    long eventEnd,
    XrJmsMessage message,
    Exception error
  ) {
    // The stack snapshot is taken on the calling thread when this method runs, not at eventStart.
    return new JmsIOQuery(
      eventStart,
      eventEnd,
      getMessageClassName(message),
      getMessageType(message),
      resolveDestination(message, "getJMSDestination"),
      getHeaders(message),
      getProperties(message),
      ioManager.stackProvider().getStackSnapshot(),
      getTextBody(message),
      getMapEntries(message),
      error
    );
  }

  public JmsRequestData buildRequestData(Class<?> clazz, XrJmsMessage message) {
    return new JmsRequestData(
      clazz.getName(),
      getMessageClassName(message),
      getMessageType(message),
      resolveDestination(message, "getJMSDestination"),
      getHeaders(message),
      getProperties(message),
      getTextBody(message),
      getMapEntries(message)
    );
  }

  private String getMessageClassName(XrJmsMessage message) {
    return message.getClass().getName();
  }

  /**
   * All ten standard header fields are read together, so if any one getter throws, the whole list
   * is dropped and an empty list is returned. The destination is resolved here again, separately
   * from the top-level destination field.
   */
  private List<Pair> getHeaders(XrJmsMessage message) {
    try {
      return Lists.newArrayList(
        new Pair("JMSDestination", resolveDestination(message, "getJMSDestination")),
        new Pair("JMSDeliveryMode", getDeliveryModeName(message.getJMSDeliveryMode())),
        new Pair("JMSExpiration", DateUtils.format(message.getJMSExpiration())),
        new Pair("JMSPriority", String.valueOf(message.getJMSPriority())),
        new Pair("JMSMessageID", message.getJMSMessageID()),
        new Pair("JMSTimestamp", DateUtils.format(message.getJMSTimestamp())),
        new Pair("JMSCorrelationID", message.getJMSCorrelationID()),
        new Pair("JMSReplyTo", resolveDestination(message, "getJMSReplyTo")),
        new Pair("JMSType", message.getJMSType()),
        new Pair("JMSRedelivered", String.valueOf(message.getJMSRedelivered()))
      );
    }
    catch (Exception e) {
      log.error("Failed to get JMS message headers.", e);
      return Lists.newArrayList();
    }
  }

  /**
   * Maps the two JMS DeliveryMode constants to their names; any other value is shown as its
   * number, so 4 becomes "4".
   */
  private String getDeliveryModeName(int deliveryMode) {
    switch (deliveryMode) {
      case 1:
        return "NON_PERSISTENT";
      case 2:
        return "PERSISTENT";
      default:
        return String.valueOf(deliveryMode);
    }
  }

  /**
   * Looks up the getter by name through reflection and accepts only results implementing XrQueue
   * or XrTopic. A null or other destination, a missing method or a throwing call all give "Unknown
   * destination", and the last two are also logged.
   */
  private String resolveDestination(Object message, String methodName) {
    try {
      Method get = message.getClass().getMethod(methodName);
      Object dest = get.invoke(message);
      if (dest instanceof XrQueue) {
        return withPrefix("queue/", ((XrQueue)dest).getQueueName());
      }
      if (dest instanceof XrTopic) {
        return withPrefix("topic/", ((XrTopic)dest).getTopicName());
      }
      return "Unknown destination";
    }
    catch (Exception e) {
      log.error("Failed to get JMS message destination.", e);
      return "Unknown destination";
    }
  }

  private String withPrefix(String prefix, String name) {
    // Avoids doubling the prefix: "orders" becomes "queue/orders", while "queue/orders" is
    // returned unchanged.
    if (name != null && name.startsWith(prefix)) return name;
    else return prefix + name;
  }

  /**
   * An exception from getPropertyNames loses every property, while one from a single
   * getStringProperty only skips that name and is logged at info. Null and empty values are left
   * out.
   */
  private List<Pair> getProperties(XrJmsMessage message) {
    try {
      Enumeration names = message.getPropertyNames();
      List<Pair> properties = new ArrayList<Pair>();
      while (names.hasMoreElements()) {
        String name = (String)names.nextElement();
        try {
          String value = message.getStringProperty(name);
          if (!Strings.isNullOrEmpty(value)) properties.add(new Pair(name, value));
        }
        catch (Exception e) {
          log.info("Could not read property {}: {}", name, e.toString());
        }
      }
      return properties;
    }
    catch (Exception e) {
      log.error("Failed to get JMS message properties.", e);
      return Lists.newArrayList();
    }
  }

  private List<Pair> getMapEntries(XrJmsMessage message) {
    // Returns null rather than an empty list for non-map messages. Unlike the other readers, this
    // one does not catch exceptions from getMapNames or getObject, so they reach the caller.
    if (!(message instanceof XrMapMessage)) return null;
    XrMapMessage m = (XrMapMessage)message;

    List<Pair> entries = new ArrayList<Pair>();
    String value;
    for (Enumeration names = m.getMapNames(); names.hasMoreElements();) {
      String name = (String)names.nextElement();
      Object o = m.getObject(name);
      // Byte arrays are not rendered; only their length goes to
      // ContentConverterUtils.binaryToString. Every other value, including null, goes through
      // String.valueOf.
      if (o instanceof byte[]) {
        value = ContentConverterUtils.binaryToString(((byte[])o).length);
      }
      else {
        value = String.valueOf(o);
      }
      entries.add(new Pair(name, value));
    }
    return entries;
  }

  private String getTextBody(XrJmsMessage message) {
    String text = null;
    if (message instanceof XrTextMessage) {
      text = ((XrTextMessage)message).getText();
      // Keeps at most maxTextLength characters: with a limit of 1000, a 5000-character body yields
      // its first 1000 characters, while a 300-character body is kept whole.
      if (text != null) text = text.substring(0, Math.min(text.length(), maxTextLength));
    }
    return text;
  }

  /**
   * Returns the first kind that matches in this order, or null when the message implements none of
   * the five subtype interfaces.
   */
  private String getMessageType(XrJmsMessage message) {
    String type = null;
    if (message instanceof XrTextMessage) {
      type = "TextMessage";
    }
    else if (message instanceof XrMapMessage) {
      type = "MapMessage";
    }
    else if (message instanceof XrBytesMessage) {
      type = "BytesMessage";
    }
    else if (message instanceof XrObjectMessage) {
      type = "ObjectMessage";
    }
    else if (message instanceof XrStreamMessage) {
      type = "StreamMessage";
    }
    return type;
  }
}
