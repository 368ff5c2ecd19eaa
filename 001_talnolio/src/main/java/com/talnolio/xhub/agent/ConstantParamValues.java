/*
 * Supplies the same parameter string for every placeholder, formatted once from the whole
 * parameter list at construction and never wrapped in marks.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xrebel.orm.ORMInfoBuilder;
import com.talnolio.xrebel.util.tuple.Pair;

import java.util.ArrayList;
import java.util.List;

public class ConstantParamValues implements ParamValueSource {
  private final String paramValue;

  public ConstantParamValues(List<Pair<Object, Object>> params) {
    this.paramValue = ORMInfoBuilder.formatParams(params);
  }

  @Override
  public List<String> getParamValues(int count) {
    // Returns count copies of one string; a count of zero gives an empty list.
    List<String> res = new ArrayList<>(count);
    for (int i = 0; i < count; i++) {
      res.add(paramValue);
    }
    return res;
  }

  @Override
  public boolean surroundWithMarks() {
    return false;
  }
}
