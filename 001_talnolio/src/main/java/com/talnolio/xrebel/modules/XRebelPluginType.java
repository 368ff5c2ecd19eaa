/*
 * Lists each configurable plugin with its configuration name, default state, whether configuration
 * may disable it, and its sub plugins. ModulePluginRegistry reads the property
 * xrebel.module.<pluginName>, so LOGBOOK is configured as xrebel.module.logs.
 */
package com.talnolio.xrebel.modules;

import com.talnolio.xrebel.JvmInfo;

/**
 * Enumerates all plugins as well as subsystems whose enablement
 * can be configured.
 */
public enum XRebelPluginType {

  ASYNC             ("async"),
  CASSANDRA         ("cassandra"),
  COUCHBASE         ("couchbase"),
  CUSTOM_PROFILING  ("custom_profiling"),
  DETECT_FRAMEWORK  ("detect_framework"),
  LOGBOOK           ("logs"),
  LICENSING         ("licensing"),
  DYNAMODB          ("dynamodb"),
  EQUINOX           ("equinox"),
  EXCEPTIONS        ("exceptions"),
  FELIX             ("felix"),
  GLASSFISH         ("glassfish"),
  HBASE             ("hbase"),
  JDBC_NEO4J        ("jdbc.neo4j"),
  JDBC_CASSANDRA    ("jdbc.cassandra"),
  JDBC_PHOENIX      ("jdbc.phoenix"),
  JDBC_SQL          ("jdbc.sql"),
  /**
   * A sub type must be declared above the constant that lists it, because an enum constant cannot
   * refer to one declared later; JDBC therefore follows its four children.
   */
  JDBC              ("jdbc",
    JDBC_NEO4J,
    JDBC_CASSANDRA,
    JDBC_PHOENIX,
    JDBC_SQL),
  JDK_PATCHES       ("jdk_patches"),
  JMS               ("jms"),
  GRIZZLY           ("grizzly"),
  JBOSS             ("jboss"),

  HTTP_URL_CONNECTION ("http.HttpURLConnection"),
  HTTP_CLIENT3        ("http.HttpClient3"),
  HTTP_ASYNC_CLIENT   ("http.HttpAsyncClient"),
  HTTP_CORE           ("http.HttpCore",
    HTTP_ASYNC_CLIENT
  ),

  MONGODB           ("mongodb"),
  MONGODB3          ("mongodb3"),
  ORM               ("orm"),
  QUARTZ            ("quartz"),

  RABBITMQ_SPRING   ("rabbitmq.spring"),
  RABBITMQ          ("rabbitmq",
    RABBITMQ_SPRING
  ),

  REDIS             ("redis"),
  REMOTE_EVENTS     ("remote_events"),
  RESIN             ("resin"),
  /**
   * Enabled by default only when both JvmInfo flags are false; it stays configurable either way.
   */
  RESOURCEBUNDLE    ("resourcebundle", !JvmInfo.isIbmOrOpenJ9 && !JvmInfo.isJRockit),

  RMI               ("rmi"),
  SCHEDULER         ("scheduler"),
  SESSION           ("session"),
  SPRINGLOADED      ("springloaded"),
  GRAILS            ("grails"),
  BUGSNAG           ("bugsnag"),
  REPORTING         ("reporting"),
  AUTOUPDATE        ("autoupdate"),

  /**
   * The three-argument form marks a plugin that is enabled by default and cannot be turned off by
   * configuration.
   */
  CLI                     ("cli", true, false),
  CLASSLOADER_INTEGRATION ("classloader-integration", true, false),
  /**
   * As a sub plugin here, GRIZZLY never inherits a disabled parent, since request-integration
   * cannot be disabled.
   */
  REQUEST_INTEGRATION     ("request-integration", true, false,
    GRIZZLY
  ),

  TRACES            ("traces", true, false),
  HTTP              ("http", true, false),
  WEBUI             ("webui", true, false);


  public final String pluginName;

  public final boolean isEnabledByDefault;
  public final boolean canBeDisabledByConfiguration;

  /**
   * Empty, not null, for constants that name no sub types, because the varargs constructors then
   * receive an empty array.
   */
  public final XRebelPluginType[] subTypes;

  /**
   * Defaults to enabled and disableable by configuration.
   */
  XRebelPluginType(String pluginName, XRebelPluginType... subTypes) {
    this(pluginName, /*isEnabledByDefault*/ true, subTypes);
  }

  XRebelPluginType(String pluginName, boolean isEnabledByDefault, XRebelPluginType... subTypes) {
    this(pluginName, isEnabledByDefault, /*canBeDisabledByConfiguration*/ true, subTypes);
  }

  XRebelPluginType(String pluginName, boolean isEnabledByDefault, boolean canBeDisabledByConfiguration,
                   XRebelPluginType... subTypes)
  {
    this.pluginName = pluginName;
    this.isEnabledByDefault = isEnabledByDefault;
    this.canBeDisabledByConfiguration = canBeDisabledByConfiguration;
    this.subTypes = subTypes;
  }
}
