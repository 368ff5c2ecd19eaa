/*
 * Starts a background thread at postInit that fetches the configuration once. Callers can block in
 * awaitConfig until that fetch ends or 60 seconds pass. The latch is shared with
 * ConfigRequestTask, which counts it down when the fetch ends.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.com.google.inject.Inject;
import com.talnolio.xhub.agent.bundled.com.google.inject.Singleton;
import com.talnolio.xhub.agent.bundled.org.slf4j.Logger;
import com.talnolio.xhub.agent.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xhub.agent.warmup.rpi.WarmupContext;
import com.talnolio.xrebel.modules.PostInitCoreModule;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@Singleton
public class RemoteEventListener implements PostInitCoreModule {
  static final Logger logger = LoggerFactory.getLogger("Remote Events");

  private final Thread thread;
  final CountDownLatch configLatch = new CountDownLatch(1);

  @Inject
  public RemoteEventListener(ConfigManager engine) {
    // The thread is only created here and is started in postInit, so no request is sent during
    // injection.
    this.thread = new Thread(ConfigRequestTask.create(this, engine));
  }

  @Override
  public void postInit() {
    thread.start();
  }

  public void awaitConfig() {
    WarmupContext.start();
    try {
      // The boolean returned by await is not checked, so after the 60 s timeout callers go on
      // without configuration. An interrupt restores the thread's interrupt flag instead.
      configLatch.await(60, TimeUnit.SECONDS);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    } finally {
      WarmupContext.stop();
    }
  }
}
