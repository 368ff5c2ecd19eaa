package com.talnolio.xrebel.collectors;

/**
 * Kinds of collector contexts. Primary kinds are units of work that become events (their contexts
 * are RequestContexts); TRACE and ORM only live inside one.
 */
public enum ContextType {
  HTTP(true, true),
  JMS(true, true),
  QUARTZ(true, true),
  SCHEDULER(true, true),
  RABBITMQ(true, true),
  CUSTOM(true, true),
  ASYNC(true, true),
  OTHER(true, false),
  TRACE(false, false),
  ORM(false, false);

  private final boolean primary;
  private final boolean asyncFork;

  ContextType(boolean primary, boolean asyncFork) {
    this.primary = primary;
    this.asyncFork = asyncFork;
  }

  public boolean isPrimary() {
    return primary;
  }

  /**
   * Whether work forked from such a context is followed as an async child.
   */
  public boolean supportsAsyncFork() {
    return asyncFork;
  }
}
