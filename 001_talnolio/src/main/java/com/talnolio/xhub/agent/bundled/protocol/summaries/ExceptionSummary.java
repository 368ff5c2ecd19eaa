/*
 * Holds one exception record: id, timestamp, class, message, top stack frame, count and an
 * optional sampling bucket id. Every field is final, and the bucket can be set only through
 * withSamplingBucketId, because the full constructor is private. toAggregation always throws, so
 * toEntryPoint succeeds for this type only on its remove path.
 */
package com.talnolio.xhub.agent.bundled.protocol.summaries;

import com.talnolio.xhub.agent.bundled.com.fasterxml.jackson.annotation.JsonProperty;
import com.talnolio.xhub.agent.bundled.protocol.aggregation.Aggregation;
import com.talnolio.xhub.agent.bundled.xrprotocol.EventType;
import com.talnolio.xhub.agent.bundled.xrprotocol.stack.StackFrame;

import java.util.UUID;

public class ExceptionSummary extends EventSummary {

  public final UUID id;
  public final long timestamp;
  /**
   * Written as "class" in JSON because "class" is a Java keyword and cannot be a field name.
   */
  @JsonProperty("class")
  public final String clazz;
  public final String message;
  public final StackFrame topStackFrame;
  public final int count;
  public final UUID samplingBucketId;

  /**
   * With no arguments the count starts at 1 and the timestamp at 0. Every reference field is null,
   * including the type.
   */
  @SuppressWarnings("unused")
  public ExceptionSummary() {
    super(null);
    this.id = null;
    this.timestamp = 0;
    this.clazz = null;
    this.message = null;
    this.topStackFrame = null;
    this.count = 1;
    this.samplingBucketId = null;
  }

  /**
   * Leaves samplingBucketId null; call withSamplingBucketId afterwards to attach one.
   */
  public ExceptionSummary(UUID id,
              long timestamp,
              String clazz,
              String message,
              StackFrame topStackFrame,
              int count) {
    this(id, timestamp, clazz, message, topStackFrame, count, null);
  }

  private ExceptionSummary(UUID id,
                           long timestamp,
                           String clazz,
                           String message,
                           StackFrame topStackFrame,
                           int count,
                           UUID samplingBucketId) {

    // Uses the base constructor without a mapping, so mapping is always null for exception
    // summaries.
    super(EventType.exception);
    this.id = id;
    this.timestamp = timestamp;
    this.clazz = clazz;
    this.message = message;
    this.topStackFrame = topStackFrame;
    this.count = count;
    this.samplingBucketId = samplingBucketId;

  }

  /**
   * Returns a new instance and leaves this one unchanged. The caller must keep the result.
   */
  public ExceptionSummary withSamplingBucketId(UUID samplingBucketId) {
    return new ExceptionSummary(id, timestamp, clazz, message, topStackFrame, count, samplingBucketId);
  }

  @Override
  public Aggregation toAggregation() {
    // Because the mapping is always null, toEntryPoint reaches this throw unless it is asked to
    // remove by id.
    throw new UnsupportedOperationException("Structured aggregation not yet implemented for Exceptions");
  }
}
