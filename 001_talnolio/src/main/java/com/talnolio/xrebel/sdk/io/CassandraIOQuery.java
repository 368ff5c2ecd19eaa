/*
 * Records one Cassandra call as an IOQuery that holds either a single Statement or a Batch, with
 * the other field set to null. Both constructors take the start time and duration from the
 * TimeMeasurement, pass a null title and body up to IOQuery, and then set the inherited row count
 * and exception. Equality and hashing look only at the statement or batch, so two calls with the
 * same query text compare equal even when their times, stacks, row counts or exceptions differ.
 */
package com.talnolio.xrebel.sdk.io;

import com.talnolio.xrebel.sdk.protocol.io.IOEvent;
import com.talnolio.xrebel.sdk.time.TimeMeasurement;
import com.talnolio.xrebel.traces.StackSnapshot;

import java.util.List;

public class CassandraIOQuery extends IOQuery {
  public final Statement statement;
  public final Batch batch;

  public CassandraIOQuery(TimeMeasurement time, Statement statement, StackSnapshot stack, String driver, int numRows, Exception exception) {
    super(IOEvent.EventType.cassandra, time.startTimeInMillis, time.durationInNanos, null, null, stack, driver);
    this.statement = statement;
    this.batch = null;
    this.numRowsProcessed = numRows;
    this.exception = exception;
  }

  public CassandraIOQuery(TimeMeasurement time, Batch batch, StackSnapshot stack, String driver, int numRows, Exception exception) {
    super(IOEvent.EventType.cassandra, time.startTimeInMillis, time.durationInNanos, null, null, stack, driver);
    this.statement = null;
    this.batch = batch;
    this.numRowsProcessed = numRows;
    this.exception = exception;
  }

  /**
   * Equality and hash use the query text only and ignore parameters, so the same statement run
   * with different bound values compares equal. A null query throws NullPointerException in equals
   * and hashCode.
   */
  public static class Statement {
    public final String query;
    public final String[] parameters;

    public Statement(String q, String[] p) {
      this.query = q;
      this.parameters = p;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (!(o != null && getClass() == o.getClass())) return false;
      Statement statement = (Statement) o;
      return query.equals(statement.query);
    }

    @Override
    public int hashCode() {
      return query.hashCode();
    }
  }

  /**
   * Compares statement lists in order through List.equals, with each element matched on its query
   * text.
   */
  public static class Batch {
    public final List<Statement> statements;

    public Batch(List<Statement> statements) {
      this.statements = statements;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (!(o != null && getClass() == o.getClass())) return false;
      Batch batch = (Batch) o;
      return statements.equals(batch.statements);
    }

    @Override
    public int hashCode() {
      return statements.hashCode();
    }
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o != null && getClass() == o.getClass())) return false;

    CassandraIOQuery query = (CassandraIOQuery) o;
    if (statement != null ? !statement.equals(query.statement) : query.statement != null) return false;
    if (batch != null ? !batch.equals(query.batch) : query.batch != null) return false;
    return true;
  }

  @Override
  public int hashCode() {
    // A single statement with hash h and no batch gives 31 * h + 0; a batch with hash b and no
    // statement gives 31 * 0 + b = b.
    int result = statement != null ? statement.hashCode() : 0;
    result = 31 * result + (batch != null ? batch.hashCode() : 0);
    return result;
  }
}
