/*
 * Builds an exception bucket key from an ExceptionSummary's class and top stack frame. A missing
 * frame leaves the frame fields null, and a missing frame or line number becomes -1.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.protocol.summaries.ExceptionSummary;

public class ExceptionKeyExtractor implements KeyMapper<ExceptionSummary, ExceptionKey> {

  @Override
  public ExceptionKey map(ExceptionSummary from) {
    if (from.topStackFrame != null) {
      return new ExceptionKey(from.clazz, from.topStackFrame.clazz, from.topStackFrame.method, from.topStackFrame.file, from.topStackFrame.line != null ? from.topStackFrame.line
          .intValue() : -1);
    }

    // Exception traces are not available
    return new ExceptionKey(from.clazz, null, null, null, -1);
  }

}
