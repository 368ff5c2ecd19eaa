/*
 * Finds the index of the first stack frame that belongs to the application, skipping frames added
 * by the instrumenting agent and by the stack capture itself.
 */
package com.talnolio.xrebel.sdk.io;

import com.talnolio.xhub.agent.bundled.com.google.inject.Singleton;

@Singleton
public class IOQueryStackTraceMassager {

  public int getStackStart(StackTraceElement[] stackTrace) {
    // skip XRebel's own frames, the stack trace capture itself and XRebel-generated code
    for (int i = 0; i < stackTrace.length; i++) {
      StackTraceElement item = stackTrace[i];
      if (!item.getClassName().startsWith("com.talnolio.xrebel") && !item.getMethodName().equals("getStackTrace") && !(item.getClassName().equals("java.lang.Thread") && item.getMethodName().equals("getStackTraceImpl")) && !item.getMethodName().startsWith("__xr__") && (item.getFileName() == null || !item.getFileName().equals("XRebel"))) {
        return i;
      }
    }
    // When every frame matches a filter, or the array is empty, this returns 0, so the whole trace
    // is kept.
    return 0;
  }

}
