package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.BoottimeServices;
import com.talnolio.xrebel.modules.CoreModule;

/**
 * Bound by ClassLoaderPlugin next to ClassLoaderCoreModule; it registers nothing.
 */
@Singleton
public class BootstrapModule implements CoreModule {

  @Override
  public void initialize(BoottimeServices services) {
  }
}
