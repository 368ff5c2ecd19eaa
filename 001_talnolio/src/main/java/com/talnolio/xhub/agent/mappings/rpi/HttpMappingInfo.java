/*
 * Immutable pairing of HTTP method names with a path mapping; the set reference is stored exactly
 * as passed.
 */
package com.talnolio.xhub.agent.mappings.rpi;

import java.util.Set;

public class HttpMappingInfo implements EventMappingInfo {

    public final Set<String> methods;
    public final String pathMapping;

    public HttpMappingInfo(Set<String> methods, String pathMapping) {
        this.methods = methods;
        this.pathMapping = pathMapping;
    }

}
