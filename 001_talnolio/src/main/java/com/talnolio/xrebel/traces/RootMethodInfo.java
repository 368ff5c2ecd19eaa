package com.talnolio.xrebel.traces;

/**
 * The method a trace starts in, e.g. "com.example.MyServlet.service" with its source file, which
 * may be null. Instrumented code builds it through the (String, String) constructor.
 */
public class RootMethodInfo {

  public final String fullMethodName;
  public final String sourceFile;
  /**
   * The part after the last dot of the full name, or the full name when it has no dot.
   */
  public final String methodName;

  public RootMethodInfo(String fullMethodName, String sourceFile) {
    this.fullMethodName = fullMethodName;
    this.sourceFile = sourceFile;
    this.methodName = fullMethodName.substring(fullMethodName.lastIndexOf('.') + 1);
  }

  @Override
  public String toString() {
    return fullMethodName;
  }
}
