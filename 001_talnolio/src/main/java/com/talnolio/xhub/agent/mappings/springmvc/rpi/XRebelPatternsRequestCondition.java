/*
 * Exposes a string-to-string map of patterns from its implementer.
 */
package com.talnolio.xhub.agent.mappings.springmvc.rpi;

import java.util.Map;

public interface XRebelPatternsRequestCondition {
    Map<String, String> __xr__getUserDefinedPatterns();
}
