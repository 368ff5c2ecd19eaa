/*
 * Lists the known plugins, each with its name, whether it starts enabled, whether configuration
 * may turn it off, and any sub-plugin types. The three constructors chain so that omitted flags
 * default to true, and XRebelPlugin copies these values into its metadata.
 */
package com.talnolio.xrebel.sdk;

import com.talnolio.xrebel.util.m;

public enum XRebelPluginType {
    ASYNC("async"),
    CASSANDRA("cassandra"),
    COUCHBASE("couchbase"),
    CUSTOM_PROFILING("custom_profiling"),
    DETECT_FRAMEWORK("detect_framework"),
    LOGBOOK("logs"),
    LICENSING("licensing"),
    DYNAMODB("dynamodb"),
    EQUINOX("equinox"),
    EXCEPTIONS("exceptions"),
    FELIX("felix"),
    GLASSFISH("glassfish"),
    HBASE("hbase"),
    JDBC_NEO4J("jdbc.neo4j"),
    JDBC_CASSANDRA("jdbc.cassandra"),
    JDBC_PHOENIX("jdbc.phoenix"),
    JDBC_SQL("jdbc.sql"),
    /**
     * Sub-types must be declared above their parent, because an enum constant cannot refer to one
     * declared later; JDBC, HTTP_CORE, RABBITMQ and REQUEST_INTEGRATION all follow this rule.
     */
    JDBC("jdbc", JDBC_NEO4J, JDBC_CASSANDRA, JDBC_PHOENIX, JDBC_SQL),
    JDK_PATCHES("jdk_patches"),
    JMS("jms"),
    GRIZZLY("grizzly"), //Had to be defined above REQUEST_INTEGRATION
    JBOSS("jboss"),
    HTTP_URL_CONNECTION("http.HttpURLConnection"),
    HTTP_CLIENT3("http.HttpClient3"),
    HTTP_ASYNC_CLIENT("http.HttpAsyncClient"),
    HTTP_CORE("http.HttpCore", HTTP_ASYNC_CLIENT),
    MONGODB("mongodb"),
    MONGODB3("mongodb3"),
    ORM("orm"),
    QUARTZ("quartz"),
    RABBITMQ_SPRING("rabbitmq.spring"),
    RABBITMQ("rabbitmq", RABBITMQ_SPRING),
    REDIS("redis"),
    REMOTE_EVENTS("remote_events"),
    RESIN("resin"),
    /**
     * Enabled by default only when both m.a and m.b are false; it uses the two-argument form, so
     * configuration can still disable it.
     */
    RESOURCEBUNDLE("resourcebundle", !m.a && !m.b),
    RMI("rmi"),
    SCHEDULER("scheduler"),
    SESSION("session"),
    SPRINGLOADED("springloaded"),
    GRAILS("grails"),
    BUGSNAG("bugsnag"),
    REPORTING("reporting"),
    AUTOUPDATE("autoupdate"),

    /**
     * The false third argument makes these plugins enabled and impossible to turn off through
     * configuration.
     */
    CLI("cli", true, false),
    CLASSLOADER_INTEGRATION("classloader-integration", true, false),
    REQUEST_INTEGRATION("request-integration", true, false, GRIZZLY),
    TRACES("traces", true, false),
    HTTP("http", true, false),
    WEBUI("webui", true, false);


    public final String pluginName;
    public final boolean isEnabledByDefault;
    public final boolean canBeDisabledByConfiguration;
    public final XRebelPluginType[] subTypes;

    /**
     * The plugin is enabled by default and configurations are available to disable it.
     */
    XRebelPluginType(String pluginName, XRebelPluginType... subPlugins) {
        // For example, ASYNC("async") comes here and ends up enabled, able to be disabled, and
        // with an empty subTypes array.
        this(pluginName, true, subPlugins);
    }

    /**
     * The plugin can be configured and enabled/disabled according to the second argument.
     */
    XRebelPluginType(String pluginName, boolean isEnabledByDefault, XRebelPluginType... subPlugins) {
        this(pluginName, isEnabledByDefault, true, subPlugins);
    }

    /**
     * The plugin is optional if canBeDisabledByConfiguration.
     */
    XRebelPluginType(String pluginName, boolean isEnabledByDefault, boolean canBeDisabledByConfiguration, XRebelPluginType... subPlugins) {
        this.pluginName = pluginName;
        this.isEnabledByDefault = isEnabledByDefault;
        this.canBeDisabledByConfiguration = canBeDisabledByConfiguration;
        this.subTypes = subPlugins;
    }
}
