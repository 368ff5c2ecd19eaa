/*
 * Enumerates the four values that a BuildSource's type can take.
 */
package com.talnolio.xhub.agent.bundled.server.protocol.discovery;

public enum BuildSourceType {
    AGENT_CONFIG,
    MANIFEST,
    MANIFEST_IMPL, // implementation version
    ARTIFACT_CHECKSUM
}
