package com.talnolio.xhub.agent;

/**
 * Thrown by a ServerScan when a file or attribute a detector needs is missing. The identifier then
 * tries its next detector.
 */
public class IdentificationException extends RuntimeException {

  public IdentificationException(String message) {
    super(message);
  }
}
