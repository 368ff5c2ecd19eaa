package com.talnolio.xrebel.sdk.http;

/**
 * Something that holds the InjectionManager of a response.
 */
public interface InjectionManagerProvider {
  InjectionManager getInjectionManager();
}
