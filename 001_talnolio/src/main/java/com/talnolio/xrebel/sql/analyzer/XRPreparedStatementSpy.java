package com.talnolio.xrebel.sql.analyzer;

import com.talnolio.xrebel.sdk.protocol.io.IOEvent;

import java.util.Map;

/**
 * Spy of a prepared or callable statement: the SQL is given when the statement is prepared, and
 * the parameters are those bound at each execution.
 */
public class XRPreparedStatementSpy extends AbstractStatementSpy {

  private final String sql;

  public XRPreparedStatementSpy(String sql, IOEvent.EventType type) {
    super(type);
    this.sql = sql;
  }

  @Override
  protected String sqlOf(Object[] args) {
    return sql;
  }

  @Override
  protected Map<String, String> paramsOf() {
    return currentParams();
  }
}
