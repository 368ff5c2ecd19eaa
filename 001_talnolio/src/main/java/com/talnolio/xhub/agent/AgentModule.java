package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.com.google.inject.Binder;
import com.talnolio.xhub.agent.bundled.com.google.inject.Module;

public class AgentModule implements Module {

  @Override
  public void configure(Binder binder) {
    binder.bind(AgentBootstrap.class);
  }
}
