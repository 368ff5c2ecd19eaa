package com.talnolio.xrebel.sql.analyzer;

import com.talnolio.xrebel.sdk.protocol.io.IOEvent;

import java.util.Map;

/**
 * Spy of a plain statement: the SQL is the first argument of each execute or addBatch call.
 */
public class XRStatementSpy extends AbstractStatementSpy {

  public XRStatementSpy(IOEvent.EventType type) {
    super(type);
  }

  @Override
  protected String sqlOf(Object[] args) {
    return args != null && args.length > 0 && args[0] instanceof String ? (String) args[0] : null;
  }

  @Override
  protected Map<String, String> paramsOf() {
    return null;
  }
}
