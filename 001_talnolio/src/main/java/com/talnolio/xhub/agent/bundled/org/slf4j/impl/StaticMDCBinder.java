package com.talnolio.xhub.agent.bundled.org.slf4j.impl;

import com.talnolio.xhub.agent.bundled.org.slf4j.helpers.BasicMDCAdapter;
import com.talnolio.xhub.agent.bundled.org.slf4j.spi.MDCAdapter;

/**
 * The binding of the agent's {@link MDCAdapter} implementation.
 */
public class StaticMDCBinder {

  /**
   * Private, so SINGLETON is the only instance of this binder.
   */
  private StaticMDCBinder() {
  }

  public static final StaticMDCBinder SINGLETON = new StaticMDCBinder();
  
  /**
   * Returns a new instance of {@link BasicMDCAdapter}.
   */
  public MDCAdapter getMDCA() {
    // Not cached: every call builds a new adapter.
    return new BasicMDCAdapter();
  }

  /**
   * Reports the adapter class name without creating an adapter.
   */
  public String getMDCAdapterClassStr() {
    return BasicMDCAdapter.class.getName();
  }
}
