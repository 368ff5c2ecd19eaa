/*
 * Base identity and timing for one request: a generated UUID, wall-clock start and end in millis,
 * and an elapsed time in nanos. Either constructor or startedAt fixes the start point. finish must
 * come after that, since it sets end and derives executionTimeInNanos from the stored nanoTime
 * reference.
 */
package com.talnolio.xrebel.sdk;

import com.talnolio.xhub.agent.bundled.protocol.mappings.EventMapping;
import com.talnolio.xhub.agent.bundled.protocol.summaries.EventSummary;
import com.talnolio.xrebel.sdk.collectors.RequestContext;
import com.talnolio.xrebel.sdk.collectors.TimeProviderMillis;
import com.talnolio.xrebel.sdk.protocol.source.SourceInfo;
import com.talnolio.xrebel.sdk.time.TimeMeasurement;
import com.talnolio.xrebel.sdk.util.UUIDProvider;

import java.util.UUID;

public abstract class RequestData {

  public final UUID requestId = UUIDProvider.generate();
  public long start;
  public long end;
  /**
   * This is only a System.nanoTime reference for differences, not a clock reading.
   */
  private long startInNanos;
  public long executionTimeInNanos;

  public RequestData() {
    this.start = TimeProviderMillis.getCurrentTime();
    this.startInNanos = System.nanoTime();
  }
  
  protected RequestData(long start) {
    this.start = start;
    this.startInNanos = System.nanoTime();
  }
  
  /**
   * Moves the start back to when the measured work began, which has gone on since.
   */
  public void startedAt(TimeMeasurement time) {
    this.start = time.startTimeInMillis;
    // If the work began 2,000,000 ns ago, the reference is moved 2 ms back, so finish includes
    // those 2 ms in executionTimeInNanos.
    this.startInNanos = System.nanoTime() - time.durationInNanos;
  }

  public void finish(RequestContext context) {
    this.end = TimeProviderMillis.getCurrentTime();
    this.executionTimeInNanos = System.nanoTime() - this.startInNanos;
  }
  
  public abstract SourceInfo toSourceInfo();

  public abstract EventSummary getSummary(EventMapping mapping);

  @Override
  public String toString() {
    return "RequestData {id=" + requestId + "}";
  }
}
