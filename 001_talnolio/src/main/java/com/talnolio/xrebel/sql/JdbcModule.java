/*
 * Registers the JDBC instrumentation at boot, choosing between two setups from configuration. With
 * only the dynamic hierarchy enabled, the connection, statement and result-set instrumenters are
 * attached to the java.sql interface names. Otherwise each instrumenter receives the prebuilt
 * driver class list, or an empty list when the prebuilt hierarchy is off, together with the
 * dynamic flag. A ClassNotFoundException during registration is logged and does not stop boot.
 */
package com.talnolio.xrebel.sql;

import com.talnolio.xhub.agent.bundled.com.google.inject.Inject;
import com.talnolio.xhub.agent.bundled.com.google.inject.Singleton;
import com.talnolio.xhub.agent.bundled.org.slf4j.Logger;
import com.talnolio.xhub.agent.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xhub.agent.JdbcStatementInstrumenter;
import com.talnolio.xhub.agent.ResultSetInstrumenter;
import com.talnolio.xhub.agent.StatementInstrumenter;
import com.talnolio.xrebel.BoottimeServices;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.modules.CoreModule;
import com.talnolio.xrebel.modules.PluginEnablement;

@Singleton
public class JdbcModule implements CoreModule {

  private static final Logger log = LoggerFactory.getLogger("JDBC");
  /**
   * Shared zero-length array returned when the prebuilt hierarchy is disabled. Being empty, it
   * cannot be altered by any receiver.
   */
  private static final String[] emptyNames = new String[]{};
  private final PluginEnablement plugin;

  private final RebelConfiguration configuration;

  @Inject
  public JdbcModule(PluginEnablement plugin, RebelConfiguration configuration) {
    this.configuration = configuration;
    this.plugin = plugin;
  }

  @Override
  public void initialize(BoottimeServices services) {
    // Only a warning: registration still runs, taking the else branch with empty name lists and
    // the dynamic flag false.
    if (!configuration.jdbcPrebuiltHierarchyEnabled && !configuration.jdbcDynamicHierarchyEnabled) {
      log.warn("Both pre-built and dynamic JDBC hierarchies have been disabled. JDBC queries will not be shown!");
    }

    // ClassNotFoundException is logged and not rethrown, so boot continues. Instrumentations
    // registered before it was thrown remain in place.
    try {
      registerServices(services);
    } catch (ClassNotFoundException e) {
      log.error("Failed to register JDBC instrumentation. Some JDBC queries may not be shown!", e);
    }
  }

  private void registerServices(BoottimeServices services) throws ClassNotFoundException {
    // Outcomes by flag: dynamic only gives the interface names; prebuilt only gives the driver
    // lists with dynamic false; both give the driver lists with dynamic true; neither gives empty
    // lists with dynamic false.
    if (configuration.jdbcDynamicHierarchyEnabled && !configuration.jdbcPrebuiltHierarchyEnabled) { // loose couple
      services.addInstrumentationForNames(new JdbcStatementInstrumenter(plugin), "java.sql.Connection");
      // In this setup the statement and result-set instrumenters get null instead of a class list
      // and false as their second argument. Only the connection instrumenter receives the plugin.
      services.addInstrumentationForNames(new StatementInstrumenter(null, false), "java.sql.Statement", "java.sql.PreparedStatement", "java.sql.CallableStatement");
      services.addInstrumentationForNames(new ResultSetInstrumenter(null, false), "java.sql.ResultSet");
    }
    else {
      // The name lists come from the helpers below, which already return the empty array when the
      // prebuilt hierarchy is off, so this branch needs no further flag check.
      services.addInstrumentation(new JdbcStatementInstrumenter(plugin, connectionNames(), configuration.jdbcDynamicHierarchyEnabled));
      services.addInstrumentation(new StatementInstrumenter(statementNames(), configuration.jdbcDynamicHierarchyEnabled));
      services.addInstrumentation(new ResultSetInstrumenter(resultSetNames(), configuration.jdbcDynamicHierarchyEnabled));
    }
  }

  private String[] connectionNames() {
    return configuration.jdbcPrebuiltHierarchyEnabled ? JdbcDriverClasses.connectionClasses : emptyNames;
  }

  private String[] statementNames() {
    return configuration.jdbcPrebuiltHierarchyEnabled ? JdbcDriverClasses.statementClasses : emptyNames;
  }

  private String[] resultSetNames() {
    return configuration.jdbcPrebuiltHierarchyEnabled ? JdbcDriverClasses.resultSetClasses : emptyNames;
  }
}
