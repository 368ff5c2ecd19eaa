/*
 * Keeps an ordered list of protocol-convertible mappings, starting with the one passed to the
 * constructor, and returns the one added last.
 */
package com.talnolio.xrebel.http;

import java.util.ArrayList;
import java.util.List;

public class EventMappings {

  public final List<ProtocolConvertible> mappings;

  public EventMappings(ProtocolConvertible objectMapping) {
    this.mappings = new ArrayList<>(1);
    addMapping(objectMapping);
  }

  public final void addMapping(ProtocolConvertible objectMapping) {
    this.mappings.add(objectMapping);
  }

  public ProtocolConvertible getLatest() {
    // Returns null only if the public list has been emptied from outside, because the constructor
    // always adds one entry.
    return mappings.isEmpty() ? null : mappings.get(mappings.size() - 1);
  }

}
