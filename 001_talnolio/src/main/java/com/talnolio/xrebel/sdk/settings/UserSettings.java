/*
 * Holds user settings as read from or written to JSON: maps per application, a loose global map
 * and profiling settings. The boolean getters read global keys with a default for each key, and
 * getThreshold looks up a limit for a request across the applications. The Jackson constructor
 * keeps values as given, while the public one fills in the trace-data flag from configuration.
 */
package com.talnolio.xrebel.sdk.settings;

import com.talnolio.xhub.agent.bundled.com.fasterxml.jackson.annotation.JsonCreator;
import com.talnolio.xhub.agent.bundled.com.fasterxml.jackson.annotation.JsonIgnore;
import com.talnolio.xhub.agent.bundled.com.fasterxml.jackson.annotation.JsonProperty;
import com.talnolio.xhub.agent.bundled.org.slf4j.Logger;
import com.talnolio.xhub.agent.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.conf.RebelConfiguration;

import java.util.Collections;
import java.util.Map;

public class UserSettings  {

    private final static Logger log = LoggerFactory.getLogger("Settings");
    static final String ALLOW_USAGE_REPORTING = "allowUsageReporting";
    static final String ALLOW_PII_REPORTING = "allowPIIReporting";
    static final String AUTO_UPDATE_ENABLED = "autoUpdate";

    public int version = 1;
    public final Map<String, AppSettings> appSettings;
    public final Map<String, Object> globalSettings;
    public final ProfilingSettings profilingSettings;

    /**
     * When profilingSettings or its flag is null, a new ProfilingSettings is built from
     * rebelConfiguration.traceDataEnabled, so objects made here carry an explicit flag;
     * rebelConfiguration is read only in that case.
     */
    public UserSettings(Map<String, AppSettings> appSettings, Map<String, Object> globalSettings, ProfilingSettings profilingSettings, RebelConfiguration rebelConfiguration) {
        this(appSettings, globalSettings, (profilingSettings != null && profilingSettings.traceDataEnabled != null) ? profilingSettings : new ProfilingSettings(rebelConfiguration.traceDataEnabled));
    }


    /**
     * Used by Jackson; each argument is stored as given, nulls included, which is why getBoolean
     * and isTraceDataEnabled check for null.
     */
    @JsonCreator
    private UserSettings(
                @JsonProperty(value ="appSettings") Map<String, AppSettings> appSettings,
                @JsonProperty(value ="globalSettings") Map<String, Object> globalSettings,
                @JsonProperty(value = "profilingSettings") ProfilingSettings profilingSettings
    ) {
        this.appSettings = appSettings;
        this.globalSettings = globalSettings;
        this.profilingSettings = profilingSettings;
    }

    @JsonIgnore
    public boolean isReportingEnabled() {
        // Usage reporting and auto update count as on when their key is absent, while PII
        // reporting counts as off.
        return getBoolean(globalSettings, ALLOW_USAGE_REPORTING, true);
    }

    @JsonIgnore
    public boolean isPIIEnabled() {
        return getBoolean(globalSettings, ALLOW_PII_REPORTING, false);
    }

    @JsonIgnore
    public boolean isAutoUpdateEnabled() {
        return getBoolean(globalSettings, AUTO_UPDATE_ENABLED, true);
    }

    @JsonIgnore
    public boolean isTraceDataEnabled() {
        // False when the profiling settings or their flag are missing.
        return profilingSettings != null && profilingSettings.traceDataEnabled != null ? profilingSettings.traceDataEnabled : false;
    }

    /**
     * Returns from the first application whose thresholds map has an entry for request. For
     * example, value "500" with enabled "true" gives 500, while enabled "false" gives -1 without
     * checking later applications. A missing entry, a null field or an unparsable number throws
     * inside the try and moves on to the next application; -1 also means nothing matched.
     */
    public long getThreshold(String request) {
        for (Map.Entry<String, AppSettings> entry: appSettings.entrySet()) {
            try {
                Map<String, Object> requestSettings = getRequestEntry(entry.getValue(), request);

                String value = requestSettings.get("value").toString();
                boolean enabled = Boolean.parseBoolean(requestSettings.get("enabled").toString());

                return enabled ? Long.parseLong(value) : -1;
            } catch (Exception e) {
                log.debug("Failed to find request threshold");
            }
        }

        return -1;
    }

    /**
     * Compares the string form with "true", so Boolean.TRUE and "true" give true while "TRUE" or
     * "yes" give false; a null map or an absent key gives defaultValue.
     */
    private boolean getBoolean(Map<String, Object> settings, String key, boolean defaultValue) {
        Object value = null;
        if (settings != null) {
            value = settings.get(key);
        }
        return value != null ? "true".equals(String.valueOf(value)) : defaultValue;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> getRequestEntry(AppSettings app, String request) {
        Map<String, Object> thresholds = (Map<String, Object>) app.get("thresholds");
        return thresholds != null ? (Map<String, Object>) thresholds.get(request) : Collections.EMPTY_MAP;
    }

    @Override
    public String toString() {
        return String.format("{version=%s, appSettings=%s, globalSettings=%s, profilingSettings=%s}", version, appSettings, globalSettings, profilingSettings);
    }
}
