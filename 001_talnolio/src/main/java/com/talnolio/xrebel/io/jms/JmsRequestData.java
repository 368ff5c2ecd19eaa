/*
 * Holds one JMS message in final fields, as filled by JmsDataBuilder.buildRequestData. It converts
 * itself into a JmsInfo source description and into a JmsSummary that uses only the class name and
 * destination.
 */
package com.talnolio.xrebel.io.jms;

import com.talnolio.xhub.agent.bundled.protocol.mappings.EventMapping;
import com.talnolio.xhub.agent.bundled.protocol.summaries.EventSummary;
import com.talnolio.xhub.agent.bundled.protocol.summaries.JmsSummary;
import com.talnolio.xrebel.sdk.RequestData;
import com.talnolio.xrebel.sdk.protocol.Pair;
import com.talnolio.xrebel.sdk.protocol.source.JmsInfo;
import com.talnolio.xrebel.sdk.protocol.source.SourceInfo;

import java.util.List;

public class JmsRequestData extends RequestData {

  public final String className;
  public final String messageClassName;
  public final String destination;
  public final List<Pair> headers;
  public final List<Pair> properties;
  public final String messageType;
  /**
   * Already truncated by JmsDataBuilder; null when the message is not a text message or has no
   * text.
   */
  public final String textBody;
  /**
   * Null for messages that are not map messages, as opposed to an empty list for an empty map.
   */
  public final List<Pair> mapEntries;

  /**
   * Parameter order puts messageType before destination, unlike the field order, so callers must
   * pass arguments in this parameter order.
   */
  public JmsRequestData(
    String className,
    String messageClassName,
    String messageType,
    String destination,
    List<Pair> headers,
    List<Pair> properties,
    String textBody,
    List<Pair> mapEntries
  ) {
    this.className = className;
    this.messageClassName = messageClassName;
    this.destination = destination;
    this.headers = headers;
    this.properties = properties;
    this.messageType = messageType;
    this.textBody = textBody;
    this.mapEntries = mapEntries;
  }

  @Override
  public SourceInfo toSourceInfo() {
    return new JmsInfo(
      className,
      messageClassName,
      messageType,
      destination,
      headers,
      properties,
      textBody,
      mapEntries
    );
  }

  @Override
  public EventSummary getSummary(EventMapping eventMapping) {
    return new JmsSummary(className, destination, eventMapping);
  }
}
