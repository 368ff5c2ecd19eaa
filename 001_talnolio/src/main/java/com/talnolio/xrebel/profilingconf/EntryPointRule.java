package com.talnolio.xrebel.profilingconf;

/**
 * An entryPoint element with a pattern attribute: events whose description matches the pattern get
 * the name.
 */
public class EntryPointRule {
  public final String pattern;
  public final EntryPointName entryPointName;

  public EntryPointRule(String pattern, EntryPointName entryPointName) {
    this.pattern = pattern;
    this.entryPointName = entryPointName;
  }
}
