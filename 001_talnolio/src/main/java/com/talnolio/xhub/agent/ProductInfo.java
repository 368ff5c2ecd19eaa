/*
 * Declares a pair of string accessors, a key and a value.
 */
package com.talnolio.xhub.agent;

public interface ProductInfo {
  String getKey();
  String getValue();
}
