/*
 * Describes an HTTP entry point by a set of request methods and a path, and turns it into an
 * HttpAggregation whose methods are upper-cased and sorted, so differently spelled method sets
 * compare the same.
 */
package com.talnolio.xhub.agent.bundled.protocol.mappings;

import com.talnolio.xhub.agent.bundled.protocol.aggregation.Aggregation;
import com.talnolio.xhub.agent.bundled.protocol.aggregation.HttpAggregation;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

public class HttpMapping extends EventMapping {

  /**
   * Taken as given; toAggregation reads it without changing it.
   */
  public final Set<String> methods;
  public final String path;

  private HttpMapping() {
    super(null);
    this.methods = null;
    this.path = null;
  }

  public HttpMapping(Set<String> methods, String path) {
    super(MappingType.http);

    this.methods = methods;
    this.path = path;
  }

  @Override
  public Aggregation toAggregation() {
    // Upper-cases with Locale.ENGLISH so the result does not depend on the default locale, for
    // example under a Turkish locale "i" would not map to "I".
    List<String> methods = new ArrayList<>(this.methods.size());
    for (String method : this.methods) {
      methods.add(method.toUpperCase(Locale.ENGLISH));
    }
    // The TreeSet sorts the methods and merges ones that differed only in case, e.g. {"post",
    // "get", "GET"} becomes [GET, POST].
    return new HttpAggregation(new TreeSet<>(methods), this.path);
  }

}
