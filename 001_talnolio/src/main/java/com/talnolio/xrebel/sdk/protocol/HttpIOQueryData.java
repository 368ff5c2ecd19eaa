/*
 * Query data for an HTTP call. It adds request and response details and an optional nested request
 * record to the common fields, and never has a processed query.
 */
package com.talnolio.xrebel.sdk.protocol;

public class HttpIOQueryData extends IOQueryData {

  public final HttpQueryInfo httpQueryInfo;

  public final RequestDataWire subRequest;

  protected HttpIOQueryData() {
    httpQueryInfo = null;
    subRequest = null;
  }

  public HttpIOQueryData(String id, long timestamp, long duration, String rawQuery, int[] lineNumbers, String driverName, String dataAccessFramework, HttpQueryInfo httpQueryInfo, RequestDataWire subRequest, String exceptionId) {
    // Defaults the type to http; the second constructor accepts any QueryType.
    this(id, QueryType.http, timestamp, duration, rawQuery, lineNumbers, driverName, dataAccessFramework, httpQueryInfo, subRequest, exceptionId);
  }

  public HttpIOQueryData(String id, QueryType type, long timestamp, long duration, String rawQuery, int[] lineNumbers, String driverName, String dataAccessFramework, HttpQueryInfo httpQueryInfo, RequestDataWire subRequest, String exceptionId) {
    // The parent expects exceptionId before lineNumbers, the reverse of this constructor's order,
    // so the arguments are reordered here.
    super(id, type, timestamp, duration, rawQuery, null /* processed */, driverName, dataAccessFramework, exceptionId, lineNumbers);
    this.httpQueryInfo = httpQueryInfo;
    this.subRequest = subRequest;
  }

}
