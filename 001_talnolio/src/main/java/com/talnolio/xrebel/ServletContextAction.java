/*
 * Callback applied to a servlet context together with a path string.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.sdk.servlet.XrServletContext;

public interface ServletContextAction {
    void handle(XrServletContext servletContext, String path);
}
