/*
 * Declares getters for HTTP method names and a path mapping, plus a setter for the path.
 */
package com.talnolio.xhub.agent.mappings.rpi;

import java.util.Set;

public interface XrHttpMappingAttached {
    Set<String> __xr__getHttpMethods();
    
    String __xr__getPathMapping();
    
    void __xr__setPathMapping(String pathMapping);
}
