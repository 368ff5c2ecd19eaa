/*
 * Mutable outcome for one method, kept in a map keyed by method name plus descriptor. The setters
 * are package-private, so only this package writes results.
 */
package com.talnolio.xhub.agent;

import java.util.Map;

public class MethodResult {

  private boolean matches;

  private int count;

  private int depth;

  public boolean isMatch() {
    return matches;
  }

  void setMatch(boolean valid) {
    this.matches = valid;
  }

  public int getCount() {
    return count;
  }

  void setCount(int count) {
    this.count = count;
  }

  public int getDepth() {
    return depth;
  }

  void setDepth(int depth) {
    this.depth = depth;
  }

  static MethodResult getOrCreate(String method, Map<String, MethodResult> results) {
    // Creates and stores the entry on first lookup, so every caller using the same key updates one
    // shared instance.
    MethodResult result = results.get(method);
    if (result == null) {
      result = new MethodResult();
      results.put(method, result);
    }
    return result;
  }
}
