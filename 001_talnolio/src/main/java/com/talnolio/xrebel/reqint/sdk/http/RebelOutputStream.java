package com.talnolio.xrebel.reqint.sdk.http;

import com.talnolio.xrebel.sdk.http.InjectionManager;

/**
 * A patched response output stream that hands its writes to an InjectionManager once given one.
 */
public interface RebelOutputStream {
  void __xr__setInjectionManager(InjectionManager injectionManager);
}
