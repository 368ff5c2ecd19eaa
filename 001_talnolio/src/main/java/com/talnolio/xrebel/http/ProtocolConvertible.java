package com.talnolio.xrebel.http;

import com.talnolio.xhub.agent.bundled.protocol.mappings.EventMapping;

/**
 * Implemented by objects that can be turned into an EventMapping for the protocol.
 */
public interface ProtocolConvertible {
  /**
   * Converts this instance to its protocol representation.
   * @return the protocol object for this instance
   */
  EventMapping toProtocolObject();
}
