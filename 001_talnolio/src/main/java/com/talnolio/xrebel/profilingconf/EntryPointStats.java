package com.talnolio.xrebel.profilingconf;

/**
 * Counts of a profiling configuration: entryPoint elements, and the setName and appendToName
 * templates among them.
 */
public class EntryPointStats {
  public final int entryPoints;
  public final int setNames;
  public final int appendToNames;

  public EntryPointStats(int entryPoints, int setNames, int appendToNames) {
    this.entryPoints = entryPoints;
    this.setNames = setNames;
    this.appendToNames = appendToNames;
  }
}
