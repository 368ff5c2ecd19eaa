/*
 * Holds the parameters bound to an ORM query (positional, named, and named lists) and renders the
 * positional ones as strings for QueryParamsProvider.
 */
package com.talnolio.xrebel.sdk.io.orm;

import com.talnolio.xhub.agent.QueryParamsProvider;
import com.talnolio.xrebel.io.orm.ORMInfoBuilder;
import com.talnolio.xrebel.util.tuple.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class XrORMQueryParams implements QueryParamsProvider {

  public final List<Pair<Object, Object>> values;

  public final Map<String, Pair<Object, Object>> namedValues;

  public final Map<String, List<Pair<Object, Object>>> namedListValues;

  public XrORMQueryParams(List<Pair<Object, Object>> values, Map<String, Pair<Object, Object>> namedValues, Map<String, List<Pair<Object, Object>>> namedListValues) {
    this.values = values;
    this.namedValues = namedValues;
    this.namedListValues = namedListValues;
  }

  @Override
  public List<String> getParamValues(int count) {
    List<String> list = new ArrayList<>(count);
    // With null values an empty list is returned whatever count is.
    if (values != null) {
      // Indices run from count-1 down to 0, so the output is reversed. Indices past the end, or
      // null entries, give the literal "null". For example, count 3 with values [a, b] yields
      // "null", b, a.
      for (int n = count - 1; n >= 0; n--) {
        final Pair<Object, Object> val = values.size() > n ? values.get(n) : null;
        if (val != null) {
          list.add(ORMInfoBuilder.describeEntity(val.left, val.right));
        } else {
          list.add("null");
        }

      }
    }
    return list;
  }

  @Override
  public boolean surroundWithMarks() {
    return true;
  }

}
