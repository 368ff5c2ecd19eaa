/*
 * Adds the list of table names and the actual parameter values, as a string map, to database query
 * data.
 */
package com.talnolio.xrebel.sdk.protocol;

import java.util.List;
import java.util.Map;

public class SqlDBIOQueryData extends DBIOQueryData {

  public final List<String> tableNames;

  /** Actual query params */
  public final Map<String, String> params;

  protected SqlDBIOQueryData() {
    tableNames = null;
    params = null;
  }

  /**
   * Table names and params are stored as given; the remaining arguments go unchanged to
   * DBIOQueryData.
   */
  public SqlDBIOQueryData(String id, QueryType type, long timestamp, long duration, String rawQuery, String processedQuery, int[] lineNumbers, String driverName, String dataAccessFramework, int affectedRows, List<String> tableNames, Map<String, String> params, String exceptionId) {
    super(id, type, timestamp, duration, rawQuery, processedQuery, lineNumbers, driverName, dataAccessFramework, affectedRows, exceptionId);
    this.tableNames = tableNames;
    this.params = params;
  }

}
