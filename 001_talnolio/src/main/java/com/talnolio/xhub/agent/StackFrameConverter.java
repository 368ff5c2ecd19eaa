package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.xrprotocol.stack.StackFrame;
import com.talnolio.xrebel.sdk.collectors.RequestContext;
import com.talnolio.xrebel.sdk.protocol.StackTraceElem;

/**
 * Turns the frames of an exception into protocol stack frames; an unknown (negative) line becomes
 * null.
 */
public class StackFrameConverter {

  public StackFrame[] toStackFrames(StackTraceElem[] stackTrace, RequestContext context) {
    StackFrame[] frames = new StackFrame[stackTrace.length];
    for (int i = 0; i < stackTrace.length; i++) {
      StackTraceElem elem = stackTrace[i];
      frames[i] = new StackFrame(elem.clazz, elem.method, elem.file, elem.line > -1 ? elem.line : null);
    }
    return frames;
  }
}
