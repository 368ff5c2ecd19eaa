package com.talnolio.xrebel.sdk.io;

import com.talnolio.xrebel.sdk.util.UUIDProvider;

import java.util.UUID;

/**
 * An exception of a request, with its stack as read when it was registered and its cause chain.
 */
public class ThrowableData {

  public final UUID id = UUIDProvider.generate();
  /** When it was registered, in milliseconds. */
  public final long created = System.currentTimeMillis();
  public final Throwable e;
  public final StackTraceElement[] stackTrace;
  public final ThrowableData cause;

  public ThrowableData(Throwable e, StackTraceElement[] stackTrace, ThrowableData cause) {
    this.e = e;
    this.stackTrace = stackTrace;
    this.cause = cause;
  }

  @Override
  public String toString() {
    return "ThrowableData{" + e + "}";
  }
}
