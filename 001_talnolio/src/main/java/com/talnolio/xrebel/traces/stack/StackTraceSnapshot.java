/*
 * Captures a thread stack as a list of frames ordered from the outermost caller to the innermost
 * frame of interest. The constructor first skips the leading frames that belong to the agent or to
 * the stack capture itself. It then walks the remaining frames backwards and drops internal frames
 * wherever they appear.
 */
package com.talnolio.xrebel.traces.stack;

import com.talnolio.xhub.agent.bundled.com.google.common.collect.Lists;
import com.talnolio.xrebel.traces.StackSnapshot;
import com.talnolio.xrebel.util.filters.ClassNameFilter;

import java.util.List;

/**
 * Snapshot of stack trace
 */
public class StackTraceSnapshot implements StackSnapshot {

  private final List<StackTraceElement> elements;

  public StackTraceSnapshot(StackTraceElement[] elements) {
    // Find first interesting frame
    int frame = 0;
    StackTraceElement element = elements[frame];
    // Only the contiguous run at the top of the stack is skipped; later frames are filtered only
    // by isInternalFrame.
    while (isXRebelFrame(element)) {
      element = elements[++frame];
    }

    this.elements = Lists.newArrayList();
    // Index 0 is the most recent call, so counting down to frame stores the outermost caller
    // first.
    for (int i = elements.length - 1; i >= frame; i--) {
      if (!isInternalFrame(elements[i])) {
        this.elements.add(elements[i]);
      }
    }
  }

  private boolean isInternalFrame(StackTraceElement f) {
    if (ClassNameFilter.ztInternalBlacklist.matches(f.getClassName())) {
      return true;
    } else if (f.getMethodName().startsWith("__xr_")) {
      return true;
    }
    return false;
  }

  private boolean isXRebelFrame(StackTraceElement f) {
    if (f.getClassName().startsWith("com.talnolio.xrebel")
        || f.getMethodName().equals("getStackTrace")
        || (f.getClassName().equals("java.lang.Thread") && f.getMethodName().equals("getStackTraceImpl"))
        || f.getMethodName().startsWith("__xr_")
        || "XRebel".equals(f.getFileName())) {
      return true;
    }
    return false;
  }

}
