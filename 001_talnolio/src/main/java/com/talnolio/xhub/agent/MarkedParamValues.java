package com.talnolio.xhub.agent;

import com.talnolio.xrebel.orm.ORMInfoBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * Every placeholder receives the same reference built from paramSetId and paramIndex. The replacer
 * wraps it in marks.
 */
public class MarkedParamValues implements ParamValueSource {
  private final String paramValue;

  public MarkedParamValues(Object paramSetId, Object paramIndex) {
    this.paramValue = ORMInfoBuilder.formatParam(paramSetId, paramIndex);
  }

  @Override
  public List<String> getParamValues(int count) {
    List<String> res = new ArrayList<>(count);
    for (int i = 0; i < count; i++) {
      res.add(paramValue);
    }
    return res;
  }

  @Override
  public boolean surroundWithMarks() {
    return true;
  }
}
