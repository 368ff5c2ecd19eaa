/*
 * Runnable that renews a SamplingFrameManager's frame and logs any Exception instead of letting it
 * escape to the scheduled executor or to a direct caller.
 */
package com.talnolio.xhub.agent;

final class FrameRenewalTask implements Runnable {

  private final SamplingFrameManager frame;

  private FrameRenewalTask(SamplingFrameManager frame) {
    this.frame = frame;
  }

  @Override
  public void run() {
    try {
      frame.renewFrame();
    } catch (Exception e) {
      SamplingFrameManager.logger.error("Something bad happened in Sampling Frame renewal task", e);
    }
  }

  public static Runnable create(SamplingFrameManager frame) {
    return new FrameRenewalTask(frame);
  }
}
