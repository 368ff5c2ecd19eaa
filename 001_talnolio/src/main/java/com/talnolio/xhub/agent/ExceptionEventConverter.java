/*
 * Turns captured throwable data into an exception event. toEvent runs the data through the
 * anonymous converter, which builds a stack trace, maps it to protocol frames, truncates the
 * message and recurses along the cause chain. The result is then wrapped with the data's id and
 * its creation time in microseconds.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.org.apache.commons.lang3.StringUtils;
import com.talnolio.xhub.agent.bundled.xrprotocol.Event;
import com.talnolio.xhub.agent.bundled.xrprotocol.descriptions.ExceptionDescription;
import com.talnolio.xhub.agent.bundled.xrprotocol.stack.StackFrame;
import com.talnolio.xrebel.sdk.collectors.RequestContext;
import com.talnolio.xrebel.sdk.io.ThrowableData;
import com.talnolio.xrebel.sdk.protocol.StackTraceElem;
import com.talnolio.xrebel.sdk.toprotocol.ProtocolConverter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class ExceptionEventConverter implements ProtocolConverter {

  /**
   * Keeps the description logic in a typed converter so that causes go through the same recursive
   * toDescription call.
   */
  private final ProtocolConverter<ThrowableData, ExceptionDescription> exceptionConverter = new ProtocolConverter<ThrowableData, ExceptionDescription>() {
    @Override
    public ExceptionDescription toProtocolObject(ThrowableData source, RequestContext context) {
      return toDescription(source, context);
    }

    public ExceptionDescription toDescription(ThrowableData data, RequestContext context) {
      // The trace is passed as a single segment, so no frame gets the async-start mark.
      List<StackTraceElement[]> stackTraceSegments = new ArrayList<StackTraceElement[]>(1);
      stackTraceSegments.add(data.stackTrace);
      StackTraceElem[] stackTrace = buildStackTrace(stackTraceSegments);

      StackFrame[] stackFrames = new StackFrameConverter().toStackFrames(stackTrace, context);
      Throwable throwable = data.e;

      return new ExceptionDescription(
        throwable.getClass().getName(),
        truncatedMessage(throwable),
        stackFrames,
        data.cause != null ? toDescription(data.cause, context) : null
      );

    }

    private String truncatedMessage(Throwable throwable) {
      String message = throwable.getMessage();
      // Messages over 4096 characters are cut: a 5000-character message becomes its first 4096
      // characters followed by "... [original length: 5000]". A null message passes through
      // unchanged.
      if (message != null && message.length() > 4096) {
        String suffix = String.format("... [original length: %s]", message.length());
        return StringUtils.substring(message, 0, 4096) + suffix;
      }
      return message;
    }
  };

  public Event toEvent(ThrowableData data, RequestContext context) {
    ExceptionDescription description = exceptionConverter.toProtocolObject(data, context);
    // The creation time is in milliseconds and the event takes microseconds, so 1500 becomes
    // 1500000.
    return Event.exception(data.id, TimeUnit.MILLISECONDS.toMicros(data.created), description, null);
  }

  private static StackTraceElem[] buildStackTrace(List<StackTraceElement[]> stackTraces) {
    // Sizes the result to the sum of all segment lengths. Segments of 3 and 2 frames give an array
    // of 5, with the frame at index 2 marked as an async start.
    StackTraceElem[] mergedStackTrace = countFrames(stackTraces);
    int mergedIndex = 0;
    for (int stackTraceIndex = 0; stackTraceIndex < stackTraces.size(); stackTraceIndex++) {
      StackTraceElement[] frames = stackTraces.get(stackTraceIndex);
      if (frames.length == 0) {
        continue;
      }
      copyFrames(frames, mergedStackTrace, mergedIndex);
      mergedIndex += frames.length;
      // The last frame of every segment but the final one marks where an async part starts
      if (hasMoreSegments(stackTraces, stackTraceIndex)) {
        mergedStackTrace[mergedIndex - 1] = mergedStackTrace[mergedIndex - 1].withAsyncStart(true);
      }
    }
    return mergedStackTrace;
  }

  private static void copyFrames(StackTraceElement[] frames, StackTraceElem[] mergedStackTrace, int mergedIndex) {
    for (StackTraceElement frame : frames) {
      mergedStackTrace[mergedIndex++] = new StackTraceElem(frame);
    }
  }

  private static StackTraceElem[] countFrames(List<StackTraceElement[]> stackTraces) {
    int totalFrames = 0;
    for (StackTraceElement[] stackTrace : stackTraces) {
      totalFrames += stackTrace.length;
    }
    return new StackTraceElem[totalFrames];

  }

  private static boolean hasMoreSegments(List<StackTraceElement[]> stackTraces, int stackTraceIndex) {
    return stackTraceIndex < stackTraces.size() - 1;
  }

  @Override
  public Object toProtocolObject(Object source, RequestContext context) {
    return toEvent((ThrowableData) source, context);
  }
}
