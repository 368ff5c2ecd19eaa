package com.talnolio.xrebel.http;

/**
 * Told once it is known whether content was injected into a response.
 */
public interface InjectionListener {
  void onChange(boolean injected);
}
