/*
 * A Jersey resource method seen through its HTTP method and parent.
 */
package com.talnolio.xrebel.reqint.mappings.jersey;

public interface XrJerseyResourceMethod {
  public XrJerseyResource __xr__getParent();
  public String getHttpMethod();
}
