package com.talnolio.xhub.agent;

import com.talnolio.xrebel.sdk.protocol.MixpanelEventFrontend;

/**
 * Indicates interface of the Mixpanel event handler.
 */
public interface MixpanelEventHandler {

  /**
   * Handles the given Mixpanel event.
   *
   * @param event event to be handled.
   */
  void handle(MixpanelEventFrontend event);
}
