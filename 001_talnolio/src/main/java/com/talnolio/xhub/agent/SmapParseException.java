/*
 * Checked exception for a malformed SMAP line; SmapParser logs it and skips the stratum being
 * read.
 */
package com.talnolio.xhub.agent;

public class SmapParseException extends Exception {

  private static final long serialVersionUID = 1L;

  public SmapParseException(String message) {
    super(message);
  }

  public SmapParseException(String message, Throwable e) {
    super(message, e);
  }
}
