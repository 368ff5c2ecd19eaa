/*
 * Enumerates name sources; only AGENT_CONFIG makes AppNameSource.isDiscovered() return false.
 */
package com.talnolio.xhub.agent.bundled.server.protocol.discovery;

public enum AppNameSourceType {
    AGENT_CONFIG,
    WEB_APP_DISPLAY_NAME,
    WEB_APP_CONTEXT_PATH,
    CATCH_ALL
}
