/*
 * Guice plugin module for exception tracking that wires in the Throwable instrumentation core
 * module, the converter and the exception registry. It also adds RequestErrorListener to the set
 * of request listeners.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xrebel.exceptions.sdk.ExceptionRegistry;
import com.talnolio.xrebel.logging.sdk.ThrowableStackTraceProvider;
import com.talnolio.xrebel.modules.PluginModule;
import com.talnolio.xrebel.modules.XRebelPluginType;
import com.talnolio.xrebel.sdk.request.RequestListener;

public class ExceptionsPlugin extends PluginModule {

  public ExceptionsPlugin() {
    super(XRebelPluginType.EXCEPTIONS);
  }

  @Override
  protected void configure() {
    bindToCoreModule(ThrowableCoreModule.class);
    bind(ThrowableDataConverter.class);
    bind(ExceptionRegistry.class);
    // Requests for a ThrowableStackTraceProvider get the ExceptionRegistry binding above.
    bind(ThrowableStackTraceProvider.class).to(ExceptionRegistry.class);

    bindingSetOf(RequestListener.class).addBinding().to(RequestErrorListener.class);
  }

}
