/*
 * Holds one usage tracking event as plain public final fields. The two-argument constructor leaves
 * the name null for events that carry only properties.
 */
package com.talnolio.xrebel.sdk.protocol;

import java.util.Map;

/**
 * A usage tracking event: its type, its name (none for SET) and its properties.
 */
public class MixpanelEventFrontend {

    public final MixpanelEventType type;
    public final MixpanelEventName name;
    public final Map<String, Object> properties;

    public MixpanelEventFrontend(MixpanelEventType type, MixpanelEventName name, Map<String, Object> properties) {
        this.type = type;
        this.name = name;
        this.properties = properties;
    }

    /**
     * Passes null as the name, so toString prints "null" in its place, e.g. "SET null {plan=pro}".
     */
    public MixpanelEventFrontend(MixpanelEventType type, Map<String, Object> properties) {
        this(type, null, properties);
    }

    @Override
    public String toString() {
        return type + " " + name + " " + properties;
    }
}
