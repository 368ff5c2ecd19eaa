package com.talnolio.xrebel.reqint.sdk.http;

import com.talnolio.xrebel.sdk.http.InjectionManager;

/**
 * A patched response writer that hands its writes to an InjectionManager once given one.
 */
public interface RebelWriter {
  void __xr__setInjectionManager(InjectionManager injectionManager);
}
