/*
 * Request data known only by a label, reported as an unidentified source. getSummary returns null,
 * so no summary exists for it. The second constructor takes a start time in millis instead of
 * reading the clock.
 */
package com.talnolio.xrebel.sdk;

import com.talnolio.xhub.agent.bundled.protocol.mappings.EventMapping;
import com.talnolio.xhub.agent.bundled.protocol.summaries.EventSummary;
import com.talnolio.xrebel.sdk.protocol.source.SourceInfo;
import com.talnolio.xrebel.sdk.protocol.source.UnidentifiedSourceInfo;

public class NoContextData extends RequestData {

  public final String label;

  public NoContextData(String label) {
    this.label = label;
  }
  
  public NoContextData(String label, long start) {
    super(start);
    this.label = label;
  }

  @Override
  public SourceInfo toSourceInfo() {
    return new UnidentifiedSourceInfo(label);
  }

  @Override
  public EventSummary getSummary(EventMapping mapping) {
    // NB! Not implemented
    return null;
  }

}
