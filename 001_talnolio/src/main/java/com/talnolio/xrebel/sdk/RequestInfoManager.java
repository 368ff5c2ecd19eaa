package com.talnolio.xrebel.sdk;

/**
 * Gives the data of the request followed on the current thread.
 */
public interface RequestInfoManager {

  /**
   * @return the current request's data when it is of the given type, else null
   */
  <E extends RequestData> E getCurrentRequest(Class<E> cls);
}
