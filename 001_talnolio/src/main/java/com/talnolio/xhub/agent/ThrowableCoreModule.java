/*
 * Ordered core module that adds ThrowableStackTraceProcessor instrumentation to
 * java.lang.Throwable at boot time.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.BoottimeServices;
import com.talnolio.xrebel.sdk.modules.OrderedCoreModule;

@Singleton
public class ThrowableCoreModule implements OrderedCoreModule {

  @Override
  public void initialize(BoottimeServices boottime) {
    ThrowableStackTraceProcessor processor = new ThrowableStackTraceProcessor();
    boottime.addInstrumentationForClass(Throwable.class, processor);
  }

  @Override
  public int getOrder() {
    return 2;
  }
}
