/*
 * Extends SQL-style query data with a sub-type and view query info. It never records parameters.
 */
package com.talnolio.xrebel.sdk.protocol;

import java.util.List;

public class CouchbaseIOQueryData extends SqlDBIOQueryData {

  public final String subType;

  public final CouchbaseViewQueryInfo viewQueryInfo;

  /**
   * Leaves both added fields null; the parent's no-argument constructor handles the inherited
   * ones.
   */
  protected CouchbaseIOQueryData() {
    subType = null;
    viewQueryInfo = null;
  }

  public CouchbaseIOQueryData(String id, IOQueryData.QueryType type, long timestamp, long duration, String rawQuery, String processedQuery, int[] lineNumbers, String driverName, String dataAccessFramework, int affectedRows, List<String> tableNames, String subType, CouchbaseViewQueryInfo viewQueryInfo, String exceptionId) {
    // Params are always passed to the parent as null, so params stays null for this type.
    super(id, type, timestamp, duration, rawQuery, processedQuery, lineNumbers, driverName, dataAccessFramework, affectedRows, tableNames, null/* params */, exceptionId);
    this.viewQueryInfo = viewQueryInfo;
    this.subType = subType;
  }

}
