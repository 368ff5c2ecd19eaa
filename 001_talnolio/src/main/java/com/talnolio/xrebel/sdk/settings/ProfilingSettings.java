/*
 * JSON-mapped holder of one nullable trace-data flag. A null flag means unset and is left out of
 * written JSON, and UserSettings replaces it with the configured default.
 */
package com.talnolio.xrebel.sdk.settings;

import com.talnolio.xhub.agent.bundled.com.fasterxml.jackson.annotation.JsonCreator;
import com.talnolio.xhub.agent.bundled.com.fasterxml.jackson.annotation.JsonInclude;
import com.talnolio.xhub.agent.bundled.com.fasterxml.jackson.annotation.JsonProperty;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class ProfilingSettings {
    public Boolean traceDataEnabled;

    @JsonCreator
    public ProfilingSettings(@JsonProperty(value = "traceDataEnabled") Boolean traceDataEnabled) {
        this.traceDataEnabled = traceDataEnabled;
    }

    @Override
    public String toString() {
        return String.format("{traceDataEnabled=%s}", traceDataEnabled);
    }
}
