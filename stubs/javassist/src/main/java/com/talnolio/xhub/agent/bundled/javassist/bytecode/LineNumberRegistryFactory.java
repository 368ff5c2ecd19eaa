package com.talnolio.xhub.agent.bundled.javassist.bytecode;

/**
 * Stand-in for the class of the same name in the maker's own javassist build, which can't be had.
 * Stock javassist keeps no line number registry, so there is nothing to disable.
 */
public class LineNumberRegistryFactory {

  public static void disable() {
  }
}
