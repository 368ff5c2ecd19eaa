/*
 * Logs a throwable seen in async code at trace level and hands it to the ExceptionRegistry, which
 * is obtained from XRebelInjector on each call.
 */
package com.talnolio.xrebel.async.sdk;

import com.talnolio.xhub.agent.bundled.org.slf4j.Logger;
import com.talnolio.xhub.agent.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.exceptions.sdk.ExceptionRegistry;
import com.talnolio.xrebel.modules.sdk.XRebelInjector;

public class ExceptionHelper {

  private static Logger log = LoggerFactory.getLogger("Exceptions");

  public static void registerException(Throwable t) {
    log.trace("Async registering {}", t);
    XRebelInjector.getInstance(ExceptionRegistry.class).registerException(t);
  }
}
