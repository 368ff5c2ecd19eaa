/*
 * Guice module base in which binding a concrete class also adds that class to the
 * CoreModuleLazyInit or CoreModulePostInit multibinder sets when it directly implements those
 * interfaces. Subclasses use the helpers to add to these sets and to create other set bindings.
 */
package com.talnolio.xrebel.sdk;

import com.talnolio.xhub.agent.bundled.com.google.inject.AbstractModule;
import com.talnolio.xhub.agent.bundled.com.google.inject.binder.AnnotatedBindingBuilder;
import com.talnolio.xhub.agent.bundled.com.google.inject.binder.LinkedBindingBuilder;
import com.talnolio.xhub.agent.bundled.com.google.inject.multibindings.Multibinder;
import com.talnolio.xrebel.sdk.modules.CoreModulePostInit;
import com.talnolio.xrebel.sdk.util.CoreModuleLazyInit;

public abstract class XRebelModule extends AbstractModule {

    @Override
    protected <T> AnnotatedBindingBuilder<T> bind(Class<T> clazz) {
        bindLazyAndPostInit(clazz);
        return binder().bind(clazz);
    }

    protected final LinkedBindingBuilder<CoreModuleLazyInit> bindCoreModuleLazyInit() {
        return bindingSetOf(CoreModuleLazyInit.class).addBinding();
    }

    protected final LinkedBindingBuilder<CoreModulePostInit> bindCoreModulePostInit() {
        return bindingSetOf(CoreModulePostInit.class).addBinding();
    }

    protected final <T> Multibinder<T> bindingSetOf(Class<T> clazz) {
        return Multibinder.newSetBinder(binder(), clazz);
    }

    protected void bindLazyAndPostInit(Class<?> clazz) {
        if (clazz.isInterface()) {
            return;
        }

        // getInterfaces lists only the interfaces declared directly on this class.
        // isAssignableFrom is true when iface is the target interface itself or one of its
        // superinterfaces, so a shared parent of both interfaces puts the class into both sets.
        for (Class<?> iface : clazz.getInterfaces()) {
            if (iface.isAssignableFrom(CoreModuleLazyInit.class)) {
                bindCoreModuleLazyInit().to((Class<? extends CoreModuleLazyInit>) clazz);
            }
            if (iface.isAssignableFrom(CoreModulePostInit.class)) {
                bindCoreModulePostInit().to((Class<? extends CoreModulePostInit>) clazz);
            }
        }
    }

}
