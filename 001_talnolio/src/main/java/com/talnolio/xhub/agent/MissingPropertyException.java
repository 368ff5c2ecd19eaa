/*
 * Checked exception for a required configuration property that is missing; AgentBootstrap catches
 * it and disables the agent with a short message.
 */
package com.talnolio.xhub.agent;

public class MissingPropertyException extends Exception {
  private static final long serialVersionUID = 1L;
  
  public MissingPropertyException(String message) {
    super(message);
  }
}
