package com.talnolio.xrebel.modules.sdk;

import com.talnolio.xrebel.modules.CoreModule;

/**
 * The entry class of a plug-in jar. It is built with its no-argument constructor in a
 * DependentModuleClassLoader whose parent is the application's class loader, then handed the core
 * module that registered it.
 */
public interface DependentModule<T extends CoreModule> {
  void initialize(T coreModule);
}
