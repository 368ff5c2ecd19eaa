package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.BoottimeServices;
import com.talnolio.xrebel.modules.CoreModule;

@Singleton
public class AmazonHttpClientModule implements CoreModule
{
  @Override
  public void initialize(BoottimeServices services)
  {
    // Names carry the bundled package prefix, so they must follow any change to the bundled AWS
    // client package.
    services.addClassInstrumentation(
      "com.talnolio.xhub.agent.bundled.com.amazonaws.http.AmazonHttpClient$RequestExecutor"
    , new RequestExecutorProcessor());
    services.addClassInstrumentation(
      "com.talnolio.xhub.agent.bundled.com.amazonaws.http.AmazonHttpClient"
    , new AmazonHttpClientProcessor());
  }
}
