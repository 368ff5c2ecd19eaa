/*
 * Registers bytecode processors for the executor classes at boot: FutureTask and, when the JDK has
 * it, FutureTask$Sync get exception hooks, while the scheduled-task inner class and
 * ScheduledThreadPoolExecutor are registered by their class names.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.BoottimeServices;
import com.talnolio.xrebel.sdk.modules.OrderedCoreModule;

import java.util.concurrent.FutureTask;

@Singleton
public class FutureTaskCoreModule implements OrderedCoreModule {
  @Override
  public void initialize(BoottimeServices s) {
    s.addInstrumentationForClass(FutureTask.class, new FutureTaskExceptionProcessor());

    // FutureTask$Sync is not present on every JDK
    try {
      // A missing class only skips this registration, and the two scheduled-executor registrations
      // below still run.
      Class futureTaskSyncClass = ClassLoader.getSystemClassLoader().loadClass("java.util.concurrent.FutureTask$Sync");
      s.addInstrumentationForClass(futureTaskSyncClass, new FutureTaskSyncProcessor());
    } catch (ClassNotFoundException e) {
    }

    s.addClassInstrumentation("java.util.concurrent.ScheduledThreadPoolExecutor$ScheduledFutureTask",
                              new ScheduledFutureTaskProcessor());
    s.addClassInstrumentation("java.util.concurrent.ScheduledThreadPoolExecutor", new ScheduledDelayPatcher());
  }

  @Override
  public int getOrder() {
    return 2;
  }
}
