/*
 * Holds six public string arrays of fully qualified class names: connection, statement and result
 * set classes, then driver, pool and data source classes. The arrays carry no logic; code that
 * reads them decides what each list means. The names are written with dots, as Class.getName gives
 * them, not in the slash form of bytecode internal names, so a caller that matches internal names
 * must convert them first. Each entry is an exact name, with no wildcards or package prefixes.
 */
package com.talnolio.xrebel.sql;

/**
 * Class names of common JDBC drivers: the classes the pre-built hierarchy instruments, and the
 * driver, pool and data source classes the tracer leaves out.
 */
public class JdbcDriverClasses {

  /**
   * Some drivers are listed under two names, e.g. com.mysql.cj.jdbc.ConnectionImpl and
   * com.mysql.jdbc.ConnectionImpl, so either package layout of that driver matches.
   */
  public static final String[] connectionClasses = {
    "org.h2.jdbc.JdbcConnection",
    "org.postgresql.jdbc.PgConnection",
    "org.postgresql.jdbc2.AbstractJdbc2Connection",
    "com.mysql.cj.jdbc.ConnectionImpl",
    "com.mysql.jdbc.ConnectionImpl",
    "org.mariadb.jdbc.MariaDbConnection",
    "org.mariadb.jdbc.Connection",
    "org.hsqldb.jdbc.JDBCConnection",
    "org.apache.derby.impl.jdbc.EmbedConnection",
    "org.apache.derby.client.am.ClientConnection",
    "oracle.jdbc.driver.PhysicalConnection",
    "com.microsoft.sqlserver.jdbc.SQLServerConnection",
    "net.sourceforge.jtds.jdbc.JtdsConnection",
    "org.sqlite.SQLiteConnection",
    "com.ibm.db2.jcc.am.Connection",
  };

  /**
   * Plain, prepared and callable statement classes are listed separately where a driver has
   * distinct names for them; for the other drivers only one statement class appears.
   */
  public static final String[] statementClasses = {
    "org.h2.jdbc.JdbcStatement",
    "org.h2.jdbc.JdbcPreparedStatement",
    "org.h2.jdbc.JdbcCallableStatement",
    "org.postgresql.jdbc.PgStatement",
    "org.postgresql.jdbc.PgPreparedStatement",
    "org.postgresql.jdbc.PgCallableStatement",
    "org.postgresql.jdbc2.AbstractJdbc2Statement",
    "com.mysql.cj.jdbc.StatementImpl",
    "com.mysql.cj.jdbc.ClientPreparedStatement",
    "com.mysql.cj.jdbc.ServerPreparedStatement",
    "com.mysql.cj.jdbc.CallableStatement",
    "com.mysql.jdbc.StatementImpl",
    "com.mysql.jdbc.PreparedStatement",
    "com.mysql.jdbc.CallableStatement",
    "org.mariadb.jdbc.MariaDbStatement",
    "org.mariadb.jdbc.Statement",
    "org.hsqldb.jdbc.JDBCStatement",
    "org.hsqldb.jdbc.JDBCPreparedStatement",
    "org.hsqldb.jdbc.JDBCCallableStatement",
    "org.apache.derby.impl.jdbc.EmbedStatement",
    "oracle.jdbc.driver.OracleStatement",
    "com.microsoft.sqlserver.jdbc.SQLServerStatement",
    "net.sourceforge.jtds.jdbc.JtdsStatement",
    "org.sqlite.jdbc3.JDBC3Statement",
  };

  /**
   * MariaDB has two result set classes in different packages, in line with its two connection
   * names above.
   */
  public static final String[] resultSetClasses = {
    "org.h2.jdbc.JdbcResultSet",
    "org.postgresql.jdbc.PgResultSet",
    "org.postgresql.jdbc2.AbstractJdbc2ResultSet",
    "com.mysql.cj.jdbc.result.ResultSetImpl",
    "com.mysql.jdbc.ResultSetImpl",
    "org.mariadb.jdbc.internal.com.read.resultset.SelectResultSet",
    "org.mariadb.jdbc.client.result.Result",
    "org.hsqldb.jdbc.JDBCResultSet",
    "org.apache.derby.impl.jdbc.EmbedResultSet",
    "oracle.jdbc.driver.OracleResultSetImpl",
    "com.microsoft.sqlserver.jdbc.SQLServerResultSet",
    "net.sourceforge.jtds.jdbc.JtdsResultSet",
    "org.sqlite.jdbc3.JDBC3ResultSet",
  };

  /**
   * Driver entry points, with Derby's embedded and client drivers as separate names.
   */
  public static final String[] drivers = {
    "org.h2.Driver",
    "org.postgresql.Driver",
    "com.mysql.cj.jdbc.Driver",
    "com.mysql.jdbc.Driver",
    "org.mariadb.jdbc.Driver",
    "org.hsqldb.jdbc.JDBCDriver",
    "org.apache.derby.jdbc.EmbeddedDriver",
    "org.apache.derby.jdbc.ClientDriver",
    "oracle.jdbc.OracleDriver",
    "com.microsoft.sqlserver.jdbc.SQLServerDriver",
    "net.sourceforge.jtds.jdbc.Driver",
    "org.sqlite.JDBC",
    "com.ibm.db2.jcc.DB2Driver",
  };

  /**
   * These are the pools' DataSource classes, not their connection wrappers: one each for commons
   * dbcp and dbcp2, plus the Tomcat copy of dbcp2.
   */
  public static final String[] connectionPools = {
    "com.zaxxer.hikari.HikariDataSource",
    "com.mchange.v2.c3p0.ComboPooledDataSource",
    "org.apache.commons.dbcp.BasicDataSource",
    "org.apache.commons.dbcp2.BasicDataSource",
    "org.apache.tomcat.jdbc.pool.DataSource",
    "org.apache.tomcat.dbcp.dbcp2.BasicDataSource",
    "com.jolbox.bonecp.BoneCPDataSource",
  };

  /**
   * Data source classes of the drivers themselves, apart from the pool classes above.
   */
  public static final String[] dataSources = {
    "org.h2.jdbcx.JdbcDataSource",
    "org.postgresql.ds.PGSimpleDataSource",
    "com.mysql.cj.jdbc.MysqlDataSource",
    "org.mariadb.jdbc.MariaDbDataSource",
    "org.hsqldb.jdbc.JDBCDataSource",
    "oracle.jdbc.pool.OracleDataSource",
    "com.microsoft.sqlserver.jdbc.SQLServerDataSource",
  };
}
