package com.talnolio.xhub.agent;

/**
 * Switches read by the bytecode processors when they instrument.
 */
public class InstrumentationFlags {

  /**
   * When set, TimedMethodProcessor leaves constructors untimed. Off by default.
   */
  public static volatile boolean excludeConstructors = false;
}
