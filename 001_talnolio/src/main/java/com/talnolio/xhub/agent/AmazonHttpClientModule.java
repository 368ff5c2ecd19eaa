/*
 * Registers two bytecode processors at boot, each keyed by a class name given as a string, so the
 * AWS SDK HTTP client and its inner request executor class are patched when the JVM loads them.
 */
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
    // The application's AWS SDK classes, named by string.
    services.addClassInstrumentation(
      "com.amazonaws.http.AmazonHttpClient$RequestExecutor"
    , new RequestExecutorProcessor());
    services.addClassInstrumentation(
      "com.amazonaws.http.AmazonHttpClient"
    , new AmazonHttpClientProcessor());
  }
}
