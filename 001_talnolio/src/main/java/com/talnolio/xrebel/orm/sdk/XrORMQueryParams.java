/*
 * Supplies an ORM query's positional parameter values as display strings, each built by
 * ORMInfoBuilder.formatParamValue from a pair's left and right parts.
 */
package com.talnolio.xrebel.orm.sdk;

import com.talnolio.xhub.agent.ParamValueSource;
import com.talnolio.xrebel.orm.ORMInfoBuilder;
import com.talnolio.xrebel.util.tuple.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class XrORMQueryParams implements ParamValueSource {

  public final List<Pair<Object, Object>> values;
  public final Map<String, Pair<Object, Object>> namedValues;
  public final Map<String, List<Pair<Object, Object>>> namedListValues;
  
  public XrORMQueryParams(List<Pair<Object, Object>> values,
      Map<String, Pair<Object, Object>> namedValues,
      Map<String, List<Pair<Object, Object>>> namedListValues) {
    this.values = values;
    this.namedValues = namedValues;
    this.namedListValues = namedListValues;
  }

  @Override
  public List<String> getParamValues(int paramCount) {
    List<String> result = new ArrayList<String>(paramCount);
    
    if(values != null) {
      // Indexes run from paramCount-1 down to 0, so the list comes out in reverse position order,
      // and positions beyond the end of values, or null pairs, become "null". For example, values
      // [a, b] with paramCount 3 gives ["null", b, a], with a and b formatted. When values is null
      // the list stays empty.
      for(int i = paramCount -1; i >= 0; i--) {
        Pair<Object, Object> p = null;
        if(values.size() > i) {
          p = values.get(i);
        }
        if(p != null) {
          result.add(ORMInfoBuilder.formatParamValue(p.left, p.right));
        } else {
          result.add("null");
        }
      }
    }
    
    return result;
  }

  @Override
  public boolean surroundWithMarks() {
    return true;
  }
}
