/*
 * Registers, at boot, a CBP object for each of nine Cassandra driver class names, covering the
 * result future, the statement kinds, the result sets and the request handler.
 */
package com.talnolio.xrebel.sdk.io.cassandra;

import com.talnolio.xhub.agent.bundled.com.google.inject.Singleton;
import com.talnolio.xhub.agent.ArrayBackedResultSetCBP;
import com.talnolio.xhub.agent.ArrayBackedResultSetMultiPageCBP;
import com.talnolio.xhub.agent.BatchStatementCBP;
import com.talnolio.xhub.agent.BoundStatementCBP;
import com.talnolio.xhub.agent.BuiltStatementCBP;
import com.talnolio.xhub.agent.DefaultResultSetFutureCBP;
import com.talnolio.xhub.agent.RegularStatementCBP;
import com.talnolio.xhub.agent.RequestHandlerCBP;
import com.talnolio.xhub.agent.SimpleStatementCBP;
import com.talnolio.xrebel.BoottimeServices;
import com.talnolio.xrebel.modules.CoreModule;

@Singleton
public class CassandraModule implements CoreModule {
  /**
   * Each class name is paired with its own CBP, and every call goes through
   * bootTimeServices.addCBP.
   */
  @Override
  public void initialize(BoottimeServices bootTimeServices) {
    // Register the future, in our case: DefaultResultSetFuture
    bootTimeServices.addCBP("com.datastax.driver.core.DefaultResultSetFuture", new DefaultResultSetFutureCBP());

    // Register methods that provides information about statement and execution time
    bootTimeServices.addCBP("com.datastax.driver.core.BatchStatement", new BatchStatementCBP());
    // Bound, regular, simple and built statements each get their own CBP alongside the batch
    // statement.
    bootTimeServices.addCBP("com.datastax.driver.core.BoundStatement", new BoundStatementCBP());
    bootTimeServices.addCBP("com.datastax.driver.core.RegularStatement", new RegularStatementCBP());
    bootTimeServices.addCBP("com.datastax.driver.core.SimpleStatement", new SimpleStatementCBP());
    bootTimeServices.addCBP("com.datastax.driver.core.querybuilder.BuiltStatement", new BuiltStatementCBP());

    // Register the result set, in our case: ArrayBackedResultSet
    bootTimeServices.addCBP("com.datastax.driver.core.ArrayBackedResultSet", new ArrayBackedResultSetCBP());
    // The dollar sign is the binary name of the nested MultiPage class, so it is registered apart
    // from its enclosing ArrayBackedResultSet.
    bootTimeServices.addCBP("com.datastax.driver.core.ArrayBackedResultSet$MultiPage", new ArrayBackedResultSetMultiPageCBP());

    // Register the request handler
    bootTimeServices.addCBP("com.datastax.driver.core.RequestHandler", new RequestHandlerCBP());
  }
}
