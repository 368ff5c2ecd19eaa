/*
 * Holds the effective hit sampling configuration, merging agent settings with updates from the
 * remote end, and notifies registered listeners after each effective change. The agent's enable
 * flag can only turn sampling on, and the agent's frame duration, when set, overrides the remote
 * one. The config is published through a volatile field, and listeners sit in a copy-on-write list
 * that is iterated over a snapshot.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.com.google.common.base.Optional;
import com.talnolio.xhub.agent.bundled.com.google.inject.Inject;
import com.talnolio.xhub.agent.bundled.com.google.inject.Singleton;
import com.talnolio.xhub.agent.bundled.org.slf4j.Logger;
import com.talnolio.xhub.agent.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xhub.agent.bundled.server.protocol.HitSamplingConfig;

import java.util.Arrays;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Keeps the current Hit Sampling configuration and allows other interested
 * parties to register listeners and be notified when configuration changes. The
 * purpose of this component is to calculate the parameters combined
 * from the agent configuration and configuration received from the remote end.
 * 
 */
@Singleton
public class HitSamplingConfigManager {

  /**
   * Final-field snapshot of the effective settings. Null bucket arrays stand for unconfigured
   * ranges, which the bucket range classes replace with their default suppliers.
   */
  public static class Config {

    public final boolean samplingEnabled;

    public final long[] latencyBuckets;

    public final long[] ioBuckets;

    public final long frameDuration;

    Config(boolean samplingEnabled, long[] latencyBuckets, long[] ioBuckets, long frameDuration) {
      this.samplingEnabled = samplingEnabled;
      this.latencyBuckets = latencyBuckets;
      this.ioBuckets = ioBuckets;
      this.frameDuration = frameDuration;
    }

    /**
     * Bucket arrays are compared by content, so an update that repeats the current values counts
     * as no change and notifies no one.
     */
    @Override
    public boolean equals(Object o) {
      if (this == o) {
        return true;
      }

      if (o == null || getClass() != o.getClass()) {
        return false;
      }

      Config config = (Config) o;

      if (samplingEnabled != config.samplingEnabled) {
        return false;
      }

      if (frameDuration != config.frameDuration) {
        return false;
      }

      if (!Arrays.equals(latencyBuckets, config.latencyBuckets)) {
        return false;
      }

      return Arrays.equals(ioBuckets, config.ioBuckets);
    }

    @Override
    public int hashCode() {
      int result = (samplingEnabled ? 1 : 0);
      result = 31 * result + Arrays.hashCode(latencyBuckets);
      result = 31 * result + Arrays.hashCode(ioBuckets);
      result = 31 * result + (int) (frameDuration ^ (frameDuration >>> 32));

      return result;
    }

    @Override
    public String toString() {
      return "Config{" + "samplingEnabled=" + samplingEnabled + ", latencyBuckets=" + Arrays.toString(latencyBuckets) + ", ioBuckets="
          + Arrays.toString(ioBuckets) + ", frameDuration=" + frameDuration + '}';
    }

  }

  /**
   * Five minutes in seconds, which is 300.
   */
  private static final long defaultFrameDuration = TimeUnit.MINUTES.toSeconds(5);

  private static final Logger logger = LoggerFactory.getLogger("HitSampling");

  private final CopyOnWriteArrayList<ConfigListener> listeners = new CopyOnWriteArrayList<ConfigListener>();

  private final boolean enabledByDefault;

  private final Optional<Long> frameDuration;

  private volatile Config config;

  @Inject
  public HitSamplingConfigManager(AgentConfig agentConfig) {
    this.enabledByDefault = Boolean.TRUE.equals(agentConfig.hitSampling);
    this.frameDuration = Optional.fromNullable(agentConfig.hitSamplingFrame);
    // Starts with no bucket ranges. The frame duration is the agent value if it is positive,
    // otherwise 300.
    this.config = new Config(enabledByDefault, null, null, frameDurationOrDefault(frameDuration.orNull()));
  }

  public Config getConfig() {
    return config;
  }

  public void updateConfig(HitSamplingConfig update) {
    Config previous = this.config;

    // A remote false with an agent true still gives true, so the remote end cannot switch off
    // sampling that the agent enabled.
    boolean sampling = update.samplingEnabled || enabledByDefault;

    // Example: agent unset and remote 60 gives 60; agent 120 and remote 60 gives 120; both unset
    // gives 300.
    Config latest = new Config(sampling, update.latencyBuckets, update.ioBuckets,
        frameDurationOrDefault(frameDuration.or(Optional.<Long> fromNullable(update.frameDuration)).orNull()));

    // Listeners run synchronously on the caller's thread, after the new config is published, and
    // receive both the old and the new value.
    if (!previous.equals(latest)) {
      this.config = latest;

      // Log only when the sampling state changes
      if (previous.samplingEnabled != sampling) {
        logger.info("Hit Sampling is " + (sampling ? "enabled" : "disabled"));
      }

      for (ConfigListener listener : listeners) {
        listener.onConfigChanged(previous, latest);
      }
    }
  }

  public void addListener(ConfigListener listener) {
    listeners.add(listener);
  }

  /**
   * Null, zero and negative values all fall back to the default; for example, -5 gives 300.
   */
  static long frameDurationOrDefault(Long durationValue) {
    return durationValue != null && durationValue > 0 ? durationValue : defaultFrameDuration;
  }
}
