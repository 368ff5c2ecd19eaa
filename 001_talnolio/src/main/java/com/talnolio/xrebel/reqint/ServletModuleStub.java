package com.talnolio.xrebel.reqint;

import com.talnolio.xrebel.modules.ClassResourceSource;
import com.talnolio.xrebel.sdk.modules.BaseModuleStub;

/**
 * The servlet body plug-in: activates in a class loader that holds the servlet API, where it
 * registers the ServletInputStream wrapper used to capture request bodies.
 */
public class ServletModuleStub extends BaseModuleStub<RequestIntegrationModule> {

  public ServletModuleStub(RequestIntegrationModule moduleImpl) {
    super(moduleImpl,
        "com/talnolio/xrebel/modules/xr-servlet-dependent.jar",
        "com.talnolio.xrebel.sdk.servlet.ServletPlugin");
  }

  @Override
  public boolean shouldActivateIn(ClassLoader loader, ClassResourceSource resourceSource) {
    return resourceSource.hasResource("javax.servlet.ServletInputStream");
  }
}
