/*
 * Renders a throwable's printStackTrace output, causes included, into a String through an
 * in-memory writer.
 */
package com.talnolio.xrebel.logging.sdk;

import java.io.PrintWriter;
import java.io.StringWriter;

public class StackTracePrinter {

  public static String getStackTraceAsString(Throwable t) {
    StringWriter out = new StringWriter();
    t.printStackTrace(new PrintWriter(out));
    return out.toString();
  }
}
