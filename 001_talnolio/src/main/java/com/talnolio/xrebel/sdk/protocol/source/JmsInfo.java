/*
 * Holds what was read from a JMS message as public final fields and tags it with the jms source
 * type. The private constructor gives the JSON reader an instance with every field null.
 */
package com.talnolio.xrebel.sdk.protocol.source;

import com.talnolio.xrebel.sdk.protocol.Pair;

import java.util.List;

/**
 * Source of a request started by a JMS message, and the message of a JMS send.
 */
public class JmsInfo extends SourceInfo
{
   public final String className;
   public final String messageClassName;
   public final String messageType;
   public final String destination;
   public final List<Pair> headers;
   public final List<Pair> properties;
   public final String messageText;
   public final List<Pair> messageMap;

   @SuppressWarnings("unused") // property for Jackson, not meant to be instantiated
   private JmsInfo() {
      this(null, null, null, null, null, null, null, null);
   }

   /**
    * Stores the header, property and map lists by reference rather than copying them.
    */
   public JmsInfo(String className, String messageClassName, String messageType, String destination,
                  List<Pair> headers, List<Pair> properties, String messageText, List<Pair> messageMap) {
      super(SourceInfoType.jms);
      this.className = className;
      this.messageClassName = messageClassName;
      this.messageType = messageType;
      this.destination = destination;
      this.headers = headers;
      this.properties = properties;
      this.messageText = messageText;
      this.messageMap = messageMap;
   }

   /**
    * The label is the destination alone, so it is null when no destination was read.
    */
   @Override
   public String labelString() {
      return destination;
   }
}
