/*
 * Implemented by bound classes that CoreModuleBindings adds to the post-init set.
 */
package com.talnolio.xrebel.modules;

public interface PostInitCoreModule {
  void postInit();
}
