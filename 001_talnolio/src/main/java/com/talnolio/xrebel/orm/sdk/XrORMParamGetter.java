package com.talnolio.xrebel.orm.sdk;

/**
 * Added to Hibernate query classes: the parameters bound to the query so far.
 */
public interface XrORMParamGetter {
  XrORMQueryParams __xr__getQueryParams();
}
