package com.talnolio.xhub.agent.bundled.org.slf4j.spi;

import com.talnolio.xhub.agent.bundled.org.slf4j.IMarkerFactory;

  /**
   * The binding of {@link MarkerFactory} class with an actual instance of
   * {@link IMarkerFactory} is performed using information returned by this interface.
   */
  public interface MarkerFactoryBinder {

    /**
     * Returns the marker factory to bind; whether calls share one instance is left to the
     * implementation.
     */
    IMarkerFactory getMarkerFactory();

    /**
     * The String form of the {@link IMarkerFactory} object that this object binds.
     * 
     */
    String getMarkerFactoryClassStr();

  }
