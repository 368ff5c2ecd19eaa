/*
 * Runtime exception that can carry an arbitrary data object. WireFormat flattens any throwable
 * into its message, its printed stack trace and optional data. toWire applies that to this
 * exception with its own data. The static factories give shorthand for plain errors and for
 * routing problems.
 */
package com.talnolio.xrebel.sdk;

import com.talnolio.xrebel.XRebelException;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * XRebel runtime exception.
 * 
 */
public class XRex extends RuntimeException {
  private static final long serialVersionUID = 1L;
  /**
   * Stays null for the constructors that take no data.
   */
  private Object data;

  public static class WireFormat {
    public final String error;
    public final String stackTrace;
    public final Object data;

    public WireFormat(String error, String stackTrace, Object data) {
      this.error = error;
      this.stackTrace = stackTrace;
      this.data = data;
    }

    public static WireFormat fromThrowable(Throwable throwable) {
      return fromThrowable(throwable, null);
    }

    public static WireFormat fromThrowable(Throwable throwable, Object data) {
      // The printed trace includes the causes. error is getMessage and can be null.
      StringWriter stringWriter = new StringWriter();
      PrintWriter printWriter = new PrintWriter(stringWriter);
      throwable.printStackTrace(printWriter);
      printWriter.flush();

      return new WireFormat(throwable.getMessage(), stringWriter.toString(), data);
    }

    /**
     * A message-only form with a null stack trace and null data.
     */
    public static WireFormat message(String message) {
      return new WireFormat(message, null, null);
    }
  }

  public XRex(String message, Throwable cause, Object data) {
    super(message, cause);
    this.data = data;
  }
  
  public XRex(String message, Throwable cause) {
    super(message, cause);
  }
    
  public XRex(String message, Object data) {
    super(message);
    this.data = data;
  }

  public XRex(String message) {
    super(message);
  }

  public Object getData() {
    return data;
  }

  /**
   * This returns an XRebelException, which must be a subtype of XRex for this to compile, with
   * "Routing Problem: " prefixed to the message.
   */
  public static XRex routingProblem(String message) {
    return new XRebelException("Routing Problem: " + message);
  }

  public static XRex error(String message) {
    return new XRex(message);
  }

  public static XRex error(String message, Throwable cause) {
    return new XRex(message, cause);
  }

  public WireFormat toWire() {
    return WireFormat.fromThrowable(this, data);
  }
}
