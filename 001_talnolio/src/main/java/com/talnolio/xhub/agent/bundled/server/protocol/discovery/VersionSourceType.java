package com.talnolio.xhub.agent.bundled.server.protocol.discovery;

/**
 * Written to JSON by name; renaming a constant breaks agreement with peers.
 */
public enum VersionSourceType {
    AGENT_CONFIG,          // if configuration is used
    MANIFEST,
    MANIFEST_IMPL,         // specific: Implementation-Version
    MANIFEST_SPEC,         // specific: Spec-Version
    MANIFEST_BUNDLE,       // for OSGi bundles
    POM_PROPERTIES
}
