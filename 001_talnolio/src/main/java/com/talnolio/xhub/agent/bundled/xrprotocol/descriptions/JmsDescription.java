/*
 * Describes a JMS message handled by a listener: the listener and message classes, the message
 * type and destination, the headers and properties, and the body as text and as a list of
 * name-value pairs. Using lists of NameValuePair keeps entries in order and allows repeated names,
 * which a map would not.
 */
package com.talnolio.xhub.agent.bundled.xrprotocol.descriptions;

import com.talnolio.xhub.agent.bundled.xrprotocol.EventType;

import java.util.List;

public class JmsDescription extends EventDescription {
    public final String                    listenerClass;
    public final String                    messageClass;
    public final String                    messageType;

    public final String                    destination;

    public final List<NameValuePair> headers;

    public final List<NameValuePair> properties;

    public final String                    messageText;

    public final List<NameValuePair> messageMap;

    private JmsDescription() {
        super(null);
        this.listenerClass = null;
        this.messageClass = null;
        this.messageType = null;
        this.destination = null;
        this.headers = null;
        this.properties = null;
        this.messageText = null;
        this.messageMap = null;
    }

    /**
     * Arguments follow the field order exactly, and the type is fixed to jms.
     */
    public JmsDescription(String listenerClass, String messageClass, String messageType, String destination, List<NameValuePair> headers,
                          List<NameValuePair> properties, String messageText, List<NameValuePair> messageMap) {
        super(EventType.jms);
        this.listenerClass = listenerClass;
        this.messageClass = messageClass;
        this.messageType = messageType;
        this.destination = destination;
        this.headers = headers;
        this.properties = properties;
        this.messageText = messageText;
        this.messageMap = messageMap;
    }
}
