/*
 * Reads the remote event id that a caller put in the request headers.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.org.slf4j.Logger;
import com.talnolio.xhub.agent.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.sdk.protocol.Pair;

import java.util.UUID;

public final class RemoteEventHeaders {

  private static final Logger log = LoggerFactory.getLogger("Remote Events");

  /**
   * Returns null when the header is missing or its value does not parse as a UUID; a parse failure
   * is logged, not thrown.
   */
  public static UUID getRemoteEventId(Pair[] headers) {
    String headerValue = findHeaderValue(headers, "X-QRebel-Event-Id");
    if (headerValue != null) {
      try {
        return UUID.fromString(headerValue);
      } catch (Exception e) {
        log.warn("Error reading remote event id '" + headerValue + "'", e);
      }
    }
    return null;
  }

  /**
   * Header names match case-insensitively and the first match wins; null headers give null.
   */
  public static String findHeaderValue(Pair[] headers, String name) {
    if (headers != null) {
      for (Pair header : headers) {
        if (name.equalsIgnoreCase(header.name)) {
          return header.value;
        }
      }
    }
    return null;
  }
}
