package com.talnolio.xrebel.modules;

import com.talnolio.xrebel.TemporaryStorageProvider;
import com.talnolio.xrebel.modules.sdk.DependentModule;

/**
 * Stands in the agent for a plug-in jar: says in which class loaders the plug-in belongs and loads
 * it there. Stubs are told apart by identity.
 */
public interface DependentModuleStub<T extends CoreModule> {

  boolean shouldActivateIn(ClassLoader loader, ClassResourceSource resourceSource);

  DependentModule<T> activateIn(DependentModuleClassLoader classLoader, TemporaryStorageProvider storageProvider) throws Exception;
}
