/*
 * Owns the current SamplingFrame and, while sampling is enabled, replaces it on a fixed schedule,
 * which resets which buckets count as already seen. A config change rebuilds the latency and IO
 * ranges used by the next frame, and it reschedules renewal when the enabled flag or the frame
 * duration changes. Events sample the current frame under the read lock through withFrame, while
 * renewal and config changes take the write lock. Startup happens in postInit, and shutdown
 * cancels the schedule and renews once more.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.com.google.common.base.Function;
import com.talnolio.xhub.agent.bundled.com.google.common.base.Optional;
import com.talnolio.xhub.agent.bundled.com.google.inject.Inject;
import com.talnolio.xhub.agent.bundled.com.google.inject.Singleton;
import com.talnolio.xhub.agent.bundled.org.slf4j.Logger;
import com.talnolio.xhub.agent.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.XRebelExecutorService;
import com.talnolio.xrebel.modules.PostInitCoreModule;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Manages the sampling frames and renews them periodically while sampling is
 * enabled.
 * 
 */
@Singleton
public class SamplingFrameManager implements ConfigListener, PostInitCoreModule {

  interface FrameFunction<R> extends Function<SamplingFrame, R> {
  }

  static final Logger logger = LoggerFactory.getLogger("HitSampling");

  private final HitSamplingConfigManager configManager;

  private final XRebelExecutorService executorService;

  private final ShutdownManager lifecycle;

  private final ExceptionKeyExtractor exceptionKeyExtractor = new ExceptionKeyExtractor();

  private volatile LatencyBuckets latencyBuckets;

  private volatile IoBuckets ioBuckets;

  private volatile SamplingFrame frame;

  /**
   * Fair mode hands the lock out in roughly arrival order, so a waiting renewal is not held back
   * indefinitely by a steady stream of sampling readers.
   */
  private final ReadWriteLock lock = new ReentrantReadWriteLock(true);

  private final Lock readLock = lock.readLock();

  private final Lock writeLock = lock.writeLock();

  /**
   * Task that periodically renews sampling frame
   */
  private final Runnable renewalTask = FrameRenewalTask.create(this);

  private final ShutdownHook shutdownListener = new ShutdownHook() {

    @Override
    public ShutdownPhase getPhase() {
      return ShutdownPhase.HIT_SAMPLING;
    }

    @Override
    public void execute() {
      logger.info("Sampling Frame Manager is shutting down");

      if (renewalFuture != null) {
        renewalFuture.cancel(false);
        renewalFuture = null;
      }

      // Runs one last renewal directly, which replaces the current frame and deactivates it.
      renewalTask.run();
    }
  };

  private volatile ScheduledFuture<?> renewalFuture;

  @Inject
  public SamplingFrameManager(HitSamplingConfigManager configManager, XRebelExecutorService executorService, ShutdownManager lifecycle) {
    this.configManager = configManager;
    this.executorService = executorService;
    this.lifecycle = lifecycle;
  }

  @Override
  public void onConfigChanged(HitSamplingConfigManager.Config previous, HitSamplingConfigManager.Config latest) {
    // The write lock is reentrant, so the renewalTask.run calls below can take it again on this
    // thread through renewFrame.
    writeLock.lock();

    try {
      this.latencyBuckets = new LatencyBuckets(Optional.fromNullable(latest.latencyBuckets));
      this.ioBuckets = new IoBuckets(Optional.fromNullable(latest.ioBuckets));

      boolean frameStateChanged = previous == null || previous.samplingEnabled != latest.samplingEnabled;
      boolean frameDurationChanged = previous == null || previous.frameDuration != latest.frameDuration;

      // Neither the enabled flag nor the duration changed, so the frame is renewed now to apply
      // the new ranges and the existing schedule is kept.
      if (!(frameStateChanged || frameDurationChanged)) {
        renewalTask.run();
        return;
      }

      if (renewalFuture != null) {
        // cancel(false) lets a renewal that is already running finish.
        renewalFuture.cancel(false);
      }

      if (latest.samplingEnabled) {
        // The first frame is created right away, before this method returns. Scheduled runs wait
        // for the write lock until this method returns.
        renewalTask.run();
        // Example: with frameDuration 300, the first scheduled renewal comes 300 seconds after
        // this call and then one follows every 300 seconds.
        renewalFuture = executorService.getExecutor().scheduleAtFixedRate(renewalTask, latest.frameDuration, latest.frameDuration, TimeUnit.SECONDS);
      } else {
        // With sampling off, a frame is still created, but it is not renewed on a schedule.
        renewalTask.run();
      }
    } finally {
      writeLock.unlock();
    }
  }

  /**
   * Runs the function on the current frame under the read lock.
   */
  public <R> R withFrame(SamplingFrameManager.FrameFunction<R> function) {
    readLock.lock();

    try {
      return function.apply(frame);
    } finally {
      readLock.unlock();
    }
  }

  /**
   * Readers hold the read lock for the whole sample, so this waits for in-flight samples to
   * finish. Deactivating the old frame afterwards makes any retained reference to it throw.
   */
  final void renewFrame() {
    writeLock.lock();

    try {
      SamplingFrame previousFrame = frame;

      SamplingFrame latest = new SamplingFrame(latencyBuckets, ioBuckets, exceptionKeyExtractor);

      this.frame = latest;

      if (previousFrame == null) {
        return;
      }

      previousFrame.setActive(false);
    } finally {
      writeLock.unlock();

      logger.debug("Sampling frame renewed");
    }
  }

  @Override
  public void postInit() {
    // A null previous config marks both the enabled state and the duration as changed, so the
    // first frame is built and, if sampling is enabled, renewal is scheduled.
    onConfigChanged(null, configManager.getConfig());

    lifecycle.register(shutdownListener);
  }

}
