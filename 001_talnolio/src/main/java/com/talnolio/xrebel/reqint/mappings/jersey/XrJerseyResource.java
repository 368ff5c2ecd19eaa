/*
 * A Jersey resource seen through its path and parent resource.
 */
package com.talnolio.xrebel.reqint.mappings.jersey;

public interface XrJerseyResource {
  public String getPath();
  public XrJerseyResource __xr__getParent();
}
