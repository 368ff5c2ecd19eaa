/*
 * Enumerates the two AppSource types, CL_RESOURCE and WEB_APP.
 */
package com.talnolio.xhub.agent.bundled.server.protocol.discovery;

public enum AppSourceType {
    CL_RESOURCE,
    WEB_APP
}
