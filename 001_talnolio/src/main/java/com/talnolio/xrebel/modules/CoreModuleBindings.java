/*
 * Base Guice module whose bind(type) also adds the type to the LazyCoreModule or
 * PostInitCoreModule set binding when its class implements those interfaces directly. bindingSetOf
 * wraps Multibinder, and the two bindCoreModule methods add one element to the matching set.
 */
package com.talnolio.xrebel.modules;

import com.talnolio.xhub.agent.bundled.com.google.inject.AbstractModule;
import com.talnolio.xhub.agent.bundled.com.google.inject.binder.AnnotatedBindingBuilder;
import com.talnolio.xhub.agent.bundled.com.google.inject.binder.LinkedBindingBuilder;
import com.talnolio.xhub.agent.bundled.com.google.inject.multibindings.Multibinder;

public abstract class CoreModuleBindings extends AbstractModule {

  @Override
  protected <T> AnnotatedBindingBuilder<T> bind(Class<T> type) {
    bindLazyAndPostInit(type);
    return binder().bind(type);
  }

  protected final LinkedBindingBuilder<LazyCoreModule> bindCoreModuleLazyInit() {
    return bindingSetOf(LazyCoreModule.class).addBinding();
  }

  protected final LinkedBindingBuilder<PostInitCoreModule> bindCoreModulePostInit() {
    return bindingSetOf(PostInitCoreModule.class).addBinding();
  }

  protected final <T> Multibinder<T> bindingSetOf(Class<T> type) {
    return  Multibinder.newSetBinder(binder(), type);
  }

  protected void bindLazyAndPostInit(Class<?> type) {
    // Interfaces are skipped, and only interfaces listed on the class itself are checked, so ones
    // inherited from a superclass or through a superinterface are not registered.
    if (type.isInterface()) {
      return;
    }
    for (Class<?> iface : type.getInterfaces()) {
      if (iface.isAssignableFrom(LazyCoreModule.class)) {
        bindCoreModuleLazyInit().to((Class)type);
      }
      if (iface.isAssignableFrom(PostInitCoreModule.class)) {
        bindCoreModulePostInit().to((Class)type);
      }
    }
  }
}
