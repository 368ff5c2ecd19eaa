/*
 * Classifies a JDBC driver by the package prefix of its class name. fromClassName walks the
 * constants in declaration order and returns the first whose prefix starts the name. It falls back
 * to unknown for a null or unmatched name.
 */
package com.talnolio.xrebel.sql;

import com.talnolio.xhub.agent.bundled.org.slf4j.Logger;
import com.talnolio.xhub.agent.bundled.org.slf4j.LoggerFactory;

public enum JdbcDriverName {
  ibm("com.ibm"),
  oracle("oracle.jdbc"),
  msSql("com.microsoft"),
  mysql("com.mysql"),
  postgresql("org.postgresql"),
  hsql("org.hsqldb"),
  derby("org.apache.derby"),
  cassandra("org.apache.cassandra"),
  neo4j("org.neo4j"),
  informix("com.informix"),
  ingres("com.ingres"),
  JSQLConnect("com.jnetdirect"),
  orientDB("com.orientechnologies"),
  phoenix("org.apache.phoenix"),
  h2("org.h2"),
  sqlite("org.sqlite"),
  weblogicJdbc("weblogic.jdbc"),
  jtds("net.sourceforge.jtds"),
  simbaJdbc("com.simba.jdbc"),
  unknown(null);

  private static final transient Logger log = LoggerFactory.getLogger("JdbcDriverName");
  /**
   * Cached once because values() returns a fresh array copy on each call.
   */
  private static final JdbcDriverName[] drivers = values();

  private volatile boolean logged = false;

  private final String packagePrefix;

  private JdbcDriverName(String packagePrefix) {
    this.packagePrefix = packagePrefix;
  }

  public static JdbcDriverName fromClassName(String className) {
    if (className != null) {
      for (JdbcDriverName driver : drivers) {
        // This is a plain prefix test with no dot boundary: "org.postgresql.Driver" yields
        // postgresql, and any class under "com.microsoft" counts as msSql. unknown, whose prefix
        // is null, is skipped here and returned only at the end.
        if (driver.packagePrefix != null && className.startsWith(driver.packagePrefix)) { 
          return driver;
        }
      }
    }

    return unknown;
  }
}
