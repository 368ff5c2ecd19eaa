/*
 * Both overloads allocate a result the size of the input and build one NameValuePair from each
 * element's name and value fields. RootEventDescriptions calls them for every header, parameter
 * and property collection it forwards.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.xrprotocol.descriptions.NameValuePair;
import com.talnolio.xrebel.sdk.protocol.Pair;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns collected name/value pairs into their protocol form, keeping their order. Null stays null.
 */
public class NameValuePairs {

  /**
   * Each element must be non-null, because its fields are read directly. An empty array gives an
   * empty array.
   */
  public static NameValuePair[] fromHeaders(Pair[] pairs) {
    if (pairs == null) {
      return null;
    }
    NameValuePair[] result = new NameValuePair[pairs.length];
    for (int i = 0; i < pairs.length; i++) {
      result[i] = new NameValuePair(pairs[i].name, pairs[i].value);
    }
    return result;
  }

  /**
   * The result is a new ArrayList of new objects, so changing it leaves the input list untouched.
   */
  public static List<NameValuePair> fromHeaders(List<Pair> pairs) {
    if (pairs == null) {
      return null;
    }
    List<NameValuePair> result = new ArrayList<NameValuePair>(pairs.size());
    for (Pair pair : pairs) {
      result.add(new NameValuePair(pair.name, pair.value));
    }
    return result;
  }
}
