/*
 * Test applied to a servlet context to decide whether it names a deployment listed as disabled.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xrebel.sdk.servlet.XrServletContext;

public interface WebappMatcher {

  boolean matches(XrServletContext servletContext);

}
