/*
 * Names the analytics events that can be reported, each mapped to a readable label, and Jackson
 * writes that label in place of the constant's name.
 */
package com.talnolio.xrebel.sdk.protocol;

import com.talnolio.xhub.agent.bundled.com.fasterxml.jackson.annotation.JsonValue;

@SuppressWarnings("unused")
public enum MixpanelEventName {
    CONFIGURE_LAUNCH("Configure launch parameters"), LICENSE_ACTIVATED("Licensing: Activated"), SERVER_START("Server start"),
    MULTICAST("Multicast"), SECURITY_MANAGER_ENABLED("Security manager enabled"), TOP_METHODS("Top methods"),
    MIGRATED_TO_ZTLM("Migrated to ZTLM");

    private String label;

    /**
     * A constant built with this constructor would have a null label; every declared constant uses
     * the labelled one.
     */
    MixpanelEventName() { }

    MixpanelEventName(String label) {
        this.label = label;
    }

    @JsonValue
    public String getLabel() {
        return label;
    }
}
