package com.talnolio.xhub.agent;

import java.util.List;

/**
 * Supplies replacement text for count placeholders. surroundWithMarks decides whether non-null
 * values are wrapped in mark tags.
 */
public interface ParamValueSource {
  List<String> getParamValues(int count);

  boolean surroundWithMarks();
}
