package com.talnolio.xrebel.profilingconf;

/**
 * A name for an entry point from profiling-config.xml: setName gives an absolute name, appendToName
 * a relative one that is added to a name found before. The text may hold ${...} templates until it
 * is rendered.
 */
public class EntryPointName {
  public final String text;
  public final boolean absolute;

  public EntryPointName(String text, boolean absolute) {
    this.text = text;
    this.absolute = absolute;
  }

  @Override
  public String toString() {
    return (absolute ? "" : "+") + text;
  }
}
