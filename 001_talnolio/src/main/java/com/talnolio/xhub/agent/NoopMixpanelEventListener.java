/*
 * Accepts analytics events and discards them; AgentGuiceModule binds it as the event handler.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xrebel.sdk.protocol.MixpanelEventFrontend;

public class NoopMixpanelEventListener implements MixpanelEventHandler {
  @Override
  public void handle(MixpanelEventFrontend event) {
    //noop
  }
}
