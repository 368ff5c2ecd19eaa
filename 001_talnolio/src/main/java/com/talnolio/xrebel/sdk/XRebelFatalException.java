package com.talnolio.xrebel.sdk;

import com.talnolio.xhub.agent.bundled.org.slf4j.Logger;
import com.talnolio.xhub.agent.bundled.org.slf4j.LoggerFactory;

/**
 * Fatal runtime exception; when created with a message and cause it logs itself with the full stack trace.
 */
public class XRebelFatalException extends RuntimeException {
  private static final long serialVersionUID = 1L;
  private static final Logger log = LoggerFactory.getLogger("FatalException");

  /**
   * Only this constructor logs, and it does so at creation, even if the exception is later caught.
   */
  public XRebelFatalException(String msg, Throwable cause) {
    super(addMessage(msg, cause), cause);
    log.error("Threw fatal exception", this);
  }

  private static String addMessage(String msg, Throwable cause) {
    // A non-null cause is appended via its toString, e.g. "boot failed: java.io.IOException:
    // disk".
    return cause == null ? msg : msg + ": " + cause;
  }

  public XRebelFatalException(String message) {
    super(message);
  }

  public XRebelFatalException(Throwable cause) {
    super(cause);
  }
}
