package com.talnolio.xrebel.sdk.modules;

import com.talnolio.xrebel.modules.CoreModule;

/**
 * A core module initialized in the order of getOrder, lowest first.
 */
public interface OrderedCoreModule extends CoreModule {
  int getOrder();
}
