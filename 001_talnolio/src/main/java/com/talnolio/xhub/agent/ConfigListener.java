package com.talnolio.xhub.agent;

/**
 * A listener that will be invoked when configuration changes.
 * 
 */
public interface ConfigListener {

  /**
   * previous can be null: SamplingFrameManager passes null on its initial call.
   */
  void onConfigChanged(HitSamplingConfigManager.Config previous, HitSamplingConfigManager.Config latest);

}
