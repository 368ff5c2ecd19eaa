package com.talnolio.xrebel.sdk.modules;

/**
 * Receives notifications for the in-browser toolbar; this agent has no toolbar, so it does nothing.
 */
public class XRebelUIListener {

  /**
   * Prepares the listener before it is bound; nothing to prepare without a toolbar.
   */
  public void lazyInitialize() {
  }
}
