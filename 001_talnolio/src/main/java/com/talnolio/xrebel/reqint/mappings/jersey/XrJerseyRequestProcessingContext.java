/*
 * Exposes a Jersey request context's matched resource locators, added by bytecode.
 */
package com.talnolio.xrebel.reqint.mappings.jersey;

import java.util.List;

public interface XrJerseyRequestProcessingContext {
  public List __xr__getMatchedResourceLocators();
}
