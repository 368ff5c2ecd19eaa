/*
 * Resolves a throwable's stack trace through the provider held by the most recently constructed
 * instance. The injected provider is used when the optional binding is present and
 * DefaultThrowableStackTraceProvider otherwise, and Throwable.getStackTrace is used before any
 * instance exists.
 */
package com.talnolio.xrebel.logging.sdk;

import com.talnolio.xhub.agent.bundled.com.google.common.base.Optional;
import com.talnolio.xhub.agent.bundled.com.google.inject.Inject;
import com.talnolio.xhub.agent.bundled.com.google.inject.Singleton;

@Singleton
public class NonRegisteringStackTraceProvider {

  private volatile static NonRegisteringStackTraceProvider instance;

  private final ThrowableStackTraceProvider	stackTraceProvider;

  @Inject
  public NonRegisteringStackTraceProvider(Optional<ThrowableStackTraceProvider> stsOpt) {
    this.stackTraceProvider = stsOpt.or(new DefaultThrowableStackTraceProvider());
    instance = this;
  }

  public static StackTraceElement[] getStackTrace(Throwable t) {
    if (instance != null) {
      return instance.stackTraceProvider.getStackTrace(t);
    } else {
      return t.getStackTrace();
    }
  }
}
