/*
 * Finds which recorded throwable of a request a given exception belongs to. It matches by identity
 * along each record's cause chain and returns the id of the top-level record, or null.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xrebel.sdk.collectors.RequestContext;
import com.talnolio.xrebel.sdk.io.ThrowableData;

import java.util.UUID;

public class ThrowableIdLookup {
  public static UUID findThrowableId(Throwable e, RequestContext requestContext) {
    if (e != null) {
      for (ThrowableData throwableData : requestContext.getElements(ThrowableData.class)) {
        for (ThrowableData current = throwableData; current != null; current = current.cause) {
          if (current.e == e) {
            return throwableData.id;
          }
        }
      }
    }
    return null;
  }
}
